/*
 * Compares the app's current orientation with the service's stored value and, when it differs,
 * posts message 64 to its handler and stores the new value.
 */
package com.wh2007.meeting.service;

class OrientationWatcher implements Runnable {
	final FloatViewService service;

	OrientationWatcher(FloatViewService service) {
		this.service = service;
	}

	@Override
	public void run() {
		if (null == service.app) {
			return;
		}

		int o = service.app.getResources().getConfiguration().orientation;
		if (service.orientation != o) {
			// 64: orientation changed message handled by the service handler
			service.handler.sendEmptyMessage(64);
			service.orientation = o;
		}
	}
}
