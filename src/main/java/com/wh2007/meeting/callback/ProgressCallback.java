/*
 * Callback pair that signals a progress operation starting or being cancelled.
 */
package com.wh2007.meeting.callback;

public interface ProgressCallback {

	abstract void start();

	abstract void cancel();

}
