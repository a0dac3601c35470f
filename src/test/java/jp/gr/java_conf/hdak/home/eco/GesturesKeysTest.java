/*
 * Drives MainActivity's gesture and key bindings. Commands are stored under tap, swipe and key
 * preference names, then run by real touches on the dummy view and the dock, and by key events
 * sent through the window. Their effects are read back from the scroll position, the ShowDock and
 * HideStatusBar preferences and the activities started. commandsDoTheirWork reloads the command
 * sets after each change so one running activity can try a series of tap commands. The last test
 * covers focus mode across focusable widgets.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GesturesKeysTest {
    /**
     * The launcher target used by the Tap shortcut and by the dock's left slot.
     */
    private static final Intent MAIL = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox");

    /** A key press, held for the given number of repeats, through the window. */
    private static void key(MainActivity activity, int keyCode, int repeats) {
        // Sends downs with repeat counts 0 to repeats. With repeats of 2 there are three downs,
        // which the Long bindings below show counts as a long press.
        for (int i = 0; i <= repeats; i++) {
            activity.getWindow().injectInputEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, i));
        }
        // A single up ends the press, and idle() runs whatever the key handling posted.
        activity.getWindow().injectInputEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0));
        idle();
    }

    @Test
    public void tapSwipesAndDockSwipesRunTheirCommands() {
        // ScrollTo followed by a number scrolls the scroll view to that x, which the test reads
        // back from getScrollX.
        prefs().edit().putString("TapCommand", "ToggleStatusBar")
                .putString("SwipeLeftCommand", "ScrollTo150").putString("SwipeRightCommand", "ScrollTo20")
                .putString("SwipeUpCommand", "HideDock").commit();
        MainActivity activity = start();
        View dummy = activity.findViewById(R.id.dummy);

        swipe(dummy, 100, 100, 100, 100);
        assertTrue(prefs().getBoolean("HideStatusBar", false));
        // A mostly horizontal move from x 250 to 50 is a left swipe, and the reverse below is a
        // right swipe; a move from y 300 to 100 is an up swipe.
        swipe(dummy, 250, 200, 50, 220);
        assertEquals(150, activity.scrollView.getScrollX());
        swipe(dummy, 50, 200, 250, 180);
        assertEquals(20, activity.scrollView.getScrollX());
        swipe(dummy, 100, 300, 110, 100);
        assertFalse(prefs().getBoolean("ShowDock", true));
        // Swipe down opens the notifications by default: fullscreen is cleared for the panel.
        swipe(dummy, 100, 100, 100, 300);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Dock swipes: up shows the dock, left goes to the right end by default.
        swipe(activity.dockLayout, 100, 400, 100, 300);
        assertTrue(prefs().getBoolean("ShowDock", false));
    }

    @Test
    public void commandsDoTheirWork() {
        prefs().edit().putString("Tap", MAIL.toUri(Intent.URI_INTENT_SCHEME)).commit();
        MainActivity activity = start();
        View dummy = activity.findViewById(R.id.dummy);
        // The Right commands should land one screen width in: the start asked for a wallpaper
        // twice the screen width, so the right end is one screen over.
        int screen = activity.getScreenWidth();
        String[][] steps = {
                {"ToRightNext", "scroll", String.valueOf(screen)},
                {"ToLeftNext", "scroll", "0"},
                {"ToRight", "scroll", String.valueOf(screen)},
                {"ToLeft", "scroll", "0"},
                {"ToggleDock", "dock", "false"},
                {"ShowDock", "dock", "true"},
                {"NOP", "dock", "true"},
        };
        for (String[] step : steps) {
            // Each step stores a tap command and reloads the command sets so the running activity
            // picks it up. It then taps and checks either the scroll or ShowDock.
            prefs().edit().putString("TapCommand", step[0]).commit();
            activity.loadCommandSets();
            swipe(dummy, 100, 100, 100, 100);
            // A smooth scroll moves as the window draws its frames.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            // The window is drawn once into a throwaway bitmap of its size so the smooth scroll
            // reaches its final position.
            View window = activity.getWindow().getDecorView();
            window.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888)));
            if (step[1].equals("scroll")) {
                assertEquals(step[0], Integer.parseInt(step[2]), activity.scrollView.getScrollX());
            } else {
                // NOP leaves ShowDock at the true left by the step before it.
                assertEquals(step[0], Boolean.parseBoolean(step[2]), prefs().getBoolean("ShowDock", false));
            }
        }

        // LaunchSortcutSwipe launches the intent stored under the Tap key.
        prefs().edit().putString("TapCommand", "LaunchSortcutSwipe").commit();
        activity.loadCommandSets();
        swipe(dummy, 100, 100, 100, 100);
        assertEquals(MAIL.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());

        prefs().edit().putString("TapCommand", "AddWidget").commit();
        activity.loadCommandSets();
        swipe(dummy, 100, 100, 100, 100);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Without the accessibility service connected, OpenRecentApps opens AccSetupActivity
        // instead.
        prefs().edit().putString("TapCommand", "OpenRecentApps").commit();
        activity.loadCommandSets();
        swipe(dummy, 100, 100, 100, 100);
        assertEquals(AccSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Restart finishes the activity and kills its own process.
        prefs().edit().putString("TapCommand", "Restart").commit();
        activity.loadCommandSets();
        swipe(dummy, 100, 100, 100, 100);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void keysRunTheirCommandsAndSoftKeysLaunchDockShortcuts() {
        // Key commands are stored under Uri, the key's name and Command, with Long before Command
        // for a held key. UriLeftkey fills the dock's left slot, which the left soft key launches.
        prefs().edit().putString("UriDpadLeftCommand", "ScrollTo60").putString("UriDelCommand", "HideDock")
                .putString("UriDelLongCommand", "ShowDock").putString("UriSearchCommand", "ScrollTo30")
                .putString("UriMenuLongCommand", "ToggleStatusBar").putString("UriBackLongCommand", "ScrollTo90")
                .putString("UriLeftkey", MAIL.toUri(Intent.URI_INTENT_SCHEME)).commit();
        MainActivity activity = start();

        key(activity, KeyEvent.KEYCODE_DPAD_LEFT, 0);
        assertEquals(60, activity.scrollView.getScrollX());
        key(activity, KeyEvent.KEYCODE_DEL, 0);
        assertFalse(prefs().getBoolean("ShowDock", true));
        // Held, DEL runs its long binding, ShowDock, instead of HideDock.
        key(activity, KeyEvent.KEYCODE_DEL, 2);
        assertTrue(prefs().getBoolean("ShowDock", false));
        key(activity, KeyEvent.KEYCODE_SEARCH, 0);
        assertEquals(30, activity.scrollView.getScrollX());
        key(activity, KeyEvent.KEYCODE_MENU, 2);
        assertTrue(prefs().getBoolean("HideStatusBar", false));
        key(activity, KeyEvent.KEYCODE_BACK, 2);
        assertEquals(90, activity.scrollView.getScrollX());
        // Back with nothing bound opens the recent apps, which first asks for the service.
        key(activity, KeyEvent.KEYCODE_BACK, 0);
        assertEquals(AccSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        key(activity, KeyEvent.KEYCODE_SOFT_LEFT, 0);
        assertEquals(MAIL.getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER, 0); // nothing stored: the picker opens
        assertEquals(Intent.ACTION_PICK_ACTIVITY, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void focusModeMovesFocusBetweenWidgetsAndBackOrEndCallLeavesIt() {
        // Two widgets marked focusable, so focus mode has views to move between.
        WidgetConfig first = storeWidget(0, 7, 10, 10);
        WidgetConfig second = storeWidget(1, 8, 150, 10);
        for (int i = 0; i < 2; i++) {
            prefs().edit().putBoolean("WidgetFocusable" + i, true).commit();
        }
        MainActivity activity = start();
        View root = activity.findViewById(R.id.layoutRoot);

        key(activity, KeyEvent.KEYCODE_DPAD_UP, 0); // EnterFocusMode by default
        // Focus mode puts a background on the root layout and gives focus to one of the widget
        // views.
        assertNotNull(root.getBackground());
        View focused = root.findFocus();
        assertTrue(activity.widgetViews.contains(focused));
        // DPAD_RIGHT moves focus to a different widget view.
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT, 0);
        assertNotSame(focused, root.findFocus());
        assertTrue(activity.widgetViews.contains(root.findFocus()));

        key(activity, KeyEvent.KEYCODE_BACK, 0);
        // In focus mode, Back only clears the background.
        assertNull(root.getBackground());
        assertNull(shadowOf(activity).getNextStartedActivity()); // leaving focus mode only
        key(activity, KeyEvent.KEYCODE_DPAD_UP, 0);
        // End Call leaves focus mode the same way.
        key(activity, KeyEvent.KEYCODE_ENDCALL, 0);
        assertNull(root.getBackground());
    }
}
