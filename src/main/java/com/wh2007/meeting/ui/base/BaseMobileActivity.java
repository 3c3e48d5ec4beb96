/*
 * Base for the app's screens that adds toast, loading-dialog, share-request dialog and navigation
 * helpers on top of BaseActivity, and builds a dependency component from the app-wide one. Static
 * fields hold state shared by every screen: appLaunched marks that a screen has started in this
 * process, and appToast holds the single application-level toast. onCreate first uses
 * checkAppRestart to decide whether MVP setup runs, then exits the app if OEM info is not
 * initialized. onStart and onStop toggle started, which gates activity toasts. Each dialog or
 * toast passes through the overridable prepareDialog hook just before it is shown.
 */
package com.wh2007.meeting.ui.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.contract.Reloadable;
import com.wh2007.common.ui.BaseActivity;
import com.wh2007.meeting.component.ActivityComponent;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.di.module.ActivityModule;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.callback.ProgressCallback;
import com.wh2007.meeting.listener.ControlEvents;
import com.wh2007.meeting.listener.MeetingEvents;
import com.wh2007.meeting.listener.MeetingLifecycle;
import com.wh2007.meeting.listener.SchemeConfig;
import com.wh2007.mvp.base.Presenter;
import com.wh2007.oem.OemInfo;
import shared.text.LogMessageBuilder;

/**
 * Activity基类
 * ClassName:BaseMobileActivity
 */
public abstract class BaseMobileActivity<T extends Presenter> extends BaseActivity<T> implements
        MeetingEvents, MeetingLifecycle, SchemeConfig, ControlEvents, Reloadable {

    /**
     * Static, so it outlives single activities; checkAppRestart and exitIfLauncherRoot set it, and
     * checkAppRestart reads it to tell a fresh launch from a restore.
     */
    public static boolean appLaunched = false;
    /**
     * Whether the screen's natural rotation is off from the expected one (set at the splash).
     */
    public static boolean rotationMismatch = false;
    /**
     * When true, setPortrait applies the user's rotation setting instead of locking the screen to
     * portrait.
     */
    protected static boolean forceLandscape = false;
    /**
     * One toast shared by all screens; each new toast cancels the previous one, so toasts do not
     * queue.
     */
    protected static Toast appToast = null;
    /**
     * 当前activity是否已开始
     */
    protected boolean started = false;
    /**
     * Per-screen counterpart to forceLandscape, handled the same way in setPortrait.
     */
    protected boolean prefersLandscape = false;
    /**
     * 是否启用确定双击退出
     */
    private boolean doubleBackToExit = false;
    /**
     * 最后一次按下返回键时间
     */
    private long lastBackPressTime = 0;
    /**
     * 加载消息
     */
    protected String loadingMessage = "";
    /**
     * 加载对话框
     */
    protected AlertDialog progressDialog2 = null;
    /**
     * Kept so setRejectCount can relabel the reject button of the current share dialog; null until
     * showShareDialog runs.
     */
    Button cancelButton;
    AlertDialog shareDialog;
    /**
     * 当前activity的Toast
     */
    protected Toast activityToast = null;
    /**
     * 方向
     */
    protected int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Fixed at construction; decides whether initData looks up the title bar views.
     */
    private boolean hasTitleBar;
    //title center
    protected TextView titleCenterView;
    protected TextView titleRightView;
    protected ImageView titleRightIcon;
    /**
     * Set in onResume and never cleared here, so from the first resume on, every getResources call
     * also runs prepareDialog.
     */
    private boolean resumed = false;

    public BaseMobileActivity(int contentLayoutId, boolean hasTitleBar) {
        super(contentLayoutId);
        this.hasTitleBar = hasTitleBar;
    }

    public BaseMobileActivity(int contentLayoutId, boolean statusBarVisible, boolean hasTitleBar) {
        super(contentLayoutId, statusBarVisible);
        this.hasTitleBar = hasTitleBar;
    }

    public BaseMobileActivity(int contentLayoutId, int statusBarColor, boolean hasTitleBar) {
        super(contentLayoutId, statusBarColor);
        this.hasTitleBar = hasTitleBar;
    }

    public BaseMobileActivity(int contentLayoutId, int statusBarColor, boolean statusBarVisible, boolean hasTitleBar, boolean preferredDark) {
        super(contentLayoutId, statusBarColor, statusBarVisible, preferredDark);
        this.hasTitleBar = hasTitleBar;
    }
    public void dismissShareDialog(){
        if(shareDialog != null){
            shareDialog.dismiss();
        }
    }

    /**
     * Builds this activity's component on top of the app-wide component; subclasses can swap the
     * module by overriding createActivityModule.
     */
    protected ActivityComponent buildComponent() {
        ActivityComponentImpl.Builder builder = ActivityComponentImpl.builder();
        builder.setServiceComponent(WHApp.getAppComponent());
        builder.setActivityModule(createActivityModule());
        return builder.build();
    }

    protected ActivityModule createActivityModule() {
        return new ActivityModule(this);
    }

    protected final void enableDoubleBackExit() {
        doubleBackToExit = true;
    }

    /**
     * When a launcher MAIN intent starts this activity and it is not the root of its task, it
     * finishes, so no extra copy is stacked on the running task. It also marks the app as
     * launched.
     */
    protected final void exitIfLauncherRoot() {
        appLaunched = true;
        if (!this.isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                }
            }
        }
    }

    @Override
    public void showToast(String message) {
        showAppToast(message);
    }

    @Override
    public void finishView() {
        finish();
    }

    @Override
    public void showWarning(String message) {
        showActivityToast(message);
    }

    @Override
    protected final void setUseMvp(boolean useMvp) {
        super.setUseMvp(useMvp);
    }

    /**
     * 在被拒数
     *
     * @param count
     */

    public void setRejectCount(int count) {
        // Does nothing before showShareDialog has run. Example: count 2 gives the reject label
        // followed by "=2".
        if (cancelButton != null) {
            cancelButton.setText(getString(R.string.act_menu_reject) + "=" + count);
        }
    }

    @Override
    public Resources getResources() {
        // prepareDialog is empty in this class, so this has an effect only when a subclass
        // overrides it.
        if (resumed) {
            prepareDialog();
        }
        return super.getResources();
    }

    protected void showActivityToast(String message) {
        makeActivityToast(message, Toast.LENGTH_LONG);
    }

    protected void showAppToast(String message) {
        makeAppToast(message, Toast.LENGTH_LONG);
    }

    @Override
    public void onBackPressed() {
        // Worked example with the 2000 ms window: a press at 10000 shows the hint and stores
        // 10000. A press at 11500 (gap 1500) exits the app; a press at 12500 instead (gap 2500)
        // shows the hint again and restarts the window.
        if (doubleBackToExit && !isFinishing()) {
            long now = System.currentTimeMillis();
            if (now - lastBackPressTime > 2000) {
                showActivityToast(getString(R.string.app_login_double_click_to_quit));
                lastBackPressTime = now;
            } else {
                // The current time is far past Integer.MAX_VALUE milliseconds, so a further press
                // arriving before the exit completes is treated as a first press.
                lastBackPressTime = Integer.MAX_VALUE;
                WHApp.getInstance().exitApp();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // checkAppRestart finishes a restored activity and returns false, which turns MVP setup
        // off for it.
        setUseMvp(checkAppRestart(savedInstanceState));
        // Returns before super.onCreate, so none of the base setup runs when OEM info is missing.
        if (!OemInfo.isInitialized()) {
            WHApp.getInstance().exitApp();
            return;
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // dismissLoading dismisses and clears progressDialog2 here, so no dialog stays attached to a
        // destroyed window.
        dismissLoading();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so getResources calls made during resume already run
        // prepareDialog.
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing started makes makeActivityToast ignore requests until the next onStart; only
        // the activity toast is cancelled, and the shared app toast keeps showing.
        started = false;

        if (activityToast != null) {
            activityToast.cancel();
        }
    }

    @Override
    protected void setPortrait() {
        // Both landscape flags give USER orientation, which follows the device's rotation setting;
        // the screen is locked to portrait only when neither flag is set.
        if (forceLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else if (prefersLandscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void initData() {
        // Goes through the overridden getResources, so prepareDialog may run here once the
        // activity has resumed.
        orientation = getResources().getConfiguration().orientation;

        if (hasTitleBar) {
            titleCenterView = (TextView) findViewById(R.id.tv_title_center);
            TextView tvTitleLeft = (TextView) findViewById(R.id.tv_title_left);
            titleRightView = (TextView) findViewById(R.id.tv_title_right);
            ImageView tvTitleLeftIcon = (ImageView) findViewById(R.id.iv_title_left);
            titleRightIcon = (ImageView) findViewById(R.id.iv_title_right);
        }
    }

    /**
     * The title bar's left button closes this screen.
     */
    protected void finishOnTitleLeft() {
        // Needs a view with id rl_title_left in the current layout.
        findViewById(R.id.rl_title_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 打开页面
     */
    public void startActivity3(Class cls) {
        startActivity2(cls, null);
    }

    public void startActivity2(Class cls, Bundle bundle) {
        // dialogDismissed comes from BaseActivity; while it is false, the request is dropped
        // silently.
        if (!dialogDismissed) {
            return;
        }
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * Uses the application context, so the toast is not tied to this screen. Null or empty text is
     * ignored, and both toasts are cancelled first so only one is visible.
     */
    protected void makeAppToast(String message, int duration) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (activityToast != null) {
            activityToast.cancel();
        }
        if (appToast != null) {
            appToast.cancel();
        }
        appToast = Toast.makeText(WHApp.getInstance(), message, duration);
        if (appToast != null) {
            prepareDialog();
            appToast.show();
        }
    }

    @Override
    public void showMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        //既然打开了加载框，还要去设置一个与原来一样的message
        if (progressDialog2 != null && progressDialog2.isShowing() && message.equals(loadingMessage)) {
            return;
        }
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
        }
        //处理加载框样式
        ProgressDialog pd = new ProgressDialog(activity);
        pd.setIndeterminate(false);
        pd.setMessage(message);
        pd.setCancelable(false);
        progressDialog2 = pd;
        prepareDialog();
        progressDialog2.show();
    }

    /**
     * Hook run just before each dialog or toast is shown, and on getResources after resume; empty
     * here, so subclasses decide what it does.
     */
    public void prepareDialog() {

    }

    @Override
    public void dismissLoading() {
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog2.dismiss();
        }
        // Cleared even when not showing, so a later showMessage always builds a fresh dialog.
        progressDialog2 = null;
    }

    public void startActivityForResult2(Class cls, Bundle bundle, int requestCode) {
        // Same gate as startActivity2, but the result returns to onActivityResult under
        // requestCode.
        if (!dialogDismissed) {
            return;
        }
        Intent intent = new Intent(this, cls);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    protected void makeActivityToast(String message, int duration) {
        // Unlike makeAppToast, this toast belongs to the activity, so it is shown only while
        // started and is cancelled in onStop.
        if (!started) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (appToast != null) {
            appToast.cancel();
        }
        if (activityToast != null) {
            activityToast.cancel();
        }
        // activity is BaseActivity's reference; without it, no toast is made.
        if (activity == null) {
            return;
        }
        activityToast = Toast.makeText(this, message, duration);
        if (activityToast != null) {
            prepareDialog();
            activityToast.show();
        }
    }

    /**
     * 检查app是否重新启动
     */
    public boolean checkAppRestart(Bundle savedInstanceState) {
        // If the static flag is still false while saved state exists, the activity is being
        // restored before any screen has passed through here in this process. Such a screen is
        // finished instead of rebuilt.
        if (!BaseMobileActivity.appLaunched && savedInstanceState != null) {
            g.b("restartApppp", LogMessageBuilder.of("asjaxkasxaskjxsj----------------").append(this.toString()).toString());
            WHApp.getInstance().registerHeadsetReceiver();
            finish();
            return false;
        }
        BaseMobileActivity.appLaunched = true;
        return true;
    }

    /**
     * 显示分享对话框
     *
     * @param message
     * @param callback
     */
    public void showShareDialog(String message, int count, final ProgressCallback callback) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        //把xml的内容直接映射出来，指定它的位置
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);

        TextView tvTitle = (TextView) linearLayout.findViewById(R.id.tv_edit_title);
        Button commitBtn = (Button) linearLayout.findViewById(R.id.btn_room_dialog_commit);
        cancelButton = (Button) linearLayout.findViewById(R.id.btn_room_dialog_cancel);
        TextView warning = (TextView) linearLayout.findViewById(R.id.tv_message);
        LinearLayout passWordLinear = (LinearLayout) linearLayout.findViewById(R.id.ll_password);
        // Reuses the password-edit layout: the password row is hidden and the title and commit
        // text are replaced, leaving a message with agree and reject buttons.
        passWordLinear.setVisibility(View.GONE);
        tvTitle.setText(getString(R.string.act_menu_mode_share));
        commitBtn.setText(getString(R.string.act_menu_agree));


        // The listeners read the shareDialog field at click time, and by then it points at the
        // dialog built below.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                // With a null callback, either button just closes the dialog.
                if (callback == null) {
                    return;
                }
                callback.cancel();
            }
        });
        commitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (shareDialog != null) {
                    shareDialog.dismiss();
                }
                if (callback == null) {
                    return;
                }
                callback.start();
            }
        });
        // Only one share dialog is open at a time: an open one is dismissed and replaced.
        if (shareDialog != null) {
            shareDialog.dismiss();
            shareDialog = null;
        }

        // The dialog text is the caller's message followed by the share-request string.
        warning.setText(LogMessageBuilder.of(message).append(getString(R.string.act_menu_req_share)).toString());
        cancelButton.setText(getString(R.string.act_menu_reject) + "=" + count);
        shareDialog = new AlertDialog.Builder(this).create();
        // Outside taps do not close it, so the user has to pick agree or reject.
        shareDialog.setCanceledOnTouchOutside(false);
        shareDialog.setView(linearLayout);

        prepareDialog();

        shareDialog.show();
    }
}
