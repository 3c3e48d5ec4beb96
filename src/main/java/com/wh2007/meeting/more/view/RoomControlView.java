/*
 * View contract for the in-room screen, the broadest here: the presenter drives the room button
 * list by position (show, hide, remove, select, retitle, visibility), share, mute and speaker
 * toggles, loading and progress, toasts and coded messages, and dialogs, and it moves state in and
 * out through several Bundle hooks.
 */
package com.wh2007.meeting.more.view;

import android.os.Bundle;

import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.meeting.ui.adapters.RoomButtonRvAdapter;
import com.wh2007.mvp.base.MvpView;
import com.wh2007.scrshare.capture.ScreenFrameQueue;

public interface RoomControlView extends MvpView {

    void showName(String name);

    void finishRoom();

    void showToast2(String msg);

    void saveState(Bundle outState);

    void setShareEnabled(boolean Enabled, String tag);

    void setMuted(boolean muted);

    void setSpeakerOn(boolean inSpeaker);

    void setLoading(boolean loading);

    void showTipWithCode(boolean active, String msg, int code);

    /**
     * Four hooks take an incoming Bundle (handleIntent, applyViewState, applyExtras,
     * restoreState); saveState is the only one that writes out.
     */
    void handleIntent(Bundle savedInstanceState);

    void applyViewState(Bundle savedInstanceState);

    void onRefresh();

    void applyExtras(Bundle bundle);

    void showShareDialog(boolean share, ScreenFrameQueue recordSource, String tag);

    void showMessagePair(String msg1, String msg2);

    void showMessageWithCode(String msg, int code);

    void restoreState(Bundle savedInstanceState);

    /**
     * getSurfaceView and isActive are the only members returning values; every other method is a
     * one-way command from the presenter.
     */
    WHSurfaceView getSurfaceView();

    boolean isActive();

    void setRoomButtonAdapter(RoomButtonRvAdapter roomButtonRvAdapter);

    void removeItem(int position);

    void showItemAt(int position);

    void dismissDialog();

    void showVideoItem(int position, FrameQueue recordSource, String tag, String msg);

    void selectItem(int index);

    void hideItem(int position);

    void setHostFlag(boolean isHost, String tag);

    void setItemTitle(int position, String title);

    void setItemTitleWithFlag(int position, String title, boolean bold);

    /**
     * Besides the flags and tag, the share mode arrives as a short.
     */
    void updateShareState(boolean active, boolean inGroup, String tag, short mode);

    void setItemVisible(int position, boolean visible);

    void updateRoomState(int state);

    void updateRoomProgress(int current, int total, boolean indeterminate);
}
