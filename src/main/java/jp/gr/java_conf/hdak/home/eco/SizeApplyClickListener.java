/*
 * Dismisses the current dialog first. A nonempty field value is multiplied by the multiplier and
 * passed, with the base value and check box state, to applyWallpaperDimensions. The wallpaper
 * picker opens whether or not a value was typed. For example, a value of 2 with multiplier 480
 * gives 960.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Applies the scaled wallpaper dimensions, then opens the wallpaper picker.
 */
final class SizeApplyClickListener implements View.OnClickListener {
	private final MainActivity activity;
	private final EditText valueField;
	private final int multiplier;
	private final int baseValue;
	private final CheckBox checkBox;

	SizeApplyClickListener(final MainActivity activity, final EditText valueField, final int multiplier, final int baseValue, final CheckBox checkBox) {
		this.activity = activity;
		this.valueField = valueField;
		this.multiplier = multiplier;
		this.baseValue = baseValue;
		this.checkBox = checkBox;
	}

	@Override
	public final void onClick(final View view) {
		activity.dismissDialog(activity.currentDialog, null);
		final String value = valueField.getText().toString();
		// An empty field keeps the current dimensions.
		if (value.length() > 0) {
			activity.applyWallpaperDimensions(Integer.parseInt(value) * multiplier, baseValue, checkBox.isChecked());
		}
		activity.openWallpaperPicker();
	}
}
