/*
 * Camera settings screen: a media layout renders frames from a FrameQueue under an fps text
 * overlay, and a RecyclerView shows options whose adapter the presenter supplies through
 * setFileAdapter. Title-bar and option clicks go through onClick to the presenter, which answers
 * by calling the show callbacks with an item list and an initial wheel index. Each show callback
 * builds one bottom-anchored wheel-picker dialog on its first call and reuses it afterward, and
 * the picker's enter button hands the chosen index back to the presenter. Dependencies are
 * injected in initPreLayout, and the overlay text style is prepared in initData.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.model.FpsItem;
import com.wh2007.common.model.ModeItem;
import com.wh2007.common.model.ResolutionItem;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.presenter.MorePresenter;
import com.wh2007.meeting.more.view.FileListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.picker.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;

import java.util.ArrayList;

public class UpdateCameraActivity extends BaseMobileActivity<MorePresenter> implements FileListView {

  /* 媒体显示区域 */
  @BindView(R.id.ml_big)
  WHMediaLayout mMediaLayout;

  /* 功能列表 */
  @BindView(R.id.rv_camera)
  RecyclerView mRvMore;

  /**
   * Holds the FpsItem picker built by showDocuments, whatever its name says; null until the first
   * build succeeds.
   */
  private Dialog modelDialog;

  /**
   * Holds the ModeItem picker built by showVideos; its enter button calls selectDrawType.
   */
  private Dialog resolutionDialog;

  public UpdateCameraActivity() {
    super(R.layout.activity_update_camera, R.color.common_base_color_dark, true);
  }

  /**
   * Overlay text style built in initData; showFileResult checks it for null before drawing the fps
   * text.
   */
  private WHMediaLayout.TextAttr mediaOverlayInfo;

  /**
   * Holds the ResolutionItem picker built by showImages; its enter button calls selectSize.
   */
  private Dialog cameraDialog;

  @OnClick({R.id.rl_title_left, R.id.ll_switch_camera, R.id.ll_switch_video, R.id.ll_switch_model, R.id.ll_switch_calibration, R.id.ll_switch_resolve, R.id.ll_switch_fps})
  public void onClick(View view) {
    // Drops a click that comes too soon after the previous one, on top of the debouncing listeners
    // the binding installs.
    if (isFastClick()) return;
    int id = view.getId();

    switch (id) {
      case R.id.rl_title_left:
        finish();
        break;

      case R.id.ll_switch_video: {
        presenter.toggleVideo();
        break;
      }

      case R.id.ll_switch_model: {
        presenter.showDrawTypes();
        break;
      }

      case R.id.ll_switch_calibration: {
        presenter.rotateCamera();
        break;
      }

      case R.id.ll_switch_resolve: {
        presenter.showSizeList();
        break;
      }

      case R.id.ll_switch_fps: {
        presenter.showFpsList();
        break;
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The null check covers a destroy before the binding has assigned the layout; the layout is
    // released before the base class runs its own teardown.
    if (mMediaLayout != null) {
      mMediaLayout.release();
    }
    super.onDestroy();
  }

  @Override
  protected void initPreLayout() {
    // Injects this activity's dependencies through the component from buildComponent; the cast
    // requires that concrete component type.
    ActivityComponentImpl component = (ActivityComponentImpl) buildComponent();
    component.inject(this);
  }

  @Override
  protected void initData() {
    super.initData();
    titleCenterView.setText(getString(R.string.xml_update_camera_title));

    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
    mRvMore.setLayoutManager(linearLayoutManager);

    // Starts with empty text; showFileResult replaces it with the fps string before each draw.
    mediaOverlayInfo = new WHMediaLayout.TextAttr("", 0, 16, Color.parseColor("#FFFFFF"), Color.parseColor("#FFFFFF"), g.a(this, 10.0F)
        , g.a(this, 0.0F), g.a(this, 10.0F), g.a(this, 10.0F));
  }

  @Override
  public void setFileAdapter(MoreListRvAdapter rvAdapter) {
    mRvMore.setAdapter(rvAdapter);
  }

  @Override
  public void showDocuments(ArrayList<FpsItem> items, int poi) {

    // The first call builds the dialog with these items and poi; later calls take the else branch,
    // which only toggles visibility, so new items or a new poi never reach the wheel.
    if (modelDialog == null) {
      modelDialog = new Dialog(this, R.style.MoreDialogPopup);
      LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_more_picker, null);
      final Window dialogWindow = modelDialog.getWindow();
      // Without a window the dialog can't be positioned, so the field is reset to null and the
      // next call tries to build it again.
      if (dialogWindow == null) {
        modelDialog = null;
        return;
      }

      dialogWindow.setGravity(Gravity.BOTTOM);

      final WindowManager.LayoutParams lp = dialogWindow.getAttributes();

      lp.y = -20;//设置Dialog距离底部的距离

      dialogWindow.setWindowAnimations(R.style.MoreDialog);
      final WheelView wheelView = root.findViewById(R.id.wv_picker);
      Button enter = root.findViewById(R.id.btn_enter);
      Button cancel = root.findViewById(R.id.btn_cancel);

      enter.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          int position = wheelView.getCurrentItem();
          // selectFps reports whether the choice was accepted; on false the dialog stays open so
          // the user can pick again.
          boolean result = presenter.selectFps(position);
          if (!result) {
            return;
          }

          if (modelDialog != null && modelDialog.isShowing()) {
            modelDialog.dismiss();
          }
        }
      });

      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (modelDialog != null && modelDialog.isShowing()) {
            modelDialog.dismiss();
          }
        }
      });

      wheelView.setAdapter(new WheelAdapter<>(items));//设置显示数据
      wheelView.setCyclic(false);//禁止循环滚动
      wheelView.setHide(false);
      wheelView.setCurrentItem(poi);//设置滚轮初始位置

      // lp was edited in place; setAttributes pushes the bottom offset to the window before it is
      // shown.
      dialogWindow.setAttributes(lp);
      // Outside taps don't close it, so enter and cancel are the on-screen ways out.
      modelDialog.setCanceledOnTouchOutside(false);
      modelDialog.setContentView(root);
      modelDialog.show();
    } else {
      // Reuse path: a trigger while visible hides the picker, otherwise it reappears with the
      // wheel where the user left it.
      if (modelDialog.isShowing()) {
        modelDialog.dismiss();
      } else {
        modelDialog.show();
      }
    }
  }

  @Override
  public void showImages(ArrayList<ResolutionItem> items, int poi) {
    // An empty list only shows a warning here; execution continues into the build or toggle below.
    if (items.isEmpty()) {
      showWarning(getString(R.string.act_more_no_camera));
    }
    if (cameraDialog == null) {
      cameraDialog = new Dialog(this, R.style.MoreDialogPopup);
      LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_more_picker, null);
      final Window dialogWindow = cameraDialog.getWindow();
      if (dialogWindow == null) {
        cameraDialog = null;
        return;
      }

      dialogWindow.setGravity(Gravity.BOTTOM);

      final WindowManager.LayoutParams lp = dialogWindow.getAttributes();

      lp.y = -20;//设置Dialog距离底部的距离

      dialogWindow.setWindowAnimations(R.style.MoreDialog);
      final WheelView wheelView = root.findViewById(R.id.wv_picker);
      Button enter = root.findViewById(R.id.btn_enter);
      Button cancel = root.findViewById(R.id.btn_cancel);

      enter.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          int position = wheelView.getCurrentItem();
          // Same accept-or-stay rule as the fps picker: a false from selectSize keeps the dialog
          // open.
          boolean result = presenter.selectSize(position);
          if (!result) {
            return;
          }

          if (cameraDialog != null && cameraDialog.isShowing()) {
            cameraDialog.dismiss();
          }
        }
      });

      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (cameraDialog != null && cameraDialog.isShowing()) {
            cameraDialog.dismiss();
          }
        }
      });

      wheelView.setAdapter(new WheelAdapter<>(items));//设置显示数据
      wheelView.setCyclic(false);//禁止循环滚动
      wheelView.setHide(false);
      wheelView.setCurrentItem(poi);//设置滚轮初始位置

      dialogWindow.setAttributes(lp);
      cameraDialog.setCanceledOnTouchOutside(false);
      cameraDialog.setContentView(root);
      cameraDialog.show();
    } else {
      if (cameraDialog.isShowing()) {
        cameraDialog.dismiss();
      } else {
        cameraDialog.show();
      }
    }
  }

  @Override
  public void showVideos(ArrayList<ModeItem> items, int poi) {
    // Same build-once, toggle-afterward pattern as the other pickers; the window setup runs after
    // the view lookups here, which has no effect because nothing is shown until the end.
    if (resolutionDialog == null) {
       resolutionDialog = new Dialog(this, R.style.MoreDialogPopup);
      LinearLayout root = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_more_picker, null);
      final Window dialogWindow = resolutionDialog.getWindow();
      if (dialogWindow == null) {
        resolutionDialog = null;
        return;
      }

      final WindowManager.LayoutParams lp = dialogWindow.getAttributes();

      final WheelView wheelView = root.findViewById(R.id.wv_picker);
      Button enter = root.findViewById(R.id.btn_enter);
      Button cancel = root.findViewById(R.id.btn_cancel);

      dialogWindow.setGravity(Gravity.BOTTOM);

      lp.y = -20;//设置Dialog距离底部的距离

      dialogWindow.setWindowAnimations(R.style.MoreDialog);

      enter.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          int position = wheelView.getCurrentItem();
          // Unlike the other two pickers, the result of selectDrawType is not checked, so enter
          // always closes this dialog.
          presenter.selectDrawType(position);

          if (resolutionDialog != null && resolutionDialog.isShowing()) {
            resolutionDialog.dismiss();
          }
        }
      });

      cancel.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (resolutionDialog != null && resolutionDialog.isShowing()) {
            resolutionDialog.dismiss();
          }
        }
      });

      wheelView.setAdapter(new WheelAdapter<>(items));//设置显示数据
      wheelView.setCyclic(false);//禁止循环滚动
      wheelView.setHide(false);
      wheelView.setCurrentItem(poi);//设置滚轮初始位置

      dialogWindow.setAttributes(lp);
      resolutionDialog.setCanceledOnTouchOutside(false);
      resolutionDialog.setContentView(root);
      resolutionDialog.show();
    } else {
      if (resolutionDialog.isShowing()) {
        resolutionDialog.dismiss();
      } else {
        resolutionDialog.show();
      }
    }
  }

  @Override
  public void showFileResult(FrameQueue frameQueue, String fps) {
    // Points the media layout at the new frame queue, then redraws the overlay with the fps text
    // if initData has already built the style.
    mMediaLayout.setRenderAdapter(frameQueue);

    if (mediaOverlayInfo != null) {
      mediaOverlayInfo.setText(fps);
      mMediaLayout.showText(mediaOverlayInfo);
    }
  }
}
