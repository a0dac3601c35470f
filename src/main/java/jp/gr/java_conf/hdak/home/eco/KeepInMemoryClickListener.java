/*
 * Stores the check box state as the "keepInMemory" preference on click, commits it, and closes the
 * activity's current dialog.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

final class KeepInMemoryClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final CheckBox checkBox;

	KeepInMemoryClickListener(final MainActivity activity, final CheckBox checkBox) {
		this.activity = activity;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(final View view) {
		final SharedPreferences.Editor editor = activity.getPrefs().edit();
		editor.putBoolean("keepInMemory", checkBox.isChecked());
		editor.commit();
		activity.dismissDialog(activity.currentDialog, null);
	}
}
