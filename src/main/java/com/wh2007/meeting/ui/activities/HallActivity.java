/*
 * Hall screen that shows a two-column grid of rooms, filters it from a search box and runs the
 * dialogs around joining a room. It is the view side of a presenter pair: the presenter supplies
 * the adapter and hall name and calls back into showEmpty, showWaitDialog, hideJoinDialogs,
 * saveHallState and restoreHallState, while this class forwards search text, passwords and join
 * cancellation to it. A join ends in RoomActivity, started for request code 2. onActivityResult
 * reads the result code that comes back, resets the presenter's refreshing flag and closes the
 * dialogs. The password and wait dialogs are built on first use, kept in fields and shown again
 * later.
 */
package com.wh2007.meeting.ui.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.common.util.InputUtils;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.HallListView;
import com.wh2007.meeting.presenter.HallListPresenter;
import com.wh2007.meeting.ui.adapters.HallListRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.RecycleGridDivider;
import com.wh2007.mvp.cache.PrefsUtil;

/**
 * 大厅页面
 */
public class HallActivity extends BaseMobileActivity<HallListPresenter> implements HallListView {

    /**
     * Both views are filled in by HallActivity_ViewBinding, so they are null before binding and
     * again after unbind.
     */
    @BindView(R.id.rv_hall)
    RecyclerView mRvHall;
    @BindView(R.id.et_search)
    EditText mEtSearchRoom;

    public HallActivity() {
        super(R.layout.activity_hall, R.color.common_base_color_dark, true);
    }

    /**
     * Each dialog is created on its first show call and kept for reuse, so it is null until then.
     * passwordEdit is assigned in the same step as passwordDialog.
     */
    private AlertDialog passwordDialog;
    private AlertDialog waitDialog;
    private EditText passwordEdit;

    /**
     * 跳转会议室
     *
     * @param bundle 会议室信息
     */
    @Override
    public void saveHallState(Bundle bundle) {
        // The wait dialog may still be up from showWaitDialog; dismiss it before leaving so it does
        // not outlive the hall screen.
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }

        // Request code 2 routes the room screen's result back to onActivityResult below.
        startActivityForResult2(RoomActivity.class, bundle, 2);
    }

    /**
     * 显示大厅名
     */
    @Override
    public void showHallName(String hallName) {
        // A null or empty name leaves the right title view untouched, so no bare welcome prefix
        // appears.
        if (!TextUtils.isEmpty(hallName)) {
            titleRightView.setVisibility(View.VISIBLE);
            titleRightView.setText(getString(R.string.xml_hall_welcome) + hallName);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes 3 and 4 both clear the presenter's refreshing flag and close every join
        // dialog and the loading indicator. Code 4 then opens the wait dialog again. Any other
        // code changes nothing here.
        if (resultCode == 3) {
            presenter.refreshing = false;
            hideJoinDialogs();
            dismissLoading();
        } else if (resultCode == 4) {
            presenter.refreshing = false;
            hideJoinDialogs();
            dismissLoading();
            showWaitDialog();
        }
    }

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        // Result code 2 is set here and on the title back button, so the caller gets the same code
        // however the hall is left.
        setResult(2);
        super.onBackPressed();
    }

    /**
     * 点击监听
     */
    @OnClick(R.id.rl_title_left)
    public void onClick(View view) {
        // A click that the base class counts as too fast is dropped before the id check.
        if (isFastClick()) return;

        if (view.getId() == R.id.rl_title_left) {
            setResult(2);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 初始化 Component
     */
    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    /**
     * 数据初始化
     */
    @Override
    protected void initData() {
        super.initData();
        titleCenterView.setText(getString(R.string.xml_act_assembled_welcome));

        mEtSearchRoom.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text becomes null rather than an empty string, and other text is trimmed.
                // So 'ab ' searches 'ab', while text of only spaces searches an empty string. The
                // presenter receives every edit.
                String filter = null;
                if (!TextUtils.isEmpty(s)) {
                    filter = s.toString();
                }
                //根据搜索内容过滤
                if (!TextUtils.isEmpty(filter)) {
                    filter = filter.trim();
                }
                presenter.searchRooms(filter);
            }
        });

        // Two room cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);

        mRvHall.addItemDecoration(new RecycleGridDivider(g.a(this, 10.0F),
                ContextCompat.getColor(this, R.color.common_base_main_bg), true, false));

        mRvHall.setLayoutManager(gridLayoutManager);
    }

    /**
     * 设置适配器
     */
    @Override
    public void setHallAdapter(HallListRvAdapter adapter) {
        mRvHall.setAdapter(adapter);
    }

    /**
     * 输入密码
     */
    @Override
    public void showEmpty() {
        // The dialog is built only on the first call. If no inflater is available, nothing is
        // shown and the field stays null, so the next call tries again.
        if (passwordDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }

            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater
                    .inflate(R.layout.dialog_edit_password, null);

            passwordDialog = new AlertDialog.Builder(this).create();
            passwordDialog.setCanceledOnTouchOutside(false);
            passwordDialog.setView(layout);
            // The dialog is shown before its views are looked up. They belong to the inflated
            // layout and can be found either way.
            passwordDialog.show();

            TextView tv_edit_title = layout.findViewById(R.id.tv_edit_title);
            Button commit = layout.findViewById(R.id.btn_room_dialog_commit);
            Button cancel = layout.findViewById(R.id.btn_room_dialog_cancel);
            passwordEdit = layout.findViewById(R.id.et_roompassword);
            TextView tv_hint = layout.findViewById(R.id.tv_hint);
            TextView tv_title = layout.findViewById(R.id.tv_title);
            passwordEdit.setHint(getString(R.string.xml_hall_dialog_password_input_title));
            // Password input is limited to 64 bytes through InputUtils.
            InputUtils.limitByteLength(passwordEdit, 64);
            // The shared dialog layout also has a title and a hint, and both are hidden for the
            // password prompt.
            tv_title.setVisibility(View.GONE);
            tv_hint.setVisibility(View.GONE);
            tv_edit_title.setText(getString(R.string.xml_hall_dialog_password_title));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel only hides the dialog and does not notify the presenter, unlike the
                    // wait dialog's cancel.
                    passwordDialog.dismiss();
                }
            });
            commit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The trimmed text goes to the presenter. The dialog stays open until
                    // hideJoinDialogs closes it.
                    String pwd = passwordEdit.getText().toString().trim();
                    presenter.joinRoomWithPassword(pwd);
                }
            });
        } else {
            // On reuse the same edit field and its text are kept, and only the composing text is
            // cleared.
            passwordEdit.clearComposingText();
            passwordDialog.show();
        }
    }

    /**
     * 隐藏 等待加入会议室 和 输入密码 对话框
     */
    @Override
    public void hideJoinDialogs() {
        // Each dialog is dismissed only if it was ever created. Dismissing one that is not showing
        // has no effect.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }
        if (passwordDialog != null) {
            passwordDialog.dismiss();
        }
    }

    /**
     * 跳转账号密码登录
     *
     * @param bundle 登录信息
     */
    @Override
    public void restoreHallState(Bundle bundle) {
        // The presenter's bundle gets six more values, each read from PrefsUtil under the key it
        // is stored with, before LoginActivity starts.
        bundle.putString("type", PrefsUtil.getString2("type"));
        bundle.putString("addr", PrefsUtil.getString2("addr"));
        bundle.putString("username", PrefsUtil.getString2("username"));
        bundle.putString("password", PrefsUtil.getString2("password"));
        bundle.putString("nickname", PrefsUtil.getString2("nickname"));
        bundle.putString("inviteCode", PrefsUtil.getString2("inviteCode"));
        startActivity2(LoginActivity.class, bundle);
    }

    /**
     * 等待加入会议室 对话框
     */
    @Override
    public void showWaitDialog() {
        // Built once, like the password dialog, and skipped if no inflater is available.
        if (waitDialog == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return;
            }

            @SuppressLint("InflateParams") LinearLayout layout = (LinearLayout) inflater
                    .inflate(R.layout.dialog_edit_password, null);

            waitDialog = new AlertDialog.Builder(this).create();
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setView(layout);
            waitDialog.show();

            TextView tv_edit_title = (TextView) layout.findViewById(R.id.tv_edit_title);
            LinearLayout ll_password = (LinearLayout) layout.findViewById(R.id.ll_password);
            TextView tv_message = (TextView) layout.findViewById(R.id.tv_message);
            Button commit = (Button) layout.findViewById(R.id.btn_room_dialog_commit);
            Button cancel = (Button) layout.findViewById(R.id.btn_room_dialog_cancel);
            tv_edit_title.setText(getString(R.string.xml_hall_dialog_wait_join));
            // This reuses the password layout with the password row and commit button hidden, so
            // only a message and a cancel button remain.
            ll_password.setVisibility(View.GONE);
            tv_message.setText(getString(R.string.xml_hall_dialog_wait_join_messge));
            commit.setVisibility(View.GONE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel hides the dialog and tells the presenter to cancel the join.
                    waitDialog.dismiss();
                    presenter.cancelJoin();
                }
            });
            // Returning true for back and search consumes those keys, so the dialog cannot close
            // without the cancel button and its cancelJoin call. Other keys pass through.
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    //屏蔽搜索键和返回键
                    if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    }
                    return false;
                }
            });
        }
        // Runs on every call, so later calls show the same dialog again.
        waitDialog.show();
    }

    @Override
    public Context getContext() {
        // Meets the view interface by returning the activity itself.
        return this;
    }

}
