package com.wh2007.meeting.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.example.wanghuimeeting.R;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.model.ChatMessage2;
import com.wh2007.meeting.more.view.MemberListView;
import com.wh2007.meeting.presenter.ReceiverPresenter;
import com.wh2007.meeting.ui.adapters.ReceiverAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;

import java.util.ArrayList;

import app.model.AttendeeInfo;

/**
 * 选择聊天接收者: a tap on an attendee (or "all") returns it as "select_receiver".
 */
public class PickReceiverActivity extends BaseMobileActivity<ReceiverPresenter> implements MemberListView {

    private ListView receiverList;

    public PickReceiverActivity() {
        super(R.layout.activity_pick_receiver, R.color.common_base_color_dark, true);
    }

    /**
     * 初始化 Component
     */
    @Override
    protected void initPreLayout() {
        ((ActivityComponentImpl) buildComponent()).inject(this);
    }

    @Override
    protected void initData() {
        super.initData();
        titleCenterView.setText(R.string.xml_act_receiver_title);
        finishOnTitleLeft();
        receiverList = findViewById(R.id.lv_receiver);
        receiverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes the presenter's current, filtered list. The adapter must show
                // that same list in the same order.
                AttendeeInfo receiver = presenter.getSelectedReceivers().get(position);
                // Wrapped in a one-element list because the result key carries an
                // ArrayList<ChatMessage2>.
                ArrayList<ChatMessage2> receivers = new ArrayList<>();
                receivers.add(new ChatMessage2(receiver.getID(), receiver.getNickName()));
                Bundle bundle = new Bundle();
                bundle.putSerializable("select_receiver", receivers);
                // The result is set before finish. Leaving any other way gives RESULT_CANCELED
                // with no data.
                setResult(Activity.RESULT_OK, new Intent().putExtras(bundle));
                finish();
            }
        });
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed, so surrounding spaces don't change the filter. An empty field passes
                // "".
                presenter.filterReceivers(s.toString().trim());
            }
        });
    }

    @Override
    public void setMemberAdapter(ReceiverAdapter receiverAdapter) {
        receiverList.setAdapter(receiverAdapter);
    }
}
