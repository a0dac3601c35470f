package jp.gr.java_conf.hdak.home.eco;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the key-action flag and the clicked row to the activity's action picker.
 */
final class CommandPickerItemClickListener implements AdapterView.OnItemClickListener {
	private final MainActivity activity;
	private final boolean keyAction;

	CommandPickerItemClickListener(final MainActivity activity, final boolean keyAction) {
		this.activity = activity;
		this.keyAction = keyAction;
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		activity.showActionPicker(keyAction, position);
	}
}
