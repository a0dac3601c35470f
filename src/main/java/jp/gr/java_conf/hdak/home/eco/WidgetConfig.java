/*
 * Keeps one hosted widget's portrait and landscape size and offset, its flags and a list of
 * commands, stored in SharedPreferences under keys that end in a slot number. The resource
 * constructor makes a fresh config with one placeholder command. load rebuilds a config from the
 * stored keys, save queues all fields into an Editor that the caller supplies, and remove queues
 * deletion of the same keys. The uris, commands and labels lists are parallel, and commandCount
 * tells save and load how many of their entries to store or read back.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;

final class WidgetConfig implements Serializable {
	String label = "";
	int appWidgetId;
	int portraitWidth;
	int portraitHeight;
	int portraitX = 0;
	int portraitY = 0;
	int landscapeWidth;
	int landscapeHeight;
	int landscapeX = 0;
	int landscapeY = 0;
	boolean updateSize = true;
	boolean blockTouch = false;
	boolean focusable = false;
	/**
	 * Number of entries in the three lists that are stored. Entry 0 uses the unsuffixed keys, and
	 * each later entry uses a numeric suffix, so the value 1 means only the unsuffixed keys are
	 * used.
	 */
	int commandCount = 1;
	boolean pinned = false;
	/**
	 * Parallel to commands and labels: index i in each of the three lists describes the same
	 * command.
	 */
	ArrayList<String> uris;
	ArrayList<String> commands;
	ArrayList<String> labels;
	int orientation;

	public WidgetConfig(Resources resources) {
		uris = new ArrayList<String>();
		commands = new ArrayList<String>();
		labels = new ArrayList<String>();

		// One placeholder entry keeps index 0 present, matching commandCount 1, so save
		// can always read get(0).
		uris.add("");
		// The literal "None" matches the default that load uses when a command key is missing, so
		// a saved placeholder and a missing key read back the same way.
		commands.add("None");
		labels.add(resources.getString(R.string.command_none));
	}

	/**
	 * Used only by load, which assigns all three lists itself.
	 */
	private WidgetConfig() {
	}

	/**
	 * Builds a config from the keys written by save for slot count. Missing keys fall
	 * back to zero, false, empty or "None" defaults.
	 */
	static WidgetConfig load(Resources resources, SharedPreferences pref, int count) {
		// The lists stay null here until the end of this method assigns them, and nothing in
		// between reads them.
		WidgetConfig widgetConfig = new WidgetConfig();

		widgetConfig.label = pref.getString(String.format("WidgetLabel%d", count), "");
		widgetConfig.appWidgetId = pref.getInt(String.format("WidgetId%d", count), 0);
		widgetConfig.portraitWidth = pref.getInt(String.format("WidgetWidth%d", count), 0);
		widgetConfig.portraitHeight = pref.getInt(String.format("WidgetHeight%d", count), 0);
		widgetConfig.portraitX = pref.getInt(String.format("WidgetX%d", count), 0);
		widgetConfig.portraitY = pref.getInt(String.format("WidgetY%d", count), 0);
		widgetConfig.landscapeWidth = pref.getInt(String.format("WidgetLandWidth%d", count), 0);
		widgetConfig.landscapeHeight = pref.getInt(String.format("WidgetLandHeight%d", count), 0);
		widgetConfig.landscapeX = pref.getInt(String.format("WidgetLandX%d", count), 0);
		widgetConfig.landscapeY = pref.getInt(String.format("WidgetLandY%d", count), 0);
		// A missing key loads as false, whereas a new config starts with updateSize true.
		widgetConfig.updateSize = pref.getBoolean(String.format("WidgetUpdatedSize%d", count), false);
		widgetConfig.blockTouch = pref.getBoolean(String.format("WidgetAction%d", count), false);
		widgetConfig.focusable = pref.getBoolean(String.format("WidgetFocusable%d", count), false);
		widgetConfig.pinned = pref.getBoolean(String.format("WidgetRelative%d", count), false);
		// When the key is missing this is 1, so the loop below reads nothing more. A stored 0 or a
		// negative value also skips the loop, but entry 0 is still added, so the lists end up one
		// item longer than commandCount. A stored 3 reads suffixes 2 and 3 and gives lists of size
		// 3.
		widgetConfig.commandCount = pref.getInt(String.format("UriWidget%d", count) + "Count", 1);
		ArrayList<String> uris = new ArrayList<String>();
		ArrayList<String> commands = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();
		uris.add(pref.getString(String.format("UriWidget%d", count), ""));
		commands.add(pref.getString(String.format("UriWidget%d", count) + "Command", "None"));
		labels.add(pref.getString(String.format("UriWidget%d", count) + "Label", resources
				.getString(R.string.command_none)));
		// Mirrors the loop in save: index 1 reads suffix 2, so the lists end up in the order they
		// were saved.
		for (int uriIndex = 1; uriIndex < widgetConfig.commandCount; uriIndex++) {
			uris.add(pref.getString(String.format("UriWidget%d", count) + "Uri" + Integer.toString(uriIndex + 1), ""));
			commands.add(pref.getString(
					String.format("UriWidget%d", count) + "Command" + Integer.toString(uriIndex + 1), "None"));
			labels.add(pref.getString(String.format("UriWidget%d", count) + "Label" + Integer.toString(uriIndex + 1),
					resources.getString(R.string.command_none)));
		}
		// Swaps in the fully built lists, so each list has an entry 0 plus one entry for each
		// index from 1 to commandCount - 1.
		widgetConfig.uris = uris;
		widgetConfig.commands = commands;
		widgetConfig.labels = labels;

		return widgetConfig;
	}

	/**
	 * Writes into the caller's editor without committing, so the caller decides when to apply. The
	 * key names must match load and remove exactly.
	 */
	public final void save(Editor editor, int count) {
		editor.putString(String.format("WidgetLabel%d", count), label);
		editor.putInt(String.format("WidgetId%d", count), appWidgetId);
		editor.putInt(String.format("WidgetWidth%d", count), portraitWidth);
		editor.putInt(String.format("WidgetHeight%d", count), portraitHeight);
		editor.putInt(String.format("WidgetX%d", count), portraitX);
		editor.putInt(String.format("WidgetY%d", count), portraitY);
		editor.putInt(String.format("WidgetLandWidth%d", count), landscapeWidth);
		editor.putInt(String.format("WidgetLandHeight%d", count), landscapeHeight);
		editor.putInt(String.format("WidgetLandX%d", count), landscapeX);
		editor.putInt(String.format("WidgetLandY%d", count), landscapeY);
		editor.putBoolean(String.format("WidgetUpdatedSize%d", count), updateSize);
		editor.putBoolean(String.format("WidgetAction%d", count), blockTouch);
		editor.putBoolean(String.format("WidgetFocusable%d", count), focusable);
		editor.putBoolean(String.format("WidgetRelative%d", count), pinned);
		// remove reads this Count key to learn how many suffixed entry keys exist, so it must be
		// written whenever the lists are.
		editor.putInt(String.format("UriWidget%d", count) + "Count", commandCount);
		editor.putString(String.format("UriWidget%d", count), uris.get(0));
		editor.putString(String.format("UriWidget%d", count) + "Command", commands.get(0));
		editor.putString(String.format("UriWidget%d", count) + "Label", labels.get(0));
		// Entry 0 was written under the unsuffixed keys; entry i is written with suffix i + 1. For
		// widget 3, index 1 goes to UriWidget3Uri2, UriWidget3Command2 and UriWidget3Label2, apart
		// from widget 32's UriWidget32. Each list must hold at least commandCount items or get()
		// throws; items past commandCount are not written.
		for (int uriIndex = 1; uriIndex < commandCount; uriIndex++) {
			editor.putString(String.format("UriWidget%d", count) + "Uri" + Integer.toString(uriIndex + 1), uris.get(uriIndex));
			editor.putString(String.format("UriWidget%d", count) + "Command" + Integer.toString(uriIndex + 1),
					commands.get(uriIndex));
			editor.putString(String.format("UriWidget%d", count) + "Label" + Integer.toString(uriIndex + 1),
					labels.get(uriIndex));
		}
	}

	/**
	 * Queues deletion of every key that save writes for this slot. The caller must apply or commit
	 * the editor. The entry count comes from pref, not from the editor, so edits pending in the
	 * same editor are not seen: after a save that has not been applied, remove uses the old stored
	 * count.
	 */
	static void remove(SharedPreferences pref, Editor editor, int count) {
		editor.remove(String.format("WidgetLabel%d", count));
		editor.remove(String.format("WidgetId%d", count));
		editor.remove(String.format("WidgetWidth%d", count));
		editor.remove(String.format("WidgetHeight%d", count));
		editor.remove(String.format("WidgetX%d", count));
		editor.remove(String.format("WidgetY%d", count));
		editor.remove(String.format("WidgetLandWidth%d", count));
		editor.remove(String.format("WidgetLandHeight%d", count));
		editor.remove(String.format("WidgetLandX%d", count));
		editor.remove(String.format("WidgetLandY%d", count));
		editor.remove(String.format("WidgetUpdatedSize%d", count));
		editor.remove(String.format("WidgetAction%d", count));
		editor.remove(String.format("WidgetFocusable%d", count));
		editor.remove(String.format("WidgetRelative%d", count));
		// With no stored Count this defaults to 1, so only the unsuffixed entry keys are removed.
		// A stored 3 makes the loop remove suffixes 2 and 3. Because the value is read from pref,
		// queuing the removal of Count on the next line does not change it.
		int countUri = pref.getInt(String.format("UriWidget%d", count) + "Count", 1);
		editor.remove(String.format("UriWidget%d", count) + "Count");
		editor.remove(String.format("UriWidget%d", count));
		editor.remove(String.format("UriWidget%d", count) + "Command");
		editor.remove(String.format("UriWidget%d", count) + "Label");
		// Same suffix rule as save and load: j is a 0-based index, and the key suffix is j + 1.
		for (int j = 1; j < countUri; j++) {
			editor.remove(String.format("UriWidget%d", count) + "Uri" + Integer.toString(j + 1));
			editor.remove(String.format("UriWidget%d", count) + "Command" + Integer.toString(j + 1));
			editor.remove(String.format("UriWidget%d", count) + "Label" + Integer.toString(j + 1));
		}
	}
}
