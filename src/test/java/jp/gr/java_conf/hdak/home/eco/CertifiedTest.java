/*
 * Checks the features that depend on the certificate package. Without the package, settings saved
 * for more are cut back at start: a seven-icon dock becomes five, and a swipe runs only its first
 * command. The gesture list also loses rows. With HomeHost.certify called first, the tests drive
 * command lists, double and long taps, the wallpaper size dialog, custom dock icons and widget
 * actions through the real dialogs and touches. Preferences written before start() are what
 * MainActivity loads, and dialog() always reads the latest dialog shown.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** The jobs behind the certificate check, and the check refusing them without the certificate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CertifiedTest {

    /**
     * Reads the flag that ToggleStatusBar flips. A missing key reads as false, so a command that
     * never ran reads as not hidden.
     */
    private static boolean statusBarHidden() {
        return prefs().getBoolean("HideStatusBar", false);
    }

    @Test
    public void withoutTheCertificateTheCheckRefuses() {
        // Seven dock icons and a two-command swipe-down list are stored before start, so the start
        // itself has to cut them back to what an uncertified run allows.
        prefs().edit().putInt("DockItemCount", 7).putString("SwipeDownCommand", "HideDock")
                .putString("SwipeDownCommand2", "ToggleStatusBar").putInt("SwipeDownCount", 2).commit();
        MainActivity activity = start();
        // The count comes back as five in the stored preference and in the rebuilt dock's children
        // alike.
        assertEquals(5, prefs().getInt("DockItemCount", -1));
        assertEquals(5, activity.dockLayout.getChildCount());
        // A straight downward swipe on the dummy view: HideDock, the first command, runs and
        // ToggleStatusBar, the second, does not.
        swipe(activity.findViewById(R.id.dummy), 100, 100, 100, 300);
        assertFalse(prefs().getBoolean("ShowDock", true));
        assertFalse(statusBarHidden()); // only the first command of the list ran

        // Options item 2 opens Preferences, and row 1 followed by row 1 reaches the gesture list.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        clickRow(1);
        clickRow(1);
        assertFalse(rows(dialog()).contains(activity.getString(R.string.d_tap) + " : " + activity.getString(R.string.command_none)));
        // Nine rows, two fewer than the eleven of the certified list checked below.
        assertEquals(9, rows(dialog()).size());
    }

    @Test
    public void manageListAddsReplacesAndDeletesCommandsAndAllOfThemRun() {
        // Installs the certificate package before the activity starts, so the certified paths are
        // open for the whole test.
        certify();
        MainActivity activity = openPreferences(1);
        clickRow(1);
        AlertDialog swipes = dialog();
        assertEquals(11, rows(swipes).size()); // with double and long tap
        clickRow(swipes, 4); // swipe down: bound to the notifications by default
        AlertDialog manage = dialog();
        // A command list starts with the add row, followed by one row per bound command; only the
        // default notifications command is bound here.
        assertEquals(List.of(activity.getString(R.string.add_new), activity.getString(R.string.exp_notify)), rows(manage));

        // Adding appends: the count goes from one to two and the new command lands in the suffixed
        // key, SwipeDownCommand2.
        clickRow(manage, 0);
        clickRow(activity.getString(R.string.hide_dock));
        assertEquals(2, prefs().getInt("SwipeDownCount", 0));
        assertEquals("HideDock", prefs().getString("SwipeDownCommand2", null));
        // Clicking a command row replaces that command in place; row 1 is the first command,
        // stored under the unsuffixed key.
        clickRow(manage, 1);
        clickRow(activity.getString(R.string.toggle_sbar));
        assertEquals("ToggleStatusBar", prefs().getString("SwipeDownCommand", null));
        // The add row plus two commands.
        assertEquals(3, rows(manage).size());

        // One swipe down now runs both commands, so the status bar and the dock are both hidden.
        swipe(activity.findViewById(R.id.dummy), 100, 100, 100, 300);
        assertTrue(statusBarHidden());
        assertFalse(prefs().getBoolean("ShowDock", true));

        ListView list = list(manage);
        // A long click on row 1 deletes the first command and the rest shift down: HideDock moves
        // from SwipeDownCommand2 to SwipeDownCommand, and the second key is removed.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(1, prefs().getInt("SwipeDownCount", 0));
        assertEquals("HideDock", prefs().getString("SwipeDownCommand", null));
        assertFalse(prefs().contains("SwipeDownCommand2"));
        assertEquals(2, rows(manage).size());
    }

    @Test
    public void doubleTapLongTapPrefsCommandAndHelp() {
        certify();
        // A double tap is bound to Prefs and a single tap to HideDock, so the two outcomes can be
        // told apart.
        prefs().edit().putString("DTapCommand", "Prefs").putString("TapCommand", "HideDock").commit();
        MainActivity activity = start();
        View dummy = activity.findViewById(R.id.dummy);
        // Two taps 150 ms apart, each held 50 ms, form a double tap; idle() then runs the handling
        // posted to the main looper.
        long t = SystemClock.uptimeMillis();
        dummy.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        dummy.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        dummy.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        dummy.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        idle();
        assertEquals(activity.getString(R.string.preferences), title(dialog()).toString());
        assertTrue(activity.showDock); // the single tap waits for no second tap

        // A single tap, sent as a swipe that does not move.
        swipe(dummy, 100, 100, 100, 100);
        // Advancing the main looper by a full second runs anything the tap handling posted with a
        // delay, before the dock is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(prefs().getBoolean("ShowDock", true));

        dummy.performLongClick(); // long tap: AddWidget by default
        // The long tap starts the system widget picker for a result.
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        activity.onOptionsItemSelected(new RoboMenuItem(3)); // Help opens the help page at once
        assertEquals(activity.getString(R.string.uri_help), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void wallpaperDialogStoresTheWidthAndRestoreFlag() {
        certify();
        // Preferences row 0, then row 2 of the list it opens, shows the wallpaper dialog.
        MainActivity activity = openPreferences(0);
        clickRow(2);
        AlertDialog wallpaper = dialog();
        View content = shadowOf(wallpaper).getView();
        // The field starts at 2, the multiple that HomeHost.start suggested as the desired width
        // (twice the screen width).
        assertEquals("2", find(content, EditText.class).get(0).getText().toString());
        find(content, EditText.class).get(0).setText("3");
        find(content, CheckBox.class).get(0).setChecked(true);
        List<Button> buttons = find(content, Button.class);
        // CheckBox extends Button, so it is dropped to leave the two dialog buttons: index 0 is
        // Select and index 1 is OK.
        buttons.removeIf(b -> b instanceof CheckBox);
        find(content, EditText.class).get(0).setText("");
        buttons.get(1).performClick(); // OK with an empty field keeps the current size
        assertFalse(prefs().contains("ScreenW"));
        find(content, EditText.class).get(0).setText("3");
        buttons.get(1).performClick(); // OK
        int w = activity.getScreenWidth();
        int h = activity.getScreenHeight();
        // The width is stored as the multiple times the shorter screen side, and the height as the
        // longer side. For example, on a 320 by 470 screen a multiple of 3 stores 960 and 470.
        assertEquals(3 * Math.min(w, h), prefs().getInt("ScreenW", 0));
        assertEquals(Math.max(w, h), prefs().getInt("ScreenH", 0));
        assertTrue(prefs().getBoolean("RestoreDim", false));
        // The same width also reaches WallpaperManager as the desired minimum width.
        assertEquals(3 * Math.min(w, h), WallpaperManager.getInstance(activity).getDesiredMinimumWidth());
        // OK leaves the activity running; Select, below, finishes it.
        assertFalse(activity.isFinishing());

        find(content, EditText.class).get(0).setText("");
        buttons.get(0).performClick(); // Select: an empty field keeps the size, then the picker opens
        assertEquals(3 * Math.min(w, h), prefs().getInt("ScreenW", 0));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dockIconChangesToAnImageOrAnIconPackIcon() throws Exception {
        certify();
        Intent mail = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox");
        // The centre dock slot is filled by storing a launcher intent, in intent URI form, under
        // UriCenterkey.
        prefs().edit().putString("UriCenterkey", mail.toUri(Intent.URI_INTENT_SCHEME)).commit();
        MainActivity activity = start();
        ImageView center = (ImageView) activity.dockLayout.getChildAt(0);

        // A long press on a filled slot offers three rows; row 2 leads to the icon choice, where
        // row 0 is an image and row 1 an icon pack.
        center.performLongClick();
        assertEquals(3, rows(dialog()).size());
        clickRow(2);
        clickRow(0); // image
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A 400 by 200 red PNG is written to the cache and handed back as the chooser's result.
        File png = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.RED);
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) center.getDrawable()).getBitmap();
        // The shown icon is scaled so its width is 48 dp in pixels; at density 1.0 the 400-pixel
        // width shrinks to 48.
        int max = (int) (48 * activity.getResources().getDisplayMetrics().density);
        assertEquals(max, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(1, 1));
        // The custom icon is also saved among the app's files, named after the slot's key.
        assertTrue(activity.getFileStreamPath("UriCenterkey.png").exists());

        center.performLongClick();
        clickRow(2);
        clickRow(1); // icon pack
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap packIcon = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        packIcon.eraseColor(Color.BLUE);
        // The icon pack answers with the bitmap in the "icon" extra, and that bitmap replaces the
        // image.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("icon", packIcon));
        shown = ((android.graphics.drawable.BitmapDrawable) center.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(1, 1));
    }

    @Test
    public void widgetActionBlockTouchAndSendToBackOrBackward() {
        certify();
        // Three widgets: ids 7, 8 and 9 at indexes 0, 1 and 2. The third sits below the first, at
        // (10, 150), and is 100 by 80.
        storeWidget(0, 7, 10, 10);
        storeWidget(1, 8, 150, 10);
        storeWidget(2, 9, 10, 150);
        MainActivity activity = start();

        // Options item 13 opens a seven-row list, and its row 6 sets WidgetAction2, the flag
        // stored for the widget at index 2.
        activity.onOptionsItemSelected(new RoboMenuItem(13));
        assertEquals(7, rows(dialog()).size());
        clickRow(6); // block touch
        assertTrue(prefs().getBoolean("WidgetAction2", false));
        TouchWidgetHostView view = find(activity.widgetViews.get(2), TouchWidgetHostView.class).get(0);
        // The point (20, 160) falls inside the third widget, and with touch blocked its host view
        // intercepts the release.
        view.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 160));
        assertTrue(view.onInterceptTouchEvent(touch(MotionEvent.ACTION_UP, 20, 160)));

        activity.onOptionsItemSelected(new RoboMenuItem(13));
        clickRow(5); // widget action: the widget's own command list
        clickRow(activity.getString(R.string.widget_backward));
        // The command stored is SendBackward followed by the widget's id, 9.
        assertEquals("SendBackward9", prefs().getString("UriWidget2Command", null));
        find(activity.widgetViews.get(2), TouchWidgetHostView.class).get(0).performClick();
        // Sending backward swaps index 2 with index 1, so ids 8 and 9 trade places.
        assertEquals(9, prefs().getInt("WidgetId1", -1));
        assertEquals(8, prefs().getInt("WidgetId2", -1));

        activity.onOptionsItemSelected(new RoboMenuItem(12));
        clickRow(5);
        // Options item 12, row 5, now opens a command list, because the widget has a command
        // bound.
        AlertDialog manage = dialog(); // the widget has a command now: its list
        clickRow(manage, 1);
        clickRow(activity.getString(R.string.widget_back));
        find(activity.widgetViews.get(1), TouchWidgetHostView.class).get(0).performClick();
        // Starting from 7, 9, 8, sending widget 9 (now at index 1) to the back puts it at index 0
        // and shifts the others up, giving 9, 7, 8.
        assertEquals(List.of(9, 7, 8), List.of(prefs().getInt("WidgetId0", -1),
                prefs().getInt("WidgetId1", -1), prefs().getInt("WidgetId2", -1)));
    }
}
