/*
 * Tests the app's smaller entry points. AppPicker turns a picked launcher activity into a shortcut
 * result with a scaled icon. AccSetupActivity opens the accessibility settings or just finishes.
 * PushKeyService performs the recent-apps action for MainActivity once connected. DummyActivity
 * finishes as soon as it is created. NATIVE graphics mode gives bitmaps real pixels, so icon sizes
 * and colours can be read back.
 */
package jp.gr.java_conf.hdak.home.eco;

import static jp.gr.java_conf.hdak.home.eco.HomeHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntryPointsTest {

    @Test
    public void appPickerReturnsAShortcutWithTheIconScaledTo96dp() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.mail", "com.example.mail.Inbox");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.mail";
        info.activityInfo.name = "com.example.mail.Inbox";
        info.activityInfo.nonLocalizedLabel = "Mail";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.mail";
        // The package manager resolves the launcher intent to an activity labelled Mail, and that
        // label becomes the shortcut name.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launch, info);
        GradientDrawable icon = new GradientDrawable(); // not a bitmap, as adaptive icons aren't
        icon.setColor(0xFF2196F3);
        // The drawable is twice as wide as it is high, so after scaling the width meets the limit
        // and the height is half of it.
        icon.setSize(256, 128);
        shadowOf(app().getPackageManager()).setUnbadgedApplicationIcon("com.example.mail", icon);

        AppPicker picker = Robolectric.buildActivity(AppPicker.class).create().get();
        // On create, AppPicker starts the system activity picker for a result straight away.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, launch);

        Intent shortcut = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("Mail", shortcut.getCharSequenceExtra(Intent.EXTRA_SHORTCUT_NAME).toString());
        assertEquals(launch.getComponent(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent());
        Bitmap bitmap = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
        // The limit is 96 dp in pixels; at density 1.0 the 256 by 128 icon scales to 96 by 48,
        // keeping its ratio.
        int limit = (int) (96 * picker.getResources().getDisplayMetrics().density);
        assertEquals(limit, bitmap.getWidth());
        assertEquals(limit / 2, bitmap.getHeight());
        // A pixel near the corner keeps the drawable's fill colour through drawing and scaling.
        assertEquals(0xFF2196F3, bitmap.getPixel(1, 1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void accessibilitySetupOpensTheSettingsOrFinishes() {
        // setup() runs the activity through resume, so its dialog is already showing.
        AccSetupActivity setup = Robolectric.buildActivity(AccSetupActivity.class).setup().get();
        // The positive button opens the accessibility settings as a new task and finishes the
        // activity.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(setup).getNextStartedActivity();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.getAction());
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(setup.isFinishing());

        AccSetupActivity cancelled = Robolectric.buildActivity(AccSetupActivity.class).setup().get();
        // The negative button starts nothing but still finishes the activity.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void recentAppsGoThroughTheConnectedAccessibilityService() {
        PushKeyService service = Robolectric.setupService(PushKeyService.class);
        // Called by hand here; afterwards MainActivity can reach the service, and onDestroy clears
        // the instance again.
        service.onServiceConnected(); // the accessibility framework's part
        prefs().edit().putString("TapCommand", "OpenRecentApps").commit();
        MainActivity activity = start();
        swipe(activity.findViewById(R.id.dummy), 100, 100, 100, 100);
        // 3 is AccessibilityService.GLOBAL_ACTION_RECENTS. With the service connected, no activity
        // is started, whereas without it the setup screen opens.
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(3));
        assertNull(shadowOf(activity).getNextStartedActivity());
        service.onDestroy();
        assertNull(PushKeyService.getInstance());
    }

    @Test
    public void dummyActivityFinishesAtOnce() {
        assertTrue(Robolectric.buildActivity(DummyActivity.class).create().get().isFinishing());
    }
}
