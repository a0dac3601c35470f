/*
 * Handles touches on the dock while toggling is enabled. A press records the raw start point in
 * the activity's touchStartX and touchStartY for handleDockSwipe and tints the dock. A release or
 * cancel clears the tint and passes the event on. When toggling is disabled, the touch is left
 * unconsumed.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class DockTouchListener implements View.OnTouchListener {
	private final MainActivity activity;

	DockTouchListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onTouch(final View view, final MotionEvent event) {
		boolean consumed = true;
		if (!activity.dockToggleEnabled) {
			consumed = false;
		} else {
			final int action = event.getAction();
			// Any other action is consumed with no effect.
			if (action == MotionEvent.ACTION_DOWN) {
				activity.touchStartX = event.getRawX();
				activity.touchStartY = event.getRawY();
				activity.dockLayout.setBackgroundColor(Color.parseColor("#66666666"));
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				activity.dockLayout.setBackgroundColor(Color.parseColor("#00000000"));
				activity.handleDockSwipe(event);
			}
		}
		return consumed;
	}
}
