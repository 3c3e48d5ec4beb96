/*
 * Runnable that, if no volume update has been recorded for at least five seconds, posts message 41
 * with isshow false and then cancels and clears the presenter's pendingTask.
 */
package com.wh2007.meeting.presenter;

import android.os.Bundle;

class VolumeTimeoutTask implements Runnable {
    final RoomPresenter2 presenter;
    final long userId;
    final int volume;

    VolumeTimeoutTask(RoomPresenter2 presenter, long userId, int volume) {
        this.presenter = presenter;
        this.userId = userId;
        this.volume = volume;
    }

    @Override
    public void run() {
        // Example: with lastVolumeTime 10000, running at 15000 passes the check, while at 14999
        // nothing happens and pendingTask stays in place.
        if(presenter.lastVolumeTime <= System.currentTimeMillis() - 5000) {
            Bundle bundle = presenter.handler.obtainBundle();
            bundle.putLong("userId", userId);
            bundle.putInt("volume", volume);
            bundle.putBoolean("isshow", false);
            presenter.sendMessage(41, bundle);
            presenter.pendingTask.cancel(true);
            presenter.pendingTask = null;
        }
    }
}
