/*
 * Task that sets the host content view's height to host.computeHeight() and makes the view
 * visible; 0 is View.VISIBLE.
 */
package com.wh2007.meeting.ui.widgets;

class ExpandRunnable implements Runnable {
    final ExpandHost host;

    ExpandRunnable(ExpandHost expandHost) {
        this.host = expandHost;
    }

    @Override
    public void run() {
        host.content.getLayoutParams().height = host.computeHeight();
        host.content.setVisibility(0);
    }
}
