/*
 * Checks the rules under MainActivity's jobs: swipe detection and its threshold, the dock size
 * limit, how picked actions are stored, how deleting from a manage list renumbers them,
 * WidgetConfig's save, load and remove, and the separate landscape keys. Most tests seed
 * preferences, start the activity, call its methods or dispatch touches and dialog clicks, then
 * read the results back from preferences. Numbered entries follow one pattern. The first entry
 * uses the bare key, and entry n from 2 upward appends n, with a Count key holding how many
 * entries there are.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void handleSwipeTakesTheLargerAxisOverTheThresholdOncePerGestureAndSkipsAfterCancel() {
        // Each direction gets a ScrollTo command whose number becomes the scroll position, so the
        // scroll shows which swipe fired.
        prefs().edit().putString("SwipeUpCommand", "ScrollTo10").putString("SwipeLeftCommand", "ScrollTo20")
                .putString("SwipeDownCommand", "ScrollTo30").commit();
        MainActivity activity = start();
        View dummy = activity.findViewById(R.id.dummy);
        swipe(dummy, 200, 300, 140, 180); // dx -60, dy -120: up wins
        assertEquals(10, activity.scrollView.getScrollX());
        swipe(dummy, 200, 300, 120, 300); // exactly the threshold of 80: no swipe
        assertEquals(10, activity.scrollView.getScrollX());
        // Here dx is -81 and dy is 10: left is the larger axis and just over 80, so ScrollTo20
        // runs.
        swipe(dummy, 200, 300, 119, 310);
        assertEquals(20, activity.scrollView.getScrollX());

        // A second dispatch in the same gesture (a widget's two handlers) runs nothing.
        activity.scrollView.scrollToHorizontal(0);
        // The down goes through the view to record the start point; handleSwipe is then called
        // directly with an up 200 px lower, so the first call reports a swipe.
        dummy.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        MotionEvent up = touch(MotionEvent.ACTION_UP, 100, 300);
        assertTrue(activity.handleSwipe(up));
        assertFalse(activity.handleSwipe(up));

        // A cancelled touch on a dock icon skips exactly the next swipe.
        activity.dockLayout.getChildAt(0).dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 0));
        activity.scrollView.scrollToHorizontal(0);
        // This 200 px upward swipe is the one skipped after the cancel, so the scroll stays at 0;
        // the identical swipe after it runs ScrollTo10.
        swipe(dummy, 200, 300, 200, 100);
        assertEquals(0, activity.scrollView.getScrollX());
        swipe(dummy, 200, 300, 200, 100);
        assertEquals(10, activity.scrollView.getScrollX());
    }

    @Test
    public void maxDockItemsIsOddAndCappedAtFiveUncertified() {
        MainActivity activity = start();
        EditText margin = new EditText(activity);
        EditText size = new EditText(activity);
        int width = activity.getScreenWidth();
        margin.setText("0");
        size.setText(String.valueOf(width / 4)); // (w/2 - w/8) / (w/4) = 1 each side: 3
        assertEquals(3, activity.computeMaxDockItems(margin, 8, size, 48));
        size.setText("10");
        // A size of 10 with no extra would fit far more items, but without certification the
        // result is capped at five.
        assertEquals(5, activity.computeMaxDockItems(margin, 0, size, 48));
        activity.certified = true;
        // Certification lifts the cap: half the width less 5, divided by the size, doubled, plus
        // the centre item. For a width of 320 that is (160 - 5) / 10 = 15, and 15 * 2 + 1 = 31,
        // always odd.
        assertEquals((width / 2 - 5) / 10 * 2 + 1, activity.computeMaxDockItems(margin, 0, size, 48));
    }

    @Test
    public void pickedCommandsAndShortcutsAppendOrReplaceUnderTheirSuffix() {
        MainActivity activity = start();
        activity.targetFunction = "SwipeUp";
        activity.showActionPicker(false, 0); // append: Count 2, suffix 2
        clickRow(activity.getString(R.string.hide_dock));
        activity.showActionPicker(false, 1); // replace 1: the base keys
        clickRow(activity.getString(R.string.show_dock));
        activity.showActionPicker(false, 2); // replace n: suffix n
        clickRow(activity.getString(R.string.toggle_dock));
        // The count stays 2. Replacing 1 wrote ShowDock over the base key, and replacing 2 wrote
        // ToggleDock over suffix 2, the slot where the appended HideDock had gone.
        assertEquals(2, prefs().getInt("SwipeUpCount", 0));
        assertEquals("ShowDock", prefs().getString("SwipeUpCommand", null));
        assertEquals("ToggleDock", prefs().getString("SwipeUpCommand2", null));

        Intent mail = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox");
        // Each case is {position passed to showActionPicker, expected key suffix}: 0 appends as
        // entry 3, 1 replaces the base key, and 3 replaces the entry just appended.
        String[][] cases = {{"0", "3"}, {"1", ""}, {"3", "3"}};
        for (String[] c : cases) {
            activity.showActionPicker(false, Integer.parseInt(c[0]));
            clickRow(activity.getString(R.string.launch_scut));
            // Launching a shortcut takes two results in turn: an activity pick, answered with a
            // CREATE_SHORTCUT intent, then the shortcut request, answered with the target intent
            // and its name.
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT));
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(Intent.EXTRA_SHORTCUT_INTENT, mail).putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail" + c[0]));
            assertEquals("Mail" + c[0], prefs().getString("SwipeUpLabel" + c[1], null));
            assertEquals("LaunchSortcutSwipe", prefs().getString("SwipeUpCommand" + c[1], null));
        }
        // Only the append raised the count, from 2 to 3; the later replace of entry 3 overwrote
        // its label with Mail3.
        assertEquals(3, prefs().getInt("SwipeUpCount", 0));
        assertEquals("Mail3", prefs().getString("SwipeUpLabel3", null));
    }

    @Test
    public void deletingAManageListRowShiftsTheLaterEntriesDown() {
        certify();
        // Four entries are seeded, the first under the bare keys and the rest under suffixes 2 to
        // 4, each label equal to its command.
        SharedPreferences.Editor editor = prefs().edit().putInt("SwipeUpCount", 4);
        String[] commands = {"ShowDock", "HideDock", "ToggleDock", "ToLeft"};
        for (int i = 0; i < 4; i++) {
            String suffix = i == 0 ? "" : String.valueOf(i + 1);
            editor.putString("SwipeUpCommand" + suffix, commands[i]).putString("SwipeUpLabel" + suffix, commands[i]);
        }
        editor.commit();
        MainActivity activity = start();
        activity.targetFunction = "SwipeUp";
        activity.showManageActionDialog(false);
        ListView list = list(dialog());
        // The add-new row sits at position 0, so row 4 is ToLeft and row 2 is HideDock. Deleting
        // the last row and then a middle row shifts ToggleDock down to suffix 2.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 4, 4); // the last row
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2); // a middle row
        assertEquals(2, prefs().getInt("SwipeUpCount", 0));
        assertEquals("ShowDock", prefs().getString("SwipeUpCommand", null));
        assertEquals("ToggleDock", prefs().getString("SwipeUpCommand2", null));
        assertFalse(prefs().contains("SwipeUpCommand3"));
        assertEquals(List.of(activity.getString(R.string.add_new), "ShowDock", "ToggleDock"), rows(dialog()));
    }

    @Test
    public void widgetConfigRoundTripsItsKeysAndRemovesThemAll() {
        // Every field gets a distinct value, so any two keys swapped on load would show in the
        // list comparisons.
        WidgetConfig widget = new WidgetConfig(app().getResources());
        widget.appWidgetId = 42;
        widget.label = "Clock";
        widget.portraitX = 1;
        widget.portraitY = 2;
        widget.portraitWidth = 3;
        widget.portraitHeight = 4;
        widget.landscapeX = 5;
        widget.landscapeY = 6;
        widget.landscapeWidth = 7;
        widget.landscapeHeight = 8;
        widget.updateSize = false;
        widget.blockTouch = true;
        widget.pinned = true;
        widget.focusable = true;
        // The command list starts with one element, which set(0) replaces; the second command, uri
        // and label are appended, and commandCount is set to 2 to match.
        widget.commands.set(0, "ToLeft");
        widget.commands.add("ToRight");
        widget.uris.add("");
        widget.labels.add("Right");
        widget.commandCount = 2;
        SharedPreferences.Editor editor = prefs().edit();
        // Saved under widget index 3. As WidgetId3, WidgetLandX3 and UriWidget3Command2 show, the
        // index follows the key name and the command number follows Command.
        widget.save(editor, 3);
        editor.commit();
        assertEquals(42, prefs().getInt("WidgetId3", 0));
        assertEquals(5, prefs().getInt("WidgetLandX3", 0));
        assertEquals("ToRight", prefs().getString("UriWidget3Command2", null));

        WidgetConfig loaded = WidgetConfig.load(app().getResources(), prefs(), 3);
        assertEquals(List.of(42, 1, 2, 3, 4, 5, 6, 7, 8, 2), List.of(loaded.appWidgetId, loaded.portraitX, loaded.portraitY,
                loaded.portraitWidth, loaded.portraitHeight, loaded.landscapeX, loaded.landscapeY,
                loaded.landscapeWidth, loaded.landscapeHeight, loaded.commandCount));
        assertEquals(List.of(false, true, true, true), List.of(loaded.updateSize, loaded.blockTouch, loaded.pinned, loaded.focusable));
        assertEquals("Clock", loaded.label);
        assertEquals(List.of("ToLeft", "ToRight"), loaded.commands);
        assertEquals("Right", loaded.labels.get(1));

        editor = prefs().edit();
        WidgetConfig.remove(prefs(), editor, 3);
        editor.commit();
        // The test starts with empty preferences, so an empty key set proves that remove deletes
        // every key save wrote.
        assertEquals(new ArrayList<String>(), new ArrayList<>(prefs().getAll().keySet()));
    }

    @Test
    public void aWidgetsLaterShortcutKeepsItsOwnKeyBesideWidgetTwelveAndLaunches() {
        certify();
        storeWidget(0, 7, 10, 10);
        WidgetConfig one = storeWidget(1, 8, 150, 10);
        Intent mail = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox");
        one.commands.set(0, "NOP");
        one.commands.add("LaunchSortcutSwipe");
        one.uris.add(mail.toUri(Intent.URI_INTENT_SCHEME));
        one.labels.add("Mail");
        one.commandCount = 2;
        // Widget 12 holds a marker uri. It is read back after widget 1's save and again after
        // widget 1's removal, so widget 1's second-shortcut keys never overwrite or delete widget
        // 12's.
        WidgetConfig twelve = new WidgetConfig(app().getResources());
        twelve.uris.set(0, "twelve");
        SharedPreferences.Editor editor = prefs().edit();
        one.save(editor, 1);
        twelve.save(editor, 12);
        editor.commit();
        assertEquals("twelve", WidgetConfig.load(app().getResources(), prefs(), 12).uris.get(0));

        MainActivity activity = start();
        // Widget 1's first command is NOP; the click still reaches the stored shortcut, which
        // starts the mail component.
        find(activity.widgetViews.get(1), TouchWidgetHostView.class).get(0).performClick();
        assertEquals(mail.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());

        editor = prefs().edit();
        WidgetConfig.remove(prefs(), editor, 1);
        editor.commit();
        assertEquals("twelve", WidgetConfig.load(app().getResources(), prefs(), 12).uris.get(0));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeKeepsItsOwnDockAndScrollValues() {
        // ScrollX and ScrollXLand get different values, so a restored 70 proves the landscape key
        // is the one read.
        prefs().edit().putInt("ScrollXLand", 70).putInt("ScrollX", 10).putInt("DockItemCountLand", 5).commit();
        MainActivity activity = start();
        assertEquals(70, activity.scrollView.getScrollX());
        assertEquals(5, activity.dockLayout.getChildCount());
        // Menu item 2, then row 0, then row 4 reach the save-scroll row, and the saved value lands
        // only under the Land key.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        clickRow(0);
        clickRow(4); // save the scroll position
        assertEquals(70, prefs().getInt("ScrollXSavedLand", 0));
        assertFalse(prefs().contains("ScrollXSaved"));
    }
}
