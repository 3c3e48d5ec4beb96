/*
 * Receives the outcome of the update check started by ConfServiceQuery. It either continues login
 * by connecting through the presenter with the stored address list and chosen address, or stops by
 * dismissing the loading indicator and refreshing the login view. Credentials are read from the
 * ConfServiceQuery it holds rather than copied.
 */
package com.wh2007.meeting.presenter;

import com.wh2007.common.update.UpdateEvent;
import com.wh2007.common.callback.ControlListener;
import com.wh2007.meeting.more.view.MeetingControlView;

class ServerRetryCallback implements ControlListener {
    final ConfServiceQuery query;
    final String oppositeIp;
    final String oppositeIp1;


    /**
     * The second argument, the full address list, lands in oppositeIp1 and the third, the chosen
     * address, in oppositeIp. The connect calls below rely on this to pass the list first and the
     * chosen address second.
     */
    ServerRetryCallback(ConfServiceQuery query, String oppositeIp, String oppositeIp1) {
        this.query = query;
        this.oppositeIp1 = oppositeIp;
        this.oppositeIp = oppositeIp1;
    }


    @Override
    public void start() {
        this.query.presenter.connectToNextIp(this.oppositeIp1, this.oppositeIp, this.query.userName, this.query.handle, this.query.uid, this.query.token);
    }


    @Override
    public void stop() {
        ((MeetingControlView) this.query.presenter.viewProxy).dismissLoading();
        this.query.presenter.updateLoginView();
    }


    @Override
    public void seekTo(int i) {
        this.query.presenter.connectToNextIp(this.oppositeIp1, this.oppositeIp, this.query.userName, this.query.handle, this.query.uid, this.query.token);
    }


    @Override
    public void onProgressChanged(int i, boolean z) {
        UpdateEvent message = new UpdateEvent(i);
        ((MeetingControlView) this.query.presenter.viewProxy).showToast(message.toString());
        // The toast is always shown; only when z is false does login carry on to connect.
        if (z) {
            return;
        }
        this.query.presenter.connectToNextIp(this.oppositeIp1, this.oppositeIp, this.query.userName, this.query.handle, this.query.uid, this.query.token);
    }


    @Override
    public void setLooping(boolean z) {
        ((MeetingControlView) this.query.presenter.viewProxy).dismissLoading();
        this.query.presenter.updateLoginView();
    }
}
