/*
 * Server address screen where the user types or picks a host and port and passes them to the
 * presenter. The dropdown icon asks the presenter for the saved addresses. The presenter answers
 * through setSpinnerItems, which builds a ListPopupWindow once and splits a chosen 'host:port'
 * entry into the two fields. The icon's selected state follows the popup: it is set only when the
 * presenter reports a list and is cleared on dismiss. A checkbox stores the inverse of its own
 * state under the is_new_login preference.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.SpinnerView;
import com.wh2007.meeting.presenter.ServerAddressPresenter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.cache.PrefsUtil;

import java.util.List;

/**
 * 会议 ip 地址配置
 */
public class IPConfigActivity extends BaseMobileActivity<ServerAddressPresenter> implements SpinnerView {

    @BindView(R.id.et_service_address)
    EditText mEtServiceAddress;
    @BindView(R.id.et_port)
    EditText mEtPort;
    @BindView(R.id.use_old)
    CheckBox mCbUseOld;
    @BindView(R.id.iv_select)
    ImageView mIvSelect;

    public IPConfigActivity() {
        super(R.layout.activity_ip_config, R.color.common_base_color_dark, true);
    }

    @Override
    public void showSpinnerSelection(String port, String server) {
        mEtServiceAddress.setText(server);
        // Places the cursor after the new address.
        mEtServiceAddress.setSelection(mEtServiceAddress.getText().toString().length());
        mEtPort.setText(port);
    }

    /**
     * 点击监听
     */
    @OnClick({R.id.iv_title_left, R.id.btn_ip_sure, R.id.iv_select})
    public void onClick(View view) {
        // Clicks that the base class counts as too fast are ignored for all three views.
        if (this.isFastClick()) return;
        switch (view.getId()) {
            case R.id.iv_title_left:
                finish();
                break;

            case R.id.btn_ip_sure:
                String server = mEtServiceAddress.getText().toString().trim();
                String port = mEtPort.getText().toString().trim();
                // Both values are trimmed here and handed to the presenter as they are.
                presenter.connectServer(server, port);

                break;

            case R.id.iv_select:
                // Focus moves to the address field, which anchors the popup.
                mEtServiceAddress.requestFocus();
                if (mIvSelect.isSelected()) {
                    mIvSelect.setSelected(false);
                    if (addressPopup != null) {
                        addressPopup.dismiss();
                    }
                } else {
                    // showAddressList's boolean decides the icon state. When it returns false, the
                    // icon stays unselected.
                    if (presenter.showAddressList()) {
                        mIvSelect.setSelected(true);
                    } else {
                        mIvSelect.setSelected(false);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Created on the first setSpinnerItems call and reused. Its adapter and the items list read by
     * the click listener stay the ones from that first call.
     */
    private ListPopupWindow addressPopup;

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

        mEtServiceAddress.requestFocus();
        mEtServiceAddress.setSelection(mEtServiceAddress.getText().toString().length());

        titleCenterView.setText(getString(R.string.xml_ip_switch_login));

        // setCompoundDrawables draws the drawable at its current bounds, so they are set to 40 by
        // 40 pixels first.
        Drawable drawable = getResources().getDrawable(R.drawable.selector_chat_emotion_checkbox);
        drawable.setBounds(0, 0, 40, 40);
        mCbUseOld.setCompoundDrawables(drawable, null, null, null);

        // The checkbox stands for the old login, so it shows and stores the opposite of
        // is_new_login. Checking it writes false.
        mCbUseOld.setChecked(!PrefsUtil.getBoolean2("is_new_login"));
        mCbUseOld.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // 选中状态改变时触发，选中的时候为true,未选中的时候为false
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PrefsUtil.putBoolean("is_new_login", !isChecked);
            }
        });
    }

    @Override
    public void setSpinnerItems(ArrayAdapter adapter, List<String> items) {
        if (addressPopup == null) {
            addressPopup = new ListPopupWindow(this);

            addressPopup.setAdapter(adapter);
            addressPopup.setAnchorView(mEtServiceAddress);
            addressPopup.setModal(true);
            addressPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String item = items.get(position);
                    String[] ip = item.split(":");
                    String port = ip[ip.length - 1];
                    String server = item.substring(0, item.length() - port.length() - 1);
                    mEtServiceAddress.setText(server);
                    mEtPort.setText(port);
                    if (addressPopup != null) {
                        addressPopup.dismiss();
                    }
                }
            });

            // Whether the popup closes on an item pick, an outside touch or the icon, the icon's
            // selected state is cleared, so the next icon tap opens it again.
            addressPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mIvSelect.setSelected(false);
                }
            });
        }

        prepareDialog();
        addressPopup.show();
    }

    /**
     * 隐藏键盘并关闭页面
     */
    @Override
    public void finishView() {
        g.a(this, mEtServiceAddress);
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

}
