/*
 * Runs the attendee list screen. Each edit of the search box is trimmed and handed to the
 * presenter, and the presenter sends back the adapter and the title count. A title-bar icon opens
 * a drop-down popup whose two entries go through listener objects to chat with everyone or to
 * invite. The presenter then calls back into the view methods to open chat, open attendee details,
 * or share an invite link. The popup is built once in initData and dismissed in onDestroy.
 */
package com.wh2007.meeting.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.example.wanghuimeeting.R;
import com.wh2007.conf.room.ConfManager;
import com.wh2007.meeting.component.ActivityComponentImpl;
import com.wh2007.meeting.more.view.AttendeeListView;
import com.wh2007.meeting.presenter.AttendeeListPresenter;
import com.wh2007.meeting.ui.adapters.AttendeeRvAdapter;
import com.wh2007.meeting.ui.base.BaseMobileActivity;
import com.wh2007.mvp.cache.PrefsUtil;

import app.model.RoomInfo;

import java.util.List;

/**
 * 与会者列表: search, the "(n/max)" count, and a popup to chat with everyone or invite.
 */
public class AttendeeActivity extends BaseMobileActivity<AttendeeListPresenter> implements AttendeeListView {

    /**
     * Created once in initData and shown under the title icon on each tap.
     */
    PopupWindow morePopup;
    private RecyclerView attendeeList;

    public AttendeeActivity() {
        super(R.layout.activity_attendee, R.color.common_base_color_dark, true);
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
        titleCenterView.setText(R.string.xml_act_menu_members);
        finishOnTitleLeft();
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_attendee_more, null);
        popupView.findViewById(R.id.tv_chat_all).setOnClickListener(new AttendeeBundleListener(this));
        popupView.findViewById(R.id.tv_invite).setOnClickListener(new AttendeeConfirmListener(this));
        // Focusable, so the popup takes key events and a touch outside it closes it.
        morePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        titleRightIcon.setImageResource(R.drawable.ic_more_room);
        titleRightIcon.setVisibility(View.VISIBLE);
        titleRightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                morePopup.showAsDropDown(v);
            }
        });
        attendeeList = findViewById(R.id.rv_attendee);
        attendeeList.setLayoutManager(new LinearLayoutManager(this));
        ((EditText) findViewById(R.id.et_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, clearing included, so an emptied box sends an empty query
                // and surrounding spaces never change the filter.
                presenter.filterAttendees(s.toString().trim());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The popup is dismissed before super so its window is not left attached when the activity
        // is destroyed while it is showing.
        if (morePopup != null) {
            morePopup.dismiss();
        }
        super.onDestroy();
    }

    void openChat(Bundle bundle) {
        startActivity2(ChatActivity.class, bundle);
    }

    @Override
    public void setAttendeeAdapter(AttendeeRvAdapter attendeeRvAdapter) {
        attendeeList.setAdapter(attendeeRvAdapter);
    }

    @Override
    public void showAttendeeName(String count) {
        // The count text is appended as given, so the title reads as the base label followed
        // directly by the presenter's count string.
        titleCenterView.setText(getString(R.string.xml_act_menu_members) + count);
    }

    /**
     * 与会者详情
     */
    @Override
    public void saveAttendeeState(Bundle bundle) {
        startActivity2(AttendeeDetailsActivity.class, bundle);
    }

    /**
     * 邀请: a link with the app's scheme that opens this room at this server
     */
    @Override
    public void restoreAttendeeState(Bundle bundle) {
        RoomInfo room = ConfManager.getInstance().getItem();
        // the address logged in with, first in the server-address setting; LoginPresenter takes
        // one on port 6501 as the conference server and any other as the server directory (type 1)
        List<String> servers = PrefsUtil.getStringList("service_address");
        // With no saved address the link is still built, with an empty addr value.
        String addr = servers.isEmpty() ? "" : servers.get(0);
        String link = scheme + "://join?addr=" + addr + (addr.endsWith(":6501") ? "" : "&addrtype=1")
                + (room != null ? "&roomID=" + room.getRoomID() : "");
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link);
        // The chooser lets the user pick any app that accepts plain text to send the link.
        startActivity(Intent.createChooser(intent, getString(R.string.label_invite)));
    }
}
