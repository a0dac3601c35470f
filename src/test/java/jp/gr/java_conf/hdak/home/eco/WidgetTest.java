/*
 * Drives MainActivity under Robolectric through the widget lifecycle: picking and binding a widget
 * from a long press or the menu, an optional configure step, the per-widget dialog menu, and the
 * touch handling of the widget host view. Each test starts from an empty or pre-stored layout
 * using the helpers statically imported from HomeHost, then checks the indexed preference keys,
 * such as WidgetId0 and ItemCount, that the activity writes back. The result of each started
 * activity is sent back with receiveResult on the intent captured just before, so every step
 * relies on the one before it having started an activity.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Returns the first TouchWidgetHostView found inside the widget view at the given position in
     * widgetViews.
     */
    private static TouchWidgetHostView hostView(MainActivity activity, int index) {
        return find(activity.widgetViews.get(index), TouchWidgetHostView.class).get(0);
    }

    @Test
    public void longPressOnEmptySpaceAddsAWidgetAtTheTouchPoint() {
        MainActivity activity = start();
        View dummy = activity.findViewById(R.id.dummy);
        // The down event must come before the long click so that the activity knows the touch
        // point. The widget is then centred on it: at x 150 with a stored width w, WidgetX0 is 150
        // - w/2.
        dummy.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 200));
        dummy.performLongClick();

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.appwidget.action.APPWIDGET_PICK", pick.getAction());
        int id = pick.getIntExtra("appWidgetId", -1);
        bindWidget(id, "Clock");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("appWidgetId", id));

        assertEquals(1, prefs().getInt("ItemCount", 0));
        assertEquals(id, prefs().getInt("WidgetId0", -1));
        assertEquals("Clock", prefs().getString("WidgetLabel0", null));
        int width = prefs().getInt("WidgetWidth0", 0);
        assertTrue(width > 0);
        assertEquals(150 - width / 2, prefs().getInt("WidgetX0", -1));
        assertEquals(1, activity.mainWindow.getChildCount());
        assertEquals(id, hostView(activity, 0).getAppWidgetId());
    }

    @Test
    public void menuAddWidgetGoesThroughTheConfigureStep() {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new RoboMenuItem(10));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        int id = pick.getIntExtra("appWidgetId", -1);
        // Binding a provider that has a configure component makes the activity launch that
        // component first. ItemCount therefore stays 0 until the configure result arrives.
        bindWidget(id, "Notes").configure = new ComponentName("com.example.clock", "com.example.clock.Setup");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("appWidgetId", id));
        Intent configure = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.example.clock.Setup", configure.getComponent().getClassName());
        assertEquals(0, prefs().getInt("ItemCount", 0));
        shadowOf(activity).receiveResult(configure, Activity.RESULT_OK, new Intent().putExtra("appWidgetId", id));
        assertEquals(1, prefs().getInt("ItemCount", 0));
        // A widget added from the menu has no touch point, so it is placed at y 0.
        assertEquals(0, prefs().getInt("WidgetY0", -1)); // at the top of the screen
    }

    @Test
    public void widgetMenuMovesPinsSendsBackAndRemoves() {
        storeWidget(0, 7, 10, 10);
        storeWidget(1, 8, 150, 10);
        MainActivity activity = start();
        assertEquals(2, activity.mainWindow.getChildCount());
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        // Item 3's submenu lists the widgets by label. Menu id 12 reaches the widget stored at
        // index 1, and id 11 the one at index 0.
        assertEquals("Widget8", menu.getItem(3).getSubMenu().findItem(12).getTitle().toString()); // Manage widgets

        activity.onOptionsItemSelected(new RoboMenuItem(12)); // the second widget
        List<String> rows = rows(dialog());
        assertEquals(5, rows.size());
        clickRow(0);
        Intent select = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectPositionActivity.class.getName(), select.getComponent().getClassName());
        assertEquals(8, select.getIntExtra("ID", -1));
        Intent result = new Intent().putExtra("X", 30).putExtra("Y", 40)
                .putExtra("Width", 200).putExtra("Height", 120).putExtra("Orientation", 1);
        shadowOf(activity).receiveResult(select, Activity.RESULT_OK, result);
        assertEquals(30, prefs().getInt("WidgetX1", -1));
        assertEquals(200, prefs().getInt("WidgetWidth1", -1));

        // After the horizontal scroll, pinning stores x relative to the scroll offset: 30 minus 50
        // gives -20.
        activity.scrollView.scrollToHorizontal(50);
        activity.onOptionsItemSelected(new RoboMenuItem(12));
        clickRow(3); // pin
        assertTrue(prefs().getBoolean("WidgetRelative1", false));
        assertEquals(30 - 50, prefs().getInt("WidgetX1", -1));

        activity.onOptionsItemSelected(new RoboMenuItem(12));
        clickRow(4); // size updates off
        assertFalse(prefs().getBoolean("WidgetUpdatedSize1", true));

        activity.onOptionsItemSelected(new RoboMenuItem(12));
        // Sending a widget to back swaps the stored order, so widget 8 moves to index 0 and widget
        // 7 to index 1.
        clickRow(2); // send to back
        assertEquals(8, prefs().getInt("WidgetId0", -1));
        assertEquals(7, prefs().getInt("WidgetId1", -1));

        // After the swap, id 11 now addresses widget 8. Removing it leaves widget 7 alone at index
        // 0.
        activity.onOptionsItemSelected(new RoboMenuItem(11));
        clickRow(1); // remove, then confirm
        assertEquals(activity.getString(R.string.del_widget), title(dialog()).toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, prefs().getInt("ItemCount", 0));
        assertEquals(7, prefs().getInt("WidgetId0", -1));
        assertEquals(1, activity.widgetViews.size());
    }

    @Test
    public void hostViewReportsTouchesAndLongPressAndShowsTheErrorLayout() {
        storeWidget(0, 7, 10, 10);
        MainActivity activity = start();
        TouchWidgetHostView view = hostView(activity, 0);

        // A down event is not intercepted, but it records touchStartX. Idling past the long-press
        // timeout then opens the widget menu, which is titled with the widget label.
        assertFalse(view.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20)));
        assertEquals(20f, activity.touchStartX, 0f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        assertEquals("Widget7", title(dialog()).toString()); // the widget menu
        // The up event that follows a long press is intercepted so that the widget does not also
        // take it as a click. Only this one event is intercepted.
        assertTrue(view.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, 20, 20))); // taken once

        // A swipe that starts on the widget runs the home layer's swipe commands on release.
        prefs().edit().putString("SwipeUpCommand", "HideDock").commit();
        // The command sets are reloaded so that the newly stored SwipeUpCommand takes effect. A
        // move from y 300 to 100 is an upward swipe, and HideDock clears ShowDock.
        activity.loadCommandSets();
        view.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 300));
        view.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 20, 200));
        view.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, 20, 100));
        assertFalse(prefs().getBoolean("ShowDock", true));

        // The error view is what the host view shows when the widget cannot be displayed.
        TextView error = (TextView) view.getErrorView();
        assertEquals(activity.getString(R.string.widget_err), error.getText().toString());
    }
}
