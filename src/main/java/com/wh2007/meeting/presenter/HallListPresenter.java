/*
 * Drives the room hall screen: it keeps the loaded room list, filters it by a search keyword,
 * starts room joins from row clicks and handles join results and connection loss. Conference
 * callbacks post codes and bundles to HallHandler, and the presenter's fields are read and changed
 * on that handler's side. onResume starts a polling loop that calls ConfManager.pause every 5000
 * ms while refreshing is true, and onPause stops it; room lists arriving during that time replace
 * rooms and the adapter. Fatal events, such as a ban, a password change, a deleted account or a
 * lost connection, show a toast and close the screen with result code 2.
 */
package com.wh2007.meeting.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.HallListHost;
import com.wh2007.meeting.more.view.HallListView;
import com.wh2007.meeting.ui.adapters.HallListRvAdapter;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.network.AppVersionUtils;

import app.model.AttendeeInfo;
import app.model.RoomInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class HallListPresenter
    extends BaseMeetingView<HallListView>
    implements HallListHost, BaseRvAdapter.OnViewHolderClickListener {

  /**
   * Public flag with no reads or writes in this presenter.
   */
  public boolean hallFlag;
  HallListRvAdapter adapter;
  /**
   * Ensures the microphone permission request is launched at most once per presenter.
   */
  boolean permissionRequested;
  /**
   * Room chosen for the current join; -1 means none, and joinRoomWithPassword does nothing until a
   * room has been set.
   */
  int roomId = -1;
  /**
   * Alternates on result -5488: the first occurrence after a click shows the empty view, and the
   * next one shows a warning and resets the flag.
   */
  boolean passwordPrompted;
  private boolean disconnected;
  private String keyword;
  private HallHandler handler;
  /**
   * True between onResume and onPause; it gates both the 5000 ms polling and whether incoming room
   * lists are applied.
   */
  public boolean refreshing;
  /**
   * Allows the single-room auto-join to fire only once.
   */
  private boolean autoJoinPending;
  private List<RoomInfo> rooms;
  /**
   * Held while filtering rooms for a search.
   */
  private ReentrantLock roomLock;

  public HallListPresenter() {
    this.permissionRequested = false;
    this.passwordPrompted = true;
    this.refreshing = false;
    this.autoJoinPending = true;
    this.disconnected = false;
    this.rooms = new ArrayList<>();
    this.roomLock = new ReentrantLock();
  }

  /**
   * Closes the screen with result code 2, the common exit for every fatal event.
   */
  private void finishWithResult() {
    Activity activity = (Activity) viewProxy.getContext();
    activity.setResult(2);
    viewProxy.finishView();
  }

  @Override
  public void onRoomReset() {
    Bundle bundle = this.handler.obtainBundle();
    this.sendToHandler(65, bundle);
  }

  @Override
  public void onCountDeleted(short errCode, long userId) {
    Bundle bundle = this.handler.obtainBundle();
    bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_count_has_been_delete));
    this.sendToHandler(36, bundle);
  }

  @Override
  protected void readArguments() {
    this.handler = new HallHandler(this);
  }

  @Override
  protected void releaseResources() {
    this.handler.quit();
  }

  @Override
  protected void loadMeetingState() {
    this.adapter = new HallListRvAdapter(this.viewProxy.getContext(), 2);
    adapter.setViewHolderClickListener(this);
    viewProxy.setHallAdapter(adapter);
  }

  /**
   * The loading view is dismissed only when cancelJoinRoom returns non-zero; on 0 it stays up.
   */
  public void cancelJoin() {
    this.viewProxy.showMessage(this.getStringById(R.string.pt_login_cancel_loading_text));
    if (ConfManager.getInstance().cancelJoinRoom() != 0) {
      this.viewProxy.dismissLoading();
    }
  }

  /**
   * Clears the intercept set by a successful join, then starts the polling loop, whose first
   * repeat arrives as message 6 after 5000 ms. Exceptions from these calls are caught so that
   * resume still completes.
   */
  @Override
  public void onResume() {
    if (this.handler.isIntercept()) {
      this.handler.setIntercept(false);
    }
    this.refreshing = true;
    try {
      ConfManager.getInstance().pause();
      this.handler.sendEmptyMessageDelayed(6, 5000L);
      viewProxy.showHallName(ConfManager.getInstance().getName());
    } catch (Exception e) {
      com.bumptech.glide.q.g.b("IllegalStateException", e.getMessage());
    }
  }

  /**
   * Submits the trimmed password for the room stored when the join result was -5472; an empty
   * password only shows a warning.
   */
  public void joinRoomWithPassword(String pwd) {
    if (TextUtils.isEmpty(pwd)) {
      viewProxy.showWarning(getStringById(R.string.pt_login_pwd_is_null));
      return;
    }
    if (roomId != -1) {
      ConfManager.getInstance().setName(this.roomId, pwd.trim());
      viewProxy.hideJoinDialogs();
      viewProxy.showMessage(this.getStringById(R.string.pt_login_join_loading_text));
    }
  }

  @Override
  public void onPause() {
    this.refreshing = false;
  }

  /**
   * Case-insensitive substring match on the room name. For example, the filter "ab" matches "Lab
   * 1". An empty filter returns a copy of every room, and the result is always a new list.
   */
  private LinkedList<RoomInfo> filterRooms(String filter) {
    LinkedList<RoomInfo> result = new LinkedList<>();
    if (TextUtils.isEmpty(filter)) {
      result.addAll(this.rooms);
    } else {
      for (int index = 0; index < this.rooms.size(); ++index) {
        RoomInfo room = this.rooms.get(index);
        String roomName = room.getURoomName().toUpperCase();
        filter = filter.toUpperCase();
        if (roomName.contains(filter)) {
          result.add(room);
        }
      }
    }
    return result;
  }

  /**
   * Stores the keyword so that later room refreshes reapply it, and does nothing while no rooms
   * are loaded.
   */
  public void searchRooms(String keyword) {
    if (this.rooms != null && this.rooms.size() != 0) {
      this.keyword = keyword;
      this.roomLock.lock();
      LinkedList<RoomInfo> filtered;
      try {
        filtered = this.filterRooms(keyword);
      } finally {
        this.roomLock.unlock();
      }
      adapter.replaceItems(filtered);
    }
  }

  @Override
  public void onPasswordUpdated(short errCode) {
    Bundle bundle = this.handler.obtainBundle();
    bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_password_update));
    this.sendToHandler(36, bundle);
  }

  /**
   * The third argument comes from the bundle's userID; when it is non-zero and differs from
   * ConfManager.getSize(), the result is dropped as not belonging to this hall.
   */
  public void onJoinResult(short errCode, int roomId, long hallSize) {
    if (hallSize != 0L && hallSize != ConfManager.getInstance().getSize()) {
      return;
    }
    switch (errCode) {
      case -5488:
        viewProxy.dismissLoading();
        if (passwordPrompted) {
          passwordPrompted = false;
          viewProxy.showEmpty();
        } else {
          passwordPrompted = true;
          viewProxy.showWarning(com.bumptech.glide.q.g.a(errCode));
        }
        break;
      case -5469:
        viewProxy.showMessage(getStringById(R.string.pt_login_join_loading_text));
        viewProxy.hideJoinDialogs();
        viewProxy.showWarning(com.bumptech.glide.q.g.a(errCode));
        break;
      case -5470:
        viewProxy.dismissLoading();
        viewProxy.hideJoinDialogs();
        break;
      // Stores the room id that joinRoomWithPassword will use later.
      case -5472:
        this.roomId = roomId;
        this.viewProxy.dismissLoading();
        this.viewProxy.showWaitDialog();
        break;
      // Saves the hall state and sets the handler's intercept, which onResume clears again.
      case 0:
        Bundle state = new Bundle();
        this.viewProxy.saveHallState(state);
        this.handler.setIntercept(true);
        break;
      default:
        viewProxy.dismissLoading();
        viewProxy.hideJoinDialogs();
        viewProxy.showWarning(com.bumptech.glide.q.g.a(errCode));
        break;
    }
  }

  /**
   * Ignores fast repeated clicks and out-of-range positions. Without RECORD_AUDIO permission
   * (checkPermission returns 0 when granted), it asks for the microphone group once and leaves the
   * join to the permission callbacks.
   */
  @Override
  public void onViewHolderClick(BaseRvAdapter.BaseRvHolder holder, int position) {
    if (this.viewProxy.isFastClick()) {
      return;
    }
    if (position >= 0 && position < this.adapter.getItems().size()) {
      Context context = this.viewProxy.getContext();
      PackageManager packageManager = context.getPackageManager();
      Context appContext = this.viewProxy.getContext();
      String packageName = AppVersionUtils.getPackageName(appContext);
      int permissionState = packageManager.checkPermission("android.permission.RECORD_AUDIO", packageName);
      if (permissionState != 0) {
        String[] permissions = com.yanzhenjie.permission.Permission.Group.MICROPHONE;
        if (!this.permissionRequested) {
          this.permissionRequested = true;
          com.yanzhenjie.permission.AndPermission.with(WHApp.getInstance())
            .runtime()
            .permission(permissions)
            .rationale(new PermissionDeniedCallback(this))
            .onGranted(new JoinRoomPermissionCallback(this, position))
            .onDenied(new MicrophonePermissionCallback(this))
            .start();
        }
      } else {
        RoomInfo room = (RoomInfo) this.adapter.getItems().get(position);
        // Rooms whose end time has passed are ignored. A join is first tried with an empty
        // password, and passwordPrompted is reset so that a following -5488 shows the empty view.
        if (System.currentTimeMillis() < room.getRoomEndTime()) {
          this.roomId = room.getRoomID();
          ConfManager.getInstance().setName(this.roomId, "");
          this.passwordPrompted = true;
          this.viewProxy.showMessage(this.getStringById(R.string.pt_login_join_loading_text));
        }
      }
    }
  }

  @Override
  public void onBanned(short errCode) {
    Bundle bundle = this.handler.obtainBundle();
    bundle.putString("reason", WHApp.getInstance().getString(R.string.notice_you_are_banned));
    this.sendToHandler(36, bundle);
  }

  @Override
  public void onRoomsLoaded(short resultCode, int listSize, ArrayList<RoomInfo> list) {
    super.onRoomsLoaded(resultCode, listSize, list);
    Bundle bundle = this.handler.obtainBundle();
    bundle.putShort("resultCode", resultCode);
    bundle.putInt("listSize", listSize);
    bundle.putSerializable("listAttr", list);
    this.sendToHandler(7, bundle);
  }

  /**
   * Sent with a 100 ms delay, unlike the other callbacks, and handled as a join result in message
   * 5.
   */
  @Override
  public void onRoomUserInfo(short resultCode, int roomId, long userId, AttendeeInfo info) {
    Bundle bundle = this.handler.obtainBundle();
    bundle.putShort("resultCode", resultCode);
    bundle.putInt("mRoomID", roomId);
    bundle.putLong("userID", userId);
    if (info != null) {
      bundle.putSerializable("info", info);
    }
    Message message = this.handler.obtainMessage();
    message.what = 5;
    message.setData(bundle);
    this.handler.sendMessageDelayed(message, 100L);
  }

  @Override
  public void onConnectionChanged(short resultCode, short connType, short connIndex) {
    Bundle bundle = this.handler.obtainBundle();
    bundle.putShort("resultCode", resultCode);
    bundle.putShort("connType", connType);
    bundle.putShort("connIndex", connIndex);
    this.sendToHandler(3, bundle);
  }

  private void sendToHandler(int what, Bundle bundle) {
    Message message = this.handler.obtainMessage();
    message.what = what;
    if (bundle != null) {
      message.setData(bundle);
    }
    this.handler.sendMessage(message);
  }

  static class HallHandler extends BaseHandler {

    HallHandler(HallListPresenter presenter) {
      super(presenter);
    }

    @Override
    protected void handleMessage(Object object, Message msg, Bundle bundle) {
      HallListPresenter presenter = (HallListPresenter) object;
      ArrayList list;
      switch (msg.what) {
        case 3:
          if (bundle != null) {
            short connResult = bundle.getShort("resultCode");
            // After one fatal disconnect, further connection events are ignored.
            if (!presenter.disconnected) {
              // Codes -4533, -4331 and -4528 tear the hall down: they close the other activities,
              // restore an empty saved state and finish with result 2. Code -4529 only shows a
              // toast, and any other code is ignored.
              if (connResult != -4533 && connResult != -4331) {
                if (connResult == -4529) {
                  presenter.viewProxy.showToast(presenter.getStringById(R.string.wherror_network_reconnection));
                } else if (connResult == -4528) {
                  presenter.viewProxy.showToast(presenter.getStringById(R.string.wherror_network_disconnection));
                  Bundle state = new Bundle();
                  presenter.disconnected = true;
                  AppActivityManager.getInstance().finishOthers((Activity) presenter.viewProxy.getContext());
                  presenter.viewProxy.restoreHallState(state);
                  presenter.finishWithResult();
                }
              } else {
                presenter.viewProxy.showToast(presenter.getStringById(R.string.netniopoint_server_connect_error));
                Bundle state = new Bundle();
                presenter.disconnected = true;
                AppActivityManager.getInstance().finishOthers((Activity) presenter.viewProxy.getContext());
                presenter.viewProxy.restoreHallState(state);
                presenter.finishWithResult();
              }
            }
            return;
          }
          break;
        case 5:
          if (bundle != null) {
            short joinResult = bundle.getShort("resultCode");
            int roomId = bundle.getInt("mRoomID");
            long userId = bundle.getLong("userID");
            // info is read from the bundle but not passed on; only the code, room id and userID
            // reach onJoinResult.
            AttendeeInfo info = (AttendeeInfo) bundle.getSerializable("info");
            presenter.onJoinResult(joinResult, roomId, userId);
            return;
          }
          break;
        // The polling loop reschedules itself only while refreshing is true, so onPause ends it at
        // the next 5000 ms tick.
        case 6:
          if (presenter.refreshing) {
            ConfManager.getInstance().pause();
            this.sendEmptyMessageDelayed(6, 5000L);
            return;
          }
          break;
        case 7:
          if (bundle != null) {
            short listResult = bundle.getShort("resultCode");
            int listSize = bundle.getInt("listSize");
            list = (ArrayList) bundle.getSerializable("listAttr");
            // Lists are applied only while refreshing is true and the result is 0. With no keyword
            // the whole list is shown, and otherwise the saved search is reapplied.
            if (presenter.refreshing && listResult == 0) {
              presenter.rooms.clear();
              presenter.rooms.addAll(list);
              if (TextUtils.isEmpty(presenter.keyword)) {
                presenter.adapter.replaceItems(presenter.rooms);
                // When exactly one room is listed, auto_join_room is on (true when unset), and no
                // auto-join has happened yet, it simulates a click on row 0.
                if (presenter.adapter.getItems().size() == 1
                  && PrefsUtil.getBooleanOrTrue("auto_join_room")
                  && presenter.autoJoinPending) {
                  presenter.onViewHolderClick((BaseRvAdapter.BaseRvHolder) null, 0);
                  presenter.autoJoinPending = false;
                }
              } else {
                presenter.searchRooms(presenter.keyword);
              }
            }
            return;
          }
          break;
        // Shared exit used for a ban, a password update and a deleted account: it shows the reason
        // and finishes.
        case 36:
          if (bundle != null) {
            String reason = bundle.getString("reason");
            presenter.viewProxy.showToast(reason);
            presenter.finishWithResult();
          }
          break;
        case 65:
          presenter.viewProxy.dismissLoading();
          return;
        default:
          return;
      }

    }

    @Override
    protected void beforeQuitLooper(Object object) {
      HallListPresenter presenter = (HallListPresenter) object;
    }
  }
}
