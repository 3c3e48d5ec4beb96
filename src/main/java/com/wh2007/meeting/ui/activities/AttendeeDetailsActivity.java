/*
 * Shows one attendee's name and role above a list of actions. The presenter supplies the adapter
 * and the AttendeeInfo, and routes the chosen actions back to restoreDetailState for chat or
 * saveDetailState for single video. Each of those starts the next activity with the presenter's
 * bundle, unchanged. Views are looked up in initData, so the presenter's callbacks must come after
 * it.
 */
package com.wh2007.meeting.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.example.wanghuimeeting.R;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.AttendeeDetailView;
import com.wh2007.meeting.presenter.AttendeeDetailPresenter;
import com.wh2007.meeting.ui.adapters.AttendeeDetailRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;

import app.model.AttendeeInfo;

/**
 * 与会者详情: the attendee's name and role over the actions on them.
 */
public class AttendeeDetailsActivity extends BaseMobileActivity<AttendeeDetailPresenter> implements AttendeeDetailView {

    private RecyclerView detailList;
    private TextView nameView;
    private TextView typeView;

    public AttendeeDetailsActivity() {
        super(R.layout.activity_attendee_details, R.color.common_base_color_dark, true);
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
        titleCenterView.setText(R.string.xml_act_attendee_details_title);
        finishOnTitleLeft();
        nameView = findViewById(R.id.tv_attendee_name);
        typeView = findViewById(R.id.tv_attendee_type);
        detailList = findViewById(R.id.rv_details);
        // A vertical list of the actions available on this attendee.
        detailList.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    public void setDetailAdapter(AttendeeDetailRvAdapter attendeeDetailRvAdapter) {
        detailList.setAdapter(attendeeDetailRvAdapter);
    }

    @Override
    public void setDetailListener(AttendeeInfo attendeeInfo) {
        // Called with the attendee to show, so attendeeInfo must not be null here.
        nameView.setText(attendeeInfo.getNickName());
        typeView.setText(g.a(g.a(attendeeInfo.getIdentity()), ""));
    }

    /**
     * 聊天
     */
    @Override
    public void restoreDetailState(Bundle bundle) {
        // The bundle is passed on as built by the presenter.
        startActivity2(ChatActivity.class, bundle);
    }

    /**
     * 观看视频
     */
    @Override
    public void saveDetailState(Bundle bundle) {
        startActivity2(SingleVideoPlayActivity.class, bundle);
    }
}
