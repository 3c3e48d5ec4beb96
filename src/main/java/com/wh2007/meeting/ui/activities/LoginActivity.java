/*
 * Drives the login screen, which switches between an account/password panel and an
 * invite-code/nickname panel and hands the entered values to LoginPresenter. The presenter calls
 * back through the MeetingControlView methods: updateMeetingFlags and setMeetingFlags choose and
 * prefill a panel, pauseMeeting unlocks the controls that a login click locks, and the dialog
 * methods show wait, room-password and message popups. The tag on mTvType carries whether panel
 * switching is allowed, so pauseMeeting can restore it after a login attempt. HallActivity and
 * RoomActivity are both launched with request code 1, and their results come back to
 * onActivityResult, which routes them by result code alone.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.util.InputUtils;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.MeetingControlView;
import com.wh2007.meeting.presenter.LoginPresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.cache.glide.GlideImageLoader;
import com.wh2007.mvp.cache.glide.ImageLoader;
import com.wh2007.mvp.cache.glide.ImageLoaderHolder;
import com.wh2007.oem.OemInfo;
import com.wh2007.open.network.AppVersionUtils;

public class LoginActivity extends BaseMobileActivity<LoginPresenter> implements MeetingControlView {


    /**
     * Rebuilt on every showMeetingInfo call; the field keeps the latest one so a dialog still on
     * screen can be dismissed first and so the confirm button can cancel it.
     */
    private AlertDialog messageDialog;

    @BindView(R.id.iv_logo)
    ImageView mIvLogo;
    @BindView(R.id.rl_account)
    RelativeLayout mRlAccount;
    @BindView(R.id.rl_invite)
    RelativeLayout mRlInvite;
    @BindView(R.id.et_account)
    EditText mEtAccount;
    @BindView(R.id.et_password)
    EditText mEtPassword;
    @BindView(R.id.et_code)
    EditText mEtCode;
    @BindView(R.id.et_nickname)
    EditText mEtNickName;
    @BindView(R.id.btn_login)
    Button mBtnLogin;
    @BindView(R.id.pb_login)
    ProgressBar mPbLogin;
    @BindView(R.id.tv_type)
    TextView mTvType;
    @BindView(R.id.tv_version)
    TextView mTvVersion;
    @BindView(R.id.iv_server)
    ImageView mIvServer;
    /**
     * Wait dialog, created once by onMeetingEnd and reused after that; hideDialog and
     * restoreMeetingState dismiss it.
     */
    private AlertDialog waitDialog;
    /**
     * Room-password dialog, created once by showStartDialog and reshown on later calls; hideDialog
     * dismisses it.
     */
    private AlertDialog passwordDialog;


    /**
     * Input inside passwordDialog's layout; it stays null until showStartDialog first builds the
     * dialog, and the dialog's confirm button reads it.
     */
    private EditText roomPasswordInput;

    /**
     * 构造器
     */
    public LoginActivity() {
        // The layout id and both flags go to BaseMobileActivity, and double-back exit is turned on
        // before any lifecycle method runs.
        super(R.layout.activity_login, true, false);

        enableDoubleBackExit();
    }

    @Override
    protected void initData() {
        super.initData();

        try {
            ImageLoader imageLoader = ImageLoaderHolder.getInstance();
            // Only IllegalStateException is caught around the logo load; the cast requires the
            // holder's loader to be a GlideImageLoader.
            GlideImageLoader glideImageLoader = (GlideImageLoader) imageLoader;
            glideImageLoader.displayResource(mIvLogo, OemInfo.getPlatform());
        } catch (IllegalStateException e) {
            // a failed logo load is ignored
        }

        //设置默认版本号
        mTvVersion.setText(getString(R.string.xml_login_version_code) + AppVersionUtils.getVersionName(this).toUpperCase());

        // Tag true means panel switching is allowed; pauseMeeting reads it back and treats a
        // missing tag as true as well.
        mTvType.setTag(true);

        // changing the account clears the password
        mEtAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mEtPassword.setText("");
            }
        });

        // The nickname, account and password fields all get the same limit of 64 from
        // InputUtils.limitByteLength.
        InputUtils.limitByteLength(mEtNickName, 64);
        InputUtils.limitByteLength(mEtAccount, 64);
        InputUtils.limitByteLength(mEtPassword, 64);

    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    public void updateMeetingFlags(String account, String password, boolean passwordOpen, boolean change) {
        // Controls are unlocked first, so the panel shown below is editable even if a login click
        // had locked it.
        pauseMeeting();

        mRlInvite.setVisibility(View.GONE);
        mRlAccount.setVisibility(View.VISIBLE);

        if (passwordOpen) {
            // TYPE_TEXT_VARIATION_PASSWORD is set together with TYPE_CLASS_TEXT. Once set, it is never
            // reset when passwordOpen is false later.
            mEtAccount.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // The account must be set before the password: the watcher added in initData clears the
        // password on every account change, so the reverse order would wipe the prefilled
        // password.
        mEtAccount.setText(account);
        mEtPassword.setText(password);

        mEtAccount.setFocusable(true);
        // Focus goes to the account field with the cursor after the prefilled text, e.g. a
        // 5-character account puts the cursor at index 5.
        mEtAccount.requestFocus();
        int length = mEtAccount.getText().length();
        mEtAccount.setSelection(length);

        // change is kept as the tag so pauseMeeting can reapply it after a login click disables
        // the switch; the switch label then offers the invite panel.
        mTvType.setTag(change);
        mTvType.setText(R.string.xml_login_invite);
        mTvType.setEnabled(change);
        mTvType.setClickable(change);

    }


    @Override
    public void setMeetingFlags(String inviteCode, String userName, boolean passwordOpen, boolean change) {
        // Mirrors updateMeetingFlags for the invite panel: controls are unlocked, then the account
        // panel is hidden.
        pauseMeeting();

        mRlAccount.setVisibility(View.GONE);
        mRlInvite.setVisibility(View.VISIBLE);

        if (passwordOpen) {
            // With passwordOpen the invite code is masked using a numeric password input type,
            // which is likewise never reset here.
            mEtCode.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

        // Setting the code re-enters onEtCodeTextChanged, which rewrites it as dash-separated
        // groups of three.
        mEtCode.setText(inviteCode);
        mEtNickName.setText(userName);

        mEtCode.setFocusable(true);
        mEtCode.requestFocus();
        int length = mEtCode.getText().length();
        mEtCode.setSelection(length);

        mTvType.setTag(change);
        // Here the switch label offers the password panel instead.
        mTvType.setText(R.string.xml_login_password);
        mTvType.setEnabled(change);
        mTvType.setClickable(change);
    }

    @Override
    public void pauseMeeting() {
        // Undoes each step of the btn_login click: the progress bar is hidden, and the login
        // button, server icon and switch are shown and enabled again.
        mPbLogin.setVisibility(View.GONE);
        mBtnLogin.setVisibility(View.VISIBLE);
        mTvType.setVisibility(View.VISIBLE);
        mIvServer.setVisibility(View.VISIBLE);

        mEtAccount.setEnabled(true);
        mEtPassword.setEnabled(true);
        mEtCode.setEnabled(true);
        mEtNickName.setEnabled(true);
        mIvServer.setEnabled(true);
        mBtnLogin.setEnabled(true);
        mIvServer.setClickable(true);

        // The panel switch follows the stored tag rather than being enabled unconditionally; a
        // null tag counts as allowed.
        Boolean change = (Boolean) mTvType.getTag();
        if (null == change) {
            change = true;
        }
        mTvType.setEnabled(change);
        mTvType.setClickable(change);

    }

    @Override
    public void clearMeeting() {
        // Opens HallActivity with an empty Bundle under request code 1; its result arrives in
        // onActivityResult.
        Bundle params = new Bundle();
        startActivityForResult2(HallActivity.class, params, 1);
    }

    @Override
    public void onMeetingEnd() {
        // Built only once; later calls just reshow it. If no inflater is available nothing is
        // shown and the field stays null, so the next call tries again.
        if (waitDialog == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Reuses the password-dialog layout and hides the password row and the confirm
                // button, leaving a title, a message and a cancel button.
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
                waitDialog = new AlertDialog.Builder(this).create();
                waitDialog.setCanceledOnTouchOutside(false);
                waitDialog.setView(layout);
                // The dialog is shown before its child views are filled in, so the texts are set
                // on a dialog that is already visible.
                waitDialog.show();
                TextView tvTittle = layout.findViewById(R.id.tv_edit_title);
                LinearLayout llPassword = layout.findViewById(R.id.ll_password);
                TextView tvMessage = layout.findViewById(R.id.tv_message);
                Button btnLt2 = layout.findViewById(R.id.btn_room_dialog_commit);
                Button btnLt = layout.findViewById(R.id.btn_room_dialog_cancel);
                tvTittle.setText(getString(R.string.xml_hall_dialog_wait_join));
                llPassword.setVisibility(View.GONE);
                tvMessage.setText(getString(R.string.xml_hall_dialog_wait_join_messge));
                btnLt2.setVisibility(View.GONE);
                btnLt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog and asks the presenter to stop the login.
                        waitDialog.dismiss();
                        presenter.cancelLogin();
                    }
                });

                waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Back and search are consumed, so the user can leave only through the
                        // cancel button; code can still close it through hideDialog or
                        // restoreMeetingState.
                        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
            }
        } else {
            waitDialog.show();
        }
    }


    @Override
    public void showStartDialog() {
        // Built on first use; if no inflater is available the method returns without showing
        // anything.
        if (passwordDialog == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }

            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
            passwordDialog = new AlertDialog.Builder(this).create();
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setView(layout);
            passwordDialog.show();
            TextView tvTittle = layout.findViewById(R.id.tv_edit_title);
            Button btnLt2 = layout.findViewById(R.id.btn_room_dialog_commit);
            Button btnLt = layout.findViewById(R.id.btn_room_dialog_cancel);
            roomPasswordInput = layout.findViewById(R.id.et_roompassword);
            TextView messageView = layout.findViewById(R.id.tv_hint);
            TextView title_Tv = layout.findViewById(R.id.tv_title);
            // The room-password input gets the same 64 limit as the login fields, and the extra
            // title and hint views are hidden.
            roomPasswordInput.setHint(getString(R.string.xml_hall_dialog_password_input_title));
            InputUtils.limitByteLength(roomPasswordInput, 64);
            title_Tv.setVisibility(View.GONE);
            messageView.setVisibility(View.GONE);
            tvTittle.setText(getString(R.string.xml_hall_dialog_password_title));

            btnLt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordDialog.dismiss();
                    presenter.resetState();
                }
            });

            btnLt2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirm passes the typed text to joinWithPassword without closing the
                    // dialog; it stays open until cancel or hideDialog.
                    String enc_meetingId = roomPasswordInput.getText().toString();
                    presenter.joinWithPassword(enc_meetingId);
                }
            });
        } else {
            // On reuse only composing text is cleared; text typed earlier stays in the field.
            roomPasswordInput.clearComposingText();
            passwordDialog.show();
        }
    }


    @Override
    public void restoreMeetingState(Bundle params) {
        // The wait dialog is closed if it is up, then RoomActivity is opened with the given params
        // under request code 1.
        if (null != waitDialog && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        startActivityForResult2(RoomActivity.class, params, 1);
    }


    @Override
    public void hideDialog() {
        // Either dialog may not have been built yet, so each one is null-checked; messageDialog is
        // not touched here.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }


    @OnClick({R.id.btn_login, R.id.iv_server, R.id.tv_type})
    void onClick(View v) {
        // isFastClick drops rapid repeat clicks on top of the debouncing listener set up by the
        // binding.
        if (isFastClick()) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_login: {
                String account = mEtAccount.getText().toString().trim();
                String password = mEtPassword.getText().toString().trim();
                // Dashes added by onEtCodeTextChanged are removed, so 123-456-789 is sent as
                // 123456789.
                String inviteCode = mEtCode.getText().toString().trim().replace("-", "");
                String nickName = mEtNickName.getText().toString().trim();

                // Every input and switch is locked while the presenter starts the login; the login
                // button is disabled but stays visible.
                mTvType.setVisibility(View.INVISIBLE);
                mIvServer.setVisibility(View.INVISIBLE);
                mEtAccount.setEnabled(false);
                mEtPassword.setEnabled(false);
                mEtCode.setEnabled(false);
                mEtNickName.setEnabled(false);
                mIvServer.setEnabled(false);
                mIvServer.setClickable(false);
                mTvType.setEnabled(false);
                mBtnLogin.setEnabled(false);
                mTvType.setClickable(false);
                // A false return means no login started, so pauseMeeting unlocks the screen at
                // once; on true the screen stays locked.
                boolean stateOK = presenter.startLogin(account, password, inviteCode, nickName);
                if (!stateOK) {
                    pauseMeeting();
                }

                break;
            }

            case R.id.iv_server: {
                startActivity3(IPConfigActivity.class);
                break;
            }

            case R.id.tv_type: {

                // Which panel comes next is decided by the presenter, not here.
                presenter.switchLoginType();
                break;
            }

            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routing uses resultCode only, so results from HallActivity and RoomActivity are handled
        // alike: 2 and 3 close the dialogs and loading and exit the meeting, while 4 closes them
        // and shows the wait dialog again.
        switch (resultCode) {
            case 3:
            case 2:
                hideDialog();
                dismissLoading();
                presenter.exitMeeting();
                break;

            case 4:
                hideDialog();
                dismissLoading();
                onMeetingEnd();
                break;
            default:
                break;
        }
    }


    @OnTextChanged(value = R.id.et_code, callback = OnTextChanged.Callback.TEXT_CHANGED)
    void onEtCodeTextChanged(CharSequence s) {
        // Empty text is left alone. The comparison with lastFormattedCode is needed because
        // setText below re-enters this method; the second pass sees the text it just wrote and
        // stops, which prevents endless recursion.
        if (!TextUtils.isEmpty(s)) {
            boolean formatted = TextUtils.isEmpty(lastFormattedCode) || !lastFormattedCode.equals(s.toString());
            if (formatted) {
                // max length 11
                if (s.length() > 11) {
                    // 11 is three groups of three digits plus two dashes.
                    s = s.subSequence(0, 11);
                }

                // remove separate
                String str = s.toString().replace("-", "");

                // max length 9
                int length = str.length();
                // After the dashes are removed, at most 9 characters are kept, e.g. 123-456-7890
                // is cut to 123-456-789 and stripped to 123456789.
                int maxLength = 9;
                if (length > maxLength) {
                    length = maxLength;
                }
                char[] chars = new char[length];
                str.getChars(0, length, chars, 0);

                // insert separate
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    // A dash goes before every index divisible by 3 except 0, so 1234567 becomes
                    // 123-456-7.
                    if ((i != 0 && i % 3 == 0)) {
                        stringBuilder.append("-");
                    }
                    stringBuilder.append(chars[i]);
                }

                lastFormattedCode = stringBuilder.toString();
                mEtCode.setText(lastFormattedCode);
                // Writing back the formatted text always moves the cursor to the end, including
                // after an edit in the middle.
                mEtCode.setSelection(lastFormattedCode.length());
            }
        }
    }

    /**
     * Last text written by onEtCodeTextChanged; it starts empty, so the first non-empty input is
     * always formatted.
     */
    private CharSequence lastFormattedCode = "";

    @Override
    protected void onDestroy() {
        // View fields become null after unbind, hence the check; the field of the visible panel
        // (account or invite code) is passed to g.a before the base teardown.
        if (null != mRlAccount) {
            g.a(this, mRlAccount.getVisibility() == View.VISIBLE ? mEtAccount : mEtCode);
        }
        super.onDestroy();
    }


    @Override
    public void showMeetingInfo(String contant, String title, int code) {
        // A previous message dialog still on screen is closed, and a new one is built on every
        // call.
        if (null != messageDialog && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_edit_password, null);
        TextView tvTittle = layout.findViewById(R.id.tv_edit_title);
        LinearLayout llPassword = layout.findViewById(R.id.ll_password);
        TextView tvMessage = layout.findViewById(R.id.tv_message);

        Button btnLt2 = layout.findViewById(R.id.btn_room_dialog_commit);
        Button btnLt = layout.findViewById(R.id.btn_room_dialog_cancel);

        // The first argument fills the title view and the second fills the message view; only the
        // confirm button stays visible.
        tvTittle.setText(contant);
        tvMessage.setText(title);
        llPassword.setVisibility(View.GONE);
        btnLt.setVisibility(View.GONE);
        btnLt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm cancels this dialog and tells the presenter to exit the meeting.
                messageDialog.cancel();
                presenter.exitMeeting();
            }
        });
        messageDialog = new AlertDialog.Builder(this).create();
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setView(layout);
        // Back and search are swallowed, so confirm is the only way for the user to leave.
        messageDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false; //默认返回 false
                }
            }
        });
        messageDialog.show();
    }

}
