/*
 * Drives MainActivity under Robolectric through startup, the options menu, the preference dialogs,
 * pause and resume, and new intents. Each test checks the results through stored preferences,
 * started activities and services, and shown dialogs. Preferences are seeded before start where a
 * test needs them, because the activity reads them while starting, as the restored scroll of 120
 * shows. After a recreate, the test refreshes its activity reference from the controller.
 * Robolectric shadows read back the started and stopped intents in the order they were queued.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void startBuildsTheDockLoadsWidgetsAndRestoresTheScroll() {
        // Seeded before start, so the view must come back at 120 rather than at its initial place.
        prefs().edit().putInt("ScrollX", 120).commit();
        MainActivity activity = start();
        assertNotNull(activity.findViewById(R.id.mainWindow));
        // No dock count is stored, and the dock comes up with three children.
        assertEquals(3, activity.dockLayout.getChildCount());
        assertEquals(120, activity.scrollView.getScrollX());
    }

    @Test
    public void optionsMenuListsItsItemsAndRunsThem() {
        MainActivity activity = start();
        RoboMenu menu = new RoboMenu(activity);
        // onPrepareOptionsMenu fills the RoboMenu directly, so items 1, 2, 3 and 10 are looked up
        // by id with no real menu inflated.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(activity.getString(R.string.preferences), menu.findItem(2).getTitle().toString());
        assertNotNull(menu.findItem(1));
        assertNotNull(menu.findItem(10));
        assertNotNull(menu.findItem(3));

        // Item 1 hands over to the system settings screen, which shows up as the action of the
        // next started activity.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Item 2 starts no activity but opens a dialog titled with the preferences string.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(activity.getString(R.string.preferences), title(dialog()).toString());

        // Uncertified, Help offers Help and Donate; Help opens the help page.
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(2, rows(dialog()).size());
        clickRow(0);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getString(R.string.uri_help), help.getDataString());
        // Help is reopened before Donate is chosen, so the second row is picked from a fresh
        // dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        clickRow(1); // Donate: the certificate's store page
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("id=jp.gr.java_conf.hdak.certificate.home"));
        // Choosing Donate finishes the home activity as well as starting the store page.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferenceDialogsReopenAfterRecreationAndLongBackClearsThem() {
        // Opening the Screen page sets both setupHome and setupScreen, the flags under which its
        // dialog comes back after recreation.
        MainActivity activity = openPreferences(0); // Screen
        assertTrue(prefs().getBoolean("setupHome", false));
        assertTrue(prefs().getBoolean("setupScreen", false));

        // Recreation replaces the activity, so the Screen dialog is expected again, titled from
        // the new activity's strings.
        controller.recreate();
        activity = controller.get();
        assertEquals(activity.getString(R.string.screen), title(dialog()).toString());

        AlertDialog screen = dialog();
        // A back key with a repeat count of 1 is the long press: it clears both flags and
        // dismisses the dialog.
        screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1));
        assertFalse(prefs().getBoolean("setupHome", true));
        assertFalse(prefs().getBoolean("setupScreen", true));
        assertFalse(screen.isShowing());
    }

    @Test
    public void keepInMemoryRunsTheServiceWhilePaused() {
        // On the Other page, the first check box stores keepInMemory and the second button
        // confirms and closes the dialog.
        MainActivity activity = openPreferences(3); // Other
        AlertDialog other = dialog();
        find(shadowOf(other).getView(), android.widget.CheckBox.class).get(0).setChecked(true);
        find(shadowOf(other).getView(), android.widget.Button.class).get(1).performClick(); // OK
        assertTrue(prefs().getBoolean("keepInMemory", false));
        assertFalse(other.isShowing());

        // With keepInMemory set, pausing starts PerceptibleService and resuming stops it, read
        // from the shadow's started and stopped service queues.
        controller.pause();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PerceptibleService.class.getName(), started.getComponent().getClassName());
        controller.resume();
        Intent stopped = shadowOf(activity).getNextStoppedService();
        assertEquals(PerceptibleService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void homeKeyRunsTheHomeCommandsAndHomeCategoryStartsDummy() {
        // A plain MAIN intent returns to ScrollXSaved, not ScrollX; the view is moved to 0 first
        // so that the jump to 200 shows.
        prefs().edit().putInt("ScrollXSaved", 200).commit();
        MainActivity activity = start();
        activity.scrollView.scrollToHorizontal(0);
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        assertEquals(200, activity.scrollView.getScrollX());

        // With CATEGORY_HOME added, the same intent instead starts DummyActivity.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        controller.newIntent(home);
        Intent dummy = shadowOf(activity).getNextStartedActivity();
        assertEquals(DummyActivity.class.getName(), dummy.getComponent().getClassName());
    }
}
