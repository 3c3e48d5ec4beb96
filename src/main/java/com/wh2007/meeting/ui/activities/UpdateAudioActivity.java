/*
 * Audio settings screen. initData sets the title and gives the RecyclerView a linear layout, and
 * the presenter supplies the list adapter through setMoreListAdapter. The presenter calls
 * showMoreList to offer a choice in a bottom wheel-picker dialog, which is built on the first call
 * and reused afterwards. The enter button passes the wheel index to presenter.onItemSelected and
 * closes the dialog only when that returns true.
 */
package com.wh2007.meeting.ui.activities;

import android.app.Dialog;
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

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.model.OptionItem;
import com.wh2007.meeting.presenter.MoreFragment;
import com.wh2007.meeting.more.view.MoreListView;
import com.wh2007.meeting.ui.adapters.MoreListRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.meeting.ui.widgets.picker.adapter.WheelAdapter;
import com.wh2007.meeting.ui.widgets.placeview.lib.WheelView;

import java.util.ArrayList;

/**
 * 更新 视屏音频
 */
public class UpdateAudioActivity extends BaseMobileActivity<MoreFragment> implements MoreListView {

    /**
     * Built lazily in showMoreList and kept for reuse. It stays null if the dialog had no window.
     */
    private Dialog pickerDialog;
    private WheelView wheelView;

    @BindView(R.id.rv_audio)
    RecyclerView mRvAudio;

    public UpdateAudioActivity() {
        super(R.layout.activity_update_audio, R.color.common_base_color_dark, true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick({R.id.rl_title_left})
    public void onClick(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    protected void initData() {
        super.initData();

        titleCenterView.setText(getString(R.string.xml_more_audio_set));
        LinearLayoutManager manager = new LinearLayoutManager(this);
        mRvAudio.setLayoutManager(manager);
    }

    @Override
    public void showMoreList(ArrayList<OptionItem> items, int currItem) {
        // There are three cases: the first call builds and shows the dialog, a call while it is
        // showing dismisses it, and any other call shows it again. In all three the wheel then
        // gets the new items and index. For example, a call while the dialog is open closes it but
        // still loads the new list for the next show.
        if (pickerDialog == null) {
            pickerDialog = new Dialog(this, R.style.MoreDialogPopup);
            LinearLayout win = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_more_picker, null);

            Window dialogWindow = pickerDialog.getWindow();
            if (dialogWindow == null) {
                // Reset so that the next call tries to build the dialog again; the wheel is left
                // untouched on this path.
                pickerDialog = null;
                return;
            }
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // A vertical offset applied together with the bottom gravity set above. It takes
            // effect only when lp is written back below.
            lp.y = -20;
            dialogWindow.setWindowAnimations(R.style.MoreDialog);
            wheelView = (WheelView) win.findViewById(R.id.wv_picker);
            Button btn_enter = (Button) win.findViewById(R.id.btn_enter);
            Button btn_cancel = (Button) win.findViewById(R.id.btn_cancel);

            btn_enter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int selectItem = wheelView.getCurrentItem();
                    boolean resultOk = presenter.onItemSelected(selectItem);
                    // A rejected selection leaves the dialog open so the user can pick again.
                    if (!resultOk) {
                        return;
                    }
                    if (pickerDialog != null && pickerDialog.isShowing()) {
                        pickerDialog.dismiss();
                    }
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (pickerDialog != null && pickerDialog.isShowing()) {
                        pickerDialog.dismiss();
                    }
                }
            });

            wheelView.setCyclic(false);
            wheelView.setHide(false);

            // The edited attributes are applied before the content is set and the dialog is shown.
            dialogWindow.setAttributes(lp);
            // Touching outside does not close the dialog; only the two buttons do.
            pickerDialog.setCanceledOnTouchOutside(false);
            pickerDialog.setContentView(win);
            pickerDialog.show();
        } else if (pickerDialog.isShowing()) {
            pickerDialog.dismiss();
        } else {
            pickerDialog.show();
        }

        // A new adapter is built on each call from items, and currItem selects the row that starts
        // highlighted.
        WheelAdapter<OptionItem> adapter = new WheelAdapter<>(items);
        wheelView.setAdapter(adapter);
        wheelView.setCurrentItem(currItem);
    }

    @Override
    public void setMoreListAdapter(MoreListRvAdapter adapter) {
        mRvAudio.setAdapter(adapter);
    }

}
