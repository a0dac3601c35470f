package jp.gr.java_conf.hdak.home.eco;

import android.content.DialogInterface;
import android.widget.Button;

import java.util.List;

/**
 * Sets the dock item count picked in the layout dialog from the chosen option; the options must
 * be numeric strings.
 */
final class DockCountClickListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;
	private final List<String> options;
	private final Button button;

	DockCountClickListener(final MainActivity activity, final List<String> options, final Button button) {
		this.activity = activity;
		this.options = options;
		this.button = button;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		// A non-numeric option makes parseInt throw before the button text changes.
		activity.selectedDockItemCount = Integer.parseInt(options.get(which));
		button.setText(options.get(which));
	}
}
