/*
 * Runs a viewer that shows one attendee's video at a time and rotates through a list of attendees
 * on a timer. Conference callbacks from MeetingInfoHost are packed into Bundles and posted to
 * MultiVideoHandler, so list changes, permission checks and switches are all handled there.
 * Message 90 is the rotation tick: it picks the next playable attendee, shows it, and re-posts
 * itself after loopDelay milliseconds. videoUsers, currentIndex and currentUserId are the shared
 * state, and only the tick takes lock. loadMeetingState relies on readArguments having already set
 * meetingRoom and converted loopDelay to milliseconds.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;
import android.os.Message;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.meeting.config.DelayConfig;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.MeetingInfoHost;
import com.wh2007.meeting.more.view.MeetingInfoView;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.BaseHandler;

import app.model.AttendeeInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 多画面观看
 */
public class MultiVideoPresenter extends BaseMeetingView<MeetingInfoView> implements MeetingInfoHost {

    /**
     * Every callback and timer in this class goes through this handler, and the message codes
     * below select the work.
     */
    private MultiVideoHandler handler = new MultiVideoHandler(this);
    static class MultiVideoHandler extends BaseHandler {
        MultiVideoHandler(MultiVideoPresenter t) { super(t); }

        @Override
        protected void handleMessage(Object t, Message msg, Bundle data) {
            MultiVideoPresenter presenter = (MultiVideoPresenter) t;
            switch (msg.what) {
                case 5: {   //用户进入，重载视频列表
                    if (null != data) presenter.refreshVideoList();
                }   break;
                case 26: {   //用户信息更新，从视频列表移除该用户
                    if (null != data) {
                        long ssLong = data.getLong("userID");
                        presenter.removeUser(ssLong);
                    }
                }   break;
                case 27: {   //收看视频变化
                    if (null != data) {
                        // Arguments come from the Bundle built in onIndexSet.
                        presenter.switchToUser(data.getShort("resultCode"), data.getLong("dstID"), data.getByte("index"));
                    }
                }   break;
                // Once started, calls resume() and re-posts itself every 1000 ms until the message
                // is removed or the handler quits.
                case 30: {
                    ConfManager.getInstance().resume();
                    sendEmptyMessageDelayed(30, 1000);
                }   break;
                case 33: {   //视频状态变化
                    if (null != data) {
                        long ssLong = data.getLong("dstID");
                        presenter.onUserChange(ssLong);
                    }
                }   break;
                // Arrives 5000 ms after the last scheduleCheck call.
                case 39: {
                    presenter.viewProxy.setRecording(true);
                }   break;
                // Code 47 comes from onUserIdChanged, 63 from onPrivilegeChanged and 86 from
                // onGrantResult; none of them reads the Bundle, they only recheck viewing
                // permission.
                case 47:
                case 63:
                case 86: {   //重新检查收看权限
                    presenter.showErrorIfNoPermission(presenter.getStringById(R.string.pt_multip_video_update_no_authority));
                }   break;
                case 90: { //播放下一个用户
                    presenter.lock.lock();
                    try {
                        if (presenter.videoUsers.size() == 0) {   //无视频用户
                            presenter.viewProxy.finishView();
                        } else {    //查找下一个有视频的用户
                            // Advance with wrap-around, e.g. size 3 and index 2 gives 0; the first
                            // tick moves the initial -1 to 0.
                            presenter.currentIndex++;
                            if (presenter.currentIndex >= presenter.videoUsers.size()) {
                                presenter.currentIndex = 0;
                            }
                            boolean bLoop = true; //是否继续找
                            // The scan remembers where it started: the first pass over beginID
                            // bumps times to 1, and reaching it again means every candidate was
                            // tried, so the view closes.
                            long beginID = presenter.videoUsers.get(presenter.currentIndex).getID();
                            int times = 0;
                            while (bLoop) {
                                AttendeeInfo attendee1 = presenter.videoUsers.get(presenter.currentIndex);
                                if (beginID == attendee1.getID()) {   //回到起始用户，第二次则结束
                                    if (times > 0) {
                                        presenter.viewProxy.showToast(presenter.getStringById(R.string.pt_multip_video_no_video));
                                        presenter.viewProxy.finishView();
                                        return;
                                    }
                                    times++;
                                }
                                // The chosen user is already on screen, so only the next tick is
                                // rescheduled and currentIndex stays on this user.
                                if (presenter.currentUserId == attendee1.getID()) { //与正在收看的用户相同
                                    //延时下一个
                                    presenter.handler.removeMessages(90);
                                    presenter.handler.sendEmptyMessageDelayed(90, presenter.loopDelay);
                                    bLoop = false;
                                } else {//查到另一个不同的用户
                                    // Only users in meetingRoom's ID list can be shown, and only
                                    // when checkKey passes and a frame queue exists for stream 0.
                                    if (presenter.meetingRoom.getUserIds().contains(attendee1.getID())) {  //目标在许可列表中
                                        FrameQueue queue = ConfManager.getInstance().getFrameQueue(attendee1.getID(), (byte) 0);
                                        if (ConfManager.getInstance().checkKey(attendee1.getID(), (byte) 0) && null != queue) {
                                            //开始新的收看
                                            presenter.viewProxy.showRecordSource(queue, attendee1.getNickName());
                                            presenter.viewProxy.setProgress(presenter.videoUsers.size(), presenter.currentIndex);
                                            //延时下一个
                                            presenter.handler.removeMessages(90);
                                            presenter.handler.sendEmptyMessageDelayed(90, presenter.loopDelay);
                                            //停止上一个收看
                                            if (presenter.currentUserId != 0 && !presenter.meetingRoom.getUserIds().contains(presenter.currentUserId)) {
                                                ConfManager.getInstance().setFlag(presenter.currentUserId, (byte) 0);
                                            }
                                            //记录新收看用户
                                            presenter.currentUserId = attendee1.getID();
                                            bLoop = false;
                                        } else {
                                            // A nonzero countKey skips to the next user within
                                            // this tick; zero ends the tick here, and the next
                                            // tick moves past this index.
                                            if (ConfManager.getInstance().countKey(attendee1.getID(), (byte) 0) != 0) {
                                                presenter.currentIndex++;
                                                if (presenter.currentIndex >= presenter.videoUsers.size()) {
                                                    presenter.currentIndex = 0;
                                                }
                                            } else {
                                                //延时下一个
                                                presenter.handler.removeMessages(90);
                                                presenter.handler.sendEmptyMessageDelayed(90, presenter.loopDelay);
                                                bLoop = false;
                                            }
                                        }
                                    } else  if (ConfManager.getInstance().countKey(attendee1.getID(), (byte) 0) == 0) {
                                        //延时下一个
                                        presenter.handler.removeMessages(90);
                                        presenter.handler.sendEmptyMessageDelayed(90, presenter.loopDelay);
                                        bLoop = false;
                                    } else {
                                        presenter.currentIndex++;
                                        if (presenter.currentIndex >= presenter.videoUsers.size()) {
                                            presenter.currentIndex = 0;
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        // Unlocking in finally also releases the lock on the early return after
                        // finishView.
                        presenter.lock.unlock();
                    }
                }   break;
                case 92: {
                    presenter.clearNotice();
                }   break;
            }
        }

        @Override
        protected void beforeQuitLooper(Object t) {
            MultiVideoPresenter presenter = (MultiVideoPresenter) t;
        }
    }
    private List<AttendeeInfo> videoUsers = new ArrayList<>();
    private RoomPresenter2 meetingRoom;//与会人列表
    /**
     * Read in seconds from prefs (stored 0 becomes 30), then held in milliseconds after
     * readArguments and selectDelay.
     */
    private long loopDelay = 0; //轮播延时
    /**
     * -1 means nothing has been shown yet.
     */
    private int currentIndex = -1;//轮播索引
    /**
     * Flipped only by toggleLoop; the tick does not read it, and pausing works by removing pending
     * 90 messages.
     */
    private boolean loopRunning = true;//轮播状态
    /**
     * 0 means no user is being watched yet.
     */
    private long currentUserId;//当前正在收看用户
    private ArrayList<DelayOption> delayOptions;
    private ReentrantLock lock = new ReentrantLock();

    @Override
    protected void readArguments() {
        this.showErrorIfNoPermission(this.getStringById(R.string.pt_multip_video_no_authority));
        //获取轮播延时
        long dwLoopDelay = PrefsUtil.getLong2("loop_delay");
        // Example: a stored 10 selects the option whose value is 10 and ends as loopDelay 10000.
        if (0 == dwLoopDelay) this.loopDelay = 30;
        else this.loopDelay = dwLoopDelay;
        this.meetingRoom = RoomPresenter2.getInstance();
        // finishView does not stop this method; the delay options are still built.
        if (null == meetingRoom) {
            viewProxy.finishView();
        }
        //生成系统延时列表
        delayOptions = new ArrayList<>();
        // Compared while loopDelay is still in seconds; if no value matches, no option is selected
        // and loadDefaultDelay returns -1.
        for (int i = 0; i < DelayConfig.getValues().length; i++) {
            if (loopDelay == DelayConfig.getValues()[i]) {
                delayOptions.add(new DelayOption(DelayConfig.getValues()[i], true));
            } else {
                delayOptions.add(new DelayOption(DelayConfig.getValues()[i], false));
            }
        }
        // Must stay after the loop above, or no option would match the selected value.
        loopDelay *= 1000;
    }

    private void showErrorIfNoPermission(String message) {
        // Passes ConfManager's getSize() value and "vquery" to checkName; a false result shows the
        // message and closes the view.
        boolean bCheckPermission = ConfManager.getInstance().checkName(ConfManager.getInstance().getSize(), "vquery");
        if (!bCheckPermission) {
            this.viewProxy.showToast(message);
            this.viewProxy.finishView();
        }
    }

    /**
     * 释放资源
     */
    @Override
    protected void releaseResources() {
        //不在许可列表中的用户停止收看
        boolean matchedUser = null == this.meetingRoom || this.meetingRoom.getUserIds().contains(this.currentUserId);
        // A null meetingRoom counts as a match, so setFlag is skipped in that case.
        if (!matchedUser) {
            ConfManager.getInstance().setFlag(this.currentUserId, (byte) 0);
        }
        // 退出Handler
        handler.quit();
    }

    /**
     * Shows the same label that toggleLoop shows while rotation runs, builds the list, then either
     * closes the view when it is empty or fires the first tick at once.
     */
    @Override
    protected void loadMeetingState() {
        //显示轮播状态（开始和暂停）
        this.viewProxy.showRecordError(this.getStringById(R.string.pt_multip_video_loop_stop));
        //视频列表初始化
        ArrayList<AttendeeInfo> source = ConfManager.getInstance().getRoomList();
        updateUsers(source);
        if (videoUsers.size() == 0) {   //无可视化用户则结束
            this.viewProxy.showToast(this.getStringById(R.string.pt_multip_video_no_video));
            this.viewProxy.finishView();
        } else {    //发送轮播消息
            handler.removeMessages(90);
            handler.sendEmptyMessage(90);
        }
    }

    /**
     * 重新开始轮播
     */
    public void restartLoop() {
        // Removing first leaves a single pending tick, so repeated calls do not speed up the
        // rotation.
        handler.removeMessages(90);
        handler.sendEmptyMessage(90);
    }

    /**
     * 开/停轮播
     */
    public void toggleLoop() {
        // Both branches remove pending ticks; only the running branch posts a new one immediately.
        loopRunning = !loopRunning;
        //显示轮播状态（开始和暂停）
        if (loopRunning) {
            this.viewProxy.showRecordError(this.getStringById(R.string.pt_multip_video_loop_stop));
            //开始发送轮播消息
            handler.removeMessages(90);
            handler.sendEmptyMessage(90);
        } else {
            this.viewProxy.showRecordError(this.getStringById(R.string.pt_multip_video_loop_start));
            //停止发送轮播消息
            handler.removeMessages(90);
        }
    }

    /**
     * /*****************************配置延时**********************************
     */
    public void showDelayOptions() {
        // The second argument is the index of the selected option, or -1.
        this.viewProxy.showRecordedList(delayOptions, this.loadDefaultDelay());
    }

    /**
     * Returns the first selected index; -1 when none is selected.
     */
    private int loadDefaultDelay() {
        int pos = -1;
        for (int i = 0; i < delayOptions.size(); i++) {
            if (delayOptions.get(i).isSelect())
                return i;
        }
        return pos;
    }

    //5秒后设置录像状态
    public void scheduleCheck() {
        // Removing before posting collapses repeated calls into one message 5000 ms after the last
        // call.
        handler.removeMessages(39);
        handler.sendEmptyMessageDelayed(39, 5000);
    }

    /**
     * 选择已存在的配置
     *
     * @param which 索引
     * @return true
     */
    public boolean selectDelay(int which) {
        // Picking the already selected option changes nothing; otherwise exactly one option ends
        // selected. Example: an option with delay 60 stores 60 in prefs, sets loopDelay to 60000
        // and restarts the tick. An out-of-range which throws from List.get.
        if (!delayOptions.get(which).isSelect()) {
            for (int i = 0; i < delayOptions.size(); i++) {
                delayOptions.get(i).setSelect(false);
            }
            delayOptions.get(which).setSelect(true);
            long dwLoopDelay = delayOptions.get(which).getDelay();
            loopDelay = dwLoopDelay * 1000;
            PrefsUtil.putLong("loop_delay", dwLoopDelay);
            handler.removeMessages(90);
            handler.sendEmptyMessage(90);
        }
        return true;
    }

    /**
     * Rebuilds videoUsers and also removes null entries and the entry whose ID equals getSize()
     * from the source list itself. Listed users are inserted at the front, so they come out in
     * reverse order: source [A listed, B, C listed] gives [C, A, B]. With a null meetingRoom,
     * videoUsers is left unchanged.
     */
    private void updateUsers(List<AttendeeInfo> list) {
        ListIterator<AttendeeInfo> iterator = list.listIterator();
        if (null == videoUsers || null == meetingRoom) return;
        videoUsers.clear();   //刷新视频用户
        while (iterator.hasNext()) {
            AttendeeInfo attendee = iterator.next();
            if (null == attendee) {   //移除空用户
                iterator.remove();
            } else if (attendee.getID() == ConfManager.getInstance().getSize()) {  //自己
                iterator.remove();//移除自己
            } else if (meetingRoom.getUserIds().contains(attendee.getID())) {  //许可列表中的用户排在前面
                videoUsers.add(0, attendee);
            } else {
                videoUsers.add(attendee);
            }
        }
    }

    private void clearNotice() {

    }

    @Override
    public void onGrantResult(short errCode, long source, long deviceID, boolean bGrant) {
        // A fresh Bundle is enough here because case 86 never reads it.
        Bundle bundle = new Bundle();
        bundle.putShort("resultCode", errCode);
        bundle.putLong("opID", source);
        bundle.putLong("dstID", deviceID);
        bundle.putBoolean("bGrant", bGrant);
        this.sendMessage(86, bundle);
    }

    @Override
    public void onSwitchResult(short errCode, long source, long deviceID, String strDeviceParam) {
        // The handler uses only dstID, closing the view unless it equals getSize().
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("resultCode", errCode);
        bundle.putLong("dstID", deviceID);
        this.sendMessage(33, bundle);
    }

    /**
     * 用户进入
     *
     * @param errCode
     * @param roomID
     * @param userID
     * @param attendee
     */
    @Override
    public void onRoomUserInfo(short errCode, int roomID, long userID, AttendeeInfo attendee) {
        // The handler ignores these fields and reloads the whole room list; only a non-null Bundle
        // matters.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", errCode);
        bundle.putInt("roomID", roomID);
        bundle.putLong("userID", userID);
        bundle.putSerializable("info", attendee);
        this.sendMessage(5, bundle);
    }

    @Override
    public void onUserInfo(short errCode, long userID, AttendeeInfo attendee) {
        // Handled by removeUser with the userID key.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", errCode);
        bundle.putLong("userID", userID);
        bundle.putSerializable("info", attendee);
        this.sendMessage(26, bundle);
    }

    /**
     * 收看视频变化
     *
     * @param errCode
     * @param userID
     * @param state
     */
    @Override
    public void onIndexSet(short errCode, long userID, byte state) {
        // Handled by switchToUser with resultCode, dstID and index.
        Bundle bundle = handler.obtainBundle();
        bundle.putShort("resultCode", errCode);
        bundle.putLong("dstID", userID);
        bundle.putByte("index", state);
        this.sendMessage(27, bundle);
    }

    @Override
    public void onPrivilegeChanged(int roomID, int state) {
        // Posted without data because case 63 only rechecks permission.
        this.handler.sendEmptyMessage(63);
    }

    @Override
    public void onUserIdChanged(int type, long userID) {
        // Case 47 does not read userID.
        Bundle bundle = this.handler.obtainBundle();
        bundle.putLong("userID", userID);
        this.sendMessage(47, bundle);
    }

    /**
     * Closes the view for any ID other than ConfManager's getSize() value.
     */
    private void onUserChange(long userID) {
        if (userID != ConfManager.getInstance().getSize()) {
            viewProxy.finishView();
        }
    }

    /**
     * Removal keeps currentIndex on the same user where it can. Example: [A, B, C] watching C at
     * index 2, removing A gives index 1, still C. Removing the watched user steps the index back
     * (unless it is 0) and posts an immediate tick, which then advances from there. An empty list
     * closes the view.
     */
    private void removeUser(long userID) {
        if (ConfManager.getInstance().getSize() != userID) {
            for (int i = 0; i < videoUsers.size(); i++) {
                if (videoUsers.get(i).getID() == userID) {//从列表中移除该用户
                    videoUsers.remove(i);
                    if (videoUsers.size() == 0) {
                        viewProxy.showWarning(this.getStringById(R.string.pt_multip_video_no_video));
                        viewProxy.finishView();
                        return;
                    }
                    //更新进度数据
                    if (currentIndex > i) currentIndex--;//移除的是当前收看之前的用户
                    else if (currentIndex == i) {//当前收看用户被移除
                        if (currentIndex != 0) currentIndex--;//移动到上一位
                        //重新开始轮播
                        handler.removeMessages(90);
                        handler.sendEmptyMessage(90);
                    }
                }
            }
            //更新进度数据
            if (currentIndex >= 0 && currentIndex < videoUsers.size()) {
                this.viewProxy.setProgress(videoUsers.size(), currentIndex);
            }
        }
    }

    private void refreshVideoList() {
        ArrayList<AttendeeInfo> source = ConfManager.getInstance().getRoomList();
        // Unlike loadMeetingState, an empty result here does not close the view.
        updateUsers(source);
        //更新进度数据
        if (this.currentIndex >= 0 && this.currentIndex < this.videoUsers.size())
            this.viewProxy.setProgress(this.videoUsers.size(), this.currentIndex);
    }

    /**
     * Acts only on success, for a device other than getSize(), when both attendees and both frame
     * queues exist, currentIndex is valid, and the change is for the user at currentIndex. The new
     * source uses stream nFlag, not 0.
     */
    private void switchToUser(short errCode, long deviceID, byte nFlag) {
        long userID = ConfManager.getInstance().getSize();
        if (errCode == 0 && userID != deviceID) {
            AttendeeInfo attendee = ConfManager.getInstance().getAttendee(userID);
            AttendeeInfo attendee1 = ConfManager.getInstance().getAttendee(deviceID);
            FrameQueue queue = ConfManager.getInstance().getFrameQueue(userID, (byte) 0);
            FrameQueue queue1 = ConfManager.getInstance().getFrameQueue(deviceID, nFlag);
            if (null != queue && null != queue1 && null != attendee && null != attendee1 && this.currentIndex >= 0 && this.currentIndex < this.videoUsers.size()) {
                //判断变化的是否为当前轮播位置的用户
                boolean bMatch = this.videoUsers.get(this.currentIndex).getID() == deviceID;
                if (bMatch) {
                    //重新设置正在收看的用户
                    this.viewProxy.showRecordSource(queue1, attendee1.getNickName());
                    //更新进度数据
                    this.viewProxy.setProgress(this.videoUsers.size(), this.currentIndex);
                    //停止上一个收看 (not the one shown again)
                    boolean matchedUser = this.meetingRoom.getUserIds().contains(this.currentUserId);
                    // The previous user is left flagged if it is the same device being shown again
                    // or is in meetingRoom's list.
                    if (this.currentUserId != 0 && this.currentUserId != deviceID && !matchedUser) {
                        ConfManager.getInstance().setFlag(this.currentUserId, (byte) 0);
                    }
                    //记录新收看用户
                    this.currentUserId = deviceID;
                }
            }
        }
    }

    /**
     * A null bundle posts the message without data, which the cases that check data then skip.
     */
    private void sendMessage(int msgId, Bundle bundle) {
        Message message = this.handler.obtainMessage();
        message.what = msgId;
        if (null != bundle) message.setData(bundle);
        handler.sendMessage(message);
    }

}
