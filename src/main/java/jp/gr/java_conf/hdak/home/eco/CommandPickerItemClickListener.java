package jp.gr.java_conf.hdak.home.eco;

import android.view.View;
import android.widget.AdapterView;

/**
 * Passes the clicked row and the orientation flag to the activity's command selection.
 */
final class CommandPickerItemClickListener implements AdapterView.OnItemClickListener {
	private final MainActivity activity;
	private final boolean landscape;

	CommandPickerItemClickListener(final MainActivity activity, final boolean landscape) {
		this.activity = activity;
		this.landscape = landscape;
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int i, final long l) {
		activity.selectCommand(landscape, i);
	}
}
