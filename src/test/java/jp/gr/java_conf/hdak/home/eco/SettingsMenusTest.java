/*
 * Walks the settings dialogs reached from MainActivity's preference pages: the Screen page, the
 * Keys list, the tap-and-swipe list and the swipe sensitivity field. Each step clicks a dialog row
 * or button, then checks the stored preference and its effect on the activity. The effect may be
 * the requested orientation, the window flags, a row's new text or the live swipe threshold. Rows
 * are clicked on the dialog that stays open, so its text can be read again after a nested picker
 * closes.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenusTest {

    @Test
    public void screenMenuStoresAndAppliesItsSettings() {
        MainActivity activity = openPreferences(0);
        AlertDialog screen = dialog();
        // Row 0 opens an orientation picker; Portrait stores 1 and requests orientation 1 at once.
        clickRow(screen, 0);
        clickRow(activity.getString(R.string.portrait));
        assertEquals(1, prefs().getInt("ScreenOrientation", -1));
        assertEquals(1, activity.getRequestedOrientation());

        // Hiding the status bar sets FLAG_FULLSCREEN on the window and turns row 1's text into the
        // show_stbar string.
        clickRow(screen, 1);
        assertTrue(prefs().getBoolean("HideStatusBar", false));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(activity.getString(R.string.show_stbar), rows(screen).get(1));

        clickRow(screen, 3);
        assertTrue(prefs().getBoolean("ScrollEnabled", false));
        // The scroll is moved to 90 first, so row 4's save has a value other than the default to
        // store.
        activity.scrollView.scrollToHorizontal(90);
        clickRow(screen, 4);
        assertEquals(90, prefs().getInt("ScrollXSaved", -1));
        clickRow(screen, 5);
        assertTrue(prefs().getBoolean("LockItem", false));

        // Uncertified, the wallpaper row hands over to the system wallpaper picker.
        clickRow(screen, 2);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysDialogStoresThePickedCommandAndShowsItsLabel() {
        MainActivity activity = openPreferences(1);
        clickRow(0); // Keys
        AlertDialog keys = dialog();
        // The Keys dialog has 16 rows; row 0's text becomes the key name, " : " and the label of
        // the picked command.
        assertEquals(16, rows(keys).size());
        clickRow(keys, 0); // Home
        clickRow(activity.getString(R.string.hide_dock));
        assertEquals("HideDock", prefs().getString("UriHomekeyCommand", null));
        assertEquals("Home : " + activity.getString(R.string.hide_dock), rows(keys).get(0));
    }

    @Test
    public void swipeDialogLaunchShortcutStoresThePickedShortcut() {
        MainActivity activity = openPreferences(1);
        clickRow(1); // Tap and swipe
        AlertDialog swipes = dialog();
        // The d_tap row is not in this list.
        assertFalse(rows(swipes).toString().contains(activity.getString(R.string.d_tap)));
        clickRow(swipes, 0); // Tap
        clickRow(activity.getString(R.string.launch_scut));

        ComponentName picker = new ComponentName(PKG, PKG + ".AppPicker");
        PackageManager pm = activity.getPackageManager();
        // The app's own AppPicker component is enabled while a shortcut is picked, and is disabled
        // again after a pause and resume.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(picker));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT).setComponent(picker);
        // Answering the pick with a CREATE_SHORTCUT intent aimed at the picker makes the activity
        // start that component to get the shortcut.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, create);

        Intent shortcutRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(picker, shortcutRequest.getComponent());
        Intent launch = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox");
        Intent shortcut = new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, "Mail");
        shadowOf(activity).receiveResult(shortcutRequest, Activity.RESULT_OK, shortcut);

        // TapCommand holds the command, while the bare Tap key holds the shortcut's intent as an
        // intent-scheme URI.
        assertEquals("LaunchSortcutSwipe", prefs().getString("TapCommand", null));
        assertEquals(launch.toUri(Intent.URI_INTENT_SCHEME), prefs().getString("Tap", null));
        assertTrue(rows(swipes).get(0).endsWith(" : Mail"));
        controller.pause();
        controller.resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(picker));
    }

    @Test
    public void swipeSensitivityStoresTheDistanceAndAnEmptyFieldKeepsIt() {
        MainActivity activity = openPreferences(1);
        AlertDialog actions = dialog();
        // First 120 is stored; then an empty field is submitted, and both the stored 120 and the
        // live threshold stay.
        for (String typed : new String[] {"120", ""}) {
            clickRow(actions, 2);
            find(shadowOf(dialog()).getView(), EditText.class).get(0).setText(typed);
            press(dialog(), AlertDialog.BUTTON_POSITIVE);
            assertEquals(120, prefs().getInt("DistanceY", -1));
            assertEquals(120, activity.swipeThreshold);
        }
    }
}
