/*
 * Tests the dock without the certificate. The Preferences dock menu hides the icons or the whole
 * dock. The layout dialog picks an odd icon count and applies it only on OK, or refuses a count
 * that does not fit. Dock slots launch their stored shortcut, open the picker when empty, and
 * delete on a long press. Each test starts MainActivity through HomeHost and checks the stored
 * keys and the dock's child views.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DockTest {

    /**
     * Returns the dialog's plain buttons. Check boxes and other CompoundButtons also extend
     * Button, so they are removed. In the layout dialog, index 0 is then the count picker and
     * index 1 is OK.
     */
    private static List<Button> buttons(AlertDialog dialog) {
        List<Button> buttons = find(shadowOf(dialog).getView(), Button.class);
        buttons.removeIf(b -> b instanceof android.widget.CompoundButton);
        return buttons;
    }

    @Test
    public void dockMenuTogglesTheDockAndItsSwipes() {
        // Preferences row 2 is the dock menu.
        MainActivity activity = openPreferences(2);
        AlertDialog dock = dialog();
        // Row 0 clears ShowDock, which hides the dock's icons; the first child turns INVISIBLE
        // while the dock layout itself stays visible.
        clickRow(dock, 0);
        assertFalse(prefs().getBoolean("ShowDock", true));
        assertEquals(View.INVISIBLE, activity.dockLayout.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, activity.dockLayout.getVisibility());
        // Row 2 clears ToggleDock, and that hides the whole dock layout.
        clickRow(dock, 2);
        assertFalse(prefs().getBoolean("ToggleDock", true));
        assertEquals(View.INVISIBLE, activity.dockLayout.getVisibility());
    }

    @Test
    public void dockLayoutPicksAnOddCountStoresItAndRebuildsTheDock() {
        MainActivity activity = openPreferences(2);
        clickRow(1);
        AlertDialog layout = dialog();
        List<EditText> fields = find(shadowOf(layout).getView(), EditText.class);
        assertFalse(fields.get(0).isEnabled()); // icon size: certified only
        buttons(layout).get(0).performClick();
        // The count picker offers only the odd counts 1, 3 and 5.
        assertEquals(List.of("1", "3", "5"), rows(dialog()));
        clickRow(2);
        // Picking row 2 sets the button's text to 5 but saves nothing, so dockItemCount stays at 3
        // until OK.
        assertEquals("5", buttons(layout).get(0).getText().toString());
        assertEquals(3, activity.dockItemCount); // not applied before OK

        // OK stores the count, rebuilds the dock with five children and dismisses the dialog.
        buttons(layout).get(1).performClick();
        assertEquals(5, prefs().getInt("DockItemCount", -1));
        assertEquals(5, activity.dockItemCount);
        assertEquals(5, activity.dockLayout.getChildCount());
        assertFalse(layout.isShowing());
    }

    @Test
    public void dockLayoutRefusesACountThatDoesNotFit() {
        MainActivity activity = openPreferences(2);
        clickRow(1);
        AlertDialog layout = dialog();
        buttons(layout).get(0).performClick();
        clickRow(2); // 5 fit with the current margin
        // With a 60 margin, five icons no longer fit. OK then shows the layout toast, stores
        // nothing, keeps three icons and leaves the dialog open for another try.
        find(shadowOf(layout).getView(), EditText.class).get(1).setText("60"); // icon margin
        buttons(layout).get(1).performClick();
        assertEquals(activity.getString(R.string.msg_dock_layout), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("DockItemCount"));
        assertEquals(3, activity.dockLayout.getChildCount());
        assertTrue(layout.isShowing());
    }

    @Test
    public void dockIconLaunchesItsShortcutOrOpensThePickerAndLongPressDeletes() {
        Intent mail = new Intent(Intent.ACTION_MAIN).setClassName("com.example.mail", "com.example.mail.Inbox");
        prefs().edit().putString("UriCenterkey", mail.toUri(Intent.URI_INTENT_SCHEME)).commit();
        MainActivity activity = start();
        ImageView center = (ImageView) activity.dockLayout.getChildAt(0);
        // A click on a filled slot launches its stored intent as a new task.
        center.performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(mail.getComponent(), launched.getComponent());
        assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ImageView left = (ImageView) activity.dockLayout.getChildAt(1); // an empty slot
        left.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        // Answering the picker with a create-shortcut intent makes the activity ask that activity
        // for a shortcut.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A shortcut that gives only an icon resource.
        Intent shortcut = new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, mail)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, R.drawable.image_selected));
        // The shortcut's target is stored under the slot's key in intent URI form. Its icon, built
        // from the icon resource, is saved as UriLeftkey.png.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shortcut);
        assertEquals(mail.toUri(Intent.URI_INTENT_SCHEME), prefs().getString("UriLeftkey", null));
        assertNotNull(left.getDrawable());
        assertTrue(activity.getFileStreamPath("UriLeftkey.png").exists());

        // A long press on a filled slot offers select and delete; delete removes the slot's stored
        // key.
        center.performLongClick();
        assertEquals(List.of(activity.getString(R.string.sel_shortcut), activity.getString(R.string.del_shortcut)), rows(dialog()));
        clickRow(1);
        assertFalse(prefs().contains("UriCenterkey"));
    }
}
