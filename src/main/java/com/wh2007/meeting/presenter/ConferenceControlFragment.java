/*
 * Keeps the toolbar's visibility in step with the conference. Each conference callback (speaker,
 * grant, privilege, cancel, user id) packs its arguments into a Bundle and posts it to the
 * fragment's handler through dispatch. For any of those five message codes the handler re-reads
 * ConfManager and shows or hides the toolbar from checkName on the current getSize() value and
 * "chat". loadMeetingState runs the same check once at start, and releaseResources quits the
 * handler.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.ToolbarHost;
import com.wh2007.meeting.more.view.ToolbarView;
import com.wh2007.open.handler.BaseHandler;

public class ConferenceControlFragment extends BaseMeetingView<ToolbarView> implements ToolbarHost {
    /**
     * Bound to this fragment at construction; every message from dispatch ends in its
     * handleMessage, and releaseResources quits it.
     */
    private ConferenceControlHandler handler = new ConferenceControlHandler(this);


    /**
     * 发言通知回调
     *
     * @param wErrCode  错误码
     * @param opID      操作的语音ID
     * @param speakerID 谁发送的
     */
    @Override
    public void onSpeakerChanged(short wErrCode, long opID, long speakerID) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", wErrCode);
        bundle.putLong("opID", opID);
        bundle.putLong("speakerID", speakerID);
        dispatch(31, bundle);
    }

    /**
     * 禁言通知回调
     *
     * @param wErrCode 错误码
     * @param opID     操作的语音ID
     */
    @Override
    public void onGrantResult(short wErrCode, long opID, long targetID, boolean bGrant) {
        // Unlike the other callbacks, this one builds a plain new Bundle instead of using
        // handler.obtainBundle, and targetID is not stored.
        Bundle bundle = new Bundle();
        bundle.putShort("resultCode", wErrCode);
        bundle.putLong("opID", opID);
        bundle.putBoolean("bGrant", bGrant);
        dispatch(86, bundle);
    }

    /**
     * 会议相关：主持人权限变更
     */
    @Override
    public void onPrivilegeChanged(int oldPrivilege, int nowPrivilege) {
        Bundle bundle = handler.obtainBundle();
        bundle.putInt("nowPrivilege", nowPrivilege);
        dispatch(61, bundle);
    }

    /**
     * 与会人员取消发言
     *
     * @param wErrCode  错误码
     * @param opID      操作的语音ID
     * @param speakerID 谁发送的
     */
    @Override
    public void onCancelResult(short wErrCode, long opID, long speakerID) {
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", wErrCode);
        bundle.putLong("opID", opID);
        // The speaker id is stored under "cancelID" here, not under "speakerID" as in
        // onSpeakerChanged.
        bundle.putLong("cancelID", speakerID);
        dispatch(32, bundle);

    }

    @Override
    public void onUserIdChanged(int state, long userId) {
        Bundle bundle = handler.obtainBundle();
        bundle.putLong("userID", userId);
        dispatch(47, bundle);
    }

    @Override
    protected void readArguments() {
    }

    @Override
    protected void releaseResources() {
        handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        viewProxy.setToolbarVisible(ConfManager.getInstance().checkName(ConfManager.getInstance().getSize(), "chat"));
    }

    /**
     * Sets the code on a message from the handler and attaches the bundle only if it is non-null;
     * handleMessage acts only when it gets a bundle, so every caller here passes one.
     */
    private void dispatch(int what, Bundle bundle) {
        Message message = handler.obtainMessage();
        message.what = what;
        if (bundle != null) {
            message.setData(bundle);
        }
        handler.sendMessage(message);
    }

    static class ConferenceControlHandler extends BaseHandler<ConferenceControlFragment> {
        ConferenceControlHandler(ConferenceControlFragment controlFragment) {
            super(controlFragment);
        }

        @Override
        protected void handleMessage(ConferenceControlFragment thizObject, Message msg, Bundle bundle) {
            int what = msg.what;
            // The bundle's values are never read: any of the five codes just triggers a fresh
            // check, e.g. a message with what 61 re-runs the same checkName call that
            // loadMeetingState makes.
            if ((what == 31 || what == 32 || what == 47 || what == 61 || what == 86) && bundle != null) {
                ConfManager confRoom = ConfManager.getInstance();
                thizObject.viewProxy.setToolbarVisible(confRoom.checkName(confRoom.getSize(), "chat"));
            }
        }

        @Override
        protected void beforeQuitLooper(ConferenceControlFragment thizObject) {

        }
    }
}
