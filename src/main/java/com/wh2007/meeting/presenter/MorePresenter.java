/*
 * Backs the meeting's more-settings screen. It reads the camera lists from ConfManager, builds
 * picker lists for frame rate, resolution and draw type, and fills a MoreListRvAdapter with rows
 * keyed by numeric id. loadMeetingState reads selectedCamera, fps, width, height and
 * drawTypeItems, which readArguments and applyCameraParams set. Picker choices come back through
 * the select methods, which apply the value through ConfManager, persist it with PrefsUtil and
 * rewrite the matching row through updateItemValue. Camera-change and video-parameter callbacks
 * are packed into messages 40 and 53 for UiHandler, which finishes the work on the presenter.
 */
package com.wh2007.meeting.presenter;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.model.FpsItem;
import com.wh2007.common.model.ModeItem;
import com.wh2007.common.model.ResolutionItem;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.hardware.camera.CameraConfig;
import com.wh2007.include.size.VideoSize;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.event.IdHolder;
import com.wh2007.meeting.event.PlaceholderModel;
import com.wh2007.meeting.event.SpacerModel;
import com.wh2007.meeting.listener.ShareEvents;
import com.wh2007.meeting.model.MoreItem;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.FileListHost;
import com.wh2007.meeting.more.view.FileListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.open.handler.BaseHandler;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 更多设置
 */
public class MorePresenter extends BaseMeetingView<FileListView> implements FileListHost, ShareEvents {
    /**
     * Created in loadMeetingState, so any method that reads or updates rows needs that call first.
     */
    MoreListRvAdapter adapter;

    /**
     * 视频尺寸
     */
    ArrayList<ResolutionItem> videoSizeItems;

    /**
     * 帧率 最高30
     */
    ArrayList<FpsItem> fpsItems;

    /**
     * Holds the draw modes in display order center crop, fit center, fit xy, with modes 0, 2, 1. A
     * list index is therefore not the mode value.
     */
    ArrayList<ModeItem> drawTypeItems;
    /**
     * Set from the bundle's camera id in readArguments, or to the first active camera by message
     * 40. While it is null only the switch row is shown, and selectFps and selectSize must not be
     * called.
     */
    private CameraConfig selectedCamera;
    /**
     * Filled from getCameraIndex in applyCameraParams and changed by selectFps; it stays 0 when no
     * camera is selected.
     */
    private int fps; //帧率
    /**
     * Stays -1 until a size is applied; width and height make up the resolution row's text, such
     * as 1280x720.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Bound to this presenter and quit in releaseResources.
     */
    private UiHandler handler = new UiHandler(MorePresenter.this);
    /**
     * Cleared when a switch is posted and set again by a SpacerModel event or by message 40, so
     * further switch requests are refused until one of those arrives.
     */
    private boolean switchEnabled = true;

    /**
     * 获取选中的绘制类型索引
     */
    final int getSelectedDrawTypeIndex() {
        // Returns the first selected index or -1; drawTypeItems must be non-null. The other two
        // index getters follow the same rule for their lists.
        for (int i = 0; i < this.drawTypeItems.size(); i++) {
            if (this.drawTypeItems.get(i).isIsSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取选中的fps索引
     */
    final int getSelectedFpsIndex() {
        for (int i = 0; i < this.fpsItems.size(); i++) {
            if (this.fpsItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 获取选中的大小索引
     */
    final int getSelectedSizeIndex() {
        for (int i = 0; i < this.videoSizeItems.size(); i++) {
            if (this.videoSizeItems.get(i).isSelect()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void readArguments() {
        ConfManager confManager = ConfManager.getInstance();

        ArrayList<CameraConfig> cameraConfigs = confManager.getCameras();

        // With no cameras at all the screen is closed and nothing else is built.
        if (cameraConfigs == null || cameraConfigs.size() == 0) {
            viewProxy.showToast(this.getStringById(R.string.pt_more_no_camer));
            this.viewProxy.finishView();
            return;
        }

        Bundle bundle = this.viewProxy.getIntentData().getExtras();

        // Without extras the method returns before fpsItems and drawTypeItems are built, leaving
        // them null.
        if (bundle == null) {
            return;
        }
        // Bundle.getInt returns 0 for a missing key; only -1 skips the camera lookup.
        final int cameraId = bundle.getInt("bundle_key_camera_id");
        final int type = PrefsUtil.getInt2("draw_type");

        if (cameraId != -1) {
            ArrayList<CameraConfig> cameras = confManager.getCameraConfigs();
            // The loop does not break, so if several configs share the id, the last one is kept.
            for (int i = 0; i < cameras.size(); i++) {
                if (cameras.get(i).getCameraId() == cameraId) {
                    selectedCamera = cameras.get(i);
                }
            }
        }
        if (selectedCamera != null) {
            applyCameraParams(confManager);
        }
        this.fpsItems = new ArrayList<>();
        // Builds 21 entries for 10 to 30 fps. For example, fps 25 marks only the entry at index
        // 15; an fps outside that range marks none.
        for (int i3 = 10; i3 < 31; i3++) {
            if (this.fps == i3) {
                this.fpsItems.add(new FpsItem(i3, true));
            } else {
                this.fpsItems.add(new FpsItem(i3, false));
            }
        }
        this.drawTypeItems = new ArrayList<>();
        // type comes from the saved draw_type pref. If it is not 0, 2 or 1, no entry is selected
        // and the draw-type row falls back to entry 0.
        this.drawTypeItems.add(new ModeItem(this.getStringById(R.string.pt_more_center_crop), 0, type == 0));
        this.drawTypeItems.add(new ModeItem(this.getStringById(R.string.pt_more_fit_center), 2, type == 2));
        this.drawTypeItems.add(new ModeItem(this.getStringById(R.string.pt_more_fit_xy), 1, type == 1));
    }

    @Override
    protected void releaseResources() {
        // Balances the register call in loadMeetingState; the handler is quit at the same time.
        EventBus.getDefault().unregister(this);
        handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        this.adapter = new MoreListRvAdapter(viewProxy.getContext());
        viewProxy.setFileAdapter(adapter);
        EventBus.getDefault().register(this);

        ConfManager confManager = ConfManager.getInstance();

        viewProxy.showFileResult(confManager.getFrameQueue(confManager.getSize(), (byte) 0), confManager.getName());

        int count = confManager.getCount();
        MoreItem moreItem;
        // With a selected camera, rows are added in the order 17, 14, 12, 1, 2, 6. Without one,
        // only row 17 is added, with its value built from LENS_FACING_FRONT.
        if (selectedCamera != null) {

            MoreItem moreItem2 = new MoreItem(17, R.drawable.ic_more_camera_swich, this.getStringById(R.string.xml_more_camera_switch), g.c(selectedCamera.getFacing()), R.drawable.ic_go, false, 0, 0);
            this.adapter.addItem(moreItem2);

            // A -1 draw-type index falls back to entry 0 for the shown name.
            moreItem = new MoreItem(14, R.drawable.ic_fill_style, this.getStringById(R.string.pt_more_draw_type), this.drawTypeItems.get(getSelectedDrawTypeIndex() == -1 ? 0 : getSelectedDrawTypeIndex()).getName(), R.drawable.ic_go, false);
            this.adapter.addItem(moreItem);

            int cameraId = selectedCamera.getCameraId();
            int cameraType = selectedCamera.getCameraType();
            com.wh2007.common.model.CameraConfig cameraConfig = (com.wh2007.common.model.CameraConfig) PrefsUtil.getObject(cameraId + "" + cameraType);
            String cameraRotate = null;
            if (cameraConfig != null) {
                cameraRotate = cameraConfig.getBaseRotate() + "°";
            }
            cameraRotate = this.getStringById(R.string.xml_more_camera_rotate);

            moreItem = new MoreItem(12, R.drawable.ic_camera_calibration, this.getStringById(R.string.pt_more_local_camera_fix), cameraRotate, R.drawable.ic_go, false);
            this.adapter.addItem(moreItem);

            moreItem = new MoreItem(1, R.drawable.ic_resolving_power, this.getStringById(R.string.xml_more_resolving_power), width + "x" + height, R.drawable.ic_go, false);
            this.adapter.addItem(moreItem);

            MoreItem moreItem4 = new MoreItem(2, R.drawable.ic_frame_rate, this.getStringById(R.string.xml_more_frame_rate), String.valueOf(fps), R.drawable.ic_go, false);
            this.adapter.addItem(moreItem4);
            // The video row is open when getCount() is nonzero, the same test that toggleVideo
            // uses.
            moreItem = new MoreItem(1, 6, R.drawable.ic_video_black, this.getStringById(R.string.xml_more_video), count != 0, R.drawable.ic_go, false, View.GONE, View.GONE);
            this.adapter.addItem(moreItem);

        } else {
            moreItem = new MoreItem(17, R.drawable.ic_more_camera_swich, this.getStringById(R.string.xml_more_camera_switch), g
                    .c(CameraCharacteristics.LENS_FACING_FRONT), R.drawable.ic_go, false, View.GONE, View.GONE);
            this.adapter.addItem(moreItem);
        }
        adapter.setViewHolderClickListener(new MoreItemClickListener(this));
        // The switch listener above and this row-tap listener both stay set.
        adapter.setViewHolderClickListener(new MoreItemClickListener2(this));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHeadsetReceive(SpacerModel spacerModel) {
        if (spacerModel == null) return;

        // Any non-null SpacerModel event re-enables camera switching.
        switchEnabled = true;
    }

    /**
     * 切换摄像头
     */
    public void switchToOtherCamera() {

        // Refused while an earlier switch is still pending.
        if (!switchEnabled)
            return;

        ArrayList<CameraConfig> allCameraInfos = ConfManager.getInstance().getCameras();
        ArrayList<CameraConfig> mCameraInfos = ConfManager.getInstance().getCameraConfigs();

        // With no active camera, the first camera in the full list (index 0) is requested instead
        // of cycling.
        if (mCameraInfos == null || mCameraInfos.size() == 0) {
            if (allCameraInfos != null && allCameraInfos.size() != 0) {
                updateItemValue(17, g.c(allCameraInfos.get(0).getFacing()));
                switchEnabled = false;
                EventBus.getDefault().post(new IdHolder(0));
            }
            return;
        }
        // A single camera leaves nothing to switch to, so a warning is shown instead.
        if (allCameraInfos.size() == 1) {
            viewProxy.showWarning(this.getStringById(R.string.pt_more_camera_on_other));
            return;
        }
        // Finds where the first active camera sits in the full list. j stays 0, so only
        // mCameraInfos.get(0) is compared.
        for (int i = 0; i < allCameraInfos.size(); i++) {

            int j = 0;

            if (allCameraInfos.get(i).getCameraId() != mCameraInfos.get(j).getCameraId()) {
                continue;
            }

            // 切换到当前摄像头的下一个
            int index = (i + 1) % allCameraInfos.size();

            // The next camera wraps around: with 3 cameras and the active one at index 2, index is
            // (2+1)%3 = 0. The row is updated and switching is locked before the IdHolder event is
            // posted.
            updateItemValue(17, g.c(allCameraInfos.get(index).getFacing()));
            switchEnabled = false;

            //通知其他监听者更换摄像头
            EventBus.getDefault().post(new IdHolder(index));
            break;
        }
    }

    /**
     * 显示绘制类型
     */
    public void showDrawTypes() {
        ((FileListView) this.viewProxy).showVideos(this.drawTypeItems, getSelectedDrawTypeIndex());
    }

    /**
     * 显示帧率列表
     */
    public void showFpsList() {
        ((FileListView) this.viewProxy).showDocuments(this.fpsItems, getSelectedFpsIndex());
    }

    /**
     * 显示分辨率大小列表
     */
    public void showSizeList() {
        ((FileListView) this.viewProxy).showImages(this.videoSizeItems, getSelectedSizeIndex());
    }

    /**
     * 旋转摄像头数据角度
     */
    public void rotateCamera() {
        int cameraId;
        int type;
        ConfManager confManager = ConfManager.getInstance();
        ArrayList<CameraConfig> cameraInfos = confManager.getCameraConfigs();
        // Only the first active camera is rotated; with none, the method does nothing.
        if (cameraInfos.size() == 0) {
            return;
        }
        cameraId = cameraInfos.get(0).getCameraId();
        type = cameraInfos.get(0).getCameraType();
        // The pref key is the id followed by the type as text; for example, id 1 and type 0 give
        // "10".
        final String key = cameraId + "" + type;
        com.wh2007.common.model.CameraConfig config = (com.wh2007.common.model.CameraConfig) PrefsUtil.getObject(key);
        if (config == null) {
            config = new com.wh2007.common.model.CameraConfig();
        }
        config.setCameraID(cameraId);
        config.setCameraType(type);
        // Adds 90 degrees to the camera's current data angle and wraps at 360. For example, 270
        // gives 360, which is stored as 0, and 180 gives 270.
        int baseAngle = cameraInfos.get(0).getDataAngle() + 90;
        if (baseAngle >= 360) {
            baseAngle = baseAngle % 360;
        }
        config.setBaseRotate(baseAngle);
        // The new angle is passed to ConfManager before it is saved under the camera key and
        // camera_rotate.
        confManager.getModeCode(cameraId, type, baseAngle);
        PrefsUtil.putObject(key, config);
        PrefsUtil.putInt("camera_rotate", baseAngle);
        // base_rotate_keys lists every key with a saved rotation. It is created on first use, and
        // a key is appended only if it is not already there.
        List<String> keys = (List<String>) PrefsUtil.getObject("base_rotate_keys");
        if (keys != null) {
            boolean contains = false;
            for (String str : keys) {
                if (str.equals(key)) {
                    contains = true;
                    break;
                }
            }
            if (!contains) {
                keys.add(key);
                PrefsUtil.putObject("base_rotate_keys", keys);
            }
        } else {
            List<String> newKeys = new ArrayList<>();
            newKeys.add(key);
            PrefsUtil.putObject("base_rotate_keys", newKeys);
        }
        updateItemValue(12, this.getStringById(R.string.xml_more_camera_rotate));
    }

    /**
     * 开关视频会议
     */
    public void toggleVideo() {

        boolean openOrClose;

        ConfManager confManager = ConfManager.getInstance();

        // A getCount() of 0 leads to clearItem(1) and marks row 6 open; any other count leads to
        // clearItem(0) and marks it closed.
        if (confManager.getCount() == 0) {
            confManager.clearItem(1);
            openOrClose = true;
        } else {
            confManager.clearItem(0);
            openOrClose = false;
        }

        for (int i = 0; i < this.adapter.getItems().size(); i++) {
            if (this.adapter.getItems().get(i).getId() == 6) {
                this.adapter.getItems().get(i).setIsOpen(openOrClose);
            }
        }
        // Posts a PlaceholderModel on the default EventBus for its subscribers, then redraws every
        // row.
        PlaceholderModel placeholderModel = new PlaceholderModel();
        EventBus.getDefault().post(placeholderModel);

        this.adapter.notifyDataSetChanged();
    }

    /**
     * 选择绘制类型
     *
     * @param position 绘制类型选择索引
     */
    public void selectDrawType(int position) {
        // Choosing the already selected mode does nothing. Otherwise exactly one entry ends up
        // selected, and its mode is set globally on WHMediaLayout, saved as draw_type and shown on
        // row 14.
        if (!drawTypeItems.get(position).isIsSelect()) {
            for (int i = 0; i < drawTypeItems.size(); i++) {
                drawTypeItems.get(i).setIsSelect(false);
            }
            ModeItem drawTypeBean = drawTypeItems.get(position);
            drawTypeItems.get(position).setIsSelect(true);
            WHMediaLayout.setGlobalDrawVideoType(drawTypeBean.getMode());
            PrefsUtil.putInt("draw_type", drawTypeBean.getMode());
            updateItemValue(14, drawTypeBean.getName());
        }
    }

    /**
     * The chosen rate is sent to ConfManager for selectedCamera first. A nonzero result is shown
     * as a warning and returns false with nothing changed. On success the selection moves, row 2
     * is rewritten even when the same rate is chosen again, and camera_fps is saved.
     */
    public boolean selectFps(int position) {
        int fpsItem = fpsItems.get(position).getFps();
        int result = ConfManager.getInstance().getCameraSlot(selectedCamera.getCameraId(), selectedCamera.getCameraType(), fpsItem);
        if (result != 0) {
            viewProxy.showWarning(g.a((short) result));
            return false;
        }
        if (!fpsItems.get(position).isSelect()) {
            for (int i = 0; i < fpsItems.size(); i++) {
                fpsItems.get(i).setIsSelect(false);
            }
            fpsItems.get(position).setIsSelect(true);
            fps = fpsItems.get(position).getFps();
        }
        updateItemValue(2, String.valueOf(fps));
        PrefsUtil.putInt("camera_fps", fpsItem);
        return true;
    }

    /**
     * Applies a resolution to selectedCamera through setMode. A nonzero result shows a warning and
     * returns false. On a zero result the entry is marked selected, width, height and row 1 are
     * updated, and camera_size is saved.
     */
    public boolean selectSize(int position) {
        ResolutionItem videoSize = videoSizeItems.get(position);
        int width = videoSize.getWidth();
        ResolutionItem defaultSize = videoSize;
        // 宽 1920 时改用前一档尺寸设置摄像头
        if (width == 1920 && videoSizeItems.size() > 1) {
            defaultSize = videoSizeItems.get(position - 1);
        }
        int result = ConfManager.getInstance().setMode(selectedCamera.getCameraId(), selectedCamera.getCameraType(), defaultSize.getSize());
        if (result != 0) {
            viewProxy.showWarning(g.a((short) result));
            return false;
        }
        if (!videoSize.isSelect()) {
            for (int i = 0; i < videoSizeItems.size(); i++) {
                videoSizeItems.get(i).setIsSelect(false);
            }
            // select and save
            videoSize.setIsSelect(true);
            this.width = videoSize.getWidth();
            this.height = videoSize.getHeight();
            updateItemValue(1, videoSize.getWidth() + "x" + videoSize.getHeight());
        }
        // A 1920-wide choice is saved as the fixed value 7 rather than the size that was sent.
        if (width == 1920) {
            PrefsUtil.putInt("camera_size", 7);
        } else {
            PrefsUtil.putInt("camera_size", defaultSize.getSize());
        }
        return true;
    }

    /**
     * Needs a non-null selectedCamera. It rebuilds videoSizeItems, and it sets fps from
     * getCameraIndex.
     */
    private void applyCameraParams(ConfManager confManager) {
        fps = confManager.getCameraIndex(selectedCamera.getCameraId(), selectedCamera.getCameraType());

        // sizes
        this.videoSizeItems = new ArrayList<>();
        List<Integer> sizes = confManager.getIds(selectedCamera.getCameraId(), selectedCamera.getCameraType());
        VideoSize savedSize = VideoSize.getWHVideoSize(PrefsUtil.getInt2("camera_size"));
        for (int mode = 0; mode < sizes.size(); mode++) {
            VideoSize videoSize = VideoSize.getWHVideoSize(sizes.get(mode));
            // Ids with no VideoSize are skipped, so the list can be shorter than sizes.
            if (videoSize != null) {
                // A size whose width and height match the saved camera_size is marked selected and
                // copied into width and height.
                if (savedSize.width == videoSize.width && savedSize.height == videoSize.height) {
                    this.videoSizeItems.add(new ResolutionItem(videoSize, true));
                    this.width = videoSize.width;
                    this.height = videoSize.height;
                } else {
                    this.videoSizeItems.add(new ResolutionItem(videoSize, false));
                }
            }
        }
        // If no offered size matched the saved one, the first entry is selected and supplies width
        // and height.
        if (!sizes.isEmpty() && getSelectedSizeIndex() == -1) {
            this.width = this.videoSizeItems.get(0).getWidth();
            this.height = this.videoSizeItems.get(0).getHeight();
            this.videoSizeItems.get(0).setIsSelect(true);
        }
    }

    /**
     * 修改更多布局视频、清晰度数据Item
     */
    private void updateItemValue(int id, String value) {
        // Rewrites the value text of every row with this id, then redraws the whole list.
        for (int i = 0; i < this.adapter.getItems().size(); i++) {

            if (id == this.adapter.getItems().get(i).getId()) {
                this.adapter.getItems().get(i).setValue(value);
            }
        }
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    /**
     * Acts only when opId equals ConfManager's getSize() value and an active camera exists. The
     * size goes to the first active camera and the rate to selectedCamera.
     */
    private void applyRemoteVideoSize(long opId, int size, int fps) {
        ArrayList<CameraConfig> cameras = ConfManager.getInstance().getCameraConfigs();
        if (opId == ConfManager.getInstance().getSize() && cameras != null && cameras.size() > 0) {
            CameraConfig camera = cameras.get(0);
            VideoSize videoSize = VideoSize.getWHVideoSize(size);
            List<Integer> sizes = ConfManager.getInstance().getIds(camera.getCameraId(), camera.getCameraType());
            int sizeIndex = size;
            // 宽 1920 时改用列表中最后一个尺寸
            if (videoSize.width == 1920 && sizes.size() > 1) {
                // For example, a 1920-wide request when three ids are offered sends the third id
                // to setMode instead of size.
                sizeIndex = sizes.get(sizes.size() - 1);
            }
            // A failed setMode only shows a warning: the size is still saved and the frame rate is
            // still applied.
            int result = ConfManager.getInstance().setMode(camera.getCameraId(), camera.getCameraType(), sizeIndex);
            if (result != 0) {
                viewProxy.showWarning(g.a((short) result));
            }
            if (videoSize.width == 1920) {
                PrefsUtil.putInt("camera_size", 7);
            } else {
                PrefsUtil.putInt("camera_size", size);
            }
            int result2 = ConfManager.getInstance().getCameraSlot(selectedCamera.getCameraId(), selectedCamera.getCameraType(), fps);
            if (result2 != 0) {
                viewProxy.showWarning(g.a((short) result2));
            }
        }
    }

    @Override
    public void onCameraChanged(short errCode, int errCid, int errId) {

        // Only errCode is forwarded. Message 40 re-enables switching and builds the camera rows on
        // the handler.
        Bundle bundle = new Bundle();
        bundle.putShort("errCode", errCode);
        Message message = this.handler.obtainMessage();
        message.what = 40;
        message.setData(bundle);
        this.handler.sendMessage(message);
    }

    @Override
    public void onVideoParams(long conferenceId, long opId, byte cameraIndex, int size, int fps) {
        // The key "dstID" holds opId and "opID" holds conferenceId. Message 53 reads "dstID", so
        // opId is what reaches applyRemoteVideoSize.
        final Bundle bundle = this.handler.obtainBundle();
        bundle.putLong("dstID", opId);
        bundle.putByte("index", cameraIndex);
        bundle.putLong("opID", conferenceId);
        bundle.putInt("videoSize", size);
        bundle.putInt("fps", fps);
        Message message = this.handler.obtainMessage();
        message.what = 53;
        message.setData(bundle);
        // Sent after a 100 ms delay.
        this.handler.sendMessageDelayed(message, 100);
    }

    /**
     * Runs work for messages 40 and 53 on the presenter passed in as holder.
     */
    static class UiHandler extends BaseHandler<MorePresenter> {

        UiHandler(MorePresenter morePresenter) {
            super(morePresenter);
        }

        @Override
        protected void beforeQuitLooper(MorePresenter morePresenter) {

        }

        @Override
        protected void handleMessage(MorePresenter holder, Message msg, Bundle getData) {

            switch (msg.what) {

                case 40:
                    if (getData == null) return;
                    short result = getData.getShort("errCode");
                    // Switching is re-enabled before the active-camera check, so it happens even
                    // when no camera is active.
                    holder.switchEnabled = true;
                    final ArrayList<CameraConfig> cameraInfos = ConfManager.getInstance().getCameraConfigs();

                    if (cameraInfos == null || cameraInfos.size() == 0) {
                        return;
                    }

                    // The first active camera becomes the selected one.
                    holder.selectedCamera = cameraInfos.get(0);

                    // 已有摄像头设置项时不再重复添加
                    if (holder.adapter.getItems().size() >= 2) return;

                    // Reached only when the list has fewer than 2 rows, as when it was built
                    // without a camera. The switch row's button line is set to 0, and the five
                    // camera rows are appended after it.
                    for (int i = 0; i < holder.adapter.getItems().size(); i++) {
                        if (17 == holder.adapter.getItems().get(i).getId()) {
                            holder.adapter.getItems().get(i).setNeedButtonLine(0);
                            holder.adapter.notifyItemChanged(i);
                            break;
                        }
                    }

                    ConfManager confManager = ConfManager.getInstance();

                    // Loads fps and sizes for the new camera before the rows read them.
                    // drawTypeItems must already exist from readArguments.
                    holder.applyCameraParams(confManager);

                    int count = confManager.getCount();

                    MoreItem moreItem = new MoreItem(14, R.drawable.ic_fill_style, holder.getStringById(R.string.pt_more_draw_type), holder.drawTypeItems.get(holder.getSelectedDrawTypeIndex() == -1 ? 0 : holder.getSelectedDrawTypeIndex()).getName(), R.drawable.ic_go, false);
                    holder.adapter.addItem(moreItem);

                    int cameraId = holder.selectedCamera.getCameraId();
                    int cameraType = holder.selectedCamera.getCameraType();
                    com.wh2007.common.model.CameraConfig cameraConfig = (com.wh2007.common.model.CameraConfig) PrefsUtil.getObject(cameraId + "" + cameraType);
                    // Shows the saved base rotation, or "0°" when none is saved.
                    String cameraRotate = "0°";
                    if (cameraConfig != null) {
                        cameraRotate = cameraConfig.getBaseRotate() + "°";
                    }


                    moreItem = new MoreItem(12, R.drawable.ic_camera_calibration, holder.getStringById(R.string.pt_more_local_camera_fix), cameraRotate, R.drawable.ic_go, false);
                    holder.adapter.addItem(moreItem);

                    moreItem = new MoreItem(1, R.drawable.ic_resolving_power, holder
                            .getStringById(R.string.xml_more_resolving_power), holder.width + "x" + holder.height, R.drawable.ic_go, false);
                    holder.adapter.addItem(moreItem);

                    moreItem = new MoreItem(2, R.drawable.ic_frame_rate, holder
                            .getStringById(R.string.xml_more_frame_rate), String.valueOf(holder.fps), R.drawable.ic_go, false);
                    holder.adapter.addItem(moreItem);

                    moreItem = new MoreItem(1, 6, R.drawable.ic_video_black, holder.getStringById(R.string.xml_more_video), count != 0, R.drawable.ic_go, false, View.GONE, View.GONE);
                    holder.adapter.addItem(moreItem);


                    break;
                case 53:
                    // Runs once the 100 ms delay set in onVideoParams has passed.
                    if (getData != null) {
                        holder.applyRemoteVideoSize(getData.getLong("dstID"), getData.getInt("videoSize"), getData.getInt("fps"));
                    }
                    break;
            }


        }
    }
}
