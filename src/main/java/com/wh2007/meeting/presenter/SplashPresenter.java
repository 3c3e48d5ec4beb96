/*
 * Runs the splash screen. On start it either requests runtime permissions or prepares storage
 * directories and chooses login parameters right away, then, after a minimum delay, hands a login
 * Bundle to the view. Login parameters come first from a VIEW intent whose scheme matches
 * SchemeConfig.scheme, then from string extras with a non-empty "addr", and otherwise from values
 * stored in PrefsUtil plus a clipboard invite check. On the first run it also imports an encrypted
 * account file and a server list file into preferences. The fields loginBundle, startTime and
 * permissionRequesting carry state between these steps, and the delayed navigation is posted on
 * mainHandler.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.common.contract.PathConfig;
import com.wh2007.common.util.ClipboardInviteParser;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.media.widget.WHMediaLayout;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.listener.SchemeConfig;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.ListSelectHost;
import com.wh2007.meeting.more.view.ListSelectView;
import com.wh2007.mvp.cache.PathProvider;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.handler.CipherUtil;
import com.wh2007.open.handler.TextEncoder;
import com.wh2007.open.network.AppVersionUtils;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 启动页的 Presenter。
 * <p>
     * 阅读说明：
     * 1.应用支持Uri scheme启动
     * 2.应用支持直接在intent的extras中带参启动
     * 3.拉起优先级：① Uri scheme  ② intent参数 ③ 本地存储的账户
 */
public class SplashPresenter extends BaseMeetingView<ListSelectView> implements ListSelectHost {

    /**
     * 主线程Handler
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read from the view at the start of loadAndNavigate. When it is null, both the scheme path
     * and the extras path are skipped and stored login values are used.
     */
    private Intent launchIntent = null;
    /**
     * Collects login keys from whichever source wins and is passed to viewProxy.restoreListState
     * after the delay. It is never cleared, so keys written earlier stay in it.
     */
    private final Bundle loginBundle = new Bundle();

    /**
     * Taken at construction time so loadAndNavigate can subtract the time already spent from its
     * target delay.
     */
    private long startTime = System.currentTimeMillis();
    private boolean permissionRequesting = false;   //防止重复请求
    /**
     * Holds one "address:number" entry for each five-field line of the server file, whether or not
     * that line matched.
     */
    private List<String> serverList = new ArrayList<>();

    /**
     * Set by parseServerLine when a type-1 server's address occurs in OemInfo.getModel(). Together
     * with serverList it decides is_new_login.
     */
    private boolean serverMatched = false;

    @Override
    protected void loadMeetingState() {
        // Written as true on every load, so any stored false is overwritten.
        PrefsUtil.putBoolean("auto_join_room", true);

        // 添加默认启动的<地址>
        if (!TextUtils.isEmpty(OemInfo.getDeviceId())
                && PrefsUtil.getStringList("service_address").size() == 0) {
            // The device id is added only when the address list is empty, so an existing list is
            // left as it is.
            PrefsUtil.addToList("service_address", OemInfo.getDeviceId());
        }

        //设置分辨率
        if (PrefsUtil.getInt2("camera_size") == -1) {
            // -1 is treated as "not yet stored". The default is written once, and later loads skip
            // this block.
            PrefsUtil.putInt("camera_size", 1);
        }

        // 设置全局视频开启时loading属性
        WHMediaLayout.setGlobalVideoLoadingTextAttr(
                new WHMediaLayout.TextAttr("Loading",
                        4, g.a(viewProxy.getContext(), 16.0F)));
        // 设置全局视频关闭时显示属性
        WHMediaLayout.setGlobalVideoForbidTextAttr(
                new WHMediaLayout.TextAttr("Forbidden",
                        4, g.a(viewProxy.getContext(), 16.0F)));

        // 设置音量进度条的背景资源
        WHMediaLayout.setAudioProgressDrawable(R.drawable.shape_audio_progresss_bg);

        // On the first run only, 60 is passed to ConfManager and then persisted, so later loads
        // skip the call.
        if (PrefsUtil.getInt2("echo_cancellation") == -1) {
            ConfManager.getInstance().getSlotCount(60);
            PrefsUtil.putInt("echo_cancellation", 60);
        }

        // Called after all defaults are written, so the app sees them.
        WHApp.getInstance().onSplashLoaded();
    }

    /**
     * Opens the permission settings screen; PermissionCallback, built with this presenter, runs
     * when the user comes back. Clearing permissionRequesting first lets requestPermission run
     * again afterwards. The cast assumes setting() returns a RuntimeSetting, otherwise a
     * ClassCastException is thrown.
     */
    public void requestPermissions() {
        permissionRequesting = false;
        com.yanzhenjie.permission.Setting request = AndPermission
                .with(WHApp.getInstance())
                .runtime()
                .setting();
        PermissionCallback callback = new PermissionCallback(this);
        com.yanzhenjie.permission.runtime.setting.RuntimeSetting setting = (com.yanzhenjie.permission.runtime.setting.RuntimeSetting) request;
        setting.onComeback(callback);
        setting.start();
    }

    @Override
    public void onStart() {
        // When g.c() is true, startup continues only from the permission callbacks. Otherwise
        // directories are prepared and navigation starts at once.
        if (g.c()) {
            requestPermission(Permission.Group.STORAGE);
        } else {
            clearPermissionFlags();
            loadAndNavigate();
        }
    }

    @Override
    protected void releaseResources() {
        // Removes every pending runnable on the main handler, including the delayed
        // restoreListState call, so it cannot reach a released view.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 先处理READ_EXTERNAL_STORAGE和WRITE_EXTERNAL_STORAGE权限，
     * 再继续申请其他权限
     */
    private void onPermissionsDenied(List<String> permissions) {
        // Receives the list that requestPermission's onGranted callback reports. Only the first
        // matching entry is acted on because of the breaks. Example: on a first run,
        // ["android.permission.READ_EXTERNAL_STORAGE", ...] prepares directories, requests the
        // LOCATION group and records key_request_location; on later runs the same list goes
        // straight to loadAndNavigate. Matching uses contains, so full permission names match.
        for (String permission : permissions) {
            // 判断写入权限和读取权限
            if (permission.contains("READ_EXTERNAL_STORAGE") ||
                    permission.contains("WRITE_EXTERNAL_STORAGE")) {
                clearPermissionFlags();

                // 只在第一次时申请location权限
                if (!PrefsUtil.getBoolean2("key_request_location")) {
                    requestPermission(Permission.Group.LOCATION);
                    PrefsUtil.putBoolean("key_request_location", true);
                } else {
                    loadAndNavigate();
                }
                break;
            }

            //定位权限
            if (permission.contains("ACCESS_FINE_LOCATION") ||
                    permission.contains("READ_EXTERNAL_STORAGE")) {
                loadAndNavigate();
                break;
            }
        }
    }

    /**
     * 处理依赖存储权限的目录
     */
    private void clearPermissionFlags() {
        // Creates the five PathConfig directories. It is called from onStart when g.c() is false
        // and after storage is reported by the onGranted path.
        PathProvider.prepareDir(PathConfig.baseDir);
        PathProvider.prepareDir(PathConfig.logDir);
        PathProvider.prepareDir(PathConfig.cacheDir);
        PathProvider.prepareDir(PathConfig.pictureDir);
        PathProvider.prepareDir(PathConfig.downloadDir);
    }

    /**
     * Clears the request flag. If the first matching entry is a storage permission, the app exits
     * and the view finishes; if it is location, navigation starts.
     */
    public void onPermissionsGranted(List<String> permissions) {
        permissionRequesting = false;

        for (String permission : permissions) {
            // 判断写入权限和读取权限
            if (permission.contains("READ_EXTERNAL_STORAGE") ||
                    permission.contains("WRITE_EXTERNAL_STORAGE")) {
                //退出
                WHApp.getInstance().exitApp();
                viewProxy.finishView();
                break;
            }

            //定位权限
            if (permission.contains("ACCESS_FINE_LOCATION") ||
                    permission.contains("READ_EXTERNAL_STORAGE")) {
                loadAndNavigate();
                break;
            }
        }
    }

    private void requestPermission(String[] perms) {
        // While a request is in flight, further calls return here. The denied path never clears
        // the flag; only the granted callback, requestPermissions or onPermissionsGranted do.
        if (permissionRequesting) {
            return;
        }

        permissionRequesting = true;

        AndPermission
                .with(WHApp.getInstance())
                .runtime()
                .permission(perms)
                .rationale(new Rationale() {
                    @Override
                    public void showRationale(Context context, Object data, RequestExecutor executor) {
                        // The request goes ahead at once without showing any rationale of its own.
                        executor.execute();
                    }
                })
                .onGranted(new Action() {
                    @Override
                    public void onAction(Object data) {
                        // The library passes the permission list as an Object, so it is cast here
                        // without a check.
                        List<String> permissions = (List<String>) data;
                        // Cleared before onPermissionsDenied, because that method may call
                        // requestPermission for LOCATION, and a still-set flag would make that
                        // call return.
                        permissionRequesting = false;
                        onPermissionsDenied(permissions);
                    }
                })
                .onDenied(new Action() {
                    @Override
                    public void onAction(Object data) {
                        List<String> permissions = (List<String>) data;
                        buildPermissionRationale(permissions);
                    }
                })
                .start();
    }

    /**
     * Builds the text for the denied prompt: app name, then a storage or location description, an
     * optional blank line, then the general text with the app name in the middle. Example: for
     * [ACCESS_FINE_LOCATION] the result is appName + locationDesc + desc1 + appName + desc2,
     * withFront is false and no blank line is added.
     */
    private void buildPermissionRationale(List<String> permissions) {
        String appName = AppVersionUtils.getAppName(WHApp.getInstance());
        StringBuilder alertMsg = new StringBuilder(appName);

        // Stays true when storage matches or when nothing matches, so the blank line is added in
        // both cases.
        boolean withFront = true;
        for (String permission : permissions) {
            if (permission.contains("READ_EXTERNAL_STORAGE") ||
                    permission.contains("WRITE_EXTERNAL_STORAGE")) {
                alertMsg.append(getStringById(R.string.act_splash_request_storage_desc));
                withFront = true;
                break;
            }

            if (permission.contains("ACCESS_FINE_LOCATION") ||
                    permission.contains("READ_EXTERNAL_STORAGE")) {
                alertMsg.append(getStringById(R.string.act_splash_request_location_desc));
                withFront = false;
                break;
            }
        }

        if (withFront) {
            alertMsg.append("\n\n");
        }

        alertMsg.append(getStringById(R.string.act_splash_request_all_desc_1))
                .append(appName)
                .append(getStringById(R.string.act_splash_request_all_desc_2));

        // The permission list is passed along with the text and flag so the view can act on the
        // same permissions.
        viewProxy.showSelectedItems(alertMsg.toString(), withFront, permissions);
    }

    private void loadAndNavigate() {
        // 获取启动的意图
        this.launchIntent = viewProxy.getIntentData();

        // Runs only on the first launch; the flag is written before the file imports, so a failure
        // below is not retried on the next launch.
        if (PrefsUtil.getInt2("first_join_app") == -1) {
            PrefsUtil.putInt("first_join_app", 1);   //标志第一次进该应用

            TextEncoder des = new TextEncoder();
            // The key is rebuilt from the fixed seed each time and is used only by the decrypt
            // call below.
            byte[] key = des.encode("placeholder_key_seed".getBytes(), 14).getBytes();
            String filePath = PathProvider.getFilePath(OemInfo.getBrand(), "userinfo.txt");

            try {
                File file = new File(filePath);
                if (file.exists()) {
                    FileInputStream inputPwd = new FileInputStream(file);
                    byte[] all = new byte[1024];
                    // Only the bytes returned by this one read, at most 1024, are decrypted. An
                    // empty file returns -1, and new byte[-1] throws, which lands in the catch
                    // below.
                    int len = inputPwd.read(all);
                    byte[] pwd = new byte[len];
                    System.arraycopy(all, 0, pwd, 0, len);
                    pwd = CipherUtil.decrypt(key, pwd, 16);
                    String accountStr = new String(pwd);
                    // Fields 2 and 3 of the decrypted text become username and password. "type" is
                    // written before they are indexed, so a text with fewer than four fields still
                    // stores "account" and then throws into the catch.
                    String[] accountSplit = accountStr.split("</UserInfoSplit/>");
                    PrefsUtil.putString("type", "account");
                    PrefsUtil.putString("username", accountSplit[2]);
                    PrefsUtil.putString("password", accountSplit[3]);
                    inputPwd.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                g.b("SplashPresenter", "密码存取错误" + e.toString());
            }


            // 解析服务地址列表
            String filePath2 = PathProvider.getFilePath(OemInfo.getBrand(), "ipsever.txt");
            if (filePath2 != null && !filePath2.isEmpty()) {
                InputStreamReader streamReader = null;
                BufferedReader reader = null;
                FileInputStream inputStream = null;

                try {
                    File file = new File(filePath2);
                    if (file.exists()) {
                        inputStream = new FileInputStream(file);
                        streamReader = new InputStreamReader(inputStream);
                        reader = new BufferedReader(streamReader);
                        String serverStr;
                        // Reading stops at the first empty line, so later lines are ignored. A
                        // NumberFormatException from parseServerLine also ends the loop through
                        // the catch.
                        while ((serverStr = reader.readLine()) != null) {
                            if (serverStr.isEmpty()) {
                                break;
                            }

                            parseServerLine(serverStr);
                        }

                        reader.close();
                        streamReader.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        if (reader != null) {
                            streamReader.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // is_new_login is false only when at least one five-field line was read and none
            // matched. A missing file or a matching server gives true.
            if (!this.serverMatched &&
                    this.serverList.size() > 0) {
                PrefsUtil.putBoolean("is_new_login", false);
                for (int i = this.serverList.size() - 1; i >= 0; i--) {
                }
            } else {
                PrefsUtil.putBoolean("is_new_login", true);
            }
        }

        // 是否判别初始关键参数合法
        boolean isInitParamsLaunch = false;
        // Target minimum splash time for launches driven by the intent; the stored-login path
        // raises it to 3000.
        long delayTime = 500;

        // 处理通过 Uri scheme 拉起应用的情况
        if (this.launchIntent != null) {
            String action = this.launchIntent.getAction();
            String scheme = this.launchIntent.getScheme();
            Uri uri = this.launchIntent.getData();
            // Only ACTION_VIEW intents with both a scheme and data are checked, and the scheme is
            // compared ignoring case.
            if (Intent.ACTION_VIEW.equals(action) && scheme != null && uri != null) {
                if (scheme.equalsIgnoreCase(SchemeConfig.scheme)) {
                    // 取得地址和地址类型
                    String addr = uri.getQueryParameter("addr");
                    String addrType = uri.getQueryParameter("addrtype");
                    // 区分是账号登录还是游客登录，默认为0，表示账号登录
                    String mode = uri.getQueryParameter("mode");
                    // A missing or empty mode becomes "0". Only exactly "1" picks the invite
                    // branch, so "2" falls through to account login.
                    mode = TextUtils.isEmpty(mode) ? "0" : mode;
                    if ("1".equals(mode)) {
                        // 邀请码登录
                        String inviteCode = uri.getQueryParameter("inviteCode");
                        // 取得会议密码
                        String roompassword = uri.getQueryParameter("roompassword");
                        // 取得昵称
                        String nickname = uri.getQueryParameter("nickname");
                        if (TextUtils.isEmpty(nickname)) {
                            nickname = getStringById(R.string.app_default_customer);
                        }

                        // Scheme launches tag the bundle "net_invite" or "net_account"; extras
                        // launches use "app_invite" or "app_account".
                        saveInviteParams("net_invite", addr, addrType,
                                inviteCode, roompassword, nickname);
                    } else {
                        // 账号登录
                        // 取得用户名和密码
                        String username = uri.getQueryParameter("username");
                        String password = uri.getQueryParameter("password");
                        // 取得会议号码和会议密码
                        String roomID = uri.getQueryParameter("roomID");
                        String roompassword = uri.getQueryParameter("roompassword");

                        saveNetLoginParams("net_account", addr, addrType,
                                username, password, roomID, roompassword);
                    }

                    // Set even when addr is absent. The extras path, unlike this one, requires a
                    // non-empty addr.
                    isInitParamsLaunch = true;
                }
            }
        }

        // 当非SCHEME方式启动应用时，走该分支
        if (!isInitParamsLaunch) {
            if (this.launchIntent != null) {
                // 获取通过Bundle传递过来的参数
                Bundle bundle = this.launchIntent.getExtras();
                if (bundle != null) {
                    // 取得地址和地址类型
                    String addr = bundle.getString("addr");
                    String addrType = bundle.getString("addrtype");
                    // Extras without an address are ignored, and stored login values are used
                    // instead.
                    if (!TextUtils.isEmpty(addr)) {
                        // 区分是账号登录还是游客登录，默认为0，表示账号登录
                        String mode = bundle.getString("mode");
                        mode = TextUtils.isEmpty(mode) ? "0" : mode;

                        if ("1".equals(mode)) {
                            // 邀请码登录
                            String inviteCode = bundle.getString("inviteCode");
                            // 取得会议密码
                            String roompassword = bundle.getString("roompassword");
                            // 取得昵称
                            String nickname = bundle.getString("nickname");
                            if (TextUtils.isEmpty(nickname)) {
                                nickname = getStringById(R.string.app_default_customer);
                            }

                            saveInviteParams("app_invite", addr, addrType,
                                    inviteCode, roompassword, nickname);
                        } else {
                            // 账号登录
                            // 取得用户名和密码
                            String username = bundle.getString("username");
                            String password = bundle.getString("password");
                            // 取得会议号码和会议密码
                            String roomID = bundle.getString("roomID");
                            String roompassword = bundle.getString("roompassword");

                            saveNetLoginParams("app_account", addr, addrType,
                                    username, password, roomID, roompassword);
                        }

                        isInitParamsLaunch = true;
                    }
                }
            }
        }

        // 若无法取得启动应用的参数或参数不合法时，则本地有登录信息（账号或邀请码）则处理登录
        if (!isInitParamsLaunch) {
            // 取得存储登录类型
            String loginType = PrefsUtil.getString2("type");

            // 默认账号登录
            if (TextUtils.isEmpty(loginType)) {
                // With no stored type, only "account" is set and no stored credentials are copied.
                this.loginBundle.putString("type", "account");
            } else if (!"account".equals(loginType) && !"invite".equals(loginType)) {
                // An unknown stored type also falls back to "account" without credentials and is
                // reported through CameraReporter.
                this.loginBundle.putString("type", "account");
                CameraReporter.report("splash", "error native login type: " + loginType);
            } else {
                // Only "account" or "invite" reach here, and they copy the stored address,
                // credentials, nickname and invite code.
                this.loginBundle.putString("type", loginType);
                this.loginBundle.putString("addr",
                        PrefsUtil.getString2("addr"));
                this.loginBundle.putString("username",
                        PrefsUtil.getString2("username"));
                this.loginBundle.putString("password",
                        PrefsUtil.getString2("password"));
                this.loginBundle.putString("nickname",
                        PrefsUtil.getString2("nickname"));
                this.loginBundle.putString("inviteCode",
                        PrefsUtil.getString2("inviteCode"));
            }

            // 剪贴板公有云邀请入会处理
            ClipboardInviteParser.parseClipboardInvite(WHApp.getInstance(), this.loginBundle);
            // The clipboard parser gets the same bundle, and this path waits longer than intent
            // launches.
            delayTime = 3000;
        }

        // 根据需要进行设置超时时间
        long spendTime = System.currentTimeMillis() - startTime;
        // The target is reduced by the time since construction and clamped at zero. Example: 3000
        // target with 800 ms elapsed waits 2200 ms; with 3500 ms elapsed it waits 0.
        delayTime = delayTime - spendTime;
        if (delayTime < 0) {
            delayTime = 0;
        }

        // 延时跳转
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper. It reads loginBundle at run time, so it sees every key
                // written before the delay ran out.
                viewProxy.restoreListState(loginBundle);
            }
        }, delayTime);
    }

    /**
     * Handles only lines that split on ':' into exactly five fields; other lines are skipped.
     * Fields 3 and 4 must be integers, or parseInt throws to the caller. Example: "s:host1:x:7:1"
     * gives address host1, number 7 and type 1. If OemInfo.getModel() contains "host1",
     * serverMatched is set; otherwise "host1:7" is added to service_address. "host1:7" goes into
     * serverList in both cases.
     */
    private void parseServerLine(String serverStr) {
        String[] split = serverStr.split(":");
        if (split.length == 5) {
            String serverIp = split[1];
            int green = Integer.parseInt(split[3]);
            int servertype = Integer.parseInt(split[4]);

            String carrierName = OemInfo.getModel();
            if (servertype == 1) {
                //服务
                if (carrierName.contains(serverIp)) {
                    serverMatched = true;
                } else {
                    PrefsUtil.addToList("service_address", serverIp + ":" + green);
                }
            }

            serverList.add(serverIp + ":" + green);
        }
    }

    /**
     * 保存网络账户登录参数
     */
    private void saveNetLoginParams(String type, String addr, String addrType,
                                    String username, String password,
                                    String roomID, String roompassword) {
        // Overwrites the shared bundle's keys for an account launch. Invite keys already in the
        // bundle are left in place.
        this.loginBundle.putString("type", type);
        this.loginBundle.putString("addr", addr);
        this.loginBundle.putString("addrtype", addrType);
        this.loginBundle.putString("username", username);
        this.loginBundle.putString("password", password);
        this.loginBundle.putString("roomID", roomID);
        this.loginBundle.putString("roompassword", roompassword);
    }

    /**
     * 保存游客邀请码参数
     */
    private void saveInviteParams(String type, String addr, String addrType,
                                  String inviteCode, String roompassword, String nickname) {
        // Overwrites the shared bundle's keys for an invite launch. Username, password and roomID
        // already in the bundle are left in place.
        this.loginBundle.putString("type", type);
        this.loginBundle.putString("addr", addr);
        this.loginBundle.putString("addrtype", addrType);
        this.loginBundle.putString("inviteCode", inviteCode);
        this.loginBundle.putString("roompassword", roompassword);
        this.loginBundle.putString("nickname", nickname);
    }

}
