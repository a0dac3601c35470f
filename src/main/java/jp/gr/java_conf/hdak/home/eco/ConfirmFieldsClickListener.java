package jp.gr.java_conf.hdak.home.eco;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Opens the dock count picker for the button, up to the maximum count computed from the margin and
 * size fields, with their defaults.
 */
final class ConfirmFieldsClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final Button button;
	private final EditText firstField;
	private final int firstDefault;
	private final EditText secondField;
	private final int secondDefault;

	ConfirmFieldsClickListener(final MainActivity activity, final Button button, final EditText firstField, final int firstDefault, final EditText secondField, final int secondDefault) {
		this.activity = activity;
		this.button = button;
		this.firstField = firstField;
		this.firstDefault = firstDefault;
		this.secondField = secondField;
		this.secondDefault = secondDefault;
	}

	@Override
	public final void onClick(final View view) {
		activity.showDockItemCountPicker(button, activity.computeMaxDockItems(firstField, firstDefault, secondField, secondDefault));
	}
}
