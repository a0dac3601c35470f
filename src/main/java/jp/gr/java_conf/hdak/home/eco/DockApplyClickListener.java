/*
 * Validates and applies the dock layout dialog. The picked item count is checked against the
 * maximum computed from icon margin and icon size. If it fits, the item count, icon size, icon
 * margin and dock margin are stored in preferences, and the dock view is resized and refilled with
 * navigation keys. Each field is read through parseIntField together with its paired default.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

final class DockApplyClickListener implements View.OnClickListener {
	private final MainActivity activity;
	/**
	 * Each text field is stored beside the default that parseIntField falls back to for that
	 * field.
	 */
	private final EditText iconMarginField;
	private final int iconMarginDefault;
	private final EditText iconSizeField;
	private final int iconSizeDefault;
	private final EditText dockMarginField;
	private final int dockMarginDefault;

	DockApplyClickListener(
			final MainActivity activity,
			final EditText iconMarginField,
			final int iconMarginDefault,
			final EditText iconSizeField,
			final int iconSizeDefault,
			final EditText dockMarginField,
			final int dockMarginDefault) {
		this.activity = activity;
		this.iconMarginField = iconMarginField;
		this.iconMarginDefault = iconMarginDefault;
		this.iconSizeField = iconSizeField;
		this.iconSizeDefault = iconSizeDefault;
		this.dockMarginField = dockMarginField;
		this.dockMarginDefault = dockMarginDefault;
	}

	@Override
	public final void onClick(final View view) {
		// Refuses the layout while the picked item count exceeds the maximum computed from the icon
		// margin and icon size, and shows a message instead.
		if (activity.selectedDockItemCount > activity.computeMaxDockItems(
				iconMarginField, iconMarginDefault,
				iconSizeField, iconSizeDefault)) {
			Toast.makeText(activity, activity.getString(R.string.msg_dock_layout), Toast.LENGTH_SHORT).show();
		} else {
			// The picked count becomes the live count only after it passes the check above.
			activity.dockItemCount = activity.selectedDockItemCount;
			final int iconSize = MainActivity.parseIntField(iconSizeField, iconSizeDefault);
			final int iconMargin = MainActivity.parseIntField(iconMarginField, iconMarginDefault);
			final int dockMargin = MainActivity.parseIntField(dockMarginField, dockMarginDefault);
			final SharedPreferences.Editor editor = activity.getPrefs().edit();
			activity.putIntPref(editor, "DockItemCount", activity.dockItemCount);
			activity.putIntPref(editor, "IconSize", iconSize);
			activity.putIntPref(editor, "IconMargin", iconMargin);
			activity.putIntPref(editor, "DockMargin", dockMargin);
			// The preferences are committed before the dock is rebuilt.
			editor.commit();
			activity.dismissDialog(activity.currentDialog, null);
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.dockLayout.getLayoutParams();
			// The dock is 16 taller than the icon size, so a 48 icon gives a dock 64 high.
			layoutParams.height = iconSize + 16;
			layoutParams.bottomMargin = dockMargin;
			// Old views are cleared first so addNavigationKeys does not add to existing ones.
			activity.dockLayout.removeAllViews();
			activity.addNavigationKeys(iconSize, iconMargin);
			if (activity.showDock) {
				// Hiding then showing the dock makes it lay out again with the new parameters.
				activity.dockLayout.setVisibility(View.GONE);
				activity.dockLayout.setVisibility(View.VISIBLE);
			}
		}
	}
}
