package jp.gr.java_conf.hdak.home.eco;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: the start, the certificate package, dialogs and touches. */
final class HomeHost {
    static final String PKG = "jp.gr.java_conf.hdak.home.eco";
    static ActivityController<MainActivity> controller;

    private HomeHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Starts the home screen, for StartHome and the tests: a device reports a desired wallpaper size
     * (twice the screen's width by its height), then the window gets focus.
     */
    static MainActivity start() {
        int w = app().getResources().getDisplayMetrics().widthPixels;
        int h = app().getResources().getDisplayMetrics().heightPixels;
        // A desired width of twice the screen, which the wallpaper dialog shows as the multiple 2.
        WallpaperManager.getInstance(app()).suggestDesiredDimensions(w * 2, h);
        controller = Robolectric.buildActivity(MainActivity.class);
        controller.create().start().resume().visible();
        // Focus comes last, as on a device, and idle then runs whatever the start posted.
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /** Starts the home screen and picks a row of the Preferences menu (options item 2). */
    static MainActivity openPreferences(int row) {
        MainActivity activity = start();
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(2));
        clickRow(row);
        return activity;
    }

    /**
     * Installs a certificate package that answers the certification action with the app's own
     * signature, as the paid key does on a device.
     */
    static void certify() {
        // Any signature serves, as long as the app and the certificate package carry the same one.
        Signature signature = new Signature("0102030405");
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        pm.getInternalMutablePackageInfo(PKG).signatures = new Signature[] {signature};
        PackageInfo cert = new PackageInfo();
        cert.packageName = "jp.gr.java_conf.hdak.certificate.home";
        cert.versionCode = 41;
        cert.signatures = new Signature[] {signature};
        cert.applicationInfo = new ApplicationInfo();
        cert.applicationInfo.packageName = cert.packageName;
        pm.installPackage(cert);
        ComponentName key = new ComponentName(cert.packageName, cert.packageName + ".Key");
        pm.addActivityIfNotPresent(key);
        IntentFilter filter = new IntentFilter("jp.gr.java_conf.hdak.home.CERTIFICATION");
        // Implicit activity intents carry CATEGORY_DEFAULT, so the filter needs it to match the
        // certification action.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(key, filter);
    }

    /** A widget provider bound to the id, as the system widget picker leaves it. */
    static AppWidgetProviderInfo bindWidget(int appWidgetId, String label) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName("com.example.clock", "com.example.clock.Widget");
        // The provider's minimum size, 100 by 100.
        info.minWidth = 100;
        info.minHeight = 100;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = info.provider.getPackageName();
        info.providerInfo.name = info.provider.getClassName();
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(app()));
        widgets.addBoundWidget(appWidgetId, info);
        return info;
    }

    /** Stores a placed widget as the add-widget flow leaves it, with its provider bound. */
    static WidgetConfig storeWidget(int index, int appWidgetId, int x, int y) {
        bindWidget(appWidgetId, "Widget" + appWidgetId);
        WidgetConfig widget = new WidgetConfig(app().getResources());
        widget.appWidgetId = appWidgetId;
        widget.label = "Widget" + appWidgetId;
        widget.portraitX = x;
        widget.portraitY = y;
        widget.portraitWidth = 100;
        widget.portraitHeight = 80;
        SharedPreferences.Editor editor = prefs().edit();
        widget.save(editor, index);
        // ItemCount is one past the index just stored, so widgets must be stored in ascending
        // index order from 0; storing 1 before 0 would leave the count at 1.
        editor.putInt("ItemCount", index + 1).commit();
        return widget;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    static ListView list(AlertDialog dialog) {
        return find(shadowOf(dialog).getView(), ListView.class).get(0);
    }

    /** Clicks a row of the latest dialog, whether it holds a list view or plain items. */
    static void clickRow(int position) {
        clickRow(dialog(), position);
    }

    static void clickRow(AlertDialog dialog, int position) {
        View view = shadowOf(dialog).getView();
        // Some dialogs hold a ListView and others plain items, and each is clicked its own way.
        if (view instanceof ListView) {
            ((ListView) view).performItemClick(null, position, position);
        } else {
            shadowOf(dialog).clickOnItem(position);
        }
        idle();
    }

    static List<String> rows(AlertDialog dialog) {
        List<String> rows = new ArrayList<>();
        View view = shadowOf(dialog).getView();
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            for (int i = 0; i < listView.getAdapter().getCount(); i++) {
                rows.add(listView.getAdapter().getItem(i).toString());
            }
        } else {
            for (CharSequence item : shadowOf(dialog).getItems()) {
                rows.add(item.toString());
            }
        }
        return rows;
    }

    static void clickRow(String label) {
        // The label must be a row of the latest dialog.
        clickRow(rows(dialog()).indexOf(label));
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The root itself is included, and children follow depth first, so results come in layout
        // order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(find(group.getChildAt(i), type));
            }
        }
        return found;
    }

    static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A whole gesture from one point to another through the view's own touch handling. */
    static void swipe(View view, float x0, float y0, float x1, float y1) {
        // One move straight to the end point; equal start and end points make a plain tap.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, y0));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x1, y1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x1, y1));
        idle();
    }
}
