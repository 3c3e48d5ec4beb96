/*
 * Presents the meeting's attendee list: it fills an AttendeeRvAdapter from ConfManager's room
 * list, filters it by nickname, acts on taps of a row's voice icon, and keeps rows current as
 * conference callbacks arrive. Each callback packs its values into a Bundle and posts a numbered
 * message to AttendeeHandler. The handler's handleMessage maps each code to refreshAttendee or
 * handleDstResult, so list changes are applied when the message is handled, not inside the
 * callback. The adapter is created in loadMeetingState and every later path dereferences it, so
 * that method must run before filtering, clicks or handled messages. releaseResources quits the
 * handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.ui.BaseRvAdapter;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.AttendeeListHost;
import com.wh2007.meeting.more.view.AttendeeListView;
import com.wh2007.meeting.ui.adapters.AttendeeRvAdapter;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.open.handler.BaseHandler;
import app.model.AttendeeInfo;
import app.model.RoomInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class AttendeeListPresenter extends BaseMeetingView<AttendeeListView> implements AttendeeListHost, AttendeeRvAdapter.AttendeeListener {

    // 参与者列表适配器
    private AttendeeRvAdapter adapter = null;
    // 列表同步锁
    private ReentrantLock listLock = new ReentrantLock(); /*创建一个可重入锁，默认实现为非公平锁*/
    // Handler
    private AttendeeHandler handler = new AttendeeHandler(this);

    @Override
    protected void readArguments() {
    }

    @Override
    protected void releaseResources() {
        handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        // 初始化适配器
        adapter = new AttendeeRvAdapter(view.getContext(), this);
        // Hands the new adapter to the view; updateTitleCount, onVoiceClick, filterAttendees and
        // refreshAttendee all use this same field, so none of them may run before this point.
        view.setAttendeeAdapter(adapter);
        // 设置点击监听
        adapter.setViewHolderClickListener(new BaseRvAdapter.OnViewHolderClickListener() {
            @Override
            public void onViewHolderClick(BaseRvAdapter.BaseRvHolder holder, int position) {
                // position indexes the adapter's displayed items, which may be a filtered subset,
                // so the row is looked up there rather than in ConfManager's room list.
                AttendeeInfo info = (AttendeeInfo) adapter.getItems().get(position);
                Bundle bundle = new Bundle();
                // ChatPresenter.readArguments reads an AttendeeInfo under this same key from its
                // intent extras.
                bundle.putSerializable("attendee_info", info);
                ((AttendeeListView) view).saveAttendeeState(bundle);
            }
        });
        // 获取当前已经加入会议的与会者列表，初始化列表适配器
        ArrayList<AttendeeInfo> cameras = ConfManager.getInstance().getRoomList();

        // Each attendee gets its audio, identity, share and video icon values from the g helpers
        // before it is added; refreshAttendee later updates only the first three.
        int iSize = cameras.size();
        for (int index = 0; index < iSize; index++) {
            AttendeeInfo camera = cameras.get(index);
            camera.setIconAudio(g.a(camera));
            camera.setIconIdentity(g.a(camera.getIdentity()));
            camera.setIconShare(g.b(camera));
            camera.setIconVideo(g.a(camera, (byte) 0));

            // Only the row whose ID equals ConfManager.getSize() is added with the true flag;
            // every other row gets false.
            if (camera.getID() == ConfManager.getInstance().getSize()) {
                adapter.addOrUpdate(camera, true);
            } else {
                adapter.addOrUpdate(camera, false);
            }
        }
        // The list is redrawn once, after the loop has added every row.
        adapter.notifyDataSetChanged();

        // Runs after the rows are added, so the count includes them.
        updateTitleCount();
    }

    /**
     * Hands the view's restoreAttendeeState an empty Bundle; no attendee is attached.
     */
    public void openInvite() {
        Bundle bundle = new Bundle();
        view.restoreAttendeeState(bundle);
    }

    /**
     * Shows the count as (rows/max), where rows is the adapter's item count, the filtered count
     * after a filter, and max comes from the room info; e.g. 3 rows in a room of 25 shows
     * "(3/25)". Nothing is shown when ConfManager has no room info.
     */
    public void updateTitleCount() {
        //当前会议信息
        RoomInfo roomInfo = ConfManager.getInstance().getItem();

        if (roomInfo == null) {
            return;
        }

        view.showAttendeeName(new StringBuilder("(")
                .append(adapter.getItems().size())
                .append("/")
                .append(roomInfo.getRoomMaxAttenders())
                .append(")").toString());
    }

    /**
     * Ignores fast repeated taps and positions past the end of the adapter's items, and acts only
     * when the tapped view has the ID im_voice.
     */
    public void onVoiceClick(View clickView, int position) {
        // 防抖动
        if (view.isFastClick()) {
            return;
        }

        // Read from the adapter, so position refers to the rows as displayed, possibly filtered.
        ArrayList modes = (ArrayList) adapter.getItems();

        if (modes != null && modes.size() > position) {
            AttendeeInfo camera = (AttendeeInfo) modes.get(position);

            // 麦克风状态
            if (clickView.getId() == R.id.im_voice) {
                // Chooses between the own and others branches below: true only when the tapped
                // row's ID equals ConfManager.getSize().
                boolean isOwn = camera.getID() == ConfManager.getInstance().getSize();

                int errorCode;
                final ConfManager manager = ConfManager.getInstance();

                // Branches on the audio state code from g.a(camera). 202/204 (no floor) apply the
                // mic, 201/203 (speaking) stop (own) or release (others), and 205 applies for self
                // but releases for others. Any other code does nothing.
                switch (g.a(camera)) {
                    case 202:
                    case 204:
                        errorCode = manager.getAdapterIndex(camera.getID());
                        // Zero means success; any other return is cast to short and handed to g.a
                        // to build the warning text, and the same check follows each call below.
                        if (errorCode != 0) {
                            view.showWarning(g.a((short) errorCode));
                        }
                        break;
                    case 201:
                    case 203:
                        if (isOwn) {
                            manager.stopRecord();
                        } else {
                            RoomInfo roomInfo = manager.getItem();
                            ArrayList<AttendeeInfo> attendees = manager.getRoomList();

                            // 房间类型为 2 时，为有申请且未被标记的与会者调用 applyMic
                            if (roomInfo != null &&
                                    roomInfo.getRoomType() == 2 &&
                                    manager.isMuted(manager.getSize())) {

                                // This pass runs only when the room type is 2 and isMuted reports
                                // true for the getSize() ID, and it finishes before the tapped
                                // attendee's own getKeyCount call.
                                for (int index = 0; index < attendees.size(); index++) {
                                    if (manager.hasRequest(attendees.get(index).getID()) &&
                                            !manager.isMuted(attendees.get(index).getID())) {
                                        manager.getAdapterIndex(attendees.get(index).getID());
                                    }
                                }
                            }

                            // 释放麦克风
                            errorCode = manager.getKeyCount(camera.getID());
                            if (errorCode != 0) {
                                view.showWarning(g.a((short) errorCode));
                            }
                        }
                        break;
                    case 205:
                        if (isOwn) {
                            // 申请麦克风
                            errorCode = manager.getAdapterIndex(camera.getID());
                            if (errorCode != 0) {
                                view.showWarning(g.a((short) errorCode));
                            }
                        } else {
                            // 释放麦克风
                            errorCode = manager.getKeyCount(camera.getID());
                            if (errorCode != 0) {
                                view.showWarning(g.a((short) errorCode));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rebuilds the adapter from ConfManager's room list, keeping every entry when key is null or
     * empty, otherwise only entries whose nickname contains key ignoring case; e.g. key "an" keeps
     * "Dan" because both sides are upper-cased. When the room list is null or empty the method
     * returns before touching the adapter, so the previous rows stay.
     */
    public void filterAttendees(String key) {
        // 用户信息列表
        ArrayList<AttendeeInfo> entries = ConfManager.getInstance().getRoomList();

        if (entries == null || entries.size() == 0) {
            return;
        }

        LinkedList<AttendeeInfo> tmpList = new LinkedList<AttendeeInfo>();

        // The lock covers only building tmpList; the adapter is cleared and refilled after it is
        // released.
        listLock.lock();

        try {
            if (TextUtils.isEmpty(key)) {
                tmpList.addAll(entries);
            } else {
                AttendeeInfo camera;
                String searchKey = key;

                for (int index = 0; index < entries.size(); index++) {
                    camera = entries.get(index);

                    // Null entries in the room list are skipped.
                    if (camera != null) {
                        String nickName = camera.getNickName().toUpperCase();
                        searchKey = searchKey.toUpperCase();

                        if (nickName.contains(searchKey)) {
                            tmpList.add(camera);
                        }
                    }
                }
            }
        } finally {
            // Unlocking in finally releases the lock even when the loop throws.
            listLock.unlock();
        }

        // Clearing first drops rows that no longer match; the loop then re-adds each match with
        // fresh icon values and the same true/false flag rule as loadMeetingState.
        adapter.clearItems();

        for (int index = 0; index < tmpList.size(); index++) {
            AttendeeInfo attendeeInfo = tmpList.get(index);
            attendeeInfo.setIconAudio(g.a(attendeeInfo));
            attendeeInfo.setIconIdentity(g.a(attendeeInfo.getIdentity()));
            attendeeInfo.setIconShare(g.b(attendeeInfo));
            attendeeInfo.setIconVideo(g.a(attendeeInfo, (byte) 0));

            if (attendeeInfo.getID() == ConfManager.getInstance().getSize()) {
                adapter.addOrUpdate(attendeeInfo, true);
            } else {
                adapter.addOrUpdate(attendeeInfo, false);
            }
        }

        adapter.notifyDataSetChanged();
        updateTitleCount();
    }

    /**
     * Posted as code 32; the handler refreshes the row of cancelID and does not remove it.
     */
    @Override
    public void onCancelResult(short resultCode, long opId, long cancelID) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("opID", opId);
        bundle.putLong("cancelID", cancelID);
        postMessage(32, bundle);
    }

    /**
     * Only resultCode and the target ID are posted, as code 33; the handler passes both to
     * handleDstResult, and opId and the text are not forwarded.
     */
    @Override
    public void onSwitchResult(short resultCode, long opId, long lDstID, String wszMsg) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", lDstID);
        postMessage(33, bundle);
    }

    @Override
    public void onSpeakerChanged(short resultCode, long opId, long speakerID) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("opID", opId);
        bundle.putLong("speakerID", speakerID);
        postMessage(31, bundle);
    }

    /**
     * Posted as code 5; the handler reads only userID and refreshes that row from ConfManager, not
     * from the attached info.
     */
    @Override
    public void onRoomUserInfo(short resultCode, int roomId, long dstID, AttendeeInfo user) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putInt("roomID", roomId);
        bundle.putLong("userID", dstID);
        bundle.putSerializable("info", user);
        postMessage(5, bundle);
    }

    @Override
    public void onTransferResult(short resultCode, long opId, long dstId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("dstID", dstId);
        postMessage(34, bundle);
    }

    /**
     * Code 26 is the only code for which the handler removes the user's row; the attached info is
     * not read back.
     */
    @Override
    public void onUserInfo(short resultCode, long dstId, AttendeeInfo userInfo) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dstId);
        bundle.putSerializable("info", userInfo);
        postMessage(26, bundle);
    }

    /**
     * Only the target ID is posted, as code 47, which refreshes that one row; resultCode, opId and
     * add are dropped.
     */
    @Override
    public void onDstGranted(short resultCode, long opId, long dstId, boolean add) {
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", dstId);
        postMessage(47, bundle);
    }

    @Override
    public void onGrantResult(short resultCode, long opId, long dstId, boolean bGrant) {
        // a role change (chair, temporary admin) refreshes the row as a granted right does
        onDstGranted(resultCode, opId, dstId, bGrant);
    }

    /**
     * Code 46 is handled the same as 47: the row of dstId is refreshed.
     */
    @Override
    public void onAudioStateResult(short resultCode, long dstId, int act, int data) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dstId);
        postMessage(46, bundle);
    }

    @Override
    public void onUserStateChanged(short resultCode, long dstId, int type, int status) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", dstId);
        postMessage(47, bundle);
    }

    /**
     * Also code 47; flag is not posted.
     */
    @Override
    public void onUserIdChanged(int flag, long dstId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", dstId);
        postMessage(47, bundle);
    }

    /**
     * 消息事件创建函数
     *
     * @param what 消息类型
     */
    private void postMessage(int what, Bundle bundle) {
        // Tags the message with the code handleMessage switches on and attaches the bundle only
        // when present; each handler case does nothing when its bundle is null.
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    /**
     * 刷新与会者列表
     *
     * @param cancel 为 true 时从列表中移除该与会者
     * @param userId 变更与会者ID，为 0 时整体刷新
     */
    private void refreshAttendee(boolean cancel, long userId) {
        // 判定类型，只更新指定与会者或整体刷新
        if (userId == 0) {
            // 会议中所有与会者列表
            ArrayList<AttendeeInfo> entries = ConfManager.getInstance().getRoomList();
            // With userId 0 every room entry is refreshed and cancel is ignored, so this path only
            // adds or updates rows, each with the false flag.
            int size = entries.size();

            for (int i = 0; i < size; i++) {
                AttendeeInfo camera = entries.get(i);
                if (camera != null) {
                    // 更新状态
                    camera.setIconAudio(g.a(camera));
                    camera.setIconIdentity(g.a(camera.getIdentity()));
                    camera.setIconShare(g.b(camera));
                    adapter.addOrUpdate(camera, false);
                }
            }

            adapter.notifyDataSetChanged();
            updateTitleCount();
        } else {
            if (cancel) {
                // 处理删除
                adapter.removeById(userId);
            } else {
                // 处理单项数据变更
                AttendeeInfo camera = ConfManager.getInstance().getAttendee(userId);

                // An ID that ConfManager no longer returns leaves the rows unchanged apart from
                // the redraw below.
                if (camera != null) {
                    // 更新状态
                    camera.setIconAudio(g.a(camera));
                    camera.setIconIdentity(g.a(camera.getIdentity()));
                    camera.setIconShare(g.b(camera));
                    adapter.addOrUpdate(camera, false);
                }
            }

            // 强制列表刷新
            adapter.notifyDataSetChanged();
            updateTitleCount();
        }
    }

    /**
     * 处理发言者变更
     *
     * @param user_id 变更与会者ID
     */
    private void handleDstResult(short resultCode, long user_id) {
        // Any target other than the local user closes this view. For the local
        // user with resultCode 0, a call dialog opens, but only if this view's context is the
        // foreground activity, since the cast to FragmentActivity needs that context.
        if (user_id != ConfManager.getInstance().getSize()) {
            view.finishView();
        } else if (resultCode == 0) {
            if (AppActivityManager.getInstance().getCurrentActivity() == view.getContext()) {
                ConfManager.getInstance().startActivity((FragmentActivity) view.getContext(), 2007, 2, 11, R.drawable.bg_null, R.drawable.bg_null);
            }
        }

        // 更新发言状态
        refreshAttendee(false, user_id);
    }

    // 事件处理
    static class AttendeeHandler extends BaseHandler {

        /**
         * handleMessage casts its first argument back to AttendeeListPresenter, so the object
         * passed here must be one.
         */
        AttendeeHandler(AttendeeListPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(Object o, Message msg, Bundle bundle) {
            AttendeeListPresenter presenter = (AttendeeListPresenter) o;
            // Unlisted codes are ignored; only 26 removes a row, 33 goes to handleDstResult, and
            // 5, 31, 32, 34, 46 and 47 refresh one row, or every row when the ID is 0.
            switch (msg.what) {
                case 26:
                    if (bundle != null) {
                        long userId = bundle.getLong("userID");
                        presenter.refreshAttendee(true, userId);
                    }
                    break;
                case 46:
                case 47:
                    if (bundle != null) {
                        long userId = bundle.getLong("userID");
                        presenter.refreshAttendee(false, userId);
                    }
                    break;
                case 31:
                    if (bundle != null) {
                        long speakerId = bundle.getLong("speakerID");
                        presenter.refreshAttendee(false, speakerId);
                    }
                    break;
                case 32:
                    if (bundle != null) {
                        long cancelId = bundle.getLong("cancelID");
                        presenter.refreshAttendee(false, cancelId);
                    }
                    break;
                case 33:
                    if (bundle != null) {
                        short resultCode = bundle.getShort("resultCode");
                        long dstId = bundle.getLong("dstID");
                        presenter.handleDstResult(resultCode, dstId);
                    }
                    break;
                case 34:
                    if (bundle != null) {
                        long dstId = bundle.getLong("dstID");
                        presenter.refreshAttendee(false, dstId);
                    }
                    break;
                case 5:
                    if (bundle != null) {
                        long lDstID = bundle.getLong("userID");
                        presenter.refreshAttendee(false, lDstID);
                    }
                    break;
            }
        }

        /**
         * Nothing to release when the looper quits.
         */
        @Override
        protected void beforeQuitLooper(Object o) {
        }
    }
}
