/*
 * Checks a server for a newer app version, decides whether to prompt, download in the background
 * or install, and shows the dialogs for waiting, the update prompt and download progress.
 * downloadIfConnected or fetchIfConnected starts a MirrorFetcher request. Results come back
 * through onMessage, which parses them into versionInfo, and through onSessionEnded or
 * onChannelUpdate, which store lastError. checkAndDownload and fetchWithCallback read that shared
 * state to choose a path, and startDownload or attach hand the download to a Renderer that reports
 * back through the ExtendedListener methods. The cache file paths and the silentDownload and
 * reinstall flags carry state from one step to the next.
 */
package com.wh2007.common.update;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.wh2007.common.BaseApplication;
import com.example.wanghuimeeting.R;
import com.wh2007.common.callback.BaseControl;
import com.wh2007.common.callback.ControlListener;
import com.wh2007.common.update.callback.DecoderHandle;
import com.wh2007.common.callback.ExtendedListener;
import com.wh2007.common.callback.Marker;
import com.wh2007.common.callback.MessageListener;
import com.wh2007.common.callback.Observer;
import com.wh2007.common.callback.PlaybackListener;
import com.wh2007.common.callback.Renderer;
import com.wh2007.common.callback.Route;
import com.wh2007.common.callback.Session;
import com.wh2007.common.callback.Tracker;
import com.wh2007.common.ui.BaseActivity;
import com.wh2007.mvp.app.AppActivityManager;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.OpenSdk;

import java.io.File;

/**
 * APP升级
 */

public class UpdateAgent implements MessageListener, Session, ExtendedListener
{
    /**
     * 更新对话框按钮点击处理
     */
    private static class DialogClickListener implements DialogInterface.OnClickListener
    {
        /**
         * Session whose attach runs when the positive button is pressed; showPrompt passes the
         * UpdateAgent it was given.
         */
        private final Session target;

        /**
         * showPrompt always passes true, so every handled click closes the dialog.
         */
        private final boolean dismissOnClick;

        /**
         * Passed to attach as installNow, where it becomes the agent's reinstall flag.
         */
        private final boolean forceUpdate;

        private ControlListener callback;

        /**
         * Forwarded unchanged to attach and from there to startDownload.
         */
        private boolean reportFlag;

        /**
         * 构造函数
         *
         * @param target 执行业务的目标
         * @param dismissOnClick 点击后是否关闭对话框
         * @param forceUpdate 是强制升级
         * @param callback  更新按钮点击回调
         * @param reportFlag    是否报告值
         */
        public DialogClickListener(Session target, boolean dismissOnClick,
                                   boolean forceUpdate, ControlListener callback, boolean reportFlag)
        {
            this.target = target;
            this.dismissOnClick = dismissOnClick;
            this.forceUpdate = forceUpdate;
            this.callback = callback;
            this.reportFlag = reportFlag;
        }

        /**
         * 点击处理
         *
         * @param dialog    dialog
         * @param which     哪个按钮
         */
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the positive and negative buttons are handled; any other button skips straight
            // to the dismiss step.
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    // attach runs before callback.stop, so the install or download is already
                    // under way when the caller is told the user chose to update.
                    this.target.attach(forceUpdate, callback, reportFlag);

                    if(null != callback)
                    {
                        callback.stop();// 点击更新
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Records when the user postponed the update, under the preference key
                    // last_dis_time, as milliseconds since the epoch.
                    PrefsUtil.putLong("last_dis_time", System.currentTimeMillis());

                    if(null != callback)
                    {
                        callback.start();// 点击稍后更新
                    }
                    break;
            }

            // Runs after either branch, so the dialog closes only once the click has been handled.
            if (dismissOnClick)
            {
                dialog.dismiss();
            }
        }
    }

    /**
     * Default BaseControl for download progress: onDownloadStarted calls reset to open a
     * horizontal progress dialog, onDownloadProgress calls setPosition, and onDownloadFinished
     * calls bind to close it.
     */
    private static class DownloadProgressView implements BaseControl
    {
        private ProgressDialog dialog;

        @Override
        public void reset()
        {
            // The dialog needs a live activity to attach to; when there is none, no dialog is
            // created, and later setPosition and bind calls find the field null and do nothing.
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            if (null == activity || activity.isFinishing())
            {
                // 中断
                return;
            }

            // No setMax call is made, so progress values are measured against the ProgressDialog
            // default maximum of 100.
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMessage(OpenSdk.getString(R.string.update_agent_update_downloading));
            dialog.setIndeterminate(false);
            // Not cancelable, so the user cannot close the progress dialog by pressing back while
            // the download runs.
            dialog.setCancelable(false);

            dialog.show();

            // 更新成员变量
            this.dialog = dialog;
        }

        @Override
        public void setPosition(int position)
        {
            // Covers the case where reset returned early or bind already closed the dialog.
            if (null != this.dialog)
            {
                // 更新进度条
                this.dialog.setProgress(position);
            }
        }

        /**
         * Both parameters are ignored; finishing the download only closes the progress dialog.
         */
        @Override
        public void bind(ControlListener callback, boolean isMain)
        {
            // 下载结束，取消进度条
            if (this.dialog != null)
            {
                this.dialog.dismiss();
                // Clearing the field makes a second bind call do nothing and stops late
                // setPosition calls from touching a closed dialog.
                this.dialog = null;
            }
        }
    }

    /**
     * Wait dialog shown while the version check runs. UpdateAgent casts waitView to this class to
     * call show and dismiss, which matches the constructor, the only place that assigns waitView.
     */
    private static class WaitDialog implements Observer
    {
        private ProgressDialog dialog;

        public void show()
        {
            // Without a usable activity, no dialog is shown and dialog keeps its previous value.
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            if (activity == null || activity.isFinishing())
            {
                return;
            }

            String message = OpenSdk.getString(R.string.update_agent_update_waiting);
            ProgressDialog dialog = new ProgressDialog(activity);
            dialog.setIndeterminate(false);
            dialog.setMessage(message);
            dialog.setCancelable(false);

            // 更新成员变量
            this.dialog = dialog;
            // The field is assigned before show, so dismiss can reach this dialog as soon as it
            // appears.
            this.dialog.show();
        }

        public void dismiss()
        {
            // With no dialog showing this does nothing, which lets every exit path of a check call
            // dismiss without tracking whether show ran.
            if (null != dialog)
            {
                dialog.dismiss();

                this.dialog = null;
            }
        }
    }

    /**
     * Default Marker that builds the update prompt from the Session's VersionInfo, or goes
     * straight to the callback when OemInfo turns prompts off.
     */
    private static class UpdatePromptHandler implements Marker
    {
        /**
         * 展示更新通知
         *
         * @param target    对象
         * @param storage   是否已下载
         * @param callback  回调
         * @param reportFlag 是否报告显示结果
         */
        public void showPrompt(Session target, boolean storage, ControlListener callback, boolean reportFlag)
        {
            // Only a BaseActivity is checked for finishing; any other activity type, or null, goes
            // on to the steps below.
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            if (activity instanceof BaseActivity)
            {
                BaseActivity baseActivity = (BaseActivity)activity;
                if (baseActivity.isFinishing())
                {
                    // 界面已经销毁，忽略不显示
                    return;
                }
            }

            // 获取升级信息
            VersionInfo info = target.getChannel();

            // With prompts disabled, no dialog is shown and no download or install starts; the
            // callback gets the same method the matching button would trigger, stop for a forced
            // update and start otherwise.
            if(OemInfo.isUpdatePromptDisabled())
            {
                if(info.forceUpdate)
                {
                    if(null != callback)
                    {
                        callback.stop();// 强制升级直接进应用
                    }
                }
                else
                {
                    if(null != callback)
                    {
                        callback.start();// 非强制升级直接进应用
                    }
                }
            } else {
                // Message order: an optional forced-update notice and an optional
                // already-downloaded notice, each followed by a blank line, then the version line,
                // the size line, and an optional description block.
                StringBuilder builder = new StringBuilder();
                String size = Formatter.formatShortFileSize(activity, info.fileSize);
                if (info.forceUpdate)
                {
                    builder.append(OpenSdk.getString(R.string.update_agent_force));
                    builder.append("\n\n");
                }

                if (storage)
                {
                    builder.append(OpenSdk.getString(R.string.update_agent_already_download));
                    builder.append("\n\n");
                }

                builder.append(OpenSdk.getString(R.string.update_agent_new));
                builder.append(info.versionName);
                builder.append("\n");
                builder.append(OpenSdk.getString(R.string.update_agent_size));
                builder.append(size);

                if (!TextUtils.isEmpty(info.description))
                {
                    builder.append("\n\n");
                    builder.append(OpenSdk.getString(R.string.update_agent_desc));
                    builder.append("\n");
                    // Turns literal backslash-n sequences in the server text into real line
                    // breaks, so "fix\nadd" in the response shows as two lines.
                    builder.append(info.description.replace("\\n", "\n"));
                }

                // The dialog is built only when an activity exists; without one the message is
                // built but never shown, and the callback is not called.
                if (activity != null)
                {
                    AlertDialog dialog = new AlertDialog.Builder(activity).create();
                    dialog.setTitle(OpenSdk.getString(R.string.update_agent_title));
                    // Neither back nor an outside touch closes the prompt, so the user has to pick
                    // a button and the callback always gets a result.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    // Sizes are given in dp and scaled by density: at density 2.0 the text is
                    // capped at 500 px high, with 50 px side padding and 30 px top padding.
                    float density = activity.getResources().getDisplayMetrics().density;
                    TextView view = new TextView(activity);
                    // The scrolling movement method and the max height together let a long
                    // description scroll inside the text view instead of stretching the dialog.
                    view.setMovementMethod(new ScrollingMovementMethod());
                    view.setVerticalScrollBarEnabled(true);
                    view.setTextSize(14);
                    view.setMaxHeight((int)(250 * density));

                    int sidePadding = (int)(25 * density);
                    dialog.setView(view, sidePadding, (int)(15 * density), sidePadding, 0);
                    view.setText(builder.toString());
                    DialogClickListener listener = new DialogClickListener(target, true, info.forceUpdate, callback, reportFlag);
                    // A forced update gets only the positive button, so it cannot be postponed.
                    // Otherwise the positive label reads install now when the APK is already
                    // stored and update now when it is not, and a later button is added.
                    if (info.forceUpdate)
                    {
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OpenSdk.getString(R.string.update_agent_enter), listener);
                    }
                    else
                    {
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, OpenSdk.getString(storage
                            ? R.string.update_agent_install_now
                            : R.string.update_agent_update_now), listener);
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, OpenSdk.getString(R.string.update_agent_update_later), listener);
                    }
                    dialog.show();
                }
            }
        }
    }

    /**
     * 升级失败处理类
     */
    private static class FailureHandler implements Tracker
    {
        /**
         * 对错误信息进行处理，并根据错误码回调
         *
         * @param error 错误消息
         * @param callback 回调监听
         * @param  reportFlag 是否报告显示结果
         * @param isMain  透传给回调的标志
         */
        public void handleFailure(UpdateEvent error, ControlListener callback, boolean reportFlag, boolean isMain)
        {
            // Without a current BaseActivity nothing happens: no toast is shown and the callback
            // is not called.
            Activity activity = AppActivityManager.getInstance().getCurrentActivity();
            if (activity != null && activity instanceof BaseActivity)
            {
                // The toast shows error.toString() and appears only when reportFlag is set; the
                // callback below runs either way.
                if (reportFlag)
                {
                    ((BaseActivity)activity).showToast(error.toString());
                }

                if (null != callback)
                {
                    // Codes from 3001 up go to onProgressChanged along with isMain; lower codes go
                    // to seekTo. For example, 2003 calls seekTo(2003) and 3001 calls
                    // onProgressChanged(3001, isMain). The codes this class creates itself (1002,
                    // 2001, 2003, 2006) all take the seekTo path.
                    if(error.mCode>=3001)
                    {
                        callback.onProgressChanged(error.mCode,isMain);
                    }
                    else
                    {
                        callback.seekTo(error.mCode);
                    }
                }
            }
        }

    }

    /**
     * Assigned only through onSessionEnded and read by checkAndDownload, fetchWithCallback and
     * onDownloadFinished; once it is non-null, those methods take their error branch until it is
     * set again.
     */
    private UpdateEvent lastError = null;               // 上次异常

    /**
     * Holds the application context taken in the constructor; it is used for the cache directory
     * and the package lookups.
     */
    private Context context;                            // 上下文

    private String serverPath;                      // 升级地址

    private String urlSuffix;                       // 升级地址后缀

    private Observer waitView;                          // 等待视图

    /**
     * Used by onMessage; setVersionParser replaces it for later responses.
     */
    private DecoderHandle versionParser = new DefaultVersionParser();   // 版本解析

    private Renderer downloader;                         // 下载器

    /**
     * Null until onMessage parses a response successfully; a failed parse leaves the previous
     * value in place.
     */
    private VersionInfo versionInfo;                     // 版本信息

    private Marker promptListener;                      // 提示监听

    private Tracker failureListener;                    // 异常监听

    /**
     * Final APK path, cache dir plus versionName plus ".apk"; it is checked for an existing
     * download and passed to the installer.
     */
    private File apkFile;                               // apk文件

    /**
     * Download target, versionName plus ".apk.tmp"; it is set only by checkAndDownload and
     * fetchWithCallback and renamed to apkFile when a download succeeds.
     */
    private File tempApkFile;                           // 缓存apk文件

    private BaseControl progressListener;                // 下载进度监听

    /**
     * When true, the wait dialog is used and a missing APK always leads to a prompt instead of a
     * silent download; reportError also uses it to decide between calling callback.start directly
     * and going to the failure handler.
     */
    private boolean showProgress = false;               // 是否显示进度

    /**
     * Once set true by checkAndDownload or fetchWithCallback, nothing here sets it back. It hides
     * the progress view, and on finish it shows the prompt instead of installing.
     */
    private boolean silentDownload = false;             // 静默下载

    /**
     * Set by attach from the dialog's forceUpdate value; passed to the installer and, as isMain,
     * to the failure handler.
     */
    private boolean reinstall = false;                  // 是否重新安装

    /**
     * UpdateAgent构造函数
     *
     * @param context 上下文
     * @param serverPath 升级地址
     * @param urlSuffix 升级地址后缀
     * @param showProgress 是否显示进度
     */
    public UpdateAgent(Context context, String serverPath, String urlSuffix, boolean showProgress)
    {
        // The passed context is swapped for its application context, so all later file and package
        // calls use that.
        this.context = context.getApplicationContext();
        this.serverPath = serverPath;
        this.urlSuffix = urlSuffix;
        this.showProgress = showProgress;

        this.waitView = new WaitDialog();
        // Default collaborators; setters can replace each of these except waitView.
        this.downloader = new DownloadStarter(this.context);
        this.promptListener = new UpdatePromptHandler();
        this.failureListener = new FailureHandler();
        this.progressListener = new DownloadProgressView();
    }

    /**
     * 设置自定义版本号解析类
     *
     * @param parser 版本号解析器
     */
    public void setVersionParser(DecoderHandle parser)
    {
        // Takes effect for the next onMessage call; a versionInfo that was already parsed is not
        // redone.
        this.versionParser = parser;
    }

    /**
     * 获取版本信息
     *
     * @return 版本信息
     */
    @Override
    public VersionInfo getChannel()
    {
        // Returns null before any successful parse; the check methods treat null as error 2001.
        return this.versionInfo;
    }

    /**
     * 发起升级请求
     */
    void fetchFromMirrors(ControlListener callback, boolean reportFlag)
    {
        // A new MirrorFetcher is made per request, with this agent passed as the receiver of the
        // results.
        new MirrorFetcher().downloadApk(this, this.serverPath, this.urlSuffix, callback, reportFlag);
    }

    /**
     * 开始检查并下载更新
     */
    void checkAndDownload(ControlListener callback, boolean reportFlag)
    {
        // Order of checks: a stored error is reported, then a missing versionInfo gives 2001, no
        // update gives 1002, an existing APK gives a prompt marked as stored, and otherwise either
        // a prompt or a silent download follows. Each branch closes the wait dialog first when
        // showProgress is on.
        UpdateEvent error = this.lastError;
        if (error != null)
        {
            if (showProgress)
            {
                // 停止等待视图
                ((WaitDialog) this.waitView).dismiss();
            }

            // 取消更新
            reportError(error, callback, reportFlag);
        }
        else
        {
            VersionInfo info = getChannel();
            if (null == info)
            {
                if (showProgress)
                {
                    // 停止等待视图
                    ((WaitDialog) this.waitView).dismiss();
                }

                // 未获取到版本信息
                error = new UpdateEvent(2001);
                reportError(error, callback, reportFlag);
                return;
            }

            if (!info.hasUpdate)
            {
                if (showProgress)
                {
                    // 停止等待视图
                    ((WaitDialog) this.waitView).dismiss();
                }

                error = new UpdateEvent(1002);
                reportError(error, callback, reportFlag);
                return;
            }

            g.c(this.context);
            g.b(this.context, this.versionInfo.versionName);

            // For versionName "2.1.0" the files are "2.1.0.apk.tmp" and "2.1.0.apk" in the
            // external cache dir; the download writes to the first and is renamed to the second.
            this.tempApkFile = new File(this.context.getExternalCacheDir(),  this.versionInfo.versionName + ".apk.tmp");
            this.apkFile = new File(this.context.getExternalCacheDir(), info.versionName + ".apk");

            // g.a(File) decides the branch: true shows the prompt with storage set, so the dialog
            // offers install now.
            boolean isFileExists = g.a(this.apkFile);
            if (isFileExists)
            {
                // 缓存文件存在
                if (showProgress)
                {
                    // 停止等待视图
                    ((WaitDialog) this.waitView).dismiss();
                }

                // 显示提示
                showUpdatePrompt(true, callback, reportFlag);
            }
            else
            {
                // 只有不显示进度且连接WiFi时才静默下载
                if (showProgress || !g.b(this.context))
                {
                    // Reached when showProgress is true or g.b(context) returns false; otherwise
                    // the else branch sets silentDownload and starts downloading with no prompt,
                    // and the prompt appears only after the file is ready.
                    if (showProgress)
                    {
                        // 停止等待视图
                        ((WaitDialog) this.waitView).dismiss();
                    }

                    // 显示提示
                    showUpdatePrompt(false, callback, reportFlag);
                }
                else
                {
                    // 静默下载
                    silentDownload = true;

                    // 开启下载
                    startDownload(callback, reportFlag);
                }
            }
        }
    }

    /**
     * 开始下载
     *
     *
     * @param callback  回调
     * @param reportFlag 是否报告值
     */
    void startDownload(ControlListener callback, boolean reportFlag)
    {
        // With no downloader set, nothing is downloaded and the callback is never called.
        if (null == this.downloader)
        {
            return;
        }

        // Relies on tempApkFile and versionInfo set by an earlier checkAndDownload or
        // fetchWithCallback; attach alone sets only apkFile.
        this.downloader.startDownloadTask(this, this.versionInfo.downloadPath, this.tempApkFile, this.versionInfo.fileSize, callback, reportFlag);
    }

    /**
     * 设置下载监听
     *
     * @param listener callback
     */
    public void setOnDownloadListener(BaseControl listener)
    {
        // onDownloadStarted and onDownloadProgress skip a null listener.
        this.progressListener = listener;
    }

    /**
     * 设置异常监听
     *
     * @param listener callback
     */
    public void setOnFailureListener(Tracker listener)
    {
        // A null listener makes reportError return without calling the callback.
        this.failureListener = listener;
    }

    /**
     * 设置下载器
     *
     * @param downloader 下载器
     */
    public void setDownloader(Renderer downloader)
    {
        // A null downloader turns startDownload into a no-op.
        this.downloader = downloader;
    }

    /**
     * 如果网络连接可用才下载
     */
    public void downloadIfConnected(ControlListener callback, boolean reportFlag)
    {
        // The wait dialog appears only when both showProgress and reportFlag are set; the dismiss
        // calls on later paths do nothing when it was never shown.
        if (showProgress && reportFlag)
        {
            ((WaitDialog) this.waitView).show();
        }

        // When g.a(context) returns false, error 2003 is reported and no request is sent.
        if (!g.a(this.context))
        {
            if (showProgress)
            {
                ((WaitDialog) this.waitView).dismiss();
            }

            reportError(new UpdateEvent(2003), callback, reportFlag);
            return;
        }

        // 如果网络连接可用才开启下载
        fetchFromMirrors(callback, reportFlag);
    }

    /**
     * 设置提示监听
     *
     * @param listener listener
     */
    public void setPromptListener(Marker listener)
    {
        this.promptListener = listener;
    }

    /**
     * 根据版本信息回调检查结果
     */
    void fetchWithCallback(PlaybackListener callback)
    {
        // Makes the same decisions as checkAndDownload but only reports them: stored errors, and
        // 2001 when there is no versionInfo, go to onSessionReady, while the other outcomes go to
        // onPlaybackError with code 4 (no update), 1 (APK cached), 2 (prompt case) or 3 (silent
        // case). No download or prompt starts here; case 3 only sets silentDownload.
        UpdateEvent error = this.lastError;
        if (error != null)
        {
            if (showProgress)
            {
                // 停止等待视图
                ((WaitDialog) this.waitView).dismiss();
            }

            // 取消更新
            callback.onSessionReady(error);
        }
        else
        {
            VersionInfo info = getChannel();
            if (null == info)
            {
                if (showProgress)
                {
                    // 停止等待视图
                    ((WaitDialog) this.waitView).dismiss();
                }

                // 未获取到版本信息
                callback.onSessionReady(new UpdateEvent(2001));
                return;
            }

            if (!info.hasUpdate)
            {
                if (showProgress)
                {
                    // 停止等待视图
                    ((WaitDialog) this.waitView).dismiss();
                }

                callback.onPlaybackError(info, 4);
                return;
            }

            g.c(this.context);
            g.b(this.context, this.versionInfo.versionName);

            this.tempApkFile = new File(this.context.getExternalCacheDir(),  this.versionInfo.versionName + ".apk.tmp");
            this.apkFile = new File(this.context.getExternalCacheDir(), info.versionName + ".apk");

            boolean isFileExists = g.a(this.apkFile);
            if (isFileExists)
            {
                // 缓存文件存在
                if (showProgress)
                {
                    // 停止等待视图
                    ((WaitDialog) this.waitView).dismiss();
                }

                callback.onPlaybackError(info, 1);
            }
            else
            {
                // 只有不显示进度且连接WiFi时才静默下载
                if (showProgress || !g.b(this.context))
                {
                    if (showProgress)
                    {
                        // 停止等待视图
                        ((WaitDialog) this.waitView).dismiss();
                    }

                    callback.onPlaybackError(info, 2);
                }
                else
                {
                    // 静默下载
                    silentDownload = true;

                    callback.onPlaybackError(info, 3);
                }
            }
        }
    }

    /**
     * mirror 发起升级请求
     */
    void fetchFromMirrorsWith(PlaybackListener callback)
    {
        // Same per-call MirrorFetcher as fetchFromMirrors, but it calls fetchVersionInfo with a
        // PlaybackListener.
        new MirrorFetcher().fetchVersionInfo(this, this.serverPath, this.urlSuffix, callback);
    }

    @Override
    public void onSessionEnded(UpdateEvent error)
    {
        // Passing null here clears the stored error, so later checks continue instead of taking
        // the error path.
        this.lastError = error;
    }

    @Override
    public void onChannelUpdate(UpdateEvent error)
    {
        // Handled exactly like onSessionEnded: the event becomes lastError.
        onSessionEnded(error);
    }

    @Override
    public void onMessage(String data)
    {
        try
        {
            // On any parser exception, versionInfo keeps its old value and lastError becomes 2006,
            // so the next check reports that error instead of using stale data.
            this.versionInfo = this.versionParser.parseVersionInfo(data);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            g.b("update", e.toString());

            onSessionEnded(new UpdateEvent(2006));
        }
    }

    /**
     * 安装apk
     */
    void installApk(ControlListener callback)
    {
        // Installs whatever file apkFile currently names, passing reinstall and the callback along
        // to g.a.
        g.a(this.context, this.apkFile, this.reinstall, callback);
    }

    /**
     * 显示更新提示
     *
     * @param storage 是否存在本地
     * @param callback 回调
     * @param reportFlag 是否报告和
     */
    void showUpdatePrompt(boolean storage, ControlListener callback, boolean reportFlag)
    {
        // With no prompt listener nothing is shown and the callback is not called.
        if (null == this.promptListener)
        {
            return;
        }
        this.promptListener.showPrompt(this, storage, callback, reportFlag);
    }

    /**
     * 已下载则安装，否则开始下载
     */
    @Override
    public void attach(boolean installNow, ControlListener callback, boolean reportFlag)
    {
        // Stores the dialog's forceUpdate as reinstall, then rebuilds apkFile from
        // versionInfo.versionName, so versionInfo must already be set; an existing file is
        // installed, otherwise a download starts.
        this.reinstall = installNow;

        boolean isFileExists = g.a(this.apkFile = new File(this.context.getExternalCacheDir(), this.versionInfo.versionName + ".apk"));
        if (isFileExists)
        {
            installApk(callback);
        }
        else
        {
            startDownload(callback, reportFlag);
        }
    }

    /**
     * 下载开始
     */
    @Override
    public void onDownloadStarted()
    {
        // In silent mode no progress dialog opens, so a background download shows nothing until it
        // finishes.
        if(!silentDownload)
        {
            if (null == this.progressListener)
            {
                return;
            }
            this.progressListener.reset();
        }
    }

    /**
     * 下载进度
     *
     * @param progress 进度值
     */
    @Override
    public void onDownloadProgress(int progress)
    {
        if(!silentDownload)
        {
            if (null == this.progressListener)
            {
                return;
            }
            this.progressListener.setPosition(progress);
        }
    }

    /**
     * 下载完成
     *
     * @param callback 回调
     * @param reportFlag 是否报告和
     */
    @Override
    public void onDownloadFinished(ControlListener callback, boolean reportFlag)
    {
        // The progress view is closed before the result is handled, so an error toast or the
        // installer does not appear under an open progress dialog.
        if(!silentDownload)
        {
            this.progressListener.bind(callback, reportFlag);
        }

        // An error stored during the download through onSessionEnded goes to the failure handler,
        // and the temp file is not renamed.
        UpdateEvent error = this.lastError;
        if (error != null)
        {
            this.failureListener.handleFailure(error, callback, reportFlag, this.reinstall);
        }
        else
        {
            // Moves the finished temp file to the name that attach and the cached-file checks look
            // for.
            this.tempApkFile.renameTo(this.apkFile);
            // After a visible download the APK installs right away; after a silent one, the prompt
            // opens marked as stored, and its positive button calls attach, which finds the file
            // and installs it.
            if (!silentDownload)
            {
                installApk(callback);
            }
            else
            {
                // 下载成功
                showUpdatePrompt(true, callback, reportFlag);
            }
        }
    }

    /**
     * Phase changes are ignored.
     */
    public void onPhaseChanged(Route phase)
    {

    }

    /**
     * 检查网络并且获取版本信息
     */
    public void fetchIfConnected(PlaybackListener callback)
    {
        // Unlike downloadIfConnected there is no reportFlag here, so the wait dialog shows
        // whenever showProgress is on.
        if (showProgress)
        {
            ((WaitDialog) this.waitView).show();
        }

        if (!g.a(this.context))
        {
            if (showProgress)
            {
                ((WaitDialog) this.waitView).dismiss();
            }
            // The no-network case reaches the listener as onSessionReady with 2003 instead of
            // going through reportError.
            callback.onSessionReady(new UpdateEvent(2003));
            return;
        }

        // 如果网络连接可用才开启获取版本信息
        fetchFromMirrorsWith(callback);
    }

    /**
     * 报告异常事件
     *
     * @param error            异常消息
     * @param callback         回调
     * @param reportFlag       是否报告和
     */
    void reportError(UpdateEvent error, ControlListener callback, boolean reportFlag)
    {
        // Without a failure listener, errors are dropped and the callback is not called at all.
        if (null == failureListener)
        {
            return;
        }

        // Errors that are not download errors, and any error in silent mode, skip the handler when
        // showProgress is off: the callback just gets start. For example, 1002 with showProgress
        // off calls callback.start(), while with showProgress on it reaches handleFailure.
        if (!error.isDownloadError() || silentDownload)
        {
            if (!showProgress)
            {
                callback.start();
                return;
            }
        }

        failureListener.handleFailure(error, callback, reportFlag, reinstall);
    }

    /**
     * 默认的版本解析器
     *
     */
    private static class DefaultVersionParser implements DecoderHandle
    {
        /**
         * Reads up to five values, each wrapped in "<split version>" and "</split version>", in
         * this order: version code, version name, description, force flag (1 means forced) and
         * file size. For example "<split version>12</split version><split version>1.2</split
         * version>..." gives versionCode 12 and versionName "1.2".
         */
        public VersionInfo parseVersionInfo(String content) throws Exception
        {
            VersionInfo info = new VersionInfo();
            // Content missing either tag returns a VersionInfo with none of its fields set here.
            if (!TextUtils.isEmpty(content) && content.contains("<split version>") && content.contains("</split version>"))
            {
                String keyword = "<split version>";
                //版本号
                int startIndex = content.indexOf(keyword);
                // The closing tag is searched for only after the opening keyword, so a stray
                // closing tag earlier in the text is skipped.
                int endIndex = content.indexOf("</split version>", startIndex + keyword.length());

                if (startIndex >= 0 && endIndex > startIndex)
                {
                    String version = content.substring(startIndex + keyword.length(), endIndex);
                    try
                    {
                        // A non-numeric version code becomes 0.
                        info.versionCode = Integer.valueOf(version);
                    }
                    catch (NumberFormatException exception)
                    {
                        // 版本号提取异常
                        info.versionCode = 0;
                    }
                }
                //版本名称
                startIndex = content.indexOf(keyword, endIndex + "</split version>".length());
                // Each later value is searched for starting just past the previous closing tag, so
                // the fields must appear in the fixed order above.
                endIndex = content.indexOf("</split version>", startIndex);

                if (startIndex >= 0 && endIndex > startIndex)
                {
                    info.versionName = content.substring(startIndex + keyword.length(), endIndex);
                }
                //版本描述
                startIndex = content.indexOf(keyword, endIndex + "</split version>".length());
                endIndex = content.indexOf("</split version>", startIndex);

                if (startIndex > 0 && endIndex > startIndex)
                {
                    info.description = content.substring(startIndex + keyword.length(), endIndex);
                }
                //是否强制更新
                startIndex = content.indexOf(keyword, endIndex + "</split version>".length());
                endIndex = content.indexOf("</split version>", startIndex);

                if (startIndex > 0 && endIndex > startIndex)
                {
                    String forceUpgradeValue = content.substring(startIndex + keyword.length(), endIndex);
                    try
                    {
                        // Only a value that parses to exactly 1 means forced; "0", "2" or
                        // non-numeric text all give false.
                        info.forceUpdate = Integer.valueOf(forceUpgradeValue) == 1;
                    }
                    catch (Exception exception)
                    {
                        info.forceUpdate = false;
                    }
                }

                //版本文件大小
                startIndex = content.indexOf(keyword, endIndex + "</split version>".length());
                endIndex = content.indexOf("</split version>", startIndex);

                if (startIndex > 0 && endIndex > startIndex)
                {
                    String length = content.substring(startIndex + keyword.length(), endIndex);
                    try
                    {
                        // A non-numeric size becomes -1.
                        info.fileSize = Integer.valueOf(length);
                    }
                    catch (Exception exception)
                    {
                        info.fileSize = -1;
                    }
                }

                // 与当前安装版本比较，判断是否有更新
                Context context = BaseApplication.getInstance();
                // oldVersionCode holds the code parsed from the server; currentVersionCode stays
                // -1 if the package lookup throws NameNotFoundException.
                int oldVersionCode = info.versionCode, currentVersionCode = -1;
                try
                {
                    currentVersionCode = context
                            .getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // ignore
                }

                // An update exists only when the installed code is lower than the server's and the
                // server code is not -1: installed 11 with server 12 gives true, while 12 against
                // 12 gives false.
                info.hasUpdate = (currentVersionCode < oldVersionCode) && (-1 != oldVersionCode);

                if (info.hasUpdate && !TextUtils.isEmpty(UpdateManager.getInstance().getServerUrl()))
                {
                    // Built only when there is an update and UpdateManager has a non-empty server
                    // URL; for brand "abc" and server url "x.apk" the path is
                    // "/soft/android1/download/abc/x.apk".
                    info.downloadPath = String.format("%s%s/%s", "/soft/android1/download/", OemInfo.getBrand(), OemInfo.getServerUrl());
                    // Uses the same cache dir and naming as UpdateAgent.apkFile.
                    info.apkPath = new File(context.getExternalCacheDir(), info.versionName + ".apk").getPath();
                }
            }
            return info;
        }// parseVersionInfo
    }

    /**
     * Default Renderer: each call builds and runs a new ApkDownloadTask, passing the agent as its
     * ExtendedListener client along with the URL, the target file, the expected length, the
     * callback and the flag.
     */
    private static class DownloadStarter implements Renderer
    {
        final Context context;

        public DownloadStarter(Context context)
        {
            this.context = context;
        }

        public void startDownloadTask(ExtendedListener client, String downloadUrl,
                                      File destFile, int fileLength, ControlListener callback, boolean reportFlag)
        {
            new ApkDownloadTask(client, this.context, downloadUrl, destFile, fileLength, callback, reportFlag).execute();
        }
    }
}
