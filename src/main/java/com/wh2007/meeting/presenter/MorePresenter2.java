/*
 * Backs the in-meeting "more" settings list: it builds the menu rows and the option lists behind
 * them (draw type, resolution, frame rate, loop delay, decode mode, room mode), applies picks to
 * ConfManager, the video pipeline and PrefsUtil, and keeps the shown row values in step.
 * readArguments must run before loadMeetingState, because the latter reads drawTypes, camera,
 * decodeModes and menuItems that the former fills; releaseResources undoes the EventBus
 * registration and quits the handler. Conference callbacks are packed into Bundles and posted to
 * MoreHandler, whose handleMessage calls back into the presenter to refresh rows. Main-thread
 * EventBus subscribers handle headset, audio-mode and download-progress events, and the update
 * listener set in loadMeetingState writes version status into row 13. Rows are found by their
 * numeric id, so the same ids tie the builder, the pickers and the refresh code together.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.example.wanghuimeeting.R;
import com.wh2007.common.event.IntPair;
import com.wh2007.common.model.FpsItem;
import com.wh2007.common.model.ModeItem;
import com.wh2007.common.model.ResolutionItem;
import com.wh2007.common.ui.BaseListAdapter;
import com.wh2007.common.update.UpdateEvent;
import com.wh2007.common.update.UpdateManager;
import com.wh2007.common.update.VersionInfo;
import com.wh2007.common.callback.PlaybackListener;
import com.wh2007.common.util.InputUtils;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.size.VideoSize;
import com.wh2007.media.render.VideoPipeline;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.config.DelayConfig;
import com.wh2007.meeting.event.HeadsetEvent;
import com.wh2007.meeting.event.PlaceholderModel;
import com.wh2007.meeting.event.SelectionState;
import com.wh2007.meeting.listener.ShareEvents;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.model.JoinRequest;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.MeetingListHost;
import com.wh2007.meeting.more.view.MeetingListView;
import com.wh2007.meeting.service.DownLoadService;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.OpenSdk;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.scrshare.capture.ScreenShareController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.model.RoomInfo;

/**
 * Presenter for the meeting-list view; it also receives conference callbacks as a MeetingListHost,
 * screen-share events, and agree/reject clicks from the join-request list through onCustomClick.
 */
public class MorePresenter2 extends BaseMeetingView<MeetingListView> implements MeetingListHost, ShareEvents, BaseListAdapter.OnCustomClickListener {

    /**
     * 菜单列表
     */
    private ArrayList<MoreItem> menuItems;

    /**
     * 适配器
     */
    MoreListRvAdapter listAdapter;

    /**
     * Loop interval shown in row 4; 30 is also the fallback that readArguments writes back when
     * the stored value is zero.
     */
    private long loopDelay = 30;
    /**
     * Camera whose resolutions and frame rates are offered; stays null when the bundle holds no
     * matching id, and then rows 1 and 2 are never added, so selectFrameRate and selectResolution
     * are only reachable with a camera set.
     */
    CameraConfig camera;
    ArrayList<ModeItem> meetingModes;
    /**
     * Width and height of the selected resolution; they stay -1 until a resolution is matched or
     * defaulted in readArguments or picked in selectResolution.
     */
    private int selectedWidth = -1;
    private int selectedHeight = -1;
    /**
     * Frame rate shown in row 2, first taken from confManager.getCameraIndex and then from the
     * picked FpsItem.
     */
    private int selectedFrameRate;

    /**
     * Option lists for the pickers; each keeps its own isSelect flags, and the indexOfSelected
     * helpers read back the first flagged entry.
     */
    ArrayList<ResolutionItem> resolutions;
    ArrayList<FpsItem> frameRates;
    ArrayList<DelayOption> loopDelayOptions;
    ArrayList<ModeItem> drawTypes;
    ArrayList<ModeItem> decodeModes;

    /**
     * Last result delivered to the update listener; null means no check has answered yet, which
     * makes checkVersion start one.
     */
    VersionInfo updateInfo;

    String nickName ;

    /**
     * Adapter and backing list for pending join requests; onCustomClick drops the adapter once the
     * list empties.
     */
    WaitJoinRoomAdapter joinRequestAdapter;
    ArrayList<JoinRequest> joinRequests;

    /**
     * Receives the messages built by sendToHandler; the handler is handed this presenter and
     * passes it back as the target in handleMessage.
     */
    private MoreHandler handler = new MoreHandler(this);

    /**
     * Message codes that pick the branch in MoreHandler.handleMessage; each callback below posts
     * exactly one of them.
     */
    private static final int HANDLE_CONF_ROOM_UPDATE = 0X55;
    private static final int HANDLE_CONF_OP = 0X56;
    private static final int HANDLE_CONF_MEMBER_EVENT = 0X57;
    private static final int HANDLE_CONF_ERROR_CODE = 0X28;

    /**
     * Audio mode read from the launch bundle and later replaced by switchAudioModeCallback.
     */
    int audioMode;


    /**
     * Reads the launch bundle and preferences, registers for EventBus, and builds every option
     * list the menu rows point into.
     */
    @Override
    protected void readArguments() {
        //注册广播
        EventBus.getDefault().register(this);

        // ConfManager is a singleton here and the rest of the class fetches it the same way rather
        // than keeping a field.
        ConfManager confManager = ConfManager.getInstance();

        //获取相机Id
        Bundle bundle = viewProxy.getIntentData().getExtras();

        // Read before the bundle check, so the field holds the stored value even when the method
        // returns early.
        loopDelay = PrefsUtil.getLong2("loop_delay");

        //集合初始化
        drawTypes = new ArrayList<>();
        // meetingModes and decodeModes are created and decodeModes filled before the bundle check,
        // so they exist even on the early return below.
        meetingModes = new ArrayList<>();
        decodeModes = new ArrayList<>();

        // Decode option index 0 is soft and 1 is hard, matching the 0/1 codes that
        // selectDecodeMode writes to VideoPipeline.
        decodeModes.add(new ModeItem(getStringById(R.string.xml_more_video_decode_soft), 0));
        decodeModes.add(new ModeItem(getStringById(R.string.xml_more_video_decode_hard), 1));

        // A stored value of -1 is treated as unset and falls back to draw mode 0, which drawTypes
        // lists first.
        int drawType = PrefsUtil.getInt2("draw_type");
        if(-1 == drawType){
            drawType = 0;
        }

        // Without extras no camera, resolution, frame-rate or delay lists are built and menuItems
        // stays null.
        if (null == bundle) {
            return;
        }
        int cameraId = bundle.getInt("bundle_key_camera_id");
        audioMode = bundle.getInt("bundle_key_audio_mode");

        // A zero interval is replaced with 30 and saved, so the delay picker later gets a non-zero
        // value to match against.
        if (loopDelay == 0) {
            loopDelay = 30;
            PrefsUtil.putLong("loop_delay", loopDelay);
        }

        // Scans every configured camera and keeps the last one whose id equals the bundle id; -1
        // skips the scan and leaves camera null.
        if (cameraId != -1) {
            ArrayList<CameraConfig> cameras = confManager.getCameraConfigs();
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).getCameraId() == cameraId) {
                    camera = cameras.get(i);
                }
            }
        }
        if (null != camera) {
            // The frame rate comes from ConfManager for this camera id and type, and is later
            // matched against the 10–30 list.
            selectedFrameRate = confManager.getCameraIndex(camera.getCameraId(), camera.getCameraType());
            resolutions = new ArrayList<>();
            // getIds gives size codes for this camera; each is turned into a VideoSize, and codes
            // that yield null are skipped.
            List<Integer> sizes = confManager.getIds(camera.getCameraId(), camera.getCameraType());

            // The saved "camera_size" code marks which offered size starts selected, compared by
            // width and height rather than by code.
            VideoSize videoSize = VideoSize.getWHVideoSize(PrefsUtil.getInt2("camera_size"));

            for (int i = 0; i < sizes.size(); i++) {
                VideoSize size = VideoSize.getWHVideoSize(sizes.get(i));
                if (size == null) {
                    continue;
                }
                if(videoSize.width == size.width
                        && videoSize.height == size.height){
                    resolutions.add(new ResolutionItem(size, true));
                    selectedWidth = size.width;
                    selectedHeight = size.height;
                }else{
                    resolutions.add(new ResolutionItem(size, false));
                }
            }

            // When no offered size matched the saved one, the first entry becomes the selection,
            // e.g. saved 1280x720 with only 640x480 and 320x240 offered selects 640x480.
            if (!sizes.isEmpty() && indexOfSelectedResolution() == -1) {
                selectedWidth = resolutions.get(0).getWidth();
                selectedHeight = resolutions.get(0).getHeight();
                resolutions.get(0).setIsSelect(true);
            }
        }
        // Frame-rate choices are 10 through 30 inclusive, 21 entries; a selectedFrameRate outside
        // that range leaves none flagged.
        frameRates = new ArrayList<>();
        for (int i = 10; i < 31; i++) {
            if (selectedFrameRate == i) {
                frameRates.add(new FpsItem(i, true));
            } else {
                frameRates.add(new FpsItem(i, false));
            }
        }
        // One delay option per entry of DelayConfig.getDelays(), flagged when it equals loopDelay;
        // an interval not in that table leaves none flagged.
        loopDelayOptions = new ArrayList<>();
        for (int i = 0; i < DelayConfig.getDelays().length; i++) {
            if (loopDelay == DelayConfig.getDelays()[i]) {
                loopDelayOptions.add(new DelayOption(DelayConfig.getDelays()[i], true));
            } else {
                loopDelayOptions.add(new DelayOption(DelayConfig.getDelays()[i], false));
            }
        }
        // List order is 0, 2, 1 by mode, so list index and mode value differ: picking index 1 sets
        // mode 2, which selectDrawType passes on.
        drawTypes.add(new ModeItem( getStringById(R.string.pt_more_center_crop),  0,drawType == 0));
        drawTypes.add(new ModeItem( getStringById(R.string.pt_more_fit_center),  2,drawType == 2));
        drawTypes.add(new ModeItem( getStringById(R.string.pt_more_fit_xy),  1,drawType == 1));

        // Room type 0, 1 or 2 flags the matching entry; every mode item carries 0 as its mode, so
        // only its list position links it to a room type.
        RoomInfo roomInfo = confManager.getItem();
        int currentSelect = roomInfo != null ? roomInfo.getRoomType() : 0;
        meetingModes.add(new ModeItem(getStringById(R.string.pt_more_meeting_talk_free), 0, currentSelect == 0));
        meetingModes.add(new ModeItem(getStringById(R.string.pt_more_meeting_cen_manager), 0, currentSelect == 1));
        meetingModes.add(new ModeItem(getStringById(R.string.pt_more_meeting_cen_report), 0, currentSelect == 2));

        // Rows are added to this list in loadMeetingState and handed to the adapter there.
        menuItems = new ArrayList<>();
    }

    /**
     * Undoes readArguments: stops the handler loop, then drops the EventBus registration so the
     * subscribers below stop firing.
     */
    @Override
    protected void releaseResources() {
        handler.quit();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the menu rows in display order, attaches the adapter and click listeners, and
     * subscribes to update results.
     */
    @Override
    protected void loadMeetingState() {
        listAdapter = new MoreListRvAdapter(viewProxy.getContext());
        viewProxy.setMeetingAdapter(listAdapter);

        ConfManager confManager = ConfManager.getInstance();
        RoomInfo roomInfo = confManager.getItem();

        // A missing preference (-1) counts as 1, so speech stimulation is on by default; row 24
        // opens when the value is non-zero.
        int speechStimulation = PrefsUtil.getInt2("speech_stimulation") == -1 ? 1 : PrefsUtil.getInt2("speech_stimulation");

        int roomType = roomInfo != null ? roomInfo.getRoomType() : 0;

        //成为临时主持人
        menuItems.add(new MoreItem(0, R.drawable.ic_administrators,
                OpenSdk.getString3(R.string.xml_more_become_temporary_administrator),
                "", R.drawable.ic_go, false, 0,0));
        //审批列表
        if(confManager.isKeyPresent(confManager.getSize()) && confManager.getMap().size() > 0){
            // The approval row 16 goes right after row 0, at index 1; updateAllowJoinItem and
            // onAdminStateChanged look for it at that position.
            menuItems.add(new MoreItem(16, R.drawable.ic_allow_join,
                    OpenSdk.getString3(R.string.xml_more_allow_join_room),
                    "" + confManager.getMap().size(), R.drawable.ic_go, false));
        }

        // Room type 0 and 1 have their own labels and any other value gets the third label, as
        // updateRoomTypeView also does.
        String type = roomType == 0 ? getStringById(R.string.pt_more_meeting_talk_free) :
                (roomType == 1 ? getStringById(R.string.pt_more_meeting_cen_manager) : getStringById(R.string.pt_more_meeting_cen_report));
        menuItems.add(new MoreItem(7, R.drawable.ic_model_black,
                getStringById(R.string.xml_more_model),
                type, R.drawable.ic_go, true, View.GONE, View.GONE));

        // When getUsed() equals getSize() the audio row is hidden and the camera row 19 is left
        // out below; otherwise both appear.
        int auidoItemHidden =  confManager.getUsed() == confManager.getSize() ? View.GONE : View.VISIBLE;
        menuItems.add(new MoreItem(18, R.drawable.ic_audio_set,
                getStringById(R.string.xml_more_audio_set),
                "",R.drawable.ic_go, false, 0, auidoItemHidden));


        if(confManager.getUsed() != confManager.getSize()){
            //摄像头设置
            menuItems.add(new MoreItem(19, R.drawable.ic_more_camera_set,
                    getStringById(R.string.xml_more_camera_update), "", R.drawable.ic_go, false, View.GONE, View.GONE));
        }

        // the pickers of draw type, the camera's resolution and frame rate, and decode mode
        menuItems.add(new MoreItem(14, R.drawable.ic_fill_style, getStringById(R.string.pt_more_draw_type),
                drawTypes.get(Math.max(indexOfSelectedDrawType(), 0)).getName(), R.drawable.ic_go, false));
        // Resolution and frame-rate rows exist only with a camera, since their pickers call into
        // it.
        if (null != camera) {
            menuItems.add(new MoreItem(1, R.drawable.ic_resolving_power, getStringById(R.string.xml_more_resolving_power),
                    selectedWidth + "x" + selectedHeight, R.drawable.ic_go, false));
            menuItems.add(new MoreItem(2, R.drawable.ic_frame_rate, getStringById(R.string.xml_more_frame_rate),
                    String.valueOf(selectedFrameRate), R.drawable.ic_go, false));
        }
        // Decode row shows the hard label only when VideoPipeline's mode is 1; any other mode
        // shows soft.
        menuItems.add(new MoreItem(25, R.drawable.ic_mode_gray_video, getStringById(R.string.xml_more_video_decode),
                decodeModes.get(VideoPipeline.getMode() == 1 ? 1 : 0).getName(), R.drawable.ic_go, false));

        // Row 24 is the speech-stimulation toggle that toggleSpeechStimulation finds and flips.
        MoreItem moreItem = new MoreItem(1, 24, R.drawable.ic_voice_excitation,
                getStringById(R.string.pt_room_speech_stimulation),  speechStimulation != 0,
                R.color.common_base_inverse_text, false, View.VISIBLE, View.GONE);
        menuItems.add(moreItem);

        //轮询间隔
        menuItems.add(new MoreItem(4,  R.drawable.ic_camera_swich, getStringById(R.string.xml_more_round_interval),
                com.bumptech.glide.q.g.g(loopDelay),R.drawable.ic_go, false,View.VISIBLE, View.GONE));

        //昵称
        nickName = confManager.getName();
        // Row 10 shows the name from ConfManager; changeNickName rewrites both this row and the
        // nickName field.
        menuItems.add(new MoreItem(10, R.drawable.ic_update_name,
                getStringById(R.string.xml_more_update_name),nickName,R.drawable.ic_go, false, View.VISIBLE, View.VISIBLE));

        //修改密码
        String loginType = PrefsUtil.getString2("type");
        // The password row is offered only for the "account" and "clip_account" login types; any
        // other stored type leaves it out.
        if(loginType.equals("account") || loginType.equals("clip_account")){
            menuItems.add(new MoreItem(11, R.drawable.ic_update_password,
                    getStringById(R.string.xml_more_update_password),
                    "",R.drawable.ic_go, false));
        }
        menuItems.add(new MoreItem(23, R.drawable.ic_file_share,
                getStringById(R.string.xml_more_file_share), "", R.drawable.ic_go, false));
        //版本
        menuItems.add(new MoreItem(13, R.drawable.ic_update,
                getStringById(R.string.xml_more_version_checking),"",R.drawable.ic_go, false));
        menuItems.add(new MoreItem(3, R.drawable.ic_about_us,
                getStringById(R.string.xml_more_about_us),"",R.drawable.ic_go, false, View.GONE, View.GONE));
        // The rows are handed to the adapter once, after all conditional rows are decided, and the
        // click and holder listeners are then attached.
        listAdapter.replaceItems(menuItems);
        listAdapter.setItemClickListener(new MoreItemClickListener3(this));
        listAdapter.setViewHolderClickListener(new MoreItemActionListener(this));
        Context context = viewProxy.getContext();
        // Update results arrive through onPlaybackError; onSessionReady is left empty.
        PlaybackListener playbackListener = new PlaybackListener() {
            @Override
            public void onSessionReady(UpdateEvent event) {

            }
            @Override
            public void onPlaybackError(VersionInfo update, int status) {
                // A null adapter means the menu was never built, so there is no row 13 to update.
                if(null == listAdapter){
                    return;
                }
                updateInfo = update;
                // Progress -1 marks a text-only state; a result with no update shows the
                // no-new-version text in the muted color.
                if(!updateInfo.hasUpdate){
                    updateMenuItemState(13, getStringById(R.string.update_error_no_new), R.color.common_base_text_3rd, -1);
                }else{
                    // Status 1 shows the downloaded text, while 0, 2 and 3 all show the
                    // needs-update text in the dark color; other codes leave the row unchanged.
                    switch (status){
                        case 0:
                        case 2:
                        case 3:
                            updateMenuItemState(13, getStringById(R.string.pt_more_need_update), R.color.common_base_color_text_dark, -1);
                            break;
                        case 1:
                            updateMenuItemState(13, getStringById(R.string.pt_more_apk_download_ok), R.color.common_base_text_3rd, -1);
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        // The listener is registered on the UpdateManager instance for this context, so later
        // checks report into row 13.
        UpdateManager.getInstance(context).setListener(playbackListener);
    }

    /**
     * Lets the base class handle room info first, then queues a room-type refresh through the
     * handler.
     */
    @Override
    public void onRoomInfo(short resultCode, int reason,long unknown, RoomInfo roomInfo) {
        super.onRoomInfo(resultCode, reason, unknown, roomInfo);
        sendToHandler(HANDLE_CONF_ROOM_UPDATE, new Bundle());
    }

    @Override
    public void onGrantResult(short result, long opId, long destId, boolean bGrant) {
        Bundle data = new Bundle();
        data.putShort("resultCode", result);
        data.putLong("opID", destId);
        data.putBoolean("bGrant", bGrant);
        sendToHandler(HANDLE_CONF_OP, data);
    }

    @Override
    public void onCameraChanged(short wErrCode, int i, int i1) {
        Bundle data = new Bundle();
        data.putShort("errCode", wErrCode);
        sendToHandler(HANDLE_CONF_ERROR_CODE, data);
    }

    @Override
    public void onCancelInvite(int wcount, long dwID, String szNickName, boolean israise) {
        sendToHandler(HANDLE_CONF_MEMBER_EVENT, new Bundle());
    }

    /**
     * Builds a message from the handler's pool with the given code and optional Bundle, so every
     * callback reaches handleMessage the same way.
     */
    private void sendToHandler(int what, Bundle data) {
        Message message = handler.obtainMessage();
        message.what = what;
        if (data != null) {
            message.setData(data);
        }
        handler.sendMessage(message);
    }

    /**
     * Index 0 selects soft decoding and any other index hard; the video pipeline and screen-share
     * decoder always get the same code.
     */
    public void selectDecodeMode(int index){
        short currentHardDecode = VideoPipeline.getMode();

        // A pipeline mode other than 1 counts as soft (0), so picking the option already in effect
        // returns without changes.
        int code = currentHardDecode  == 1 ? 1 : 0;
        if(index == code){
            return ;
        }
        String  v= "";
        if(index == 0){
            v = getStringById(R.string.xml_more_video_decode_soft);
            VideoPipeline.setMode((short)0);
            ScreenShareController.setDecoderType((short)0);
        }else{
            v = getStringById(R.string.xml_more_video_decode_hard);
            VideoPipeline.setMode((short)1);
            ScreenShareController.setDecoderType((short)1);
        }
        // The decode mode is applied before this check, so it changes even when no menu exists to
        // show it.
        if (null == listAdapter) {
            return;
        }
        for (int i = 0; i < listAdapter.getItems().size(); i++) {
            if (listAdapter.getItems().get(i).getId() == 25) {
                listAdapter.getItems().get(i).setValue(v);
                listAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Clears every flag, flags the picked entry, and applies its mode globally and to "draw_type";
     * re-picking the flagged entry does nothing.
     */
    public void selectDrawType(int index){
        if(!drawTypes.get(index).isIsSelect()){
            for(int i = 0; i< drawTypes.size(); i++){
                drawTypes.get(i).setIsSelect(false);
            }
            ModeItem modeItem = drawTypes.get(index);
            drawTypes.get(index).setIsSelect(true);

            WHMediaLayout.setGlobalDrawVideoType(modeItem.getMode());
            PrefsUtil.putInt("draw_type", modeItem.getMode());

            setMenuItemValue(14,  modeItem.getName());
        }
    }

    /**
     * Applies the frame rate through getCameraSlot first; a non-zero result shows a warning,
     * returns false and keeps the old selection.
     */
    public boolean selectFrameRate(int index) {
        //同步
        int frameRate = frameRates.get(index).getFps();
        int ret = ConfManager.getInstance().getCameraSlot(camera.getCameraId(), camera.getCameraType(), frameRate);
        if (ret != 0) {
            viewProxy.showWarning(com.bumptech.glide.q.g.a((short) ret));
            return false;
        } else {
            // Re-picking the flagged rate still returns true but skips the list and row update.
            if (!frameRates.get(index).isSelect()) {
                for (int i = 0; i < frameRates.size(); i++) {
                    frameRates.get(i).setIsSelect(false);
                }
                frameRates.get(index).setIsSelect(true);
                selectedFrameRate = frameRates.get(index).getFps();
                setMenuItemValue(2, String.valueOf(selectedFrameRate));
            }
            return true;
        }
    }

    /**
     * Picks a resolution and applies it to the camera through setMode; a non-zero return warns and
     * keeps the old selection.
     */
    public boolean selectResolution(int index) {
        ResolutionItem model = resolutions.get(index);
        //同步
        int width = model.getWidth();
        // A 1920-wide pick in a list of more than one is replaced by the entry just before it,
        // e.g. index 3 at 1920x1080 applies and flags index 2's size.
        if (width == 1920 && resolutions.size() > 1) {
            model = resolutions.get(index - 1);
        }
        int ret = ConfManager.getInstance().setMode(camera.getCameraId(), camera.getCameraType(), model.getSize());
        if (ret != 0) {
            viewProxy.showWarning(com.bumptech.glide.q.g.a((short) ret));
            return false;
        } else {
            if (!model.isSelect()) {
                for (int i = 0; i < resolutions.size(); i++) {
                    resolutions.get(i).setIsSelect(false);
                }
                model.setIsSelect(true);
                selectedWidth = model.getWidth();
                selectedHeight = model.getHeight();
                setMenuItemValue(1, selectedWidth + "x" + selectedHeight);
            }

            // The saved code uses the original pick's width: a 1920-wide pick stores 7, any other
            // stores the applied entry's size code.
            if(width == 1920) {
                PrefsUtil.putInt("camera_size", 7);
            }else{
                PrefsUtil.putInt("camera_size", model.getSize());
            }
            return true;
        }
    }

    /**
     * Flags the picked delay, saves it under "loop_delay" and refreshes row 4; always returns
     * true.
     */
    public boolean selectLoopDelay(int index) {
        if (!loopDelayOptions.get(index).isSelect()) {
            for (int i = 0; i < loopDelayOptions.size(); i++) {
                loopDelayOptions.get(i).setSelect(false);
            }
            loopDelayOptions.get(index).setSelect(true);
            loopDelay = loopDelayOptions.get(index).getDelay();
            PrefsUtil.putLong("loop_delay", loopDelay);
            setMenuItemValue(4, com.bumptech.glide.q.g.g(loopDelay));
        }
        return true;
    }

    /**
     * Accepts a non-empty name of at most 64 bytes as counted by InputUtils.getByteLength;
     * otherwise it warns and returns false.
     */
    public boolean changeNickName( String nickName) {
        if (!nickName.isEmpty()) {
            if (InputUtils.getByteLength(nickName) <= 64) {
                ConfManager confManager = ConfManager.getInstance();
                // The name goes to getTaskCount with a null last argument; changePassword calls
                // the same method with a null name and the new password.
                confManager.getTaskCount(confManager.getSize(), confManager.getPath(), nickName, null);
                // The row and field are updated without checking getTaskCount's return value.
                setMenuItemValue(10, nickName);
                this.nickName = nickName;
                return true;
            } else {
                viewProxy.showWarning(getStringById(R.string.pt_more_nick_name_lenght) + getStringById(R.string.pt_login_lenght_check) + "64");
            }
        } else {
            viewProxy.showWarning(getStringById(R.string.pt_more_nick_name_null));
        }
        return false;
    }

    /**
     * Checks run in a fixed order and the first failure warns and returns false: current empty,
     * new empty, new over 64 bytes, confirmation empty, new and confirmation differ, current
     * differs from getTitle(), new equals getTitle().
     */
    public boolean changePassword(String currentPwd, String newPwd, String enterPwd) {
        ConfManager confManager = ConfManager.getInstance();

        if (TextUtils.isEmpty(currentPwd)) {
            viewProxy.showWarning(getStringById(R.string.pt_more_input_current_pwd));
            return false;
        }

        if (TextUtils.isEmpty(newPwd)) {
            viewProxy.showWarning(getStringById(R.string.pt_more_input_new_pwd));
            return false;
        }

        if (InputUtils.getByteLength(newPwd) > 64) {
            viewProxy.showWarning(getStringById(R.string.pt_more_nick_password) + getStringById(R.string.pt_login_lenght_check) + "64");
            return false;
        }

        if (TextUtils.isEmpty(enterPwd)) {
            viewProxy.showWarning(getStringById(R.string.pt_more_input_enter_pwd));
            return false;
        }

        if (!newPwd.equals(enterPwd)) {
            viewProxy.showWarning(getStringById(R.string.pt_more_error_should_be_same));
            return false;
        }

        if (!currentPwd.equals(confManager.getTitle())) {
            viewProxy.showWarning(getStringById(R.string.pt_more_input_current_pwd));
            return false;
        }
        if (newPwd.equals(confManager.getTitle())) {
            viewProxy.showWarning(getStringById(R.string.pt_more_error_cannot_be_same));
            return false;
        }

        // Only after every check passes is the new password sent; a non-zero return is shown as a
        // warning and gives false.
        int ret = confManager.getTaskCount(confManager.getSize(), confManager.getPath(), null, newPwd);
        if (ret != 0) {
            viewProxy.showWarning(com.bumptech.glide.q.g.a((short) ret));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Snapshots the keys of getMap() into a list and answers all of them at once with the same
     * allow or deny flag.
     */
    public void batchProcessJoinRequests(boolean enableJoin) {
        ConfManager confManager = ConfManager.getInstance();
        ArrayList<Long> deal = new ArrayList<>(confManager.getMap().keySet());
        int count = deal.size();
        confManager.getSessionCount(enableJoin, deal, count);
    }


    /**
     * Set when a room-type change was accepted, so the next room update shows a "changed to"
     * notice once.
     */
    private boolean roomTypeChanging = false;
    /**
     * Accepts only 0, 1 or 2 and only a type different from the current one; getStateCode's
     * non-zero result warns and returns false.
     */
    public boolean changeRoomType(int roomType) {
        if(roomType < 0 || roomType > 2){
            return false;
        }
        ConfManager confManager = ConfManager.getInstance();
        if (confManager.getItem().getRoomType() != roomType) {
            int ret = confManager.getStateCode(roomType);
            if (ret != 0) {
                viewProxy.showWarning(com.bumptech.glide.q.g.a((short) ret));
                return false;
            }
            // The list is not refreshed here; the refresh and the notice wait for the room-info
            // callback.
            roomTypeChanging = true;
            return true;
        }
        return false;
    }

    /**
     * Relabels row 7 from the current room type, reflags meetingModes by position, and shows the
     * change notice once if this presenter asked for the change.
     */
    private void updateRoomTypeView() {
        int roomType = ConfManager.getInstance().getItem().getRoomType();
        for (int i = 0; i < listAdapter.getItems().size(); i++) {
            if (listAdapter.getItems().get(i).getId() == 7) {
                switch (roomType) {
                    case 0:
                        listAdapter.getItems().get(i).setValue(getStringById(R.string.pt_more_meeting_talk_free));
                        break;
                    case 1:
                        listAdapter.getItems().get(i).setValue(getStringById(R.string.pt_more_meeting_cen_manager));
                        break;
                    default:
                        listAdapter.getItems().get(i).setValue(getStringById(R.string.pt_more_meeting_cen_report));
                        break;
                }
            }
        }
        // Mode list position equals room type, e.g. room type 2 flags only the third entry.
        for (int i = 0; i < meetingModes.size(); i++) {
            if (roomType == i) {
                meetingModes.get(i).setIsSelect(true);
            } else {
                meetingModes.get(i).setIsSelect(false);
            }
        }
        listAdapter.notifyDataSetChanged();

        if(roomTypeChanging){
            roomTypeChanging = false;
            String type = roomType == 0 ? getStringById(R.string.pt_more_meeting_talk_free) :
                    (roomType == 1 ? getStringById(R.string.pt_more_meeting_cen_manager) : getStringById(R.string.pt_more_meeting_cen_report));
            String msg = getStringById(R.string.pt_more_metting_model) +getStringById(R.string.pt_more_changed_to)+type;
            viewProxy.showWarning(msg);

        }
    }

    /**
     * 成员事件后更新审批列表入口
     */
    private void updateAllowJoinItem() {
        // Needs the adapter, more than two rows and isKeyPresent(getSize()) to be true, otherwise
        // nothing changes.
        ConfManager confManager = ConfManager.getInstance();
        if (null == listAdapter || listAdapter.getItems().size() <= 2 || !confManager.isKeyPresent(confManager.getSize())) {
            return;
        }
        // Row 1 is where the approval row 16 sits when present, since loadMeetingState and this
        // method both place it there.
        int type = listAdapter.getItems().get(1).getId();
        // With one pending request and no approval row the row is inserted; with more than one and
        // the row present its count is updated; with none and the row present it is removed.
        if(confManager.getMap().size() == 1 && type != 16){
            MoreItem moreItem = new MoreItem(16, R.drawable.ic_allow_join,
                    OpenSdk.getString3(R.string.xml_more_allow_join_room),
                    "" + confManager.getMap().size(), R.drawable.ic_go, false);
            listAdapter.insertItem(1, moreItem);
        }else if(confManager.getMap().size() > 1  && type == 16){
            setMenuItemValue(16, "" + confManager.getMap().size() );
        }
        if(confManager.getMap().size() == 0 && type == 16){
            listAdapter.removeItem(1);
        }
    }

    /**
     * Passes the password straight to getIdByName, with no checks or feedback.
     */
    public void setMeetingPassword(String password) {
        ConfManager.getInstance().getIdByName(password);
    }

    /**
     * Each indexOfSelected helper returns the first flagged position, or -1 when nothing is
     * flagged.
     */
    int indexOfSelectedResolution() {
        for (int i = 0; i < resolutions.size(); i++) {
            if (resolutions.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    int indexOfSelectedLoopDelay() {
        for (int i = 0; i < loopDelayOptions.size(); i++) {
            if (loopDelayOptions.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    int indexOfSelectedFrameRate() {
        for (int i = 0; i < frameRates.size(); i++) {
            if (frameRates.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    int indexOfSelectedDrawType() {
        for (int i = 0; i < drawTypes.size(); i++) {
            if (drawTypes.get(i).isIsSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检查版本，有新版本时安装已下载的安装包或开始下载
     */
    void checkVersion() {
        // With no result yet a check is started and its answer goes to UpdateCheckListener; a
        // result with hasUpdate false does nothing.
        if (null == updateInfo) {
            viewProxy.showMessage("\u68c0\u6d4b\u4e2d...");
            UpdateManager.checkUpdate(viewProxy.getContext(), new UpdateCheckListener(this));
        } else if (updateInfo.hasUpdate) {
            com.bumptech.glide.q.g.c(viewProxy.getContext());
            com.bumptech.glide.q.g.b(viewProxy.getContext(), updateInfo.versionName);
            // An apk named after the version in the external cache directory counts as downloaded
            // and is installed from updateInfo.apkPath.
            if (new File(viewProxy.getContext().getExternalCacheDir(), updateInfo.versionName + ".apk").exists()) {
                UpdateManager.installUpdate(viewProxy.getContext(), updateInfo.apkPath, null);
            } else if (!UpdateManager.getDefault().isDownloading()) {
                UpdateManager.getDefault().setDownloading(true);
                Intent intent = new Intent(viewProxy.getContext(), DownLoadService.class);
                intent.putExtra("url", updateInfo.downloadPath);
                intent.putExtra("versionName", updateInfo.versionName);
                intent.putExtra("fileSize", updateInfo.fileSize);
                viewProxy.getContext().startService(intent);
            }
        }
    }

    @Override
    public void onCustomClick(View view, int position) {
        // Only the agree and reject buttons act; any other view in the row is ignored.
        int viewId = view.getId();
        if(viewId != R.id.tv_agree && viewId != R.id.tv_reject){
            return ;
        }
        JoinRequest joinRequest = (JoinRequest)view.getTag();
        // A tag without a request, with id 0 or with an empty name is ignored before anything is
        // sent.
        if(null == joinRequest || joinRequest.getId() == 0 || (TextUtils.isEmpty(joinRequest.getName()))){
            return ;
        }
        ArrayList<Long> ids = new ArrayList<>();
        ids.add(joinRequest.getId());
        // The decision is sent for this single id, agree when the agree button was tapped and
        // reject otherwise.
        ConfManager.getInstance().getSessionCount(viewId == R.id.tv_agree, ids, ids.size());
        if(null == joinRequestAdapter){
            return ;
        }
        // Removes the answered request and any null entries from the local list with the iterator,
        // so removal during the loop does not break it.
        for (Iterator<JoinRequest> it = joinRequests.iterator();  it.hasNext();){
            JoinRequest request = it.next();
            if (null != request) {
                if (request.getId() == joinRequest.getId()) {
                    it.remove();
                }
            } else {
                it.remove();
            }
        }
        joinRequestAdapter.notifyDataSetChanged();

        // When nothing is left the adapter is dropped and the empty list hidden; the next click
        // then stops right after sending.
        if (joinRequests.isEmpty()) {
            joinRequestAdapter = null;
            viewProxy.hideEmptyList();
        }
    }

    /**
     * Syncs the approval row at index 1 with the pending map, then shows a success or failure
     * notice only when a grant targeted this member.
     */
    private void onAdminStateChanged(short result, long destId, boolean bGrant) {
        ConfManager confManager = ConfManager.getInstance();

        // Needs more than one row and isKeyPresent(getSize()); the row is inserted when requests
        // are pending and removed when none are.
        if(null != listAdapter && listAdapter.getItems().size() > 1 && confManager.isKeyPresent(confManager.getSize())){
            MoreItem moreItem = listAdapter.getItems().get(1);
            if (confManager.getMap().size() > 0 && moreItem.getType() != 16) {
                MoreItem moreItem1 = new MoreItem(16, R.drawable.ic_allow_join,
                        OpenSdk.getString3(R.string.xml_more_allow_join_room),
                        "" + confManager.getMap().size(), R.drawable.ic_go, false);
                listAdapter.insertItem(1, moreItem1);
            }
            if(confManager.getMap().size() == 0 && moreItem.getType() == 16){
                listAdapter.removeItem(1);
            }
        }
        if (bGrant) {
            // destId is compared with getSize(), so grants for other members show no notice.
            if (confManager.getSize() == destId) {
                if (result == 0) {
                    viewProxy.showWarning(getStringById(R.string.pt_more_administrator_ok));
                } else {
                    viewProxy.showWarning(getStringById(R.string.pt_more_administrator_fail));
                }
            }
        }
    }

    /**
     * Sets progress, text and color on every row with the given id; progress -1 is passed for
     * text-only states and 0 or a percentage during download.
     */
    void updateMenuItemState(int id, String value, int colorId, int progress) {
        for (int i = 0; i < listAdapter.getItems().size(); i++) {
            if (listAdapter.getItems().get(i).getId() == id) {
                listAdapter.getItems().get(i).setProgress(progress);
                listAdapter.getItems().get(i).setValue(value);
                listAdapter.getItems().get(i).setTextColorID(colorId);
                listAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Changes the value in menuItems, the list built in loadMeetingState, then asks the adapter,
     * if any, to redraw.
     */
    private void setMenuItemValue(int id, String value) {
        for (int i = 0; i < menuItems.size(); i++) {
            if (id == menuItems.get(i).getId()) {
                menuItems.get(i).setValue(value);
            }
        }
        if (null != listAdapter) {
            listAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Flags only the first adapter row with this id, and redraws whether or not one was found.
     */
    private void setMenuItemDisabled(int id, boolean disabled) {
        if(null != listAdapter) {
            List<MoreItem> items = listAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                MoreItem item = items.get(i);
                if (item.getId() == id) {
                    item.setDisabled(disabled);
                    break;
                }
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 视频操作
     */
    final void toggleVideoState() {
        // The stored flag counts as on when missing; it is flipped and row 9 is set to the new
        // state.
        boolean isOpen = PrefsUtil.getBooleanOrTrue("video_state_default");
        PrefsUtil.putBoolean("video_state_default",(!isOpen));
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getId() == 9) {
                menuItems.get(i).setIsOpen(!isOpen);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 旋转摄像头
     */
    final void rotateCamera() {
        // Does nothing without a camera; otherwise adds 90 degrees to the cached base rotation for
        // this camera and applies it.
        ConfManager confManager = ConfManager.getInstance();
        if (camera == null) {
            return;
        }
        int cameraId = camera.getCameraId();
        int cameraType = camera.getCameraType();

        // Java adds the two ints before appending the empty string, so camera id 1 and type 2 give
        // the key "3".
        String strCameraKey = cameraId + cameraType + "";

        //从缓存中获取摄像头角度
        com.wh2007.common.model.CameraConfig cacheCameraConfig = (com.wh2007.common.model.CameraConfig)PrefsUtil.getObject(strCameraKey);

        // A camera with no cached entry starts from a new config object, so the first turn is
        // whatever its starting base rotation is plus 90.
        if (null == cacheCameraConfig) {
            cacheCameraConfig = new com.wh2007.common.model.CameraConfig();
        }
        cacheCameraConfig.setCameraID(cameraId);
        cacheCameraConfig.setCameraType(cameraType);
        int baseRotate =  cacheCameraConfig.getBaseRotate();
        // Rotation wraps at 360, e.g. 270 becomes 360 and then 0.
        baseRotate += 90;
        if (baseRotate >= 360) {
            baseRotate %= 360;
        }
        cacheCameraConfig.setBaseRotate(baseRotate);
        confManager.getModeCode(cameraId,cameraType,baseRotate);

        //存储绘制摄像头方向角度
        PrefsUtil.putObject(strCameraKey, cacheCameraConfig);

        // "base_rotate_keys" lists every camera key that has a cached rotation; the key is added
        // only once.
        List<String> cacheKeyList = (List<String>) PrefsUtil.getObject("base_rotate_keys");

        if (null != cacheKeyList) {
            boolean containKey = false;
            for (String key :
                    cacheKeyList) {
                if (key.equals(strCameraKey)) {
                    containKey = true;
                    break;
                }
            }
            if (!containKey) {
                cacheKeyList.add(strCameraKey);
                PrefsUtil.putObject("base_rotate_keys", cacheKeyList);
            }
        } else {
            cacheKeyList = new ArrayList<>();
            cacheKeyList.add(strCameraKey);
            PrefsUtil.putObject("base_rotate_keys", cacheKeyList);
        }
        // Writes the angle with a degree sign into any row with id 12.
        setMenuItemValue(12, baseRotate + "°");
    }

    /**
     * 刺激
     */
    final void toggleSpeechStimulation() {
        // A missing preference counts as 1; 0 is stored as 1 and any other value as 0, and row 24
        // opens only when the old value was 0.
        int value =PrefsUtil.getInt2("speech_stimulation") == -1 ? 1 : PrefsUtil.getInt2("speech_stimulation");
        if(value == 0){
            PrefsUtil.putInt("speech_stimulation", 1);
        }else{
            PrefsUtil.putInt("speech_stimulation", 0);
        }
        boolean isOpen = value == 0;
        for (int i = 0; i < listAdapter.getItems().size(); i++) {
            if (listAdapter.getItems().get(i).getId() == 24) {
                listAdapter.getItems().get(i).setIsOpen(isOpen);
            }
        }
        listAdapter.notifyDataSetChanged();
    }

    /**
     * 举手
     */
    final void toggleMicState() {

        // A getCount() of 0 calls clearItem(1) and marks row 6 as raised; any other count calls
        // clearItem(0) and clears it.
        ConfManager confManager = ConfManager.getInstance();
        boolean isRaiseHand = false;
        if(confManager.getCount() == 0){
            isRaiseHand = true;
            confManager.clearItem(1);
        }else{
            isRaiseHand  = false;
            confManager.clearItem(0);
        }
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getId() == 6) {
                menuItems.get(i).setIsOpen(isRaiseHand);
            }
        }
        // A PlaceholderModel is posted on EventBus after each change, then the list redraws.
        EventBus.getDefault().post(new PlaceholderModel());
        listAdapter.notifyDataSetChanged();
    }


    /**
     * 入会后自动查看会议
     */
    final void toggleAutoJoinRoom() {
        // The stored flag is flipped and row 15 is set to the new value.
        boolean isOpen = PrefsUtil.getBoolean2("auto_join_room");
        PrefsUtil.putBoolean("auto_join_room", !isOpen);
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getId() == 15) {
                menuItems.get(i).setIsOpen(!isOpen);
            }
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * 静音操作
     */
    final void toggleVideoOption() {
        // getCode(3) of 0 leads to getSlot(3, 1), anything else to getSlot(3, 0); a non-zero
        // result warns and leaves row 5 unchanged.
        ConfManager confManager = ConfManager.getInstance();
        boolean isOpen = false;
        int result = -1;
        if(confManager.getCode(3) == 0){
            isOpen = true;
            result = confManager.getSlot(3, 1);
            if(result != 0){
                viewProxy.showWarning(com.bumptech.glide.q.g.a((short) result));
                return ;
            }
        }else{
            isOpen = false;
            result = confManager.getSlot(3, 0);
            if(result != 0){
                viewProxy.showWarning(com.bumptech.glide.q.g.a((short) result));
                return ;
            }
        }

        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getId() == 5) {
                menuItems.get(i).setIsOpen(isOpen);
            }
        }
        EventBus.getDefault().post(new PlaceholderModel());
        listAdapter.notifyDataSetChanged();
    }


    /**
     * Any headset event makes item 17 take taps again; nothing disables it here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetReceive(HeadsetEvent event) {
        if(null == event){
            return ;
        }
        setMenuItemDisabled(17, false);
    }

    /**
     * Only an enabled selection replaces audioMode; a disabled one is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void switchAudioModeCallback(SelectionState selectionState) {
        if(null == selectionState){
            return ;
        }
        if(selectionState.isEnabled()){
            audioMode = selectionState.getPrimaryId();
        }
    }

    /**
     * The first value of the pair selects the step: 0 resets progress to 0, 1 sets the percentage
     * from the second value, 2 installs and shows done, 3 shows needs-update.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateDowlod(IntPair pair){
        if(null == pair){
            return ;
        }
        int progress = pair.getFirst();
        switch (progress) {
            case 0:
               updateMenuItemState(13, "", R.color.common_base_text_3rd, 0);
                break;
            case 1:
                updateMenuItemState(13, "", R.color.common_base_text_3rd, pair.getSecond());
                break;
            case 2:
                // Without an update result there is no apk path, so the install step is skipped.
                if(null == updateInfo){
                    return ;
                }
                UpdateManager.installUpdate(viewProxy.getContext(), updateInfo.apkPath, null);
                updateMenuItemState(13, getStringById(R.string.pt_more_apk_download_ok), R.color.common_base_text_3rd, -1);
                break;
            case 3:
                updateMenuItemState(13, getStringById(R.string.pt_more_need_update), R.color.common_base_color_text_dark, -1);

                break;
            default:
                break;
        }
    }


    /**
     * Runs the queued conference events; the presenter given to the constructor comes back as the
     * target of each call.
     */
    static class MoreHandler extends BaseHandler {

        MoreHandler(MorePresenter2 owner) {
            super(owner);
        }

        @Override
        protected void beforeQuitLooper(Object target) {
            MorePresenter2 presenter = (MorePresenter2) target;
        }

        @Override
        protected void handleMessage(Object target, Message msg, Bundle data) {
            // Every branch acts on the presenter passed in as target rather than on a captured
            // outer instance.
            MorePresenter2 presenter = (MorePresenter2) target;
            switch (msg.what) {
                // On an error code item 17 takes taps again and the first camera in the list
                // becomes current.
                case HANDLE_CONF_ERROR_CODE:
                    presenter.setMenuItemDisabled(17, false);

                    // When the camera list is missing or empty the branch ends after re-enabling
                    // row 17 and the current camera stays unchanged.
                    ArrayList<CameraConfig> cameraInfos = ConfManager.getInstance().getCameraConfigs();
                    if (null == cameraInfos || cameraInfos.size() == 0) {
                        return;
                    }
                    presenter.camera = cameraInfos.get(0);
                     boolean existCameraSwitch = false;
                     int hardCodespostion = 0;
                    // Scans for the camera row 19 and for row 18; while getUsed() differs from
                    // getSize(), row 18 gets its separator line and its position is kept.
                    for (int i = 0; i < presenter.listAdapter.getItems().size(); i ++){
                       if(presenter.listAdapter.getItems().get(i).getId() == 19){
                           existCameraSwitch = true;
                       }
                       else if(presenter.listAdapter.getItems().get(i).getId() == 18
                               && ConfManager.getInstance().getUsed() != ConfManager.getInstance().getSize()){
                            presenter.listAdapter.getItems().get(i).setNeedButtonLine(View.VISIBLE);
                            hardCodespostion = i;
                        }
                    }
                    // The camera row is inserted just after row 18's position, or at index 1 when
                    // no row 18 was found, and only while getUsed() differs from getSize().
                    if(!existCameraSwitch && ConfManager.getInstance().getUsed() != ConfManager.getInstance().getSize()) {
                        presenter.listAdapter.insertItem(hardCodespostion+1, new MoreItem(19, R.drawable.ic_more_camera_swich,
                                presenter.getStringById(R.string.xml_more_camera_update), "", R.drawable.ic_go, false, View.GONE,View.GONE));

                        presenter.listAdapter.notifyDataSetChanged();
                    }
                    break;
                case HANDLE_CONF_ROOM_UPDATE:
                    presenter.updateRoomTypeView();

                    break;
                case HANDLE_CONF_OP:
                    if (data == null) {
                        return;
                    }
                    // A missing Bundle ends the branch; otherwise the grant result, target id and
                    // grant flag go to onAdminStateChanged.
                    presenter.onAdminStateChanged(data.getShort("resultCode"), data.getLong("opID"), data.getBoolean("bGrant"));
                    break;
                case HANDLE_CONF_MEMBER_EVENT:

                    presenter.updateAllowJoinItem();
                    break;

                default:
                    break;
            }
        }
    }
}
