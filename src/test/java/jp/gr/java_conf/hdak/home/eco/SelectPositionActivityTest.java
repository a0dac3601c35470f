/*
 * Starts SelectPositionActivity as the home screen does for one widget, then moves or resizes its
 * frame by touches, keys and dialogs. Each test checks the X, Y, Width and Height it returns with
 * RESULT_OK before finishing. A drag that starts inside the frame moves it, while one that starts
 * on the window outside changes its size and leaves the activity running. A grid stored through
 * the grid dialog snaps key steps and touch moves to its cell size. A grid height of 0 leaves
 * vertical moves unsnapped.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectPositionActivityTest {

    /** Started as MainActivity starts it for a widget at 20,30 of 100 x 100 px. */
    private static SelectPositionActivity open() {
        Intent intent = new Intent(app(), SelectPositionActivity.class)
                .putExtra("Location", new int[] {20, 30, 100, 100}).putExtra("ID", 7).putExtra("Orientation", 1);
        // setup() runs create, start and resume, so the views exist before any touch is
        // dispatched.
        return Robolectric.buildActivity(SelectPositionActivity.class, intent).setup().get();
    }

    private static void assertResult(Activity activity, int x, int y, int w, int h) {
        // Each -1 default makes a missing extra fail the comparison, since no expected value here
        // is negative.
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(List.of(x, y, w, h), List.of(result.getIntExtra("X", -1), result.getIntExtra("Y", -1),
                result.getIntExtra("Width", -1), result.getIntExtra("Height", -1)));
        assertTrue(activity.isFinishing());
    }

    /** Types the grid's width and height into the grid dialog and presses OK. */
    private static void setGrid(SelectPositionActivity activity, String width, String height) {
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        List<EditText> grid = find(shadowOf(dialog()).getView(), EditText.class);
        grid.get(0).setText(width);
        grid.get(1).setText(height);
        // The positive button stores the grid, as the GridWidth preference confirms, before any
        // move is snapped.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void dragMovesTheFrameAndReturnsItsPlace() {
        SelectPositionActivity activity = open();
        // The drag of 20,40 inside the frame moves it from 20,30 to 40,70 and leaves its size as
        // it was.
        swipe(activity.widgetView, 50, 50, 70, 90);
        assertResult(activity, 40, 70, 100, 100);
    }

    @Test
    public void dragOutsideTheFrameResizesItDownTo48dp() {
        SelectPositionActivity activity = open();
        View outside = activity.mainWindow;
        // Starting outside the frame, a drag of +30,+20 grows 100 x 100 to 130 x 120.
        swipe(outside, 200, 300, 230, 320);
        assertEquals(130, activity.widgetWidth);
        assertEquals(120, activity.widgetHeight);
        assertFalse(activity.isFinishing());

        // 48 dp converted to px with the display density is the smallest size a drag may leave.
        int min = (int) (48 * activity.getResources().getDisplayMetrics().density);
        // From 130 x 120, the drag subtracts exactly enough to reach the minimum on both axes.
        swipe(outside, 200, 300, 200 - (130 - min), 300 - (120 - min)); // exactly the minimum
        assertEquals(min, activity.widgetWidth);
        swipe(outside, 200, 300, 199, 300); // one px below it is refused
        assertEquals(min, activity.widgetWidth);
    }

    @Test
    public void gridDialogSnapsKeysAndTouchesAndPositionDialogReturnsTheTypedFrame() {
        SelectPositionActivity activity = open();
        setGrid(activity, "16", "12");
        assertEquals(16, prefs().getInt("GridWidth", 1));

        // A right key moves the left edge one cell, 20 + 16 = 36; a down key then moves the top
        // one cell, 30 + 12 = 42.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(36, activity.left);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(42, activity.top);
        // Touches snap to the grid: 50,50 and 75,70 become 48,48 and 64,60.
        activity.widgetView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 50));
        activity.widgetView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 75, 70));
        // The move of 25,20 snaps to 16,12, one cell in each direction.
        assertEquals(36 + 16, activity.left);
        assertEquals(42 + 12, activity.top);

        // Item 1 opens the position dialog, whose four fields take X, Y, width and height in that
        // order.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        List<EditText> fields = find(shadowOf(dialog()).getView(), EditText.class);
        String[] typed = {"5", "6", "150", "90"};
        for (int i = 0; i < 4; i++) {
            fields.get(i).setText(typed[i]);
        }
        find(shadowOf(dialog()).getView(), CheckBox.class).get(0).setChecked(true);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertResult(activity, 5, 6, 150, 90);
    }

    @Test
    public void aGridWithNoHeightSnapsTouchesOnlyAcross() {
        SelectPositionActivity activity = open();
        setGrid(activity, "16", "0");
        swipe(activity.widgetView, 50, 50, 75, 70);
        // With a 16 by 0 grid, dx 25 snaps to 16 but dy 20 stays 20, giving 36,50.
        assertResult(activity, 20 + 16, 30 + 20, 100, 100);
    }

    @Test
    public void centreKeyReturnsThePlace() {
        SelectPositionActivity activity = open();
        // A centre key returns the frame where it stands.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertResult(activity, 20, 30, 100, 100);
    }
}
