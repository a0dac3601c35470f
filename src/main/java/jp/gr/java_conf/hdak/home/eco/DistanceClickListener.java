/*
 * Saves the swipe distance typed in the dialog as the "DistanceY" preference and closes the
 * current dialog. An empty field keeps the activity's current threshold, and that threshold is
 * still written back unchanged.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

final class DistanceClickListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;
	private final EditText field;

	DistanceClickListener(final MainActivity activity, final EditText field) {
		this.activity = activity;
		this.field = field;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		final String distance = field.getText().toString();
		if (distance.length() > 0) {
			activity.swipeThreshold = Integer.parseInt(distance);
		}
		final SharedPreferences.Editor editor = activity.getPrefs().edit();
		editor.putInt("DistanceY", activity.swipeThreshold);
		editor.commit();
		activity.dismissDialog(activity.currentDialog, null);
	}
}
