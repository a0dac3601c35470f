/*
 * Deletes a command entry on a long press in the command list; row 0 is never removed. In widget
 * setup mode, the entry is removed from the selected WidgetConfig's uri, command and label lists.
 * Otherwise, the numbered preference keys under targetFunction are shifted down. In both modes the
 * edits are committed and loadCommandSets reloads the lists.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

final class WidgetItemLongClickListener implements AdapterView.OnItemLongClickListener {
	private final MainActivity activity;

	WidgetItemLongClickListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		if (position > 0) {
			final SharedPreferences prefs = activity.getPrefs();
			final SharedPreferences.Editor editor = prefs.edit();
			if (activity.widgetSetup) {
				final WidgetConfig widget = activity.widgetList.get(activity.widgetIndex);
				// The three lists are kept in step, so row position maps to list index position -
				// 1.
				widget.uris.remove(position - 1);
				widget.commands.remove(position - 1);
				widget.labels.remove(position - 1);
				if (widget.commandCount > 1) {
					widget.commandCount--;
				} else {
					widget.commandCount = 1;
					widget.uris.add("");
					widget.commands.add("None");
					widget.labels.add(activity.getString(R.string.command_none));
					widget.focusable = false;
				}
				widget.save(editor, activity.widgetIndex);
			} else {
				// The first entry lives under the bare keys, so deleting row 1 copies entry 2's
				// values into them.
				if (position == 1) {
					editor.putString(activity.targetFunction, prefs.getString(activity.targetFunction + "2", ""));
					editor.putString(activity.targetFunction + "Command", prefs.getString(activity.targetFunction + "Command2", "None"));
					editor.putString(activity.targetFunction + "Label", prefs.getString(activity.targetFunction + "Label2", activity.getString(R.string.command_none)));
				}
				final int count = prefs.getInt(activity.targetFunction + "Count", 1);
				if (count > 1) {
					editor.putInt(activity.targetFunction + "Count", count - 1);
					// Shifts each entry after the deleted row down by one; with count 3 and row 2
					// deleted, entry 3 moves to 2, and the old 3 is removed below.
					for (int i = position; i < count; ++i) {
						editor.putString(activity.targetFunction + Integer.toString(i), prefs.getString(activity.targetFunction + Integer.toString(i + 1), ""));
						editor.putString(activity.targetFunction + "Command" + Integer.toString(i), prefs.getString(activity.targetFunction + "Command" + Integer.toString(i + 1), "None"));
						editor.putString(activity.targetFunction + "Label" + Integer.toString(i), prefs.getString(activity.targetFunction + "Label" + Integer.toString(i + 1), activity.getString(R.string.command_none)));
					}
				} else {
					// With only one entry stored, nothing is shifted; the action dialog closes and
					// the key commands reload instead.
					activity.manageActionDialog.dismiss();
					activity.loadKeyCommands();
				}
				// The highest numbered slot is removed in both branches, since its contents have
				// either moved down or been deleted.
				editor.remove(activity.targetFunction + Integer.toString(count));
				editor.remove(activity.targetFunction + "Command" + Integer.toString(count));
				editor.remove(activity.targetFunction + "Label" + Integer.toString(count));
			}
			editor.commit();
			activity.loadCommandSets();
		}
		return true;
	}
}
