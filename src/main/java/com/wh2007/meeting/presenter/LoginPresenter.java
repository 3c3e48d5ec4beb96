/*
 * Drives the login screen: it checks the account or invite-code credentials, picks a server
 * address and runs a ConnectTask on the thread pool, where the host is resolved and ConfManager is
 * configured. Results come back through sendLoginResult, onRoomUserInfo and onRoomReset. These
 * only queue numbered messages, and MessageHandler then calls handleLoginResult,
 * onConnectionResult or saveLoginAddress. On success the credentials are saved and the room is
 * joined once the microphone permission is held. On failure handleFailure either moves on to the
 * next address of a ';' separated list or ends the attempt. The shared loginType string
 * ("account", "invite" or their clip_, app_ and net_ variants) selects the form, the checks and
 * the failure dialog at every step.
 */
package com.wh2007.meeting.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.example.wanghuimeeting.R;
import com.wh2007.base.pool.ThreadPool;
import com.wh2007.common.model.ServerResponse;
import com.wh2007.common.util.AppServerFetcher;
import com.wh2007.common.util.InputUtils;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.app.WHApp;
import com.wh2007.meeting.more.base.BaseMeetingView;
import com.wh2007.meeting.more.view.MeetingControlHost;
import com.wh2007.meeting.more.view.MeetingControlView;
import com.wh2007.mvp.cache.PrefsUtil;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.handler.BaseHandler;
import com.wh2007.open.network.AppVersionUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Random;

import app.model.AttendeeInfo;
import shared.text.LogMessageBuilder;

public class LoginPresenter extends BaseMeetingView<MeetingControlView> implements MeetingControlHost {
    /**
     * Server address from the launching intent, as "host:port"; an empty value makes startLogin
     * fall back to the first saved service address.
     */
    private String addressParam = "";
    /**
     * Intent value; "1" sends the address through the app-server query (ConnectTask ipType 1),
     * anything else connects directly.
     */
    private String addressType = "";
    /**
     * Invite code of the connection sequence in progress, kept so handleFailure can retry the next
     * address with it; cleared to "" when the sequence ends.
     */
    private String inviteCode;
    private MessageHandler handler = new MessageHandler(this);
    /**
     * ';' separated address list of the current connection sequence; handleFailure only retries
     * while this is non-null.
     */
    private String ipList;
    /**
     * Selects between the account and invite flows; contains("account") or contains("invite") is
     * tested, so the clip_, app_ and net_ variants follow the same rules as their base type.
     */
    private String loginType = "account";
    /**
     * Nickname of the connection sequence in progress, paired with inviteCode for invite logins.
     */
    private String nickname;
    private String password;
    private String username = "";

    /**
     * Username of the connection sequence in progress, separate from the form value held in
     * username.
     */
    private String username2;
    /**
     * Nickname shown on the invite form and saved to preferences after a successful invite login.
     */
    private String nickname2 = "";
    private String inviteCode2 = "";

    /**
     * Password shown on the account form; it is emptied and also cleared in preferences when the
     * intent asks for type_login_start 1.
     */
    private String password2 = "";

    /**
     * Room id passed in by the intent; after an account login a non-empty value makes the
     * presenter join that room directly.
     */
    private String roomId = "";
    /**
     * Room to join through ConfManager.setName; it must parse as a short, because every join path
     * runs it through Short.parseShort.
     */
    private String roomIdCache = "";

    /**
     * Room password passed in by the intent and sent with every join except joinWithPassword,
     * which uses the typed password.
     */
    private String roomPassword = "";

    @Override
    protected void readArguments() {
    }

    /**
     * Set to true before each join request and cleared by the first -5488 result, so only that
     * first result opens the start dialog.
     */
    private boolean firstAttempt = true;
    /**
     * Stops requestPermissions from starting a second microphone request; only a denial clears it
     * again.
     */
    private boolean permissionRequested = false;

    private String address;

    // Remaining fallback addresses of the current ip list, -1 when no list is in use
    private int remainingIps = -1;
    /**
     * Position in ipList of the address being tried, -1 before any retry; remainingIps + ipIndex
     * stays equal to the list length minus one, so the index stays in bounds.
     */
    private int ipIndex = -1;

    /**
     * Queues message 9, which shows the failure dialog of a clip_, app_ or net_ login type and
     * nothing for plain account or invite.
     */
    public void resetState() {
        this.postMessage(9, new Bundle());
    }

    public void cancelLogin() {
        // Stops ConfManager first and then queues message 9, so the failure dialog appears after
        // the connection attempt has ended.
        this.viewProxy.showMessage(this.getStringById(R.string.pt_login_cancel_loading_text));
        ConfManager.getInstance().stop();
        this.postMessage(9, new Bundle());
    }

    public void switchLoginType() {
        // Only the plain account and invite types are swapped; a clip_, app_ or net_ type leaves
        // the form unchanged.
        if ("account".equals(this.loginType)) {
            this.loginType = "invite";
            this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
        } else if ("invite".equals(this.loginType)) {
            this.loginType = "account";
            this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
        }
    }

    public void updateLoginView() {
        // Invite types show the invite code and nickname, while every other value, including
        // unknown ones, shows the account form.
        String str = this.loginType;
        switch (str) {
            case "clip_invite":
            case "invite":
            case "app_invite":
            case "net_invite":
                this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
                return;
            case "clip_account":
            case "account":
            case "app_account":
            case "net_account":
                this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                return;
            default:
                this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                return;
        }
    }

    /**
     * Handles result code 0 by saving credentials and joining a room. Codes -4533 and -4522 go to
     * handleFailure with retries still allowed, so the next address in the list is tried. Any
     * other code passes noRetry as true and ends the sequence.
     */
    private void handleLoginResult(short resultCode) {
        result:
        {
            if (resultCode == 0) {
                // A false first argument only clears the retry state, so a later login starts a
                // fresh address list.
                handleFailure(false, "", false);
                String str = this.loginType;
                switch (str) {
                    case "account":
                        // Only a plain account login saves its username, password and type; the
                        // clip_, net_ and app_ variants save nothing and go on to the room check
                        // below.
                        PrefsUtil.putString("username", this.username);
                        PrefsUtil.putString("password", this.password2);
                        PrefsUtil.putString("type", this.loginType);
                        break;
                    case "clip_account":
                    case "net_account":
                    case "app_account":
                        break;
                    case "invite":
                        PrefsUtil.putString("nickname", this.nickname2);
                        PrefsUtil.putString("inviteCode", this.inviteCode2);
                        PrefsUtil.putString("roomID", this.roomIdCache);
                        PrefsUtil.putString("type", this.loginType);
                        // falls through: an invite login joins its room like the other invite types
                    case "app_invite":
                    case "clip_invite":
                    case "net_invite":
                        // String concatenation with a number, so the room id here comes from
                        // ConfManager.getTotal() and not from the intent.
                        this.roomIdCache = "" + ConfManager.getInstance().getTotal();
                        if (this.roomIdCache.isEmpty()) {
                            this.postMessage(9, new Bundle());
                            break result;
                        }
                        this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
                        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the
                        // microphone is not granted; the join then waits for the permission
                        // callback, which reads roomIdCache.
                        if (this.viewProxy.getContext().getPackageManager().checkPermission("android.permission.RECORD_AUDIO", AppVersionUtils.getPackageName(this.viewProxy.getContext())) != 0) {
                            requestPermissions(com.yanzhenjie.permission.Permission.Group.MICROPHONE);
                            break result;
                        }
                        ConfManager.getInstance().setName(Short.parseShort(this.roomIdCache), this.roomPassword);
                        this.firstAttempt = true;
                        this.viewProxy.showMessage(this.getStringById(R.string.pt_login_join_loading_text));
                        break result;
                    default:
                        // An unknown login type is treated as a failure: the failure message is
                        // queued and the account form is shown again.
                        this.postMessage(9, new Bundle());
                        this.viewProxy.dismissLoading();
                        this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                        break result;
                }
                // Account logins join the intent's room when one was given; without one the
                // loading state ends and the handler's intercept flag is set, which onResume
                // clears again.
                if (!this.roomId.isEmpty()) {
                    this.roomIdCache = this.roomId;
                    this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                    if (this.viewProxy.getContext().getPackageManager().checkPermission("android.permission.RECORD_AUDIO", AppVersionUtils.getPackageName(this.viewProxy.getContext())) != 0) {
                        requestPermissions(com.yanzhenjie.permission.Permission.Group.MICROPHONE);
                    } else {
                        ConfManager.getInstance().setName(Short.parseShort(this.roomIdCache), this.roomPassword);
                        this.firstAttempt = true;
                        this.viewProxy.showMessage(this.getStringById(R.string.pt_login_join_loading_text));
                    }
                } else {
                    this.viewProxy.dismissLoading();
                    this.handler.setIntercept(true);
                    this.viewProxy.clearMeeting();
                    this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                }
            } else if (resultCode == -4533 || resultCode == -4522) {
                handleFailure(true, com.bumptech.glide.q.g.a(resultCode), false);
            } else {
                handleFailure(true, com.bumptech.glide.q.g.a(resultCode), true);
            }
        }
        // Refresh the login form of the current login type
        if (this.loginType.equals("invite")) {
            this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
        } else {
            this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
        }
    }

    @Override
    public void onResume() {
        // Clears the intercept flag that handleLoginResult sets when an account login has no room
        // to join.
        if (this.handler.isIntercept()) {
            this.handler.setIntercept(false);
        }
    }

    @Override
    public void onRoomReset() {
        // Queued as message 65, which only dismisses the loading view.
        this.postMessage(65, this.handler.obtainBundle());
    }

    /**
     * Acts only when flag is 0 or equal to ConfManager's getSize(), and ignores every other flag.
     * Each listed error code has its own branch. A 0 code with flag equal to getSize() restores
     * the meeting with start_type 1, and a 0 code with flag 0 does nothing. Any unlisted code
     * shows a warning and queues the failure message 9.
     */
    public void onConnectionResult(short errorCode, long flag) {
        if (flag == 0 || flag == ConfManager.getInstance().getSize()) {
            if (errorCode != -5488) {
                if (errorCode != -5469) {
                    if (errorCode != -5470) {
                        if (errorCode != -5472) {
                            if (errorCode != 0) {
                                this.viewProxy.dismissLoading();
                                this.viewProxy.hideDialog();
                                this.viewProxy.showWarning(com.bumptech.glide.q.g.a(errorCode));
                                this.postMessage(9, new Bundle());
                                return;
                            } else if (flag == ConfManager.getInstance().getSize()) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("start_type", 1);
                                this.viewProxy.restoreMeetingState(bundle);
                                return;
                            } else {
                                return;
                            }
                        } else {
                            this.viewProxy.dismissLoading();
                            this.viewProxy.onMeetingEnd();
                            return;
                        }
                    } else {
                        this.viewProxy.dismissLoading();
                        this.viewProxy.hideDialog();
                        this.postMessage(9, new Bundle());
                        return;
                    }
                } else {
                    // For -5469 the join message stays up while a warning is shown; this branch
                    // queues no failure message.
                    this.viewProxy.showMessage(this.getStringById(R.string.pt_login_join_loading_text));
                    this.viewProxy.hideDialog();
                    this.viewProxy.showWarning(com.bumptech.glide.q.g.a(errorCode));
                    return;
                }
            } else {
                this.viewProxy.dismissLoading();
                // For -5488 the first result after a join request only opens the start dialog.
                // Later results show a warning, and types other than plain account or invite also
                // get a retry prompt and the dialog again.
                if (this.firstAttempt) {
                    this.firstAttempt = false;
                    this.viewProxy.showStartDialog();
                } else if (this.loginType.equals("account") || this.loginType.equals("invite")) {
                    this.viewProxy.showWarning(com.bumptech.glide.q.g.a(errorCode));
                } else {
                    this.viewProxy.showWarning(com.bumptech.glide.q.g.a(errorCode) + "请重试");
                    this.viewProxy.showStartDialog();
                }
            }
        }
    }

    @Override
    protected void releaseResources() {
        this.handler.quit();
    }

    @Override
    protected void loadMeetingState() {
        // Reads the login request from the launching intent; with no intent or no extras the
        // presenter keeps its field defaults.
        Intent intent = this.viewProxy.getIntentData();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String string = extras.getString("password");
                this.password2 = string;
                // A type_login_start of 1 starts ConfManager and wipes the password both here and
                // in preferences, so no automatic account login follows.
                if (extras.getInt("type_login_start") == 1) {
                    ConfManager.getInstance().start();
                    PrefsUtil.putString("password", "");
                    this.password2 = "";
                }
                this.loginType = extras.getString("type");
                if (TextUtils.isEmpty(this.loginType)) {
                    this.loginType = "account";
                }
                this.addressParam = extras.getString("addr");
                this.addressType = extras.getString("addrtype");
                this.username = extras.getString("username");
                this.nickname2 = extras.getString("nickname");
                this.inviteCode2 = extras.getString("inviteCode");
                this.roomPassword = extras.getString("roompassword");
                this.roomId = extras.getString("roomID");
                if (TextUtils.isEmpty(this.loginType)) {
                    this.loginType = "account";
                }
                // Missing extras come back as null; they are turned into "" because later code
                // calls isEmpty, equals and split on these fields without null checks.
                if (this.addressParam == null) {
                    this.addressParam = "";
                }
                if (this.roomId == null) {
                    this.roomId = "";
                }
                if (this.addressType == null) {
                    this.addressType = "";
                }
                if (this.username == null) {
                    this.username = "";
                }
                if (this.password2 == null) {
                    this.password2 = "";
                }
                if (this.nickname2 == null) {
                    this.nickname2 = "";
                }
                if (this.inviteCode2 == null) {
                    this.inviteCode2 = "";
                }
                if (this.roomIdCache == null) {
                    this.roomIdCache = "";
                }
                if (this.roomPassword == null) {
                    this.roomPassword = "";
                }
                // Plain account and invite logins start on their own only when their fields are
                // filled and at least one service address is saved; the clip_, app_ and net_ types
                // start at once.
                List<String> serviceAddr = PrefsUtil.getStringList("service_address");
                String str = this.loginType;
                switch (str) {
                    case "clip_invite":
                        this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
                        startLogin(this.username, this.password2, this.inviteCode2, this.nickname2);
                        // Clip and plain types pause the meeting view after starting, while the
                        // app_ and net_ types below do not.
                        this.viewProxy.pauseMeeting();
                        return;
                    case "invite":
                        this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
                        if (!this.inviteCode2.isEmpty() && !this.nickname2.isEmpty() && serviceAddr.size() > 0) {
                            startLogin(this.username, this.password2, this.inviteCode2, this.nickname2);
                            this.viewProxy.pauseMeeting();
                            return;
                        }
                        return;
                    case "clip_account":
                        this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                        startLogin(this.username, this.password2, this.inviteCode2, this.nickname2);
                        this.viewProxy.pauseMeeting();
                        return;
                    case "app_invite":
                    case "net_invite":
                        this.viewProxy.setMeetingFlags(this.inviteCode2, this.nickname2, false, true);
                        startLogin(this.username, this.password2, this.inviteCode2, this.nickname2);
                        return;
                    case "account":
                        this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                        if (!this.username.isEmpty() && !this.password2.isEmpty() && serviceAddr.size() > 0) {
                            startLogin(this.username, this.password2, this.inviteCode2, this.nickname2);
                            this.viewProxy.pauseMeeting();
                            return;
                        }
                        return;
                    case "app_account":
                    case "net_account":
                        this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                        startLogin(this.username, this.password2, this.inviteCode2, this.nickname2);
                        return;
                    default:
                        // An unknown type is replaced by "account", so later steps such as
                        // updateLoginView and message 9 behave as for a manual account login.
                        this.loginType = "account";
                        this.viewProxy.updateMeetingFlags(this.username, this.password2, false, true);
                        return;
                }
            }
        }
    }

    public void exitMeeting() {
        // Only logins that came from the clip_, app_ or net_ sources close the whole app when the
        // meeting is left.
        if (!this.loginType.equals("account") && !this.loginType.equals("invite")) {
            WHApp.getInstance().exitApp();
        }
    }

    @Override
    public void sendLoginResult(short resultCode) {
        // Queues the result as message 2, so handleLoginResult runs from MessageHandler and not
        // inside this callback.
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("bundle_key_result_code", resultCode);
        this.postMessage(2, bundle);
    }

    /**
     * Returns false and queues message 9 when a check fails. Accounts need a username and password
     * of at most 64 bytes each, as measured by InputUtils.getByteLength. Invites need exactly 9
     * characters of invite code and a nickname of at most 64 bytes. A valid field is copied into
     * the form fields even when a later check fails. On success the connection runs in the
     * background and true is returned.
     */
    public boolean startLogin(String username2, String password, String inviteCode, String nickName) {
        boolean checkResult;
        if (this.loginType.contains("account")) {
            if (TextUtils.isEmpty(username2)) {
                this.viewProxy.showWarning(this.getStringById(R.string.pt_login_username_is_null));
                checkResult = false;
            } else if (InputUtils.getByteLength(username2) > 64) {
                this.viewProxy.showWarning(this.getStringById(R.string.pt_login_account) + this.getStringById(R.string.pt_login_lenght_check) + "64");
                checkResult = false;
            } else {
                this.username = username2;
                if (TextUtils.isEmpty(password)) {
                    this.viewProxy.showWarning(this.getStringById(R.string.pt_login_pwd_is_null));
                    checkResult = false;
                } else if (InputUtils.getByteLength(password) > 64) {
                    this.viewProxy.showWarning(this.getStringById(R.string.pt_login_pwd) + this.getStringById(R.string.pt_login_lenght_check) + "64");
                    checkResult = false;
                } else {
                    this.password2 = password;
                    checkResult = true;
                }
            }
        } else if (!this.loginType.contains("invite")) {
            this.viewProxy.showWarning(this.getStringById(R.string.pt_login_type_error));
            checkResult = false;
        } else if (TextUtils.isEmpty(inviteCode)) {
            this.viewProxy.showWarning(this.getStringById(R.string.pt_login_invite_code_is_null));
            checkResult = false;
        } else {
            this.inviteCode2 = inviteCode;
            // Length is counted in chars, so "123456789" passes and "12345678" fails; ConnectTask
            // later also needs the code to parse as an int.
            if (inviteCode.length() != 9) {
                this.viewProxy.showWarning(this.getStringById(R.string.pt_login_invite_code_is_invalid));
                checkResult = false;
            } else if (TextUtils.isEmpty(nickName)) {
                this.viewProxy.showWarning(this.getStringById(R.string.pt_login_nickname_is_null));
                checkResult = false;
            } else if (InputUtils.getByteLength(nickName) > 64) {
                this.viewProxy.showWarning(this.getStringById(R.string.pt_login_invite_code) + this.getStringById(R.string.pt_login_lenght_check) + "64");
                checkResult = false;
            } else {
                this.nickname2 = nickName;
                checkResult = true;
            }
        }
        if (!checkResult) {
            this.postMessage(9, new Bundle());
            return false;
        }
        String addr = this.addressParam;
        if (!addr.isEmpty()) {
            // "host:port" gives two parts; a value with no ':' has one part and ends the login
            // with the failure message.
            String[] address = addr.split(":");
            if (address.length < 2) {
                this.postMessage(9, new Bundle());
                return false;
            }
            // Type "1" hands the address to ConnectTask with ipType 1, which resolves it and then
            // queries the app servers instead of configuring ConfManager.
            if (this.addressType.equals("1")) {
                ThreadPool.execute(new ConnectTask(1, this.loginType, address[0] + ":" + address[1], username2, nickName, password, inviteCode));
            } else {
                connectToNextIp(LogMessageBuilder.build(new StringBuilder().append(address[0]).append(":"), address[1], ";"), address[0] + ":" + address[1], username2, nickName, password, inviteCode);
            }
        } else {
            List<String> serviceAddr = PrefsUtil.getStringList("service_address");
            if (serviceAddr.size() == 0) {
                this.viewProxy.showWarning(this.getStringById(R.string.pt_login_no_service_ip));
                updateLoginView();
                this.postMessage(9, new Bundle());
                return false;
            }
            // Only the first saved service address is used; its port decides the path, so "h:6501"
            // connects directly and any other port goes through the app-server query.
            String addr2 = serviceAddr.get(0);
            String[] address3 = addr2.split(":");
            if (address3.length < 2) {
                // Here a malformed saved address returns false without queuing message 9 or
                // changing the view.
                return false;
            }
            if (address3[1].equals("6501")) {
                connectToNextIp(LogMessageBuilder.build(new StringBuilder().append(address3[0]).append(":"), address3[1], ";"), address3[0] + ":" + address3[1], username2, nickName, password, inviteCode);
            } else {
                ThreadPool.execute(new ConnectTask(1, this.loginType, addr2, username2, nickName, password, inviteCode));
            }
        }
        // Shown only after a connection has been scheduled; every failure path above returns
        // before reaching this line.
        this.viewProxy.showMessage(this.getStringById(R.string.pt_login_loading_text));
        return true;
    }

    /**
     * With failed true, the next address is tried when entries remain, an ip list is set and
     * noRetry is false. For example, with a one-entry list and remainingIps at 1, the first
     * failure lowers it to 0 and sets ipIndex to 0; if that entry equals the address already
     * tried, connectToNextIp fails again and this method then warns and resets. With failed false,
     * only the reset is done.
     */
    private void handleFailure(boolean failed, String message, boolean noRetry) {
        if (failed) {
            int remaining = this.remainingIps;
            if (remaining > 0) {
                String ips = this.ipList;
                if (ips != null && !noRetry) {
                    this.remainingIps = remaining - 1;
                    this.ipIndex++;
                    connectToNextIp(ips, this.address, this.username2, this.nickname, this.password, this.inviteCode);
                    return;
                }
            }
            this.viewProxy.dismissLoading();
            this.viewProxy.showWarning(message);
            this.postMessage(9, new Bundle());
            // Setting remainingIps back to -1 makes the next connectToNextIp call start a new
            // sequence instead of indexing the old list.
            this.remainingIps = -1;
            this.ipIndex = -1;
            this.ipList = "";
            this.address = "";
            this.username2 = "";
            this.nickname = "";
            this.password = "";
            this.inviteCode = "";
            return;
        }
        this.remainingIps = -1;
        this.ipIndex = -1;
        this.ipList = "";
        this.address = "";
        this.username2 = "";
        this.nickname = "";
        this.password = "";
        this.inviteCode = "";
    }

    private void requestPermissions(String[] permissions) {
        if (!this.permissionRequested) {
            this.permissionRequested = true;
            // Uses the AndPermission library. Its rationale callback goes straight on to the
            // system request, and the room is joined only in onGranted, with the room id and
            // password as they stand when the grant arrives.
            com.yanzhenjie.permission.AndPermission.with(WHApp.getInstance()).runtime().permission(permissions).rationale(new com.yanzhenjie.permission.Rationale() {
                @Override
                public void showRationale(Context context, Object obj, com.yanzhenjie.permission.RequestExecutor executor) {
                    executor.execute();
                }
            }).onGranted(new com.yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    LoginPresenter.this.firstAttempt = true;
                    ConfManager.getInstance().setName(Short.parseShort(LoginPresenter.this.roomIdCache), LoginPresenter.this.roomPassword);
                    LoginPresenter.this.viewProxy.showMessage(LoginPresenter.this.getStringById(R.string.pt_login_join_loading_text));
                }
            }).onDenied(new com.yanzhenjie.permission.Action<List<String>>() {
                @Override
                public void onAction(List<String> data) {
                    // Clearing the flag here lets a later join ask for the microphone again.
                    LoginPresenter.this.permissionRequested = false;
                    LoginPresenter.this.viewProxy.showWarning(LoginPresenter.this.getStringById(R.string.pt_hall_request_microphone_fail));
                    LoginPresenter.this.postMessage(9, new Bundle());
                }
            }).start();
        }
    }

    private void checkLoginAddress(String address, String username, String nickname, String password, String inviteCode) {
        // Called from message 8 after ConnectTask with ipType 1 has resolved the address;
        // ConfServiceQuery receives the query result with the credentials passed along.
        AppServerFetcher.fetchAppServers(address, new ConfServiceQuery(this, address, username, nickname, password, inviteCode));
    }

    // Logs in through the first address, later calls try the next entry of the ';' separated list
    final void connectToNextIp(String ipList, String address, String userName, String nickName, String pass, String code) {
        // Three states decide the step: remainingIps -1 starts a sequence with the given address,
        // ipIndex -1 with a sequence in progress does nothing, and otherwise the entry at ipIndex
        // is tried.
        com.bumptech.glide.q.g.b("LoginPresenter", LogMessageBuilder.concat("everyloginIp", ipList, address));
        String[] ips = ipList.split(";");
        if (this.remainingIps == -1) {
            this.ipList = ipList;
            this.address = address;
            this.username2 = userName;
            this.nickname = nickName;
            this.password = pass;
            this.inviteCode = code;
            // The retry budget equals the number of ';' separated entries, so "a:1;b:2" allows two
            // retries after the first attempt.
            this.remainingIps = ips.length;
            com.bumptech.glide.q.g.b("LoginPresenter", LogMessageBuilder.concatPair("firstloginIp", address));
            ThreadPool.execute(new ConnectTask(0, this.loginType, address, userName, nickName, pass, code));
        } else {
            int index = this.ipIndex;
            if (index == -1) {
                return;
            }
            String nextIp = ips[index];
            // An empty entry, or one equal to the address already tried, counts as a failed
            // attempt and recurses through handleFailure, which spends one more retry.
            if (!nextIp.isEmpty() && !address.equals(nextIp)) {
                com.bumptech.glide.q.g.b("LoginPresenter", LogMessageBuilder.builder("nextIp").append(this.ipIndex).append("---:").append(nextIp).append(address).toString());
                ThreadPool.execute(new ConnectTask(0, this.loginType, nextIp, userName, nickName, pass, code));
            } else {
                handleFailure(true, getStringById(R.string.netniopoint_server_connect_failed), false);
            }
        }
    }

    /**
     * Stores the address of the first app server whose id parses to 12. A failed query, a null
     * list or no such server stores "", so a stale address never remains. Ids that are not numeric
     * make Integer.parseInt throw.
     */
    private void saveLoginAddress(short resultCode, ServerResponse bean) {
        if (resultCode == 0) {
            List<ServerResponse.AppServer> appSrvs = bean.getAppSrv();
            if (appSrvs != null) {
                for (int i = 0; i < appSrvs.size(); i++) {
                    if (Integer.parseInt(appSrvs.get(i).getId()) == 12) {
                        PrefsUtil.putString("login_address", appSrvs.get(i).getAppSrvAddress());
                        return;
                    }
                }
            }
        }
        PrefsUtil.putString("login_address", "");
    }

    /**
     * Joins roomIdCache with the typed password trimmed of surrounding spaces; an empty password
     * only warns, and an empty room id does nothing.
     */
    public void joinWithPassword(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            this.viewProxy.showWarning(this.getStringById(R.string.pt_login_pwd_is_null));
        } else if (!TextUtils.isEmpty(this.roomIdCache)) {
            ConfManager.getInstance().setName(Short.parseShort(this.roomIdCache), pwd.trim());
            this.viewProxy.hideDialog();
            this.viewProxy.showMessage(this.getStringById(R.string.pt_login_join_loading_text));
        }
    }

    @Override
    public void onRoomUserInfo(short errorCode, int roomId, long flag, AttendeeInfo self) {
        Bundle bundle = this.handler.obtainBundle();
        bundle.putShort("bundle_key_result_code", errorCode);
        bundle.putInt("bundle_key_room_id", roomId);
        bundle.putLong("bundle_key_user_id", flag);
        if (self != null) {
            bundle.putString("bundle_key_nickname", self.getNickName());
        }
        Message message = this.handler.obtainMessage();
        message.what = 5;
        message.setData(bundle);
        this.handler.sendMessageDelayed(message, 100);
    }

    /**
     * A null bundle leaves the message without data; every caller in this class passes a non-null
     * one.
     */
    private void postMessage(int what, Bundle bundle) {
        Message msg = this.handler.obtainMessage();
        msg.what = what;
        if (bundle != null) {
            msg.setData(bundle);
        }
        this.handler.sendMessage(msg);
    }

    /**
     * Routes the queued messages back into the presenter it was built with. 1 is a ConnectTask
     * error, 2 a login result, 4 an app-server reply, 5 room user info, 8 an address ready for the
     * app-server query, 9 the failure dialog and 65 a room reset.
     */
    static class MessageHandler extends BaseHandler {
        MessageHandler(LoginPresenter obj) {
            super(obj);
        }

        @Override
        protected void handleMessage(Object obj, Message message, Bundle bundle) {
            LoginPresenter presenter = (LoginPresenter) obj;
            switch (message.what) {
                case 1:
                    if (bundle != null) {
                        short errCode = (short) message.arg1;
                        // arg2 carries the task's ipType: errors from an app-server lookup (1) end
                        // the login at once, while direct-connection errors (0) go to
                        // handleFailure and may try the next address.
                        if (message.arg2 == 1) {
                            presenter.viewProxy.dismissLoading();
                            presenter.viewProxy.showWarning(com.bumptech.glide.q.g.a(errCode));
                            presenter.postMessage(9, new Bundle());
                            presenter.updateLoginView();
                            return;
                        }
                        presenter.handleFailure(true, presenter.getStringById(R.string.netniopoint_server_connect_failed), false);
                        return;
                    }
                    return;
                case 2:
                    if (bundle != null) {
                        presenter.handleLoginResult(bundle.getShort("bundle_key_result_code"));
                        return;
                    }
                    return;
                case 4:
                    if (bundle != null) {
                        presenter.saveLoginAddress((short) bundle.getInt("errcode"), (ServerResponse) bundle.getSerializable("ipserviceBean"));
                        return;
                    }
                    return;
                case 5:
                    if (bundle != null) {
                        short errorCode = bundle.getShort("bundle_key_result_code");
                        // Only the result code and the flag are passed on; the room id and
                        // nickname read here are not used.
                        bundle.getInt("bundle_key_room_id");
                        long flag = bundle.getLong("bundle_key_user_id");
                        if (bundle.getString("bundle_key_nickname") != null) {
                            bundle.getString("bundle_key_nickname");
                        }
                        presenter.onConnectionResult(errorCode, flag);
                        return;
                    }
                    return;
                case 8:
                    String address = bundle.getString("address");
                    bundle.getString("type");
                    presenter.checkLoginAddress(address, bundle.getString("username"), bundle.getString("nickname"), bundle.getString("password"), bundle.getString("inviteCode"));
                    return;
                case 9:
                    // Plain "account" and "invite" match no case, so for them message 9 shows
                    // nothing.
                    String str = presenter.loginType;
                    switch (str) {
                        case "clip_invite":
                            presenter.viewProxy.showMeetingInfo(presenter.getStringById(R.string.pt_login_fail_clip_invite_title), presenter.getStringById(R.string.pt_login_fail_clip_invite_content), 3);
                            return;
                        case "app_account":
                            presenter.viewProxy.showMeetingInfo(presenter.getStringById(R.string.pt_login_fail_app_account_title), presenter.getStringById(R.string.pt_login_fail_app_account_content), 3);
                            return;
                        case "net_invite":
                            presenter.viewProxy.showMeetingInfo(presenter.getStringById(R.string.pt_login_fail_net_invite_title), presenter.getStringById(R.string.pt_login_fail_net_invite_content), 3);
                            return;
                        case "app_invite":
                            presenter.viewProxy.showMeetingInfo(presenter.getStringById(R.string.pt_login_fail_app_invite_title), presenter.getStringById(R.string.pt_login_fail_app_invite_content), 3);
                            return;
                        case "net_account":
                            presenter.viewProxy.showMeetingInfo(presenter.getStringById(R.string.pt_login_fail_net_account_title), presenter.getStringById(R.string.pt_login_fail_net_account_content), 3);
                            return;
                        case "clip_account":
                            presenter.viewProxy.showMeetingInfo(presenter.getStringById(R.string.pt_login_fail_clip_account_title), presenter.getStringById(R.string.pt_login_fail_clip_account_content), 3);
                            return;
                    }
                    return;
                case 65:
                    presenter.viewProxy.dismissLoading();
                    return;
            }
        }

        @Override
        protected void beforeQuitLooper(Object obj) {
            LoginPresenter presenter = (LoginPresenter) obj;
        }
    }


    /**
     * Runs off the main flow on ThreadPool because it resolves the host name, which can block. It
     * picks one address, resolves it and either queues message 8 (ipType 1) or configures
     * ConfManager (ipType 0). Any error goes back as message 1.
     */
    class ConnectTask implements Runnable {
        String address;
        String inviteCode;
        String loginType;
        String nickname;
        String password;
        String username;
        /**
         * 0 means configure ConfManager directly; 1 means queue the resolved address for the
         * app-server query.
         */
        int ipType;

        ConnectTask(int ipType, String loginType, String address, String username, String nickname, String password, String inviteCode) {
            this.ipType = ipType;
            this.address = address;
            this.loginType = loginType;
            this.username = username;
            this.nickname = nickname;
            this.password = password;
            this.inviteCode = inviteCode;
        }

        private void sendErrorMessage(int ipType, short errorCode) {
            Message message = LoginPresenter.this.handler.obtainMessage();
            message.what = 1;
            // The short error code is widened to int here and cast back to short by the handler,
            // so negative codes survive the round trip.
            message.arg1 = errorCode;
            message.arg2 = ipType;
            message.obj = this.loginType;
            LoginPresenter.this.handler.sendMessage(message);
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(this.address)) {
                // An empty address falls back to OemInfo.getModel(); the error below is sent only
                // when that is empty too.
                this.address = OemInfo.getModel();
            }
            if (TextUtils.isEmpty(this.address)) {
                sendErrorMessage(this.ipType, (short) -15535);
                return;
            }
            String[] address = this.address.split(";");
            if (address.length < 1) {
                sendErrorMessage(this.ipType, (short) -15535);
                return;
            }
            // One ';' separated entry is chosen at random, so "a:1;b:2" connects to either a or b
            // with equal chance.
            String[] addr = address[new Random().nextInt(address.length)].split(":");
            if (addr.length < 1) {
                sendErrorMessage(this.ipType, (short) -15535);
                return;
            }
            String host = addr[0];
            String ip = "";
            if (!TextUtils.isEmpty(host)) {
                try {
                    // Host names are looked up with DNS; an unknown host is only logged, which
                    // leaves ip empty and reports error -15534.
                    InetAddress inetAddress = InetAddress.getByName(host);
                    if (inetAddress != null) {
                        ip = inetAddress.getHostAddress();
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
            if (TextUtils.isEmpty(ip)) {
                sendErrorMessage(this.ipType, (short) -15534);
                return;
            }
            // 6501 is kept when the port is missing, empty, not a number or outside 0 to 65535;
            // "h:70000" therefore uses 6501.
            String portStr = "6501";
            if (addr.length >= 2) {
                String port = addr[1];
                if (!TextUtils.isEmpty(port)) {
                    portStr = port;
                }
            }
            int portNumber = 6501;
            try {
                int number = Integer.parseInt(portStr);
                if (number >= 0 && number <= 65535) {
                    portNumber = number;
                }
            } catch (NumberFormatException e2) {
                e2.printStackTrace();
            }
            if (this.ipType == 1) {
                // The address passed on keeps the host name as written, not the resolved ip, with
                // the checked port; "h:abc" becomes "h:6501".
                this.address = addr[0] + ":" + portNumber;
                Bundle bundle = new Bundle();
                bundle.putInt("ipType", this.ipType);
                bundle.putString("address", this.address);
                bundle.putString("type", this.loginType);
                bundle.putString("username", this.username);
                bundle.putString("nickname", this.nickname);
                bundle.putString("password", this.password);
                bundle.putString("inviteCode", this.inviteCode);
                bundle.putString("address", this.address);
                Message message = LoginPresenter.this.handler.obtainMessage();
                message.what = 8;
                message.setData(bundle);
                LoginPresenter.this.handler.sendMessage(message);
                return;
            }
            // Branches on the presenter's current loginType at run time, not on the copy stored in
            // this task.
            if (LoginPresenter.this.loginType.contains("account")) {
                ConfManager.getInstance().configure(this.username, this.password, ip, portNumber);
            } else if (LoginPresenter.this.loginType.contains("invite")) {
                try {
                    // The invite code must parse as an int; the 9-character rule in startLogin
                    // allows at most 999999999, which fits, while non-digit characters report
                    // error -15532.
                    ConfManager.getInstance().configureServer(this.nickname, Integer.parseInt(this.inviteCode), ip, portNumber);
                } catch (NumberFormatException e3) {
                    sendErrorMessage(this.ipType, (short) -15532);
                }
            } else {
                // A login type that is neither an account nor an invite type is reported with
                // error -15533.
                sendErrorMessage(this.ipType, (short) -15533);
            }
        }
    }
}
