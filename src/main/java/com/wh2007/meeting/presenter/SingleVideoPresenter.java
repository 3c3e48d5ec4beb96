/*
 * Drives a screen that shows one attendee's video stream, chosen by an id, a name and a stream
 * index taken from the launching intent. After attach it loads the matching frame queue and shows
 * it, or shows a message and closes. Conference callbacks are packed into Bundles and posted to an
 * EventHandler, which switches on the message code and may swap the stream or close the view. On
 * detach it may update the conference flag for the target and then quits the handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.ShareView;
import com.wh2007.meeting.more.view.ShareViewHost;
import com.wh2007.open.handler.BaseHandler;

import app.model.AttendeeInfo;

public class SingleVideoPresenter extends BaseMeetingView<ShareView> implements ShareViewHost {
    /**
     * The user whose video is shown; it is compared against ConfManager.getSize(), which this
     * class treats as the local user's id.
     */
    private long targetId;
    private String targetName;
    /**
     * Only index 0 can reuse the room's stream, and only non-zero indexes go through the mask
     * checks that may close the view.
     */
    private int viewIndex;
    /**
     * Set only in the branch of loadMeetingState for a target other than the local user.
     */
    private FrameQueue stream;
    /**
     * May be null when RoomPresenter2.getInstance() returns none.
     */
    private RoomPresenter2 room;
    /**
     * Built as the field initialises, so callbacks can post to it from the start; releaseResources
     * quits it.
     */
    private EventHandler handler = new EventHandler(this);

    /**
     * Turns posted conference events back into presenter calls, receiving the presenter as the
     * reference object.
     */
    static class EventHandler extends BaseHandler {
        EventHandler(final SingleVideoPresenter presenter) {
            super(presenter);
        }

        @Override
        protected void handleMessage(final Object ref, final Message msg, final Bundle data) {
            SingleVideoPresenter host = (SingleVideoPresenter) ref;
            // Codes match the posts below: 86 grant result; 47 user-id or user-state change; 46
            // audio state; 27 index set; 33 switch result; 26 user info; 63 privilege change; 39
            // the delayed timeout.
            switch (msg.what) {
                case 86:
                case 47:
                    this.onAttendeeCountUpdated(host, data);
                    break;
                case 46:
                    checkShareAuthority(host, data);
                    break;
                case 27:
                    this.onIndexGranted(host, data);
                    break;
                case 33:
                    this.onSwitchComplete(host, data);
                    break;
                case 26:
                    this.handleUserLeave(host, data);
                    break;
                case 39:
                    // Message 39 comes only from resetTimeout, so this runs after 5 seconds with
                    // no newer reset.
                    host.viewProxy.setShareActive(true);
                    break;
                case 63:
                    host.showErrorAndFinish(host.getStringById(R.string.pt_multip_video_update_single_no_authority));
            }

        }

        @Override
        protected void beforeQuitLooper(Object object) {
            SingleVideoPresenter host = (SingleVideoPresenter) object;
        }

        // 非主路视频的目标用户状态变化后，按其视频掩码决定是否关闭页面
        private void checkShareAuthority(SingleVideoPresenter host, Bundle data) {
            // Guard against a message without a bundle; postMessage leaves the data out when given
            // null.
            if (data == null) {
                return;
            }
            // Bundle.getLong returns 0 if the key is missing, which then simply fails the
            // comparison with targetId for any non-zero target.
            long userId = data.getLong("userID");
            // Only checked for non-zero indexes; the loading view hides when the mask value is no
            // greater than the viewed index. A target without an attendee record is skipped.
            AttendeeInfo target = ConfManager.getInstance().getAttendee(host.targetId);
            if (host.viewIndex != 0 && userId == host.targetId && target != null && com.bumptech.glide.q.g.g(target.getVMask()) <= host.viewIndex) {
                host.viewProxy.finishView();
            }
        }

        /**
         * Unpacks the three values that onIndexSet stored.
         */
        private void onIndexGranted(SingleVideoPresenter host, Bundle data) {
            if (data != null) {
                host.updateNickname(data.getShort("resultCode"), data.getLong("dstID"), data.getByte("index"));
            }
        }

        /**
         * The dstID here is the third argument that onSwitchResult received.
         */
        private void onSwitchComplete(SingleVideoPresenter host, Bundle data) {
            if (data != null) {
                host.checkUserChanged(data.getLong("dstID"));
            }
        }

        /**
         * Fed by onUserInfo; the user id is that callback's second argument.
         */
        private void handleUserLeave(SingleVideoPresenter host, Bundle data) {
            if (data != null) {
                long userId = data.getLong("userID");
                if (host.targetId == userId) {
                    host.viewProxy.showWarning(host.getStringById(R.string.pt_single_video_leave));
                    host.viewProxy.finishView();
                }

            }
        }

        private void onAttendeeCountUpdated(SingleVideoPresenter host, Bundle data) {
            if (data != null) {
                // Runs before the user id is checked, so every 47 or 86 message can close the
                // view, depending on showErrorAndFinish's own conditions.
                host.showErrorAndFinish(host.getStringById(R.string.pt_multip_video_update_single_no_authority));
                long userId = data.getLong("userID");

                AttendeeInfo target = ConfManager.getInstance().getAttendee(host.targetId);
                // Same test as in checkShareAuthority, applied after the error check above.
                if (host.viewIndex != 0 && userId == host.targetId && target != null && com.bumptech.glide.q.g.g(target.getVMask()) <= host.viewIndex) {
                    host.viewProxy.finishView();
                }
            }

        }
    }

    /**
     * Closes the view whenever the switched-to id differs from the local user's id.
     */
    private void checkUserChanged(long dstID) {
        if (dstID != ConfManager.getInstance().getSize()) {
            this.viewProxy.finishView();
        }

    }

    /**
     * With no extras every field keeps its default: id 0, name null, index 0.
     */
    @Override
    protected void readArguments() {
        Bundle bundle = this.viewProxy.getIntentData().getExtras();
        if (bundle != null) {
            this.targetId = bundle.getLong("id");
            this.targetName = bundle.getString("name");
            this.viewIndex = bundle.getInt("index");
            // The name is handed to the view before the room is looked up.
            this.viewProxy.showShareError(this.targetName);
            // room may be null here; releaseResources and loadMeetingState check for that.
            this.room = RoomPresenter2.getInstance();
            // Finishing here does not stop attachView, which still calls loadMeetingState; that
            // method checks room for null.
            if (this.room == null) {
                this.viewProxy.finishView();
            }

        }
    }

    @Override
    protected void releaseResources() {
        // The flag is written in every case except a target present in the room viewed at index 0.
        // For example, index 2 writes the flag for the target with value 2, while index 0 for a
        // user in the room writes nothing.
        if (this.room == null || !this.room.getUserIds().contains(this.targetId) || this.viewIndex != 0) {
            ConfManager.getInstance().setFlag(this.targetId, (byte) this.viewIndex);
        }
        // Quit after the flag update so no further posted events reach this presenter.
        this.handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        // The local user's own video takes a separate path that never consults the room.
        long selfId = ConfManager.getInstance().getSize();
        if (this.targetId == selfId) {
            // A local variable, so the stream field stays unset on this path.
            FrameQueue stream = ConfManager.getInstance().getFrameQueue(this.targetId, (byte) this.viewIndex);
            // A missing name also closes the screen, for example when the intent had no extras.
            if (stream == null || this.targetName == null) {
                this.viewProxy.showToast(this.getStringById(R.string.pt_single_video_metting_close));
                this.viewProxy.finishView();
                return;
            }

            this.viewProxy.showShareSource(stream, this.targetName);
        } else {
            // Fetched before the room check so the reuse test below can see it.
            this.stream = ConfManager.getInstance().getFrameQueue(this.targetId, (byte) this.viewIndex);
            // Direct display needs all four conditions; any other case falls to countKey.
            if (this.room != null && this.room.getUserIds().contains(this.targetId) && this.stream != null && this.viewIndex == 0) {
                this.viewProxy.showShareSource(this.stream, this.targetName);
                return;
            }

            // A non-zero result is turned into a toast and closes the view; zero leaves the view
            // open with no source set here.
            int result = ConfManager.getInstance().countKey(this.targetId, (byte) this.viewIndex);
            if (result != 0) {
                this.viewProxy.showToast(com.bumptech.glide.q.g.a((short) result));
                this.viewProxy.finishView();
            }
        }

    }

    /**
     * Acts only on success for a remote user who is the current target; every other case is
     * ignored.
     */
    private void updateNickname(short resultCode, long dstID, byte index) {
        long selfID = ConfManager.getInstance().getSize();
        if (resultCode == 0) {
            if (selfID != dstID) {
                if (dstID == this.targetId) {
                    // The variable named targetInfo holds the local user's record; both records
                    // must exist before anything is shown.
                    AttendeeInfo targetInfo = ConfManager.getInstance().getAttendee(selfID);
                    AttendeeInfo from = ConfManager.getInstance().getAttendee(dstID);
                    // The local index-0 queue is fetched only to require that it exists.
                    FrameQueue myQueue = ConfManager.getInstance().getFrameQueue(selfID, (byte) 0);
                    FrameQueue targetQueue = ConfManager.getInstance().getFrameQueue(dstID, index);
                    if (myQueue == null || targetQueue == null) {
                        return;
                    }

                    if (targetInfo == null || from == null) {
                        return;
                    }

                    // Switches the view to the target's queue at the granted index and labels it
                    // with the target's nickname.
                    this.viewProxy.showShareSource(targetQueue, from.getNickName());
                }
            }
        }
    }

    /**
     * Shows the notice and closes the view only when both checks below hold; otherwise the notice
     * is dropped.
     */
    private void showErrorAndFinish(String notice) {
        // The local user never closes their own video this way, and neither does any user for whom
        // checkName with "vquery" succeeds.
        if (!ConfManager.getInstance().checkName(ConfManager.getInstance().getSize(), "vquery") && this.targetId != ConfManager.getInstance().getSize()) {
            this.viewProxy.showToast(notice);
            this.viewProxy.finishView();
        }

    }

    /**
     * Each call pushes the timeout back. For example, calls at 0 s and 3 s leave one pending
     * message that fires at 8 s.
     */
    public void resetTimeout() {
        // Removing the pending message first keeps at most one timeout queued.
        this.handler.removeMessages(39);
        this.handler.sendEmptyMessageDelayed(39, 5000L);
    }
    private void postMessage(final int what, Bundle data) {
        Message msg = this.handler.obtainMessage();
        msg.what = what;
        // A null bundle leaves the message without data; each handler method checks for that.
        if (data != null) {
            msg.setData(data);
        }

        this.handler.sendMessage(msg);
    }

    /**
     * Only the result and the third argument are kept; the handler reads just the third, as dstID.
     */
    @Override
    public void onSwitchResult(short result, long interval, long topicID, String stateInfo) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", result);
        bundle.putLong("dstID", topicID);
        this.postMessage(33, bundle);
    }

    /**
     * The handler reads only userID, taken from the second argument.
     */
    @Override
    public void onAudioStateResult(short resultCode, long srcID, int subState, int state) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", resultCode);
        bundle.putLong("userID", srcID);
        this.postMessage(46, bundle);
    }

    /**
     * The info object is stored, but handleUserLeave reads only userID.
     */
    @Override
    public void onUserInfo(short errorCode, long errorMsg, AttendeeInfo info) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", errorCode);
        bundle.putLong("userID", errorMsg);
        bundle.putSerializable("info", info);
        this.postMessage(26, bundle);
    }

    @Override
    public void onIndexSet(short errorCode, long nSubID, byte errorMsg) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", errorCode);
        bundle.putLong("dstID", nSubID);
        bundle.putByte("index", errorMsg);
        this.postMessage(27, bundle);
    }

    /**
     * Builds a plain Bundle rather than the handler's, and stores no userID, so
     * onAttendeeCountUpdated reads 0 for it.
     */
    @Override
    public void onGrantResult(short errorCode, long opID, long dstID, boolean bGrant) {
        Bundle bundle = new Bundle();
        bundle.putShort("resultCode", errorCode);
        bundle.putLong("opID", opID);
        bundle.putLong("dstID", dstID);
        bundle.putBoolean("bGrant", bGrant);
        this.postMessage(86, bundle);
    }

    /**
     * Shares code 47 with onUserStateChanged, so both events get the same checks.
     */
    @Override
    public void onUserIdChanged(int errorCode, long errorMsg) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putLong("userID", errorMsg);
        this.postMessage(47, bundle);
    }

    /**
     * Carries no data; the handler's branch for 63 does not need any.
     */
    @Override
    public void onPrivilegeChanged(int errorCode, int errorMsg) {
        this.handler.sendEmptyMessage(63);
    }

    /**
     * The type and value arguments are dropped; only the code and the second argument as userID go
     * to message 47.
     */
    @Override
    public void onUserStateChanged(short errorCode, long errorMsg, int type, int value) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", errorCode);
        bundle.putLong("userID", errorMsg);
        this.postMessage(47, bundle);
    }
}
