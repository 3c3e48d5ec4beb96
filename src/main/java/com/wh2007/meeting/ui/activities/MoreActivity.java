/*
 * An Android screen that shows a vertical list of extra functions and, when its presenter asks,
 * opens bottom-anchored wheel pickers, password and nickname editors, an about panel and a
 * join-request list. MorePresenter2 is injected in initPreLayout, hands over the list adapter
 * through setMeetingAdapter, and drives the MeetingListView callbacks. Each dialog method builds
 * its dialog on the first call, stores it in a field, and on later calls toggles it between shown
 * and dismissed. Confirm buttons send the wheel index or the typed text back to the presenter, and
 * some dialogs close only when the presenter returns true. The other callbacks open further
 * activities with the Bundle they are given.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.model.FpsItem;
import com.wh2007.common.model.ModeItem;
import com.wh2007.common.model.ResolutionItem;
import com.wh2007.common.util.InputUtils;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.model.DelayOption;
import com.wh2007.meeting.presenter.MorePresenter2;
import com.wh2007.meeting.more.view.MeetingListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.adapters.WaitJoinRoomAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.picker.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.network.AppVersionUtils;

import java.util.ArrayList;

/**
 * 更多功能界面
 */
public class MoreActivity extends BaseMobileActivity<MorePresenter2> implements MeetingListView {
    @BindView(R.id.rv_more)
    RecyclerView mRvMore;
    /**
     * Assigned only when setRecordAdapter first builds the join-request dialog. The list keeps the
     * adapter it was given then.
     */
    private ListView waitListView;
    /**
     * Each dialog field stays null until its show method first runs. If the dialog has no window
     * at that point, the field is set back to null so the next call tries to build it again.
     */
    private Dialog meetingPickerDialog;
    private Dialog audioPickerDialog;
    private AlertDialog waitJoinDialog;
    private Dialog cameraPickerDialog;
    private Dialog lengthPickerDialog;
    private Dialog timePickerDialog;
    private Dialog rolePickerDialog;
    private Dialog aboutDialog;
    private AlertDialog adminPasswordDialog;
    private AlertDialog changePasswordDialog;
    private AlertDialog editNameDialog;
    /**
     * Unlike the local wheels in the other pickers, this wheel is kept as a field. That lets
     * showFavorites move it to a new index on later calls without rebuilding the dialog.
     */
    private WheelView pickerWheel;
    /**
     * Kept as a field so filterMeetings can refill the current nickname each time the cached
     * dialog is shown again.
     */
    private EditText nameEditText;

    /**
     * Passes the layout, a dark base colour resource and a flag to BaseMobileActivity. This class
     * never reads them again.
     */
    public MoreActivity() {
        super(R.layout.activity_more, R.color.common_base_color_dark, true);
    }

    /**
     * Injection has to happen here, before any presenter call. The cast throws ClassCastException
     * if buildComponent returns anything other than an ActivityComponentImpl.
     */
    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    /**
     * Runs the base setup first, then sets the title. The RecyclerView gets a default vertical
     * LinearLayoutManager, because a RecyclerView lays out nothing without one; its items arrive
     * later through setMeetingAdapter.
     */
    @Override
    protected void initData() {
        super.initData();
        titleCenterView.setText(getString(R.string.xml_more_func));
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRvMore.setLayoutManager(manager);
    }

    /**
     * Adds nothing to the base behaviour. Dialogs that are still showing are not dismissed here
     * first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The title-bar back button finishes the activity directly instead of going through
     * onBackPressed.
     */
    @OnClick(R.id.btn_back)
    public void onClick(View view) {
        finish();
    }

    // 显示或隐藏选择菜单，首次调用时创建
    @Override
    public void showMeetings(ArrayList<DelayOption> options, int index) {
        // Options and index are used only on this first call. Later calls go straight to the
        // toggle branch, so a new list or index has no effect. Example: the first call with index
        // 2 opens the wheel on item 2; a second call while it is showing dismisses it; a third
        // call shows it again with the wheel wherever the user left it.
        if (meetingPickerDialog == null) {
            meetingPickerDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_picker, null);
            Window window = meetingPickerDialog.getWindow();
            // getWindow can return null. Clearing the field here keeps the later branches from
            // ever finding a dialog whose window was never configured.
            if (window == null) {
                meetingPickerDialog = null;
                return;
            }
            // Gravity.BOTTOM makes attributes.y an offset from the bottom edge. The -20 set below
            // takes effect only when window.setAttributes runs, after the wheel has been set up.
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = (WheelView) timeChangDialog.findViewById(R.id.wv_picker);
            Button enterBtn = timeChangDialog.findViewById(R.id.btn_enter);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            enterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getCurrentItem is read at click time, so it reflects the position the user
                    // scrolled to, not the index the dialog was opened with.
                    int selectedItem = wheelView.getCurrentItem();
                    // When selectLoopDelay returns false, the dialog stays open so the user can
                    // pick again. Only an accepted choice closes it.
                    if (!presenter.selectLoopDelay(selectedItem)) {
                        return;
                    }
                    // The null and isShowing checks make this a no-op if the dialog has already
                    // gone, for example after a double tap.
                    if (null != meetingPickerDialog && meetingPickerDialog.isShowing()) {
                        meetingPickerDialog.dismiss();
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != meetingPickerDialog && meetingPickerDialog.isShowing()) {
                        meetingPickerDialog.dismiss();
                    }
                }
            });

            // The adapter is built from the list of the first call only. The later toggle branch
            // never replaces it.
            WheelAdapter<DelayOption> adapter = new WheelAdapter<>(options);

            wheelView.setAdapter(adapter);
            // Non-cyclic, so scrolling stops at the first and last option instead of wrapping
            // around.
            wheelView.setCyclic(false);
            wheelView.setHide(false);

            // Opens on the presenter's current selection. The presenter is responsible for giving
            // an index inside the list.
            wheelView.setCurrentItem(index);
            // Writes back the attributes object changed above. Without this call, the -20 offset
            // would not be applied to the window.
            window.setAttributes(attributes);

            // Taps outside the dialog do not close it. It closes through its buttons, the back
            // key, or a repeat call to this method.
            meetingPickerDialog.setCanceledOnTouchOutside(false);
            meetingPickerDialog.setContentView(timeChangDialog);
            meetingPickerDialog.show();
        } else {
            if (meetingPickerDialog.isShowing()) {
                meetingPickerDialog.dismiss();
            } else {
                meetingPickerDialog.show();
            }
        }
    }

    @Override
    public void showRecords(ArrayList<FpsItem> fpsItems, int index) {
        // Same build-once-then-toggle flow as showMeetings, but for the frame-rate list. Confirm
        // goes to selectFrameRate.
        if (audioPickerDialog == null) {
            audioPickerDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_picker, null);
            Window window = audioPickerDialog.getWindow();
            if (window == null) {
                audioPickerDialog = null;
                return;
            }
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = (WheelView) timeChangDialog.findViewById(R.id.wv_picker);
            Button enterBtn = timeChangDialog.findViewById(R.id.btn_enter);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            enterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selectedItem = wheelView.getCurrentItem();
                    // A false result from selectFrameRate keeps the picker open for another
                    // choice.
                    if (!presenter.selectFrameRate(selectedItem)) {
                        return;
                    }
                    if (null != audioPickerDialog && audioPickerDialog.isShowing()) {
                        audioPickerDialog.dismiss();
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != audioPickerDialog && audioPickerDialog.isShowing()) {
                        audioPickerDialog.dismiss();
                    }
                }
            });

            // Only the fpsItems of the first call ever reach the wheel. Later calls just show or
            // hide the cached dialog.
            WheelAdapter<FpsItem> adapter = new WheelAdapter<>(fpsItems);

            wheelView.setAdapter(adapter);
            wheelView.setCyclic(false);
            wheelView.setHide(false);

            // The initial position comes from index, and the wheel keeps any scrolling between
            // toggles.
            wheelView.setCurrentItem(index);
            window.setAttributes(attributes);

            audioPickerDialog.setCanceledOnTouchOutside(false);
            audioPickerDialog.setContentView(timeChangDialog);
            audioPickerDialog.show();
        } else {
            // This toggle branch ignores both fpsItems and index.
            if (audioPickerDialog.isShowing()) {
                audioPickerDialog.dismiss();
            } else {
                audioPickerDialog.show();
            }
        }
    }

    // 列表为空时提示没有摄像头，但仍显示选择菜单
    @Override
    public void showSchedules(ArrayList<ResolutionItem> resolutionItems, int index) {
        // This check runs on every call, even when the cached dialog is only being toggled. So the
        // warning can appear again after the dialog was first built from a non-empty list.
        if (resolutionItems.isEmpty()) {
            showWarning(getString(R.string.act_more_no_camera));
        }
        // The dialog is still built when the list is empty. In that case the wheel gets an empty
        // adapter, and confirm passes whatever getCurrentItem returns to selectResolution.
        if (cameraPickerDialog == null) {
            cameraPickerDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_picker, null);
            Window window = cameraPickerDialog.getWindow();
            if (window == null) {
                cameraPickerDialog = null;
                return;
            }
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = (WheelView) timeChangDialog.findViewById(R.id.wv_picker);
            Button enterBtn = timeChangDialog.findViewById(R.id.btn_enter);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            enterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selectedItem = wheelView.getCurrentItem();
                    // A false result from selectResolution keeps the resolution picker open.
                    if (!presenter.selectResolution(selectedItem)) {
                        return;
                    }
                    if (null != cameraPickerDialog && cameraPickerDialog.isShowing()) {
                        cameraPickerDialog.dismiss();
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != cameraPickerDialog && cameraPickerDialog.isShowing()) {
                        cameraPickerDialog.dismiss();
                    }
                }
            });

            // Only the resolution list from the first call is shown. Later lists are checked for
            // emptiness but never reach the wheel.
            WheelAdapter<ResolutionItem> adapter = new WheelAdapter<>(resolutionItems);

            wheelView.setAdapter(adapter);
            wheelView.setCyclic(false);
            wheelView.setHide(false);

            wheelView.setCurrentItem(index);
            window.setAttributes(attributes);

            cameraPickerDialog.setCanceledOnTouchOutside(false);
            cameraPickerDialog.setContentView(timeChangDialog);
            cameraPickerDialog.show();
        } else {
            // The toggle branch does not reset the wheel to index.
            if (cameraPickerDialog.isShowing()) {
                cameraPickerDialog.dismiss();
            } else {
                cameraPickerDialog.show();
            }
        }
    }

    @Override
    public void restoreMeetingListState(Bundle extras) {
        // Hands the presenter's bundle to the base class's startActivity2 to open
        // UpdateAudioActivity. This screen does not touch its contents.
        startActivity2(UpdateAudioActivity.class, extras);
    }

    @Override
    public void saveMeetingListState(Bundle extras) {
        // Same pass-through as restoreMeetingListState, but the target is UpdateCameraActivity.
        startActivity2(UpdateCameraActivity.class, extras);
    }

    /**
     * @param stringArrayList 菜单选项列表
     * @param index           当前选项
     */
    @Override
    public void showArchived(ArrayList<ModeItem> stringArrayList, int index) {
        // Same build-once-then-toggle flow as the other pickers. The list and index are used only
        // on the first call.
        if (lengthPickerDialog == null) {
            lengthPickerDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_picker, null);
            Window window = lengthPickerDialog.getWindow();
            if (window == null) {
                lengthPickerDialog = null;
                return;
            }
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            final WheelView wheelView = (WheelView) timeChangDialog.findViewById(R.id.wv_picker);
            Button enterBtn = timeChangDialog.findViewById(R.id.btn_enter);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            enterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selectedItem = wheelView.getCurrentItem();
                    // The result of selectDrawType is not checked. Confirm always closes this
                    // picker, unlike the frame-rate, resolution and loop-delay pickers.
                    presenter.selectDrawType(selectedItem);
                    if (null != lengthPickerDialog && lengthPickerDialog.isShowing()) {
                        lengthPickerDialog.dismiss();
                    }
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != lengthPickerDialog && lengthPickerDialog.isShowing()) {
                        lengthPickerDialog.dismiss();
                    }
                }
            });
            // The adapter wraps the ModeItem list of the first call.
            WheelAdapter<ModeItem> adapter = new WheelAdapter<>(stringArrayList);

            wheelView.setAdapter(adapter);
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            // The starting position is taken from index only when the dialog is built.
            wheelView.setCurrentItem(index);
            window.setAttributes(attributes);
            lengthPickerDialog.setCanceledOnTouchOutside(false);
            lengthPickerDialog.setContentView(timeChangDialog);
            lengthPickerDialog.show();
        } else {
            // Later calls only flip visibility. A changed index does not move the wheel here,
            // unlike showFavorites.
            if (lengthPickerDialog.isShowing()) {
                lengthPickerDialog.dismiss();
            } else {
                lengthPickerDialog.show();
            }
        }
    }

    /**
     * 已创建时先同步当前选项，再切换显示状态
     *
     * @param stringArrayList 菜单选项列表
     * @param index           当前选项
     */
    @Override
    public void showFavorites(ArrayList<ModeItem> stringArrayList, int index) {
        // The existing comment covers the later-call branch. On the first call, the wheel is
        // stored in pickerWheel so that branch can reach it again.
        if (timePickerDialog == null) {
            timePickerDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_picker, null);
            Window window = timePickerDialog.getWindow();
            if (window == null) {
                timePickerDialog = null;
                return;
            }
            // The attributes are fetched before the gravity and animation are set, but they are
            // still written back by setAttributes further down. Only y is changed on this object.
            WindowManager.LayoutParams attributes = window.getAttributes();
            pickerWheel = (WheelView) timeChangDialog.findViewById(R.id.wv_picker);
            Button enterBtn = timeChangDialog.findViewById(R.id.btn_enter);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            window.setGravity(Gravity.BOTTOM);
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            enterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The wheel position is passed to changeRoomType, and the dialog closes
                    // whatever the call does.
                    presenter.changeRoomType(pickerWheel.getCurrentItem());
                    if (null != timePickerDialog && timePickerDialog.isShowing()) {
                        timePickerDialog.dismiss();
                    }
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != timePickerDialog && timePickerDialog.isShowing()) {
                        timePickerDialog.dismiss();
                    }
                }
            });
            // The list of the first call is the only one ever shown. Later calls change only the
            // selected position.
            WheelAdapter<ModeItem> adapter = new WheelAdapter<>(stringArrayList);

            pickerWheel.setAdapter(adapter);
            pickerWheel.setCyclic(false);
            pickerWheel.setHide(false);
            pickerWheel.setCurrentItem(index);
            window.setAttributes(attributes);

            timePickerDialog.setCanceledOnTouchOutside(false);
            timePickerDialog.setContentView(timeChangDialog);
            timePickerDialog.show();
        } else {
            // The wheel is moved even when this call is about to dismiss the dialog. Example: the
            // user scrolls to item 3 and cancels; a later call with index 1 shows the dialog on
            // item 1, not on 3.
            pickerWheel.setCurrentItem(index);
            if (timePickerDialog.isShowing()) {
                timePickerDialog.dismiss();
            } else {
                timePickerDialog.show();
            }
        }
    }

    /**
     * @param stringArrayList 菜单选项列表
     * @param pos             当前选项
     */
    @Override
    public void showPinned(ArrayList<ModeItem> stringArrayList, int pos) {
        // Same build-once-then-toggle flow, using pos as the initial wheel position. Confirm goes
        // to selectDecodeMode.
        if (rolePickerDialog == null) {
            rolePickerDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_picker, null);
            Window window = rolePickerDialog.getWindow();
            if (window == null) {
                rolePickerDialog = null;
                return;
            }
            WindowManager.LayoutParams attributes = window.getAttributes();
            final WheelView wheelView = (WheelView) timeChangDialog.findViewById(R.id.wv_picker);
            Button enterBtn = timeChangDialog.findViewById(R.id.btn_enter);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            window.setGravity(Gravity.BOTTOM);
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            enterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The return value of selectDecodeMode is not used, so confirm always closes
                    // the dialog.
                    presenter.selectDecodeMode(wheelView.getCurrentItem());
                    if (null != rolePickerDialog && rolePickerDialog.isShowing()) {
                        rolePickerDialog.dismiss();
                    }
                }
            });
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != rolePickerDialog && rolePickerDialog.isShowing()) {
                        rolePickerDialog.dismiss();
                    }
                }
            });
            // The ModeItem list of the first call fixes the options for the rest of the activity's
            // life.
            WheelAdapter<ModeItem> adapter = new WheelAdapter<>(stringArrayList);

            wheelView.setAdapter(adapter);
            wheelView.setCyclic(false);
            wheelView.setHide(false);
            wheelView.setCurrentItem(pos);
            window.setAttributes(attributes);

            rolePickerDialog.setCanceledOnTouchOutside(false);
            rolePickerDialog.setContentView(timeChangDialog);
            rolePickerDialog.show();
        } else {
            // The toggle ignores stringArrayList and pos. The wheel keeps the user's last scroll
            // position.
            if (rolePickerDialog.isShowing()) {
                rolePickerDialog.dismiss();
            } else {
                rolePickerDialog.show();
            }
        }
    }

    @Override
    public void applyMeetingArgs(Bundle extras) {
        // Another pass-through: the bundle goes unchanged from this method to startActivity2 for
        // FileShareActivity.
        startActivity2(FileShareActivity.class, extras);
    }

    /**
     * 显示获取临时管理员界面
     */
    @Override
    public void loadMore() {
        // The dialog layout is reused across calls. Text typed into the password field stays there
        // when the cached dialog is shown again.
        if (adminPasswordDialog == null) {
            LayoutInflater adminLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout adminLayout = (LinearLayout) adminLayoutInflater.inflate(R.layout.dialog_edit_password, null);
            final EditText passwordEditText = adminLayout.findViewById(R.id.et_roompassword);
            TextView tvTitle = adminLayout.findViewById(R.id.tv_title);
            TextView tvEditTitle = adminLayout.findViewById(R.id.tv_edit_title);
            Button commitBtn = adminLayout.findViewById(R.id.btn_room_dialog_commit);
            Button cancelBtn = adminLayout.findViewById(R.id.btn_room_dialog_cancel);
            TextView tvMessage = adminLayout.findViewById(R.id.tv_message);
            TextView tvHint = adminLayout.findViewById(R.id.tv_hint);

            // tvTitle gets its text but is hidden two lines later. The visible heading comes from
            // tvEditTitle, and the hint and message rows are hidden as well.
            tvTitle.setText(getString(R.string.xml_more_become_temporary_administrator));
            tvHint.setVisibility(View.GONE);
            tvTitle.setVisibility(View.GONE);
            tvEditTitle.setText(getString(R.string.xml_more_become_temporary_administrator));
            passwordEditText.setHint(getString(R.string.pt_more_input_admin_password_hint));
            tvMessage.setVisibility(View.GONE);

            //确认按钮
            commitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The password is read before g.a runs and the dialog closes. The listener
                    // fires only after the field below has been assigned, so adminPasswordDialog
                    // is not null here.
                    String password = passwordEditText.getText().toString();
                    g.a(MoreActivity.this, passwordEditText);
                    // The dialog is dismissed before setMeetingPassword runs. The presenter's
                    // result therefore cannot keep it open, unlike the change-password and
                    // nickname dialogs.
                    adminPasswordDialog.dismiss();
                    presenter.setMeetingPassword(password);
                }
            });

            //取消按钮
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    g.a(MoreActivity.this, passwordEditText);
                    adminPasswordDialog.dismiss();
                }
            });

            // The AlertDialog is created after its button listeners are set. That works because
            // the listeners read the field only when clicked, by which time it holds this dialog.
            adminPasswordDialog = new AlertDialog.Builder(this).create();
            adminPasswordDialog.setCanceledOnTouchOutside(false);
            adminPasswordDialog.setView(adminLayout);
            adminPasswordDialog.show();
        } else {
            // Later calls flip visibility without clearing the password field.
            if (adminPasswordDialog.isShowing()) {
                adminPasswordDialog.dismiss();
            } else {
                adminPasswordDialog.show();
            }
        }
    }

    @Override
    public void showEmptyList() {
        // The change-password dialog is built once with three fields and toggled on later calls.
        // Any typed text stays across toggles.
        if (changePasswordDialog == null) {
            LayoutInflater adminLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout adminLayout = (LinearLayout) adminLayoutInflater.inflate(R.layout.dialog_more_edit_password, null);
            final EditText oldPassEditText = adminLayout.findViewById(R.id.et_roompassword_old);
            final EditText newPassEditText = adminLayout.findViewById(R.id.et_roompassword_new);
            final EditText resurePassEditText = adminLayout.findViewById(R.id.et_roompassword_enter);
            TextView tvMessage = adminLayout.findViewById(R.id.tv_message);

            Button commitBtn = adminLayout.findViewById(R.id.btn_room_dialog_commit);
            Button cancelBtn = adminLayout.findViewById(R.id.btn_room_dialog_cancel);

            // Each of the three fields is capped at 64 bytes of input by InputUtils, not 64
            // characters.
            InputUtils.limitByteLength(oldPassEditText, 64);
            InputUtils.limitByteLength(newPassEditText, 64);
            InputUtils.limitByteLength(resurePassEditText, 64);
            tvMessage.setVisibility(View.GONE);
            //确认按钮
            commitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // All three values are read at click time and sent to changePassword together.
                    // Comparing the new and confirmation values is left to the presenter.
                    String oldPass = oldPassEditText.getText().toString();
                    String newPass = newPassEditText.getText().toString();
                    String sure = resurePassEditText.getText().toString();
                    // g.a gets only the old-password field, whichever field had focus.
                    g.a(MoreActivity.this, oldPassEditText);
                    // The dialog closes only when changePassword returns true. Otherwise the three
                    // fields keep their text so the user can correct them.
                    if (presenter.changePassword(oldPass, newPass, sure)) {
                        changePasswordDialog.dismiss();
                    }
                }
            });

            //取消按钮
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    g.a(MoreActivity.this, oldPassEditText);
                    // Cancel does not clear the fields, so reopening shows the previous input.
                    changePasswordDialog.dismiss();
                }
            });

            changePasswordDialog = new AlertDialog.Builder(this).create();
            changePasswordDialog.setCanceledOnTouchOutside(false);
            changePasswordDialog.setView(adminLayout);
            changePasswordDialog.show();
        } else {
            if (changePasswordDialog.isShowing()) {
                changePasswordDialog.dismiss();
            } else {
                changePasswordDialog.show();
            }
        }
    }

    @Override
    public void hideEmptyList() {
        // This only hides the join-request dialog, and it is a no-op before setRecordAdapter has
        // built it. Both the null check and the isShowing check are needed.
        if (waitJoinDialog != null && waitJoinDialog.isShowing()) {
            waitJoinDialog.dismiss();
        }
    }

    // 显示关于我们界面
    @Override
    public void refreshMeetings() {
        // The about panel is filled once when it is built. The logo, version, name and link are
        // not refreshed on later toggles.
        if (aboutDialog == null) {
            aboutDialog = new Dialog(MoreActivity.this, R.style.MoreDialogPopup);
            LinearLayout timeChangDialog = (LinearLayout) LayoutInflater.from(MoreActivity.this)
                    .inflate(R.layout.dialog_more_about_us, null);
            Window window = aboutDialog.getWindow();
            if (window == null) {
                aboutDialog = null;
                return;
            }
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = -20;
            window.setWindowAnimations(R.style.MoreDialog);
            final TextView appname = (TextView) timeChangDialog.findViewById(R.id.tv_appname);
            final TextView description = (TextView) timeChangDialog.findViewById(R.id.tv_description);
            final ImageView imageView2 = (ImageView) timeChangDialog.findViewById(R.id.product_logo);
            Button mBtnConfirm = timeChangDialog.findViewById(R.id.btn_dialogconfirm);
            Button appkeyBtn = timeChangDialog.findViewById(R.id.btn_officialaccess);
            TextView tvVersion = timeChangDialog.findViewById(R.id.tv_version);
            // The logo bitmap comes from AppVersionUtils instead of a layout resource.
            imageView2.setImageBitmap(AppVersionUtils.getLogoBitmap(this));

            // When official access is disabled, the link button is removed with GONE and takes no
            // space. When the key is missing or empty, it is only made INVISIBLE below, so the
            // layout keeps its slot.
            boolean bShowOfficialWebsite = OemInfo.isOfficialAccessEnabled();
            if (!bShowOfficialWebsite) {
                appkeyBtn.setVisibility(View.GONE);
            } else {

                // appkeyUrl is captured by the click listener, so it must stay effectively final.
                // Each click parses it again with Uri.parse and opens it through an ACTION_VIEW
                // intent.
                String appkeyUrl = OemInfo.getAppKey();
                if (appkeyUrl != null && !appkeyUrl.isEmpty()) {
                    appkeyBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse(appkeyUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                        }
                    });
                } else {
                    appkeyBtn.setVisibility(View.INVISIBLE);
                }
            }

            // getPackageInfo declares NameNotFoundException. If it throws, the name and
            // description below are skipped too, because they sit in the same try block.
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                if (packageInfo != null) {
                    String versionName = packageInfo.versionName;
                    // A null or empty versionName leaves tvVersion with whatever text the layout
                    // gives it.
                    if (versionName != null && versionName.length() > 0) {
                        tvVersion.setText(packageInfo.versionName);
                    }
                }
                appname.setText(AppVersionUtils.getAppName(this));
                description.setText(getString(R.string.xml_more_efficiency));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The confirm button only closes the panel. Nothing is reported back to the presenter.
            mBtnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != aboutDialog && aboutDialog.isShowing()) {
                        aboutDialog.dismiss();
                    }
                }
            });
            // The -20 bottom offset is applied only here, after all views are filled.
            window.setAttributes(attributes);
            aboutDialog.setCanceledOnTouchOutside(false);
            aboutDialog.setContentView(timeChangDialog);
            aboutDialog.show();
        } else {
            if (aboutDialog.isShowing()) {
                aboutDialog.dismiss();
            } else {
                aboutDialog.show();
            }
        }
    }

    @Override
    public void setRecordAdapter(WaitJoinRoomAdapter recordAdapter) {
        // On the first call, this method builds the join-request list with recordAdapter. Later
        // calls refresh the data and toggle visibility.
        if (waitJoinDialog == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If the inflater service is unavailable, nothing is built and waitJoinDialog stays
            // null, so the next call tries again.
            if (null == layoutInflater) {
                return;
            }
            LinearLayout timeChangDialog = (LinearLayout) layoutInflater.inflate(R.layout.dialog_wait_join_room, null);
            waitListView = (ListView) timeChangDialog.findViewById(R.id.lv_waits);
            TextView title = (TextView) timeChangDialog.findViewById(R.id.tv_title);
            Button commitBtn = timeChangDialog.findViewById(R.id.btn_commit);
            Button cancelBtn = timeChangDialog.findViewById(R.id.btn_cancel);
            title.setText(getString(R.string.xml_more_wait_join_room));

            // The ListView keeps this adapter for good. On later calls the adapter passed in is
            // notified but not attached again.
            waitListView.setAdapter(recordAdapter);

            commitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons dismiss first, then call batchProcessJoinRequests: true for the
                    // confirm button, false for the cancel button.
                    waitJoinDialog.dismiss();
                    presenter.batchProcessJoinRequests(true);
                }
            });

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    waitJoinDialog.dismiss();
                    presenter.batchProcessJoinRequests(false);
                }
            });

            waitJoinDialog = new AlertDialog.Builder(this).create();
            // Unlike the other editors, this dialog can be closed by a tap outside it. In that
            // case batchProcessJoinRequests is not called.
            waitJoinDialog.setCanceledOnTouchOutside(true);
            waitJoinDialog.setView(timeChangDialog);
            waitJoinDialog.show();
        } else {
            // The adapter is notified before the toggle, so the list is current when the dialog is
            // shown again.
            recordAdapter.notifyDataSetChanged();
            if (waitJoinDialog.isShowing()) {
                waitJoinDialog.dismiss();
            } else {
                waitJoinDialog.show();
            }
        }
    }

    @Override
    public void filterMeetings(String nickName) {
        // Builds the nickname editor on the first call. On later calls it either hides the dialog
        // or refills the field with nickName before showing it.
        if (editNameDialog == null) {
            LayoutInflater nameLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout nameLayout = (LinearLayout) nameLayoutInflater.inflate(R.layout.dialog_edit_name, null);
            nameEditText = nameLayout.findViewById(R.id.et_roompassword);
            // Sets the input type explicitly to plain text, whatever the layout declares for this
            // field.
            nameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            TextView tvTitle = nameLayout.findViewById(R.id.tv_title);
            TextView tvEditHint = nameLayout.findViewById(R.id.tv_hint);
            // The label gets the nickname resource followed by a full-width colon.
            tvEditHint.setText(getString(R.string.act_more_nick_name) + "：");
            tvTitle.setText(getString(R.string.act_more_edit_name));
            // Limits the input to 64 bytes, the same cap used for the password fields.
            InputUtils.limitByteLength(nameEditText, 64);
            nameEditText.setText(nickName);
            // The cursor is placed after the last character. nickName must not be null here,
            // because length() is called on it.
            nameEditText.setSelection(nickName.length());
            TextView tvMessage = nameLayout.findViewById(R.id.tv_message);

            Button commitBtn = nameLayout.findViewById(R.id.btn_room_dialog_commit);
            Button cancelBtn = nameLayout.findViewById(R.id.btn_room_dialog_cancel);

            tvMessage.setVisibility(View.GONE);
            //确认按钮
            commitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Despite its name, oldPass holds the edited nickname that is sent to
                    // changeNickName.
                    String oldPass = nameEditText.getText().toString();
                    g.a(MoreActivity.this, nameEditText);
                    // The dialog closes only when changeNickName accepts the name. On a rejection
                    // the text stays for correction.
                    if(presenter.changeNickName(oldPass)){
                        editNameDialog.dismiss();
                    }
                }
            });

            //取消按钮
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    g.a(MoreActivity.this, nameEditText);
                    editNameDialog.dismiss();
                }
            });

            editNameDialog = new AlertDialog.Builder(this).create();
            editNameDialog.setCanceledOnTouchOutside(false);
            editNameDialog.setView(nameLayout);
            editNameDialog.show();
        } else {
            // On the dismiss path the field is left alone. Only the show path below resets it.
            if (editNameDialog.isShowing()) {
                editNameDialog.dismiss();
            } else {
                // Reopening throws away any earlier unsaved edit by refilling the field with the
                // nickName of this call. The cursor goes back to the end.
                if (nameEditText != null) {
                    nameEditText.setText(nickName);
                    nameEditText.setSelection(nickName.length());
                }
                editNameDialog.show();
            }
        }
    }

    @Override
    public void setMeetingAdapter(MoreListRvAdapter adapter) {
        // The list stays empty until the presenter calls this method with its adapter.
        mRvMore.setAdapter(adapter);
    }

    @Override
    public Context getContext() {
        // Returns the activity itself, so the presenter gets a Context whose lifetime is tied to
        // this screen.
        return this;
    }
}
