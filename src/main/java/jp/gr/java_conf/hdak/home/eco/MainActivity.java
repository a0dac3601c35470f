/*
 * Runs a home screen that hosts app widgets on a horizontally scrolling page, shows a dock of
 * shortcut icons along the bottom, and maps keys, taps, swipes and dock swipes to command strings
 * kept in the default SharedPreferences. Each trigger owns a family of preference keys
 * (<trigger>Command, <trigger>Label, <trigger>Count and numbered variants), which loadCommandSets
 * and loadKeyCommands read into arrays and tables that runCommands and dispatchKeyEvent execute.
 * Adding a widget flows through onActivityResult: a pick request allocates an id, the system
 * picker and an optional configure step follow, and sizes for both orientations are computed and
 * saved before loadWidgets rebuilds every view. Setup dialogs persist setup* flags so onResume can
 * reopen them. Several features unlock only when another installed package shares this app's
 * signing certificate, and onWindowFocusChanged finishes the setup that needs a measured window.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Request codes for startActivityForResult, matched in onActivityResult. ACTIVITY_PICK is
     * never sent to another activity: addWidgetAtTouch and options item 10 pass it straight to
     * onActivityResult to start the add-widget flow with a chosen point.
     */
    private static final int ACTIVITY_PICK = 1;
    private static final int ACTIVITY_PICK_APPWIDGET = 2;
    private static final int ACTIVITY_CONFIGURE_APPWIDGET = 3;
    private static final int ACTIVITY_SELECT_POSITION = 4;
    private static final int ACTIVITY_CREATE_SHORTCUT = 6;
    private static final int ACTIVITY_PICK_SHORTCUT = 7;
    private static final int ACTIVITY_PICK_IMAGE = 10;
    private static final int ACTIVITY_PICK_ICON_ADWLAUNCHER = 11;
    /**
     * Lowest versionCode of the matching signed package that checkCertVersion accepts without
     * asking the user to update it.
     */
    private static final int PACKAGE_CERTIFICATED_VERSION = 41;
    /**
     * Vibration length in milliseconds, used when a bound key starts repeating and when a long tap
     * on empty space adds a widget.
     */
    private static final int VIBRATE_DURATION = 20;
    /**
     * Set when handleSwipe first evaluates a gesture, or when a long press takes the gesture over.
     * It is cleared on every ACTION_DOWN. While it is true, handleSwipe returns false at once, so
     * a release seen by both the widget host callback and the widget touch listener runs swipe
     * commands at most once.
     */
    private boolean swipeActive;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, shared by the page, widget and dock
     * listeners. Swipe distances, the long-press slop and the drop point used by addWidgetAtTouch
     * are all measured from these two fields.
     */
    float touchStartX;
    float touchStartY;
    /**
     * Minimum travel in raw pixels along the dominant axis before handleSwipe counts a swipe.
     * onCreate loads it from DistanceY with a default of 80. Dock swipes do not use it.
     */
    int swipeThreshold;
    /**
     * False until onGlobalLayout has restored the saved offset. Scroll positions are saved only
     * while it is true, so a page that has not yet scrolled to its saved place never overwrites
     * the stored offset with 0.
     */
    private boolean layoutReady;
    /**
     * Tracks whether widgetHost is listening, so loadWidgets starts it only when needed and
     * onDestroy stops it only once.
     */
    private boolean hostListening = false;
    HorizontalScrollViewEx scrollView;
    /**
     * Offset read in onWindowFocusChanged and applied by onGlobalLayout once the scroll view has
     * been laid out and can scroll that far.
     */
    private int pendingScrollX;
    WallpaperManager wallpaperManager;
    /**
     * Value passed to setRequestedOrientation and stored under SCREENORIENTATION. The menus treat
     * SCREEN_ORIENTATION_USER as "system".
     */
    private int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
    private GestureDetector gestureDetector;
    /**
     * Preference key prefixes, one per trigger. Appending Command, Label, Count or a number 2 and
     * up gives the stored fields. The bare key holds the shortcut intent URI used by dock icons
     * and by LaunchSortcutSwipe commands.
     */
    private static final String sHome = "UriHomekey";
    private static final String sBack = "UriBackkey";
    private static final String sBackL = "UriBackLong";
    private static final String sMenuL = "UriMenuLong";
    private static final String sSearch = "UriSearch";
    private static final String sSearchL = "UriSearchLong";
    private static final String sPadUp = "UriDpadUp";
    private static final String sPadUpL = "UriDpadUpLong";
    private static final String sPadDown = "UriDpadDown";
    private static final String sPadDownL = "UriDpadDownLong";
    private static final String sPadLeft = "UriDpadLeft";
    private static final String sPadLeftL = "UriDpadLeftLong";
    private static final String sPadRight = "UriDpadRight";
    private static final String sPadRightL = "UriDpadRightLong";
    private static final String sDel = "UriDel";
    private static final String sDelL = "UriDelLong";
    private static final String sCenter = "UriCenterkey";
    private static final String sLeft = "UriLeftkey";
    private static final String sRight = "UriRightkey";
    private static final String sLTap = "LTap";
    private static final String sDTap = "DTap";
    private static final String sTap = "Tap";
    private static final String sSwipeUp = "SwipeUp";
    private static final String sSwipeDown = "SwipeDown";
    private static final String sSwipeLeft = "SwipeLeft";
    private static final String sSwipeRight = "SwipeRight";
    private static final String sDockSwipeUp = "DockSwipeUp";
    private static final String sDockSwipeDown = "DockSwipeDown";
    private static final String sDockSwipeLeft = "DockSwipeLeft";
    private static final String sDockSwipeRight = "DockSwipeRight";
    /**
     * Command value meaning no action. In keyCommands it makes dispatchKeyEvent hand the key to
     * default handling, and as the first Back command it makes the Back release open recent apps.
     */
    private static final String NONE    = "None";
    /**
     * Preference keys for layout and screen settings. SCRX and SCRXSAVED are written through
     * putIntPref, so in landscape they gain the Land suffix.
     */
    private static final String ITEMCOUNT         = "ItemCount";
    private static final String SCRX             = "ScrollX";
    private static final String SCRXSAVED        = "ScrollXSaved";
    private static final String SCREENW          = "ScreenW";
    private static final String SCREENH          = "ScreenH";
    private static final String SCREENORIENTATION = "ScreenOrientation";
    private static final String HIDESTATUSBAR    = "HideStatusBar";
    private static final String RESTOREDIM       = "RestoreDim";
    private static final String keepInMemory     = "keepInMemory";
    private static final String SFIXITEM         = "LockItem";
    private static final String SCROLLENABLED    = "ScrollEnabled";
    /**
     * Extra names written as literals; they are passed to the activity chooser started by
     * pickShortcut.
     */
    private static final String INTENT_EXTRA_TITLE = "android.intent.extra.TITLE";
    private static final String INTENT_EXTRA_INTENT = "android.intent.extra.INTENT";

    /**
     * Host view touched last. The page's touch listener cancels its pending long press as soon as
     * the page starts moving, so a scroll that began on a widget does not open its menu.
     */
    private TouchWidgetHostView touchedWidget;

    /**
     * Widget being added. It is carried across the picker and configure round trips, and it is
     * stored in the instance state so it survives recreation of the activity between those steps.
     */
    private WidgetConfig newItem;
    /**
     * Trigger key that the next command, shortcut or setup choice applies to. Almost every handler
     * sets it before calling runCommands, launchShortcut or a setup dialog. onActivityResult uses
     * it to name the saved icon file and the preference keys it writes.
     */
    String targetFunction;
    /**
     * Dock icon that receives a newly chosen icon bitmap. It is null when a shortcut is set for a
     * key or gesture rather than a dock icon, and pickShortcut reads that difference.
     */
    ImageView targetIcon;
    /**
     * True after a long Menu or Back press ran its commands. The matching key release is then
     * swallowed, so it does not also run the short-press action.
     */
    private boolean menuLongHandled;
    /**
     * Set on the first Back down. A long press or a focus-mode exit clears it, so the release runs
     * the Back commands only when it is still set.
     */
    private boolean backPressed;
    /**
     * Key code to command for short presses. The table is static, so every instance of the
     * activity shares it. loadKeyCommands refills it, and EnterFocusMode overwrites the D-pad
     * entries with NONE.
     */
    private static Hashtable<Integer, String> keyCommands = new Hashtable<Integer, String>();
    /**
     * Key code to command for presses that reached a repeat. dispatchKeyEvent reads it on release
     * when keyRepeating is set.
     */
    private static Hashtable<Integer, String> longKeyCommands = new Hashtable<Integer, String>();
    /**
     * Code of the last dispatched key. It is used when a bound key is released, to set
     * targetFunction to the key's trigger name.
     */
    private int lastKeyCode;
    /**
     * Command arrays filled by loadCommandSets. loadCommands always returns at least one element,
     * so index 0 is valid for each.
     */
    private String[] homeCommands, backCommands, backLongCommands,
                     menuLongCommands, tapCommands, dtapCommands, ltapCommands, 
                     swipeUpCommands, swipeDownCommands, swipeLeftCommands, swipeRightCommands;
    String[] dockSwipeUpCommands, dockSwipeDownCommands, dockSwipeLeftCommands, dockSwipeRightCommands;
    /**
     * True when the shortcut picker was started from a dock icon. onActivityResult then saves the
     * shortcut's icon bitmap and bare URI instead of a labelled command.
     */
    private boolean shortcutSetup = false;
    /**
     * Set when expandStatusBarPanel cleared fullscreen to show a panel. onWindowFocusChanged
     * restores fullscreen once focus comes back.
     */
    private boolean statusBarPending = false;
    /**
     * versionCode of the matching signed package, recorded by checkCertification and compared with
     * PACKAGE_CERTIFICATED_VERSION.
     */
    private int certVersionCode;
    /**
     * True when an activity answering the CERTIFICATION action belongs to a package with the same
     * first signing certificate as this app. It unlocks extra commands, several commands per
     * trigger, double and long tap settings, icon changes and docks wider than five icons.
     */
    boolean certified = false;
    private SharedPreferences prefs;
    /**
     * 1-based slot of the command runCommands is running, or the list row being set up.
     * launchShortcut and the shortcut result use it to choose the numbered preference suffix. 0
     * stands for a dock icon or a newly appended entry.
     */
    private int commandIndex;
    /**
     * A Home intent runs the Home commands only while the window has focus. onWindowFocusChanged
     * keeps this field up to date.
     */
    private boolean windowFocused;
    /**
     * Set when a touch ends with ACTION_CANCEL. The next handleSwipe call clears it and returns
     * false without running anything.
     */
    private boolean swipeConsumed;
    /**
     * Open setup dialogs. dismissAllDialogs closes them by these references, and loadCommandSets
     * refreshes the lists of any that are open.
     */
    private AlertDialog preferencesDialog, screenDialog, orientationDialog, actionsDialog,
            keysDialog, swipeDialog, dockDialog;
    AlertDialog manageActionDialog, currentDialog;
    private ArrayAdapter<String> keysAdapter, swipeAdapter;
    ArrayAdapter<String> manageAdapter;
    /**
     * Dock icon count shown on the count button of the dock layout dialog. It starts at the stored
     * value each time the dialog opens.
     */
    int selectedDockItemCount;
    /**
     * Index of the widget whose position is being edited in SelectPositionActivity.
     * onActivityResult reads it when the result returns.
     */
    int targetIndex;
    private AppWidgetManager appWidgetManager;
    WidgetHost widgetHost;
    /**
     * Full-window layer for pinned widgets. It is added to the root layout outside the scroll
     * view, so its widgets stay put while the page scrolls.
     */
    private RelativeLayout fullWidgetLayer;
    /**
     * Background view behind the widgets. updateContentSize sizes it to the content width. It
     * receives taps, long taps and swipes on empty space, and it holds focus outside focus mode.
     */
    private RelativeLayout dummyLayout;
    RelativeLayout mainWindow;
    RelativeLayout dockLayout;
    private ImageView centerKeyIcon, leftKeyIcon, rightKeyIcon;
    /**
     * Number of saved widget slots. It must match ITEMCOUNT in preferences and the size of
     * widgetList, because loops up to itemCount index widgetList directly.
     */
    int itemCount;
    private boolean scrollEnabled,hideStatusBar;
    boolean showDock;
    boolean dockToggleEnabled;
    /**
     * Icons in the dock, always odd. The center icon is followed by pairs on each side.
     */
    int dockItemCount;
    /**
     * lockItem blocks widget and dock menus. hasMoved records that the finger went past 20 px,
     * which stops the background long tap.
     */
    private boolean lockItem,hasMoved;
    /**
     * Display density read in onCreate. dpToPx multiplies by it.
     */
    private float density;
    /**
     * Orientation snapshot taken in onWindowFocusChanged. putIntPref decides the Land suffix from
     * it, while getIntPref reads the live configuration.
     */
    private int orientation;
    /**
     * True while D-pad focus moves among widgets instead of running key commands.
     */
    private boolean focusMode = false;
    /**
     * Widget id to whether updateAppWidgetSize has been sent in this process. Each widget is
     * resized only once, until a position change stores false again.
     */
    private Hashtable<Integer, Boolean> widgetUpdated = new Hashtable<Integer, Boolean>();
    ArrayList<WidgetConfig> widgetList = new ArrayList<WidgetConfig>();
    /**
     * Set by addWidgetAtTouch, so the release that ends the widget-adding long press does not also
     * run the tap commands. The next non-swipe release clears it.
     */
    private boolean ignoreTap = false;
    /**
     * Default margin in dp, converted with dpToPx wherever it is used.
     */
    private int defaultMargin = 8;
    /**
     * False when the activity is launched with MODE=LAUNCHER. It only decides whether an unset
     * Back is labelled as recent apps or as back.
     */
    private boolean normalMode = true;
    private boolean focusRequested = false;
    /**
     * Set once the scroll offset has been saved for the current pause. onPause and onDestroy skip
     * saving again, and onResume clears it.
     */
    boolean stateSaved = false;
    /**
     * Containers added for each widget, in widgetList order. EnterFocusMode pairs them with
     * widgetList by index.
     */
    ArrayList<View> widgetViews = new ArrayList<View>();
    /**
     * Rightmost widget edge in pixels. addWidgetView grows it, and a full rebuild resets it to 0
     * first.
     */
    int contentWidth = 0;
    /**
     * True while actions are set up for a widget rather than a key or gesture. The action picker
     * and the shortcut result then write into the WidgetConfig at widgetIndex.
     */
    boolean widgetSetup = false;
    int widgetIndex = -1;
    /**
     * Set after a widget is added. The next D-pad center event is then swallowed, which keeps the
     * key that confirmed the picker from also running the center key action.
     */
    private boolean skipKeyUp = false;
    /**
     * True once the held key has produced its first repeat. It decides short versus long handling
     * on release and keeps the repeat vibration to once per hold.
     */
    private boolean keyRepeating;
    /**
     * Makes checkCertification run lazily: once in onWindowFocusChanged or showWallpaperDialog,
     * and again whenever checkCertVersion is called.
     */
    private boolean certChecked = false;
    /**
     * Set when the finger leaves a dock icon during a touch. The click and long click that follow
     * are then ignored.
     */
    private boolean longPressCancelled;
    /**
     * True from a widget's ACTION_DOWN until the touch ends or its long press opens the menu.
     * showWidgetMenu uses it to decide which rows to show.
     */
    private boolean widgetTouchActive;

    /**
     * Returns "name : label" for a trigger. Back with no stored command is labelled with what its
     * release does; otherwise <key>Label is read, falling back to the none text.
     */
    private String buildLabel(String triggerName, String key) {
        StringBuilder sb = new StringBuilder(triggerName).append(" : ");
        if (sBack.equals(key) && NONE.equals(backCommands[0])) {
            if (normalMode) {
                sb.append(getString(R.string.command_recent_apps));
            } else {
                sb.append(getString(R.string.command_back));
            }
            return sb.toString();
        }
        return sb.append(getPrefs().getString(key + "Label", getString(R.string.command_none))).toString();
    }

    /**
     * Like buildLabel, but for triggers whose default command is not NONE. When <key>Label is
     * absent it stores the default label, so the label agrees with the default command that
     * loadCommands writes. On first run, for example, Home reads "Home : " plus the saved-position
     * text.
     */
    private String buildCommandLabel(String triggerName, String key, int defId) {
        SharedPreferences prefs = getPrefs();
        StringBuilder sb = new StringBuilder(triggerName).append(" : ");
        if (prefs.contains(key + "Label")) {
            sb.append(prefs.getString(key + "Label", getString(defId)));
        }
        else {
            // commit writes synchronously, so the label is stored before the list shows it.
            prefs.edit().putString(key + "Label", getString(defId)).commit();
            sb.append(getString(defId));
        }
        return sb.toString();
    }

    /**
     * Key list dialog. cmds must keep the same order as buildKeyLabels, because the index of the
     * clicked row picks the trigger from cmds.
     */
    private void showKeysDialog() {
        final String[] cmds = {sHome, sBack, sBackL, sMenuL, sSearch, sSearchL,
                        sPadUp, sPadDown, sPadLeft, sPadRight, sPadUpL, sPadDownL, sPadLeftL, sPadRightL, sDel, sDelL};
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        List<String> keys = buildKeyLabels();
        keysAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, keys);
        ListView itemList = createListView(keysAdapter, alertDialog);

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                targetFunction = cmds[position];
                targetIcon = null;
                // widgetSetup false sends the later action choice to the trigger's own preference
                // keys instead of a widget.
                widgetSetup = false;
                // keyAction true always reaches the single action picker, because the
                // multi-command list in showManageActionDialog is offered only for non-key
                // triggers.
                showManageActionDialog(true);
            }
        });
        keysDialog = createDialog(alertDialog, getString(R.string.keys), "setupKeyAction");
    }

    private List<String> buildKeyLabels() {
        List<String> keys = new ArrayList<>();
        keys.add(buildCommandLabel("Home", sHome, R.string.scr_saved));
        keys.add(buildLabel("Back", sBack));
        keys.add("Back" + labelFromRes(R.string.long_pressed, sBackL));
        keys.add("Menu" + labelFromRes(R.string.long_pressed, sMenuL));
        keys.add(labelFromRes(R.string.search, sSearch));
        keys.add(labelFromRes(R.string.search_long, sSearchL));
        keys.add(buildCommandLabel("↑", sPadUp, R.string.cursor_mode));
        keys.add(buildCommandLabel("↓", sPadDown, R.string.exp_notify));
        keys.add(buildLabel("←", sPadLeft));
        keys.add(buildLabel("→", sPadRight));
        keys.add("↑ " + labelFromRes(R.string.long_pressed, sPadUpL));
        keys.add("↓ " + labelFromRes(R.string.long_pressed, sPadDownL));
        keys.add("← " + labelFromRes(R.string.long_pressed, sPadLeftL));
        keys.add("→ " + labelFromRes(R.string.long_pressed, sPadRightL));
        keys.add(buildLabel("DEL", sDel));
        keys.add("DEL " + labelFromRes(R.string.long_pressed, sDelL));
        return keys;
    }

    /**
     * Gesture list dialog. cmds and buildSwipeLabels must add rows in the same order and under the
     * same certified test, because positions line up. Uncertified users get no DTap and LTap rows,
     * which moves every later row up by two.
     */
    private void showSwipeDialog() {
        final List<String> cmds = new ArrayList<>();
        cmds.add("Tap");
        if (certified) {
            cmds.add("DTap");
            cmds.add("LTap");
        }
        cmds.add("SwipeUp");
        cmds.add("SwipeDown");
        cmds.add("SwipeLeft");
        cmds.add("SwipeRight");
        cmds.add("DockSwipeUp");
        cmds.add("DockSwipeDown");
        cmds.add("DockSwipeLeft");
        cmds.add("DockSwipeRight");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        List<String> swipes = buildSwipeLabels();
        swipeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, swipes);
        ListView itemList = createListView(swipeAdapter, alertDialog);

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                targetFunction = cmds.get(position);
                targetIcon = null;
                widgetSetup = false;
                showManageActionDialog(false);
            }
        });
        swipeDialog = createDialog(alertDialog, getString(R.string.swipe), "setupSwipeAction");
    }

    private List<String> buildSwipeLabels() {
        List<String> swipes = new ArrayList<>();
        swipes.add(labelFromRes(R.string.tap, "Tap"));
        if (certified) {
            swipes.add(labelFromRes(R.string.d_tap, "DTap"));
            swipes.add(buildCommandLabel(getString(R.string.l_tap), "LTap", R.string.add_widget));
        }
        swipes.add(buildLabel("↑", "SwipeUp"));
        swipes.add(buildCommandLabel("↓", "SwipeDown", R.string.exp_notify));
        swipes.add(buildLabel("←", "SwipeLeft"));
        swipes.add(buildLabel("→", "SwipeRight"));
        swipes.add(getString(R.string.swipe_dock) + buildCommandLabel(" ↑", "DockSwipeUp", R.string.show_dock));
        swipes.add(getString(R.string.swipe_dock) + buildCommandLabel(" ↓", "DockSwipeDown", R.string.hide_dock));
        swipes.add(getString(R.string.swipe_dock) + buildCommandLabel(" ←", "DockSwipeLeft", R.string.r_end));
        swipes.add(getString(R.string.swipe_dock) + buildCommandLabel(" →", "DockSwipeRight", R.string.l_end));
        return swipes;
    }

    /**
     * Rebuilds the manage list. Row 0 adds a new command, row 1 is the base label, and row n (n of
     * 2 or more) is Label<n>. With Count 3 the rows are: add new, Label, Label2, Label3. A missing
     * label shows the none text.
     */
    final void refreshManageAdapter() {
        manageAdapter.clear();
        SharedPreferences prefs = getPrefs();
        int commandCount = prefs.getInt(targetFunction + "Count", 1);
        manageAdapter.add(getString(R.string.add_new));
        manageAdapter.add(prefs.getString(targetFunction + "Label", getString(R.string.command_none)));
        for (int i = 1; i < commandCount; i++) {
            manageAdapter.add(prefs.getString(targetFunction + "Label" + Integer.toString(i + 1), getString(R.string.command_none)));
        }
    }

    /**
     * Undoes EnterFocusMode. Every widget container becomes focusable and clickable again,
     * loadKeyCommands restores the D-pad entries that focus mode replaced with NONE, and focus
     * returns to the page background.
     */
    private void exitFocusMode() {
        RelativeLayout layoutRoot = findViewById(R.id.layoutRoot);
        layoutRoot.setBackgroundResource(0);
        for (View w : widgetViews) {
            w.setBackgroundResource(R.drawable.image_selector);
            w.setFocusable(true);
            w.setClickable(true);
        }
        focusMode = false;
        loadKeyCommands();
        dummyLayout.setFocusable(true);
        dummyLayout.requestFocus();
    }

    private String labelFromRes(int resId, String key) {
        return buildLabel(getString(resId), key);
    }
    
    /**
     * Single check box for keepInMemory; KeepInMemoryClickListener handles the OK button. While
     * that preference is true, onPause starts PerceptibleService and onResume stops it.
     */
    private void showKeepInMemoryDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        boolean checked = getPrefs().getBoolean(keepInMemory, false);
        final CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.Keep_in_Memory);
        checkBox.setTextSize(12);
        checkBox.setChecked(checked);
        ll.addView(checkBox);

        Button button01 = new Button(this);
        button01.setText("OK");
        ll.addView(button01);
        button01.setOnClickListener(new KeepInMemoryClickListener(this, checkBox));
        
        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        alertDialog.setView(sv);
        currentDialog = createDialog(alertDialog, getString(R.string.other), null);
    }

    /**
     * Launches the shortcut stored for targetFunction. commandIndex selects the suffix: 0 or 1
     * reads the base key, and 2 or more reads "<key><n>", or "<key>Uri<n>" for a widget, whose key
     * ends in its index. If nothing is stored and items are not locked, the picker opens instead.
     */
    private void launchShortcut() {
        // For a widget, targetFunction UriWidget2 with commandIndex 3 reads UriWidget2Uri3. For a
        // gesture, SwipeUp with commandIndex 3 reads SwipeUp3. Index 1 reads SwipeUp itself.
        String suffix = commandIndex > 1
                ? (targetFunction.startsWith("UriWidget") ? "Uri" : "") + commandIndex : "";
        String uri = getPrefs().getString(targetFunction + suffix, "");
        if (uri.length() == 0) {
            if (!lockItem) {
                pickShortcut();
            }
        }
        else {
            try {
                // Parses the string that onActivityResult stored with toUri(URI_INTENT_SCHEME).
                Intent intent = Intent.getIntent(uri);
                ComponentName cName = intent.getComponent();
                // Intents aimed at other packages are started in their own task. Intents for this
                // package keep their stored flags.
                if (cName == null || ! getPackageName().equals(cName.getPackageName())) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
                startActivity(intent);
            }
            catch (Exception e) {
                Toast.makeText(this, getString(R.string.launch_err), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the system activity chooser over every app that answers ACTION_CREATE_SHORTCUT. The
     * chosen app's intent comes back as ACTIVITY_CREATE_SHORTCUT, and onActivityResult then starts
     * it for ACTIVITY_PICK_SHORTCUT.
     */
    private void pickShortcut() {
        shortcutSetup = targetIcon != null;
        try {
            String pName = getPackageName();
            PackageManager pm = getPackageManager();
            // Enables this package's AppPicker component so it can appear in the chooser. onResume
            // disables it again, and any failure here is ignored.
            pm.setComponentEnabledSetting(new ComponentName(pName, pName + ".AppPicker"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
        }
        Intent picker = new Intent(Intent.ACTION_PICK_ACTIVITY);
        picker.putExtra(INTENT_EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
        picker.putExtra(INTENT_EXTRA_TITLE, getString(R.string.sel_scut));
        startActivityForResult(picker, ACTIVITY_CREATE_SHORTCUT);
    }

    /**
     * Clears every setup flag, so onResume reopens nothing, and then closes all dialogs. A long
     * Back press inside a setup dialog calls it through createDialog.
     */
    private void resetSetupFlags() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("setupHome", false);
        editor.putBoolean("setupScreen", false);
        editor.putBoolean("setupScreenOrientation", false);
        editor.putBoolean("setupAction", false);
        editor.putBoolean("setupKeyAction", false);
        editor.putBoolean("setupSwipeAction", false);
        editor.putBoolean("setupDock", false);
        editor.commit();
        dismissAllDialogs();
    }

    /**
     * Fullscreen is cleared first so that the panel can appear. statusBarPending makes
     * onWindowFocusChanged put fullscreen back afterwards. StatusBarManager is reached through
     * reflection, and any failure is only logged. panel names its method: expandNotificationsPanel
     * or expandSettingsPanel.
     */
    private void expandStatusBarPanel(String panel) {
        if (hideStatusBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        try {
            @SuppressLint("WrongConstant") Object service = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method expand = statusbarManager.getMethod(panel);
            expand.invoke(service);
            // Set only after invoke returned without an exception.
            statusBarPending = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves every activity for the CERTIFICATION action and compares the first signing
     * certificate of its package with this app's first one. The first match sets certified and
     * records that package's versionCode. An error for one package is shown as a toast, and the
     * loop moves on to the next. certified is reset first, so it reflects only this check.
     */
    private void checkCertification() {
        Intent i = new Intent("jp.gr.java_conf.hdak.home.CERTIFICATION");
        PackageManager pm = getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        certified = false;
        for (ResolveInfo info : list) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES);
                Signature signature = packageInfo.signatures[0];
                String signatureStr = signature.toCharsString();
                Signature ownSignature = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES).signatures[0];
                if (ownSignature.toCharsString().equals(signatureStr)) {
                    certified = true;
                    certVersionCode = packageInfo.versionCode;
                    break;
                }
            }
            catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Lets the user set swipeThreshold. Parsing and saving are done by DistanceClickListener.
     */
    private void showSwipeSensitivityDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout ll1 = new LinearLayout(this);
        ll1.setOrientation(LinearLayout.HORIZONTAL);

        final EditText inputEditTextY = new EditText(this);
        inputEditTextY.setWidth(dpToPx(60));
        inputEditTextY.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Starts with the current threshold, selected so typing replaces it.
        inputEditTextY.setText(String.valueOf(swipeThreshold));
        inputEditTextY.selectAll();
        TextView textViewY = new TextView(this);
        textViewY.setText(R.string.swipe_sens_label);
        ll1.addView(inputEditTextY);
        ll1.addView(textViewY);
        ll.addView(ll1);

        alertDialog.setView(ll);
        alertDialog.setPositiveButton("OK", new DistanceClickListener(this, inputEditTextY));
        currentDialog = createDialog(alertDialog, getString(R.string.swipe_sens), null);
    }

    /**
     * Uncertified users go straight to the system wallpaper picker, which finishes this activity.
     * Certified users get a dialog that shows the short and long screen sides and a one-digit
     * multiplier of the short side, with buttons whose listeners receive both sides, the
     * multiplier field and the restore check box.
     */
    private void showWallpaperDialog() {
        if (! certChecked) {
            checkCertification();
            certChecked = true;
        }
        if (! certified) {
            openWallpaperPicker();
        }
        else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            // The longer of width and height becomes the height row, and the shorter is the unit
            // of the multiplier, so the dialog reads the same in either rotation.
            int h = getScreenWidth();
            int v = getScreenHeight();
            int desiredWidth = wallpaperManager.getDesiredMinimumWidth();

            int longSide;
            int shortSide;
            if (h > v) {
                shortSide = v;
                longSide = h;
            } else {
                shortSide = h;
                longSide = v;
            }

            final LinearLayout ll1 = new LinearLayout(this);
            ll1.setOrientation(LinearLayout.HORIZONTAL);
            TextView title = new TextView(this);
            title.setText(getString(R.string.item_W));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(60), LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dpToPx(defaultMargin);
            title.setLayoutParams(layoutParams);
            ll1.addView(title);
            TextView textView = new TextView(this);
            textView.setText(Integer.toString(shortSide));
            ll1.addView(textView);
            TextView textView2 = new TextView(this);
            textView2.setText("*");
            layoutParams = new LinearLayout.LayoutParams(dpToPx(15), LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dpToPx(defaultMargin);
            textView2.setLayoutParams(layoutParams);
            ll1.addView(textView2);
            InputFilter[] filters = new InputFilter[1];
            // LengthFilter(1) keeps the multiplier to a single digit, 0 through 9.
            filters[0] = new InputFilter.LengthFilter(1);
            final EditText inputEditTextX = new EditText(this);
            inputEditTextX.setWidth(dpToPx(50));
            inputEditTextX.setFilters(filters);
            inputEditTextX.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Integer division of the wallpaper manager's desired width by the short side. A
            // desired width of 2160 on a 1080 px short side shows 2.
            inputEditTextX.setText(Integer.toString(desiredWidth/shortSide));
            inputEditTextX.selectAll();
            ll1.addView(inputEditTextX);
            final CheckBox checkBox = new CheckBox(this);
            checkBox.setText(R.string.restore_width);
            checkBox.setTextSize(12);
            checkBox.setChecked(getPrefs().getBoolean(RESTOREDIM, false));
            ll1.addView(checkBox);
            ll.addView(ll1);

            final LinearLayout ll2 = new LinearLayout(this);
            ll2.setOrientation(LinearLayout.HORIZONTAL);
            title = new TextView(this);
            title.setText(getString(R.string.item_H));
            layoutParams = new LinearLayout.LayoutParams(dpToPx(60), LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = dpToPx(defaultMargin);
            title.setLayoutParams(layoutParams);
            ll2.addView(title);
            textView = new TextView(this);
            textView.setText(Integer.toString(longSide));
            ll2.addView(textView);
            ll.addView(ll2);

            final LinearLayout ll3 = new LinearLayout(this);
            ll3.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams1.weight = 1f;
            Button button01 = new Button(this);
            button01.setText(R.string.sel_wallpaper);
            button01.setLayoutParams(layoutParams1);
            ll3.addView(button01);
            button01.setOnClickListener(new SizeApplyClickListener(this, inputEditTextX, shortSide, longSide, checkBox));
            Button button02 = new Button(this);
            button02.setText("OK");
            button02.setLayoutParams(layoutParams1);
            ll3.addView(button02);
            button02.setOnClickListener(new SizeSaveClickListener(this, inputEditTextX, shortSide, longSide, checkBox));
            ll.addView(ll3);

            ScrollView sv = new ScrollView(this);
            sv.addView(ll);
            alertDialog.setView(sv);
            currentDialog = createDialog(alertDialog, getString(R.string.wallpaper), null);
        }
    }

    /**
     * Dock settings dialog. Values are read through getIntPref, so the landscape dialog edits the
     * Land keys. The count button opens a picker bounded by the current size and margin fields,
     * and OK passes every field with its starting value to DockApplyClickListener.
     */
    @SuppressLint("SetTextI18n")
    private void showDockLayoutDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        // The count shown on the button starts as the stored value, default 3.
        int count = selectedDockItemCount = getIntPref("DockItemCount", 3);
        final LinearLayout ll1 = new LinearLayout(this);
        ll1.setOrientation(LinearLayout.HORIZONTAL);
        TextView title = new TextView(this);
        title.setText(R.string.dock_items);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(150), LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(defaultMargin);
        title.setLayoutParams(layoutParams);
        ll1.addView(title);
        final Button button = new Button(this);
        button.setWidth(dpToPx(100));
        button.setText(String.valueOf(count));
        ll1.addView(button);
        ll.addView(ll1);

        int iconSize = getIntPref("IconSize", dpToPx(48));
        final EditText itemSize = addNumberField(ll, R.string.icon_size, iconSize);
        // The icon size field stays read-only for uncertified users, who keep the default size.
        if (! certified) itemSize.setEnabled(false);
        int iconMargin = getIntPref("IconMargin", dpToPx(defaultMargin));
        final EditText itemMargin = addNumberField(ll, R.string.icon_margin, iconMargin);
        int dockMargin = getIntPref("DockMargin", 0);
        final EditText dockBottomMargin = addNumberField(ll, R.string.dock_margin, dockMargin);

        button.setOnClickListener(new ConfirmFieldsClickListener(this, button, itemMargin, iconMargin, itemSize, iconSize));
        Button button3 = new Button(this);
        button3.setText("OK");
        ll.addView(button3);
        button3.setOnClickListener(new DockApplyClickListener(this, itemMargin, iconMargin, itemSize, iconSize, dockBottomMargin, dockMargin));
        ScrollView sv = new ScrollView(this);
        sv.addView(ll);
        alertDialog.setView(sv);
        currentDialog = createDialog(alertDialog, getString(R.string.dock_layout), null);
    }

    /**
     * Adds a labelled numeric row and returns its field. LengthFilter(3) limits input to 0 through
     * 999, and parseIntField later falls back to the starting value when the field is empty.
     */
    private EditText addNumberField(LinearLayout parent, int labelId, int value) {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        final TextView title = new TextView(this);
        title.setText(labelId);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dpToPx(150), LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dpToPx(defaultMargin);
        title.setLayoutParams(layoutParams);
        ll.addView(title);

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(3);
        final EditText editText = new EditText(this);
        editText.setWidth(dpToPx(80));
        editText.setFilters(filters);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(String.valueOf(value));
        editText.selectAll();
        ll.addView(editText);

        parent.addView(ll);
        return editText;
    }

    /**
     * Truncates toward zero: 48 dp at density 2.75 gives 132 px. density is set in onCreate, so a
     * call before that returns 0.
     */
    private int dpToPx(int dp) {
        return (int) (dp * density);
    }

    /** Widget id to index in the widget list, or -1. */
    private int findWidgetIndex(String text) {
        int targetId;
        int i;
        try {
            // Non-numeric text shows a toast and returns -1.
            targetId = Integer.parseInt(text);
            i = 0;
        }
        catch (Exception e) {
            Toast.makeText(this, "Invalid value:" + text, Toast.LENGTH_SHORT).show();
            return -1;
        }
        while (true) {
            // Only the first itemCount entries are searched. Reaching the end shows a toast and
            // returns -1.
            if (i >= itemCount) {
                Toast.makeText(this, "Not found:" + text, Toast.LENGTH_SHORT).show();
                i = -1;
                break;
            }
            if (widgetList.get(i).appWidgetId == targetId) {
                break;
            }
            i++;
        }
        return i;
    }

    /**
     * Reads key, or key+Land when the live configuration is landscape. IconSize in landscape reads
     * IconSizeLand, so each orientation keeps its own dock and scroll values.
     */
    int getIntPref(String key, int defaultValue) {
        StringBuilder sb = new StringBuilder(key);
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sb.append("Land");
        }
        return getPrefs().getInt(sb.toString(), defaultValue);
    }

    /** Largest odd dock item count that fits on screen. */
    int computeMaxDockItems(EditText marginField, int defaultMargin, EditText sizeField, int defaultSize) {
        int width = getScreenWidth();
        int size = parseIntField(sizeField, defaultSize);
        // Half the screen minus half the center icon, divided by one icon plus its margin, gives
        // the icons that fit on each side; doubling and adding the center gives an odd count.
        // Width 1080, size 132 and margin 22 give (540 - 66) / 154 = 3, so 7. Uncertified users
        // are capped at 5.
        int count = (width / 2 - size / 2) / (size + parseIntField(marginField, defaultMargin)) * 2 + 1;
        return certified || count <= 5 ? count : 5;
    }

    /**
     * Shows the dialog. When key is not null, it persists key=true so that onResume can reopen the
     * dialog, and cancelling clears the key again through CancelDismissListener. A long-held Back
     * inside any such dialog clears every setup flag.
     */
    private AlertDialog createDialog(AlertDialog.Builder builder, String title, final String key) {
        builder.setTitle(title);
        final AlertDialog dialog = builder.create();
        dialog.setOnCancelListener(new CancelDismissListener(this, dialog, key));
        if (key != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean(key, true);
            editor.commit();
        }
        // The key listener is attached after show, to the dialog object that was shown.
        dialog.show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // A repeat count above zero means Back is held down. A single press still cancels
                // the dialog as usual and clears its key.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() > 0) {
                    resetSetupFlags();
                    consumed = true;
                }
                return consumed;
            }
        });
        return dialog;
    }

    /**
     * Builds the dock. The center icon gets id 1, and pairs of icons are anchored left and right
     * of it. With dockItemCount 7, pairs starts at 3: Leftkey3/Rightkey3 sit next to the center,
     * then Leftkey2/Rightkey2. The outermost pair is always Leftkey/Rightkey, which the soft keys
     * focus. For 1 or 3 the loop adds nothing, and the center and outer pair remain.
     */
    void addNavigationKeys(int size, int margin) {
        int step = margin + size;
        int left = 0;

        centerKeyIcon = new ImageView(this);
        centerKeyIcon.setBackgroundResource(R.drawable.image_selector);
        centerKeyIcon.setFocusable(true);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.height = size;
        layoutParams.width  = size;
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Raw pixels, not dp, like the other dock bottom margins.
        layoutParams.bottomMargin = 8;
        centerKeyIcon.setLayoutParams(layoutParams);
        // addIconView anchors every side icon to id 1 with LEFT_OF or RIGHT_OF.
        centerKeyIcon.setId(1);
        bindIconClicks(centerKeyIcon, sCenter);
        dockLayout.addView(centerKeyIcon);

        int pairs = dockItemCount / 2;
        while (pairs > 1) {
            addIconView(sLeft + String.valueOf(pairs), RelativeLayout.LEFT_OF, margin + left, size);
            addIconView(sRight + String.valueOf(pairs), RelativeLayout.RIGHT_OF, margin + left, size);
            // Each pair further out adds one icon plus one margin to the gap from the center.
            left += step;
            pairs--;
        }
        leftKeyIcon = addIconView(sLeft, RelativeLayout.LEFT_OF, margin + left, size);
        rightKeyIcon = addIconView(sRight, RelativeLayout.RIGHT_OF, left + margin, size);
    }

    /**
     * Adds one dock icon beside the center icon (id 1) and returns it. margin is the gap to the
     * center: it is the left margin for RIGHT_OF and the right margin for LEFT_OF, so larger
     * values push the icon outward.
     */
    private ImageView addIconView(final String key, int anchor, int margin, int size) {
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(R.drawable.image_selector);
        imageView.setFocusable(true);
        bindIconClicks(imageView, key);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.bottomMargin = 8;
        layoutParams.addRule(anchor, 1);
        if (anchor == RelativeLayout.RIGHT_OF) {
            layoutParams.leftMargin = margin;
        }
        else {
            layoutParams.rightMargin = margin;
        }
        imageView.setLayoutParams(layoutParams);
        dockLayout.addView(imageView);
        return imageView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindIconClicks(final ImageView iconView, final String command) {
        iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean consumed = false;
                int action = ev.getAction();
                float x = ev.getRawX();
                float y = ev.getRawY();
                if (action == MotionEvent.ACTION_MOVE) {
                    Rect viewRect = new Rect();
                    v.getGlobalVisibleRect(viewRect);
                    // Leaving the icon also sets longPressCancelled, so the click that the release
                    // would produce is ignored.
                    if (!viewRect.contains((int) x, (int) y)) {
                        longPressCancelled = true;
                        v.cancelLongPress();
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    touchStartX = x;
                    touchStartY = y;
                    longPressCancelled = false;
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (action == MotionEvent.ACTION_CANCEL) {
                        // A cancelled touch marks the next handleSwipe call as consumed.
                        swipeConsumed = true;
                    }
                    if (dockToggleEnabled) {
                        // Returns true only when a dock swipe ran its commands, which keeps the
                        // release from also counting as a click.
                        consumed = handleDockSwipe(ev);
                    }
                }
                return consumed;
            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (longPressCancelled) return;
                targetFunction = command;
                targetIcon = iconView;
                // 0 makes launchShortcut read the bare key, where the dock icon's URI is stored.
                commandIndex = 0;
                launchShortcut();
            }
        });

        iconView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!(lockItem)) {
                    targetFunction = command;
                    targetIcon = iconView;
                    // The menu opens only if the finger stayed on the icon, so a long press that
                    // became a swipe does nothing.
                    if (!longPressCancelled) showDockItemMenu();
                }
                return true;
            }
        });

        // try-with-resources closes the stream. A missing or unreadable file raises IOException,
        // which is ignored and leaves the icon empty.
        try (FileInputStream fis = openFileInput(command + ".png")) {
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            iconView.setImageBitmap(bitmap);
        }
        catch (IOException e) {
        }
    }

    private ListView createListView(ArrayAdapter<String> adapter, AlertDialog.Builder builder) {
        ListView listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setScrollingCacheEnabled(false);
        builder.setView(listView);
        return listView;
    }

    void vibrate(long duration) {
        ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(duration);
    }

    /**
     * Stores false under key, so onResume will not reopen the dialog, and then dismisses it.
     * Either argument may be null.
     */
    void dismissDialog(AlertDialog dialog, String key) {
        if (key != null) {
            SharedPreferences.Editor editor = getPrefs().edit();
            editor.putBoolean(key, false);
            editor.commit();
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Counterpart of getIntPref. It chooses the Land suffix from the orientation field instead of
     * the live configuration, so that field must be current before calling.
     */
    void putIntPref(SharedPreferences.Editor editor, String key, int value) {
        StringBuilder sb = new StringBuilder(key);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            sb.append("Land");
        }
        editor.putInt(sb.toString(), value);
    }

    /**
     * Suggests the size to the wallpaper manager and saves it. While RESTOREDIM is true, onResume
     * suggests SCREENW and SCREENH again each time the activity returns.
     */
    void applyWallpaperDimensions(int width, int height, boolean restore) {
        wallpaperManager.suggestDesiredDimensions(width, height);
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(RESTOREDIM, restore);
        editor.putInt(SCREENW, width);
        editor.putInt(SCREENH, height);
        editor.commit();
    }

    /**
     * Offers odd counts only: 1, 3, 5, up to maxCount. A maxCount of 7 gives 1, 3, 5, 7, and an
     * even maxCount stops at the odd number below it.
     */
    void showDockItemCountPicker(Button button, int maxCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        List<String> counts = new ArrayList<>();
        for (int count = 1; count <= maxCount; count += 2) {
            counts.add(String.valueOf(count));
        }
        builder.setItems(counts.toArray(new String[counts.size()]),
                new DockCountClickListener(this, counts, button));
        builder.create();
        builder.show();
    }

    /**
     * Refills both static key tables. The soft and center keys are always bound to dock launches.
     * The other keys go through bindKeyCommand, which removes a key whose command is NONE so the
     * system handles it. It is called after any command change and when focus mode ends.
     */
    void loadKeyCommands() {
        keyCommands.put(KeyEvent.KEYCODE_SOFT_LEFT,   "LaunchSortcutLeftkey");
        keyCommands.put(KeyEvent.KEYCODE_SOFT_RIGHT,  "LaunchSortcutRightkey");
        keyCommands.put(KeyEvent.KEYCODE_DPAD_CENTER, "LaunchSortcutCenterkey");
        bindKeyCommand(keyCommands, KeyEvent.KEYCODE_DPAD_UP,   sPadUp,   "EnterFocusMode");
        bindKeyCommand(keyCommands, KeyEvent.KEYCODE_DPAD_DOWN, sPadDown, "OpenNotifications");
        bindKeyCommand(keyCommands, KeyEvent.KEYCODE_DPAD_LEFT, sPadLeft, NONE);
        bindKeyCommand(keyCommands, KeyEvent.KEYCODE_DPAD_RIGHT, sPadRight, NONE);
        bindKeyCommand(keyCommands, KeyEvent.KEYCODE_SEARCH, sSearch, NONE);
        bindKeyCommand(keyCommands, KeyEvent.KEYCODE_DEL, sDel, NONE);

        longKeyCommands.put(KeyEvent.KEYCODE_SOFT_LEFT,   "LaunchSortcutLeftkey");
        longKeyCommands.put(KeyEvent.KEYCODE_SOFT_RIGHT,  "LaunchSortcutRightkey");
        longKeyCommands.put(KeyEvent.KEYCODE_DPAD_CENTER, "LaunchSortcutCenterkey");
        bindKeyCommand(longKeyCommands, KeyEvent.KEYCODE_DPAD_UP,   sPadUpL,    NONE);
        bindKeyCommand(longKeyCommands, KeyEvent.KEYCODE_DPAD_DOWN, sPadDownL,  NONE);
        bindKeyCommand(longKeyCommands, KeyEvent.KEYCODE_DPAD_LEFT, sPadLeftL,  NONE);
        bindKeyCommand(longKeyCommands, KeyEvent.KEYCODE_DPAD_RIGHT, sPadRightL, NONE);
        bindKeyCommand(longKeyCommands, KeyEvent.KEYCODE_SEARCH, sSearchL,  NONE);
        bindKeyCommand(longKeyCommands, KeyEvent.KEYCODE_DEL, sDelL, NONE);
    }
    
    /**
     * Reads <action>Command with cmd as the default. NONE removes the key from the table. Any
     * other value is stored, and if the preference did not exist it is written back, so on first
     * run DpadUp stores EnterFocusMode and DpadDown stores OpenNotifications.
     */
    private void bindKeyCommand(Hashtable<Integer, String> keyMap, int keyCode, String action, String cmd) {
        SharedPreferences prefs = getPrefs();
        String value = prefs.getString(action + "Command" , cmd);
        if (NONE.equals(value)) {
            keyMap.remove(keyCode);
        }
        else {
            keyMap.put(keyCode, value);
            if (! prefs.contains(action + "Command")) {
                prefs.edit().putString(action + "Command" , value).commit();
            }
        }
    }

    /**
     * Action list for targetFunction. labels and commands are built under the same conditions so
     * their indices match. position is the manage-list row being set: 0 appends a new entry, 1
     * replaces the base entry, and n replaces the nth.
     */
    void showActionPicker(boolean keyAction, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final List<String> labels = new ArrayList<>();
        if (sLTap.equals(targetFunction)) {
            labels.add(getString(R.string.add_widget));
        }
        else if (sBack.equals(targetFunction)) {
            if (normalMode) {
                labels.add(getString(R.string.command_recent_apps));
            }
            else {
                labels.add(getString(R.string.command_back));
            }
        }
        // For Back the first row stores NONE, which dispatchKeyEvent runs as OpenRecentApps, while
        // this none row stores NOP so Back does nothing. For LTap the first row stores AddWidget.
        labels.add(getString(R.string.command_none));
        labels.add(getString(R.string.launch_scut));
        if (keyAction) {
            labels.add(getString(R.string.cursor_mode));
        }
        labels.add(getString(R.string.exp_notify));
        labels.add(getString(R.string.exp_settings));
        labels.add(getString(R.string.toggle_sbar));
        labels.add(getString(R.string.show_dock));
        labels.add(getString(R.string.hide_dock));
        labels.add(getString(R.string.toggle_dock));
        if (widgetSetup) {
            labels.add(getString(R.string.scroll_to));
        }
        labels.add(getString(R.string.r_end));
        labels.add(getString(R.string.l_end));
        labels.add(getString(R.string.r_scr));
        labels.add(getString(R.string.l_scr));
        labels.add(getString(R.string.scr_saved));
        if (certified) {
            labels.add(getString(R.string.preferences));
            if (widgetSetup) {
                labels.add(getString(R.string.widget_backward));
                labels.add(getString(R.string.widget_back));
            }
        }
        labels.add(getString(R.string.restart));

        final List<String> commands = new ArrayList<>();
        if (sLTap.equals(targetFunction)) {
            commands.add("AddWidget");
        }
        commands.add(NONE);
        if (sBack.equals(targetFunction)) {
            commands.add("NOP");
        }
        // An empty command marks the shortcut row; choosing it opens the shortcut picker instead
        // of storing a command.
        commands.add("");
        if (keyAction) {
            commands.add("EnterFocusMode");
        }
        commands.add("OpenNotifications");
        commands.add("OpenSettingsPanel");
        commands.add("ToggleStatusBar");
        commands.add("ShowDock");
        commands.add("HideDock");
        commands.add("ToggleDock");
        if (widgetSetup) {
            commands.add("ScrollTo");
        }
        commands.add("ToRight");
        commands.add("ToLeft");
        commands.add("ToRightNext");
        commands.add("ToLeftNext");
        commands.add("ToSavedPosition");
        if (certified) {
            commands.add("Prefs");
            if (widgetSetup) {
                // The widget id is embedded in the command so it still finds its widget after
                // reordering has changed list indices.
                commands.add("SendBackward" + Integer.toString(widgetList.get(widgetIndex).appWidgetId));
                commands.add("SendToBack" + Integer.toString(widgetList.get(widgetIndex).appWidgetId));
            }
        }
        commands.add("Restart");

        createListView(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels), builder)
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int item, long arg3) {
                dismissDialog(currentDialog, null);
                if ("".equals(commands.get(item))) {
                    // commandIndex takes the row position, so the shortcut result writes into the
                    // same slot: 0 appends and 1 or more replaces.
                    commandIndex = position;
                    pickShortcut();
                }
                else if ("ScrollTo".equals(commands.get(item))) {
                    InputFilter[] filters = {new InputFilter.LengthFilter(4)};
                    final EditText text = new EditText(MainActivity.this);
                    text.setWidth(80);
                    text.setFilters(filters);
                    text.setInputType(InputType.TYPE_CLASS_NUMBER);
                    text.setText("0");
                    text.selectAll();
                    AlertDialog.Builder scrollBuilder = new AlertDialog.Builder(MainActivity.this);
                    scrollBuilder.setTitle(R.string.scroll_to);
                    scrollBuilder.setView(text);
                    scrollBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences.Editor editor = getPrefs().edit();
                            WidgetConfig widget = widgetList.get(widgetIndex);
                            widget.focusable = true;
                            // An empty field scrolls to 0, the value the field starts with.
                            String value = Integer.toString(parseIntField(text, 0));
                            String command = "ScrollTo" + value;
                            String label = getString(R.string.scroll_to) + value;
                            // Row 0 appends to the widget's lists. Other rows are 1-based while
                            // the lists are 0-based, hence position - 1.
                            if (position == 0) {
                                widget.uris.add("");
                                widget.commands.add(command);
                                widget.labels.add(label);
                                widget.commandCount++;
                            }
                            else {
                                widget.uris.set(position - 1, "");
                                widget.commands.set(position - 1, command);
                                widget.labels.set(position - 1, label);
                            }
                            // Rewrites the widget's slot, then reloads commands so open lists show
                            // the new label.
                            widget.save(editor, widgetIndex);
                            editor.commit();
                            loadCommandSets();
                        }
                    });
                    scrollBuilder.setNegativeButton("Cancel", null);
                    scrollBuilder.create();
                    scrollBuilder.show();
                }
                else {
                    SharedPreferences.Editor editor = getPrefs().edit();
                    String label = labels.get(item);
                    String command = commands.get(item);
                    if (widgetSetup) {
                        WidgetConfig widget = widgetList.get(widgetIndex);
                        widget.focusable = true;
                        if (position == 0) {
                            widget.uris.add("");
                            widget.commands.add(command);
                            widget.labels.add(label);
                            widget.commandCount++;
                        }
                        else {
                            widget.uris.set(position - 1, "");
                            widget.commands.set(position - 1, command);
                            widget.labels.set(position - 1, label);
                        }
                        // A widget whose only command is NONE stops being focusable, so focus mode
                        // skips it and its menu hides the action in the title.
                        if (widget.commandCount == 1 && NONE.equals(command)) {
                            widget.focusable = false;
                        }
                        widget.save(editor, widgetIndex);
                    }
                    else {
                        // Row 0 increments <trigger>Count and writes under the new number, row 1
                        // writes the bare keys, and row n writes suffix n. With Count 2, row 0
                        // sets Count 3 and writes SwipeUp3, SwipeUpLabel3 and SwipeUpCommand3.
                        String suffix = "";
                        if (position == 0) {
                            int count = getPrefs().getInt(targetFunction + "Count", 1) + 1;
                            editor.putInt(targetFunction + "Count", count);
                            suffix = Integer.toString(count);
                        }
                        else if (position > 1) {
                            suffix = Integer.toString(position);
                        }
                        // Clears any shortcut URI in this slot, since the slot now holds a
                        // non-shortcut command.
                        editor.putString(targetFunction + suffix, "");
                        editor.putString(targetFunction + "Label" + suffix, label);
                        editor.putString(targetFunction + "Command" + suffix, command);
                    }
                    editor.commit();
                    // Both reloads are needed: key bindings live in the static tables, and gesture
                    // commands live in the arrays.
                    loadKeyCommands();
                    loadCommandSets();
                }
            }
        });
        currentDialog = createDialog(builder, getString(R.string.sel_action), null);
    }
    
    /**
     * Moves the widget to index 0. Containers are added in list order and later children draw over
     * earlier ones, so index 0 ends up underneath. Every slot is then saved under its new index
     * and all views are rebuilt.
     */
    void sendToBack(int index) {
        WidgetConfig item = widgetList.get(index);
        widgetList.remove(index);
        widgetList.add(0, item);
        SharedPreferences.Editor editor = getPrefs().edit();
        clearWidgetViews();
        for (int i = 0; i < itemCount; i++) {
            widgetList.get(i).save(editor, i);
            addWidgetView(i);
        }
        editor.commit();
    }

    /**
     * Saves the current scroll offset under SCRX+suffix, with "Land" appended in landscape. For
     * example, "Saved" writes "ScrollXSaved", which ToSavedPosition reads first.
     */
    private void saveScrollX(String suffix) {
        int scrollX = scrollView.getScrollX();
        SharedPreferences.Editor editor = getPrefs().edit();
        putIntPref(editor , SCRX + suffix, scrollX);
        editor.commit();
    }

    /**
     * Releases the widget's host id and removes its slot preferences. Every remaining widget is
     * then saved under its new, shifted index and the views are rebuilt. contentWidth is reset
     * first, so the page shrinks to the widgets that are left.
     */
    void removeWidget(int index) {
        WidgetConfig item = widgetList.get(index);
        widgetHost.deleteAppWidgetId(item.appWidgetId);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        clearWidgetViews();
        WidgetConfig.remove(prefs, editor, index);
        widgetList.remove(index);
        itemCount--;
        editor.putInt(ITEMCOUNT, itemCount);
        contentWidth = 0;
        for (int i = 0; i < itemCount; i++) {
            widgetList.get(i).save(editor, i);
            addWidgetView(i);
        }
        editor.commit();
        updateContentSize();
    }

    /**
     * Top settings menu, with rows for screen, actions, dock, other and restart. When maybeChanged
     * is false, as with the Prefs command, it also rechecks the signed package version after
     * showing.
     */
    private void showMainMenu(final boolean maybeChanged) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.screen));
        list.add(getString(R.string.actions));
        list.add(getString(R.string.dock));
        list.add(getString(R.string.other));
        list.add(getString(R.string.restart));
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        ListView itemList = createListView(listAdapter, alertDialog);

        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position == 0) {
                    showScreenMenu();
                }
                else if (position == 1) {
                    showActionsMenu();
                }
                else if (position == 2) {
                    showDockMenu();
                }
                else if (position == 3) {
                    showKeepInMemoryDialog();
                }
                else if (position == 4) {
                    // Clears setupHome before the process ends, so the next start does not reopen
                    // this menu.
                    dismissDialog(preferencesDialog, "setupHome");
                    restart();
                }
            }
        });
        preferencesDialog = createDialog(alertDialog, getString(R.string.preferences), "setupHome");
        if (!maybeChanged) checkCertVersion();
    }

    /**
     * Reloads every trigger's command array, with the default each trigger gets on first run, then
     * refreshes the open key, gesture and manage lists so their labels follow the stored values.
     */
    final void loadCommandSets() {
        homeCommands = loadCommands(sHome, "ToSavedPosition");
        backCommands = loadCommands(sBack, NONE);
        backLongCommands = loadCommands(sBackL, NONE);
        menuLongCommands = loadCommands(sMenuL, NONE);
        tapCommands = loadCommands(sTap, NONE);
        dtapCommands = loadCommands(sDTap, NONE);
        ltapCommands = loadCommands(sLTap, "AddWidget");
        swipeUpCommands = loadCommands(sSwipeUp, NONE);
        swipeDownCommands = loadCommands(sSwipeDown, "OpenNotifications");
        swipeLeftCommands = loadCommands(sSwipeLeft, NONE);
        swipeRightCommands = loadCommands(sSwipeRight, NONE);
        dockSwipeUpCommands = loadCommands(sDockSwipeUp, "ShowDock");
        dockSwipeDownCommands = loadCommands(sDockSwipeDown, "HideDock");
        dockSwipeLeftCommands = loadCommands(sDockSwipeLeft, "ToRight");
        dockSwipeRightCommands = loadCommands(sDockSwipeRight, "ToLeft");
        if (keysDialog != null) {
            keysAdapter.clear();
            for (String label : buildKeyLabels()) {
                keysAdapter.add(label);
            }
        }
        if (swipeDialog != null) {
            swipeAdapter.clear();
            for (String label : buildSwipeLabels()) {
                swipeAdapter.add(label);
            }
        }
        if (manageActionDialog != null) {
            refreshManageAdapter();
        }
    }

    /**
     * Widget long-press menu. Rows 0 to 4 are fixed. The action row (5) and the block row (6)
     * appear only under the conditions below, and 99 marks a row as absent for WidgetMenuClickListener.
     */
    private void showWidgetMenu(int index) {
        int blockPosition = 99;
        final WidgetConfig widget = widgetList.get(index);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.widget_move));
        list.add(getString(R.string.widget_remove));
        list.add(getString(R.string.widget_back));
        list.add(widget.pinned ? getString(R.string.widget_unpin) : getString(R.string.widget_pin));
        list.add(widget.updateSize ? getString(R.string.widget_nonupdate) : getString(R.string.widget_update));
        int actionPosition;
        // The action row is left out only when the widget has no actions, the menu did not come
        // from a touch on it, and the user is not certified.
        if (!widget.focusable && !widgetTouchActive && !certified) {
            actionPosition = 99;
        } else {
            actionPosition = 5;
            list.add(getString(R.string.widget_action) + " : " + widget.labels.get(0));
            if (certified && !widgetTouchActive) {
                blockPosition = 6;
                list.add(widget.blockTouch ? getString(R.string.widget_unblock) : getString(R.string.widget_block));
            }
        }
        alertDialog.setTitle(widget.label + (widget.focusable ? " : " + widget.labels.get(0) : ""));
        DialogInterface.OnClickListener listener = new WidgetMenuClickListener(this, index, widget, actionPosition, blockPosition);
        alertDialog.setItems(list.toArray(new CharSequence[list.size()]), listener);
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Display size in pixels for the current rotation; getScreenHeight reads y from the same call.
     */
    final int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.x;
    }

    final int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.y;
    }

    /**
     * Classifies the gesture from raw travel since touchStartX/Y. The axis with more travel wins,
     * and it must exceed swipeThreshold: with threshold 80, travel (30, -120) is a swipe up. The
     * result is true only when runCommands handled the commands, so callers treat a short move as
     * a tap.
     */
    boolean handleSwipe(MotionEvent ev) {
        boolean result = false;
        if (swipeActive) {
            return result;
        }
        if (swipeConsumed) {
            swipeConsumed = false;
            return result;
        }
        // Marks the gesture as evaluated before any command runs, so a second listener that sees
        // the same release returns at once.
        swipeActive = true;
        float xDiff = ev.getRawX() - touchStartX;
        float yDiff = ev.getRawY() - touchStartY;
        if (Math.abs(yDiff) > Math.abs(xDiff)) {
            swipeActive = true;
            if (Math.abs(yDiff) > swipeThreshold) {
                if (yDiff > 0) {
                    targetFunction = sSwipeDown;
                    result = runCommands(swipeDownCommands);
                }
                else if (yDiff < 0) {
                    targetFunction = sSwipeUp;
                    result = runCommands(swipeUpCommands);
                }
            }
        }
        else {
            if (Math.abs(xDiff) > swipeThreshold) {
                if (xDiff > 0) {
                    targetFunction = sSwipeRight;
                    result = runCommands(swipeRightCommands);
                }
                else if (xDiff < 0) {
                    targetFunction = sSwipeLeft;
                    result = runCommands(swipeLeftCommands);
                }
            }
        }
        return result;
    }

    /**
     * Runs commands in order; uncertified users only ever get the first. commandIndex holds the
     * 1-based slot being run, which launchShortcut uses to read that slot's URI. An unrecognised
     * command returns false at once and leaves the rest unrun; otherwise the result is true.
     */
    private boolean runCommands(String[] commands) {
        int iterations = certified ? commands.length : 1;
        commandIndex = 1;
        while (commandIndex <= iterations) {
            final String cmd = commands[commandIndex - 1];
            if (cmd.equals("OpenNotifications")) {
                expandStatusBarPanel("expandNotificationsPanel");
            }
            else if (cmd.equals("OpenSettingsPanel")) {
                expandStatusBarPanel("expandSettingsPanel");
            }
            else if (cmd.equals("ToggleStatusBar")) {
                toggleStatusBar();
            }
            else if (cmd.equals("LaunchSortcutSwipe")) {
                launchShortcut();
            }
            else if (cmd.equals("ShowDock")) {
                showDock = true;
                saveShowDock();
            }
            else if (cmd.equals("HideDock")) {
                showDock = false;
                saveShowDock();
            }
            else if (cmd.equals("ToggleDock")) {
                showDock = ! showDock;
                saveShowDock();
            }
            else if (cmd.equals("AddWidget")) {
                addWidgetAtTouch();
            }
            else if (cmd.equals("ToLeft")) {
                // fullScroll jumps to the left or right end of the page.
                scrollView.fullScroll(ScrollView.FOCUS_LEFT);
            }
            else if (cmd.equals("ToRight")) {
                scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
            }
            else if (cmd.equals("ToLeftNext")) {
                int scrollX = scrollView.getScrollX();
                // Moves one screen width to the left. If the offset did not change, the page was
                // already at the left end, and certified users wrap around to the right end.
                // ToRightNext mirrors this.
                scrollView.scrollToHorizontal(getScreenWidth() * -1 + scrollX);
                if (certified && scrollX == scrollView.getScrollX()) {
                    scrollView.fullScroll(ScrollView.FOCUS_RIGHT);
                }
            }
            else if (cmd.equals("ToRightNext")) {
                int scrollX = scrollView.getScrollX();
                scrollView.scrollToHorizontal(scrollView.getScrollX() + getScreenWidth());
                if (certified && scrollX == scrollView.getScrollX()) {
                    scrollView.fullScroll(ScrollView.FOCUS_LEFT);
                }
            }
            else if (cmd.equals("ToSavedPosition")) {
                // The position saved from the screen menu (ScrollXSaved) comes first; without it,
                // the offset saved automatically (ScrollX) is used. Both are per orientation.
                int x = getIntPref(SCRXSAVED, getIntPref(SCRX, 0));
                scrollView.scrollToHorizontal(x);
            }
            else if (cmd.equals("Prefs")) {
                if (certified) showMainMenu(false);
            }
            else if (cmd.equals("Restart")) {
                restart();
            }
            else if (cmd.equals("EnterFocusMode")) {
                // Dims the page and lets the D-pad move focus among widgets that have actions. The
                // D-pad keys are set to NONE so they reach normal focus navigation. End Call, or
                // Back with no Back command, leaves this mode through exitFocusMode.
                RelativeLayout layoutRoot = findViewById(R.id.layoutRoot);
                layoutRoot.setBackgroundColor(Color.parseColor("#44000000"));
                int viewCount = widgetViews.size();
                for (int i = 0; i < viewCount; i++) {
                    View w = widgetViews.get(i);
                    WidgetConfig item = widgetList.get(i);
                    if (item.focusable) {
                        w.setFocusable(true);
                        w.setClickable(true);
                    }
                    else {
                        w.setFocusable(false);
                        w.setClickable(false);
                    }
                    w.setBackgroundResource(R.drawable.image_selector);
                }
                focusMode = true;
                keyCommands.put(KeyEvent.KEYCODE_DPAD_CENTER, NONE);
                keyCommands.put(KeyEvent.KEYCODE_DPAD_UP, NONE);
                keyCommands.put(KeyEvent.KEYCODE_DPAD_DOWN, NONE);
                keyCommands.put(KeyEvent.KEYCODE_DPAD_LEFT, NONE);
                keyCommands.put(KeyEvent.KEYCODE_DPAD_RIGHT, NONE);
                dummyLayout.setFocusable(false);
                mainWindow.requestFocus();
            }
            else if ("NOP".equals(cmd)) {
                // intentionally does nothing
            }
            else if (cmd.startsWith("ScrollTo")) {
                // Strips the prefix and parses the rest: ScrollTo1200 scrolls to x = 1200.
                int x = Integer.parseInt(cmd.replaceAll("ScrollTo", ""));
                scrollView.scrollToHorizontal(x);
            }
            else if (cmd.startsWith("SendToBack")) {
                if (certified) {
                    int index = findWidgetIndex(cmd.replaceAll("SendToBack", ""));
                    if (index >= 0) {
                        sendToBack(index);
                    }
                }
            }
            else if (cmd.startsWith("SendBackward")) {
                if (certified) {
                    int index = findWidgetIndex(cmd.replaceAll("SendBackward", ""));
                    // Index 0 is already at the back, and -1 means not found, so both are skipped.
                    // Otherwise the widget swaps one step down and every slot is resaved.
                    if (0 < index) {
                        WidgetConfig item = widgetList.get(index);
                        widgetList.remove(index);
                        widgetList.add(index - 1, item);
                        SharedPreferences.Editor editor = getPrefs().edit();
                        clearWidgetViews();
                        for (int i = 0; i < itemCount; i++) {
                            widgetList.get(i).save(editor, i);
                            addWidgetView(i);
                        }
                        editor.commit();
                    }
                }
            }
            else if (cmd.equals("OpenRecentApps")) {
                // Recent apps are opened through the accessibility service when its instance
                // exists. Otherwise the activity that sets the service up is started.
                PushKeyService pushKeyService = PushKeyService.getInstance();
                if (pushKeyService == null) {
                    final Intent action = new Intent();
                    action.setClassName("jp.gr.java_conf.hdak.home.eco", "jp.gr.java_conf.hdak.home.eco.AccSetupActivity");
                    action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(action);
                }
                else {
                    pushKeyService.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                }
            }
            else {
                return false;
            }

            ++commandIndex;
        }
        return true;
    }

    /** Converts the widget's size in dp to cell counts. */
    private int[] computeWidgetSpan(ComponentName provider, int minWidth, int minHeight, int orientation) {
        Rect padding = new Rect(0, 0, 0, 0);
        try {
            // The provider's default padding is added to the minimum size. If it cannot be read,
            // the padding stays zero.
            padding = TouchWidgetHostView.getDefaultPaddingForWidget(this, provider, null);
        } catch (Exception e) {
        }
        int width = padding.left + minWidth + padding.right;
        int height = padding.top + minHeight + padding.bottom;
        int cellWidth;
        int cellHeight;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            cellWidth = dpToPx(106);
            cellHeight = dpToPx(74);
        }
        else {
            cellWidth = dpToPx(80);
            cellHeight = dpToPx(100);
        }
        // Both axes are measured in the smaller of the two cell sides, so spans come out the same
        // for width and height.
        int cellSize = Math.min(cellWidth, cellHeight);
        // (size + cell) / cell adds one cell to the whole cells in size. 250 px with a 220 px cell
        // gives 470 / 220 = 2, and 440 px gives 3.
        return new int[]{(width + cellSize) / cellSize, (height + cellSize) / cellSize};
    }

    /**
     * Pixel size for a span. A landscape cell is 106 + 15 dp wide and 74 - 2 dp tall; a portrait
     * cell is 80 dp by 100 + 22 dp. A 2 by 1 span in portrait at density 2 gives 320 by 244 px.
     */
    private int[] computeWidgetSize(int[] span, int orientation) {
        int width;
        int height;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int cellWidth = dpToPx(106);
            int cellHeight = dpToPx(74);
            width = dpToPx(15) + cellWidth;
            height = cellHeight - dpToPx(2);
        }
        else {
            width = dpToPx(80);
            height = dpToPx(100) + dpToPx(22);
        }
        return new int[]{width * span[0], height * span[1]};
    }
    
    /**
     * Like handleSwipe, but with a fixed 30 px threshold and the dock command arrays. It neither
     * reads nor sets swipeActive, so every release on the dock is checked.
     */
    boolean handleDockSwipe(MotionEvent ev) {
        float xDiff = ev.getRawX() - touchStartX;
        float yDiff = ev.getRawY() - touchStartY;
        float swipeThreshold = 30;

        if (Math.abs(yDiff) > Math.abs(xDiff)) {
            if (Math.abs(yDiff) > swipeThreshold) {
                if (yDiff > 0) {
                    targetFunction = sDockSwipeDown;
                    return runCommands(dockSwipeDownCommands);
                } else
                if (yDiff < 0) {
                    targetFunction = sDockSwipeUp;
                    return runCommands(dockSwipeUpCommands);
                }
            }
        }
        else if (Math.abs(xDiff) > swipeThreshold) {
            if (xDiff > 0) {
                targetFunction = sDockSwipeRight;
                return runCommands(dockSwipeRightCommands);
            } else
            if (xDiff < 0) {
                targetFunction = sDockSwipeLeft;
                return runCommands(dockSwipeLeftCommands);
            }
        }
        return false;
    }

    /**
     * Builds a trigger's array: <id>Command first, then <id>Command2 up to <id>Count. defaultCmd
     * is written on first use so later reads and labels agree. Missing numbered entries read as
     * NONE, so the length always equals Count, which defaults to 1.
     */
    private String[] loadCommands(String id, String defaultCmd) {
        List<String> commands = new ArrayList<>();
        SharedPreferences prefs = getPrefs();
        if (! prefs.contains(id + "Command")) {
            prefs.edit().putString(id + "Command", defaultCmd).commit();
        }
        commands.add(prefs.getString(id + "Command", NONE));
        int commandCount = prefs.getInt(id + "Count", 1);
        for (int i = 1; i < commandCount; i++) {
            commands.add(prefs.getString(id + "Command" + Integer.toString(i+1), NONE));
        }
        return commands.toArray(new String[commands.size()]);
    }

    /**
     * Empty text gives defaultValue. Any other text goes to Integer.parseInt, which throws on text
     * that is not a number.
     */
    static int parseIntField(EditText field, int defaultValue) {
        String value = field.getText().toString();
        return value.length() > 0 ? Integer.parseInt(value) : defaultValue;
    }

    /**
     * Loaded on first use and cached, so callers never see null.
     */
    final SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs;
    }

    /**
     * Creates the host view for widgetList[index] and places it with the current orientation's
     * stored position and size. Click, long-click and touch handling run its commands or swipes,
     * and the container goes to the pinned layer or the scrolling page.
     */
    private void addWidgetView(final int index) {
        final WidgetConfig widget = widgetList.get(index);
        AppWidgetProviderInfo widgetInfo = appWidgetManager.getAppWidgetInfo(widget.appWidgetId);
        final TouchWidgetHostView hostView = (TouchWidgetHostView) widgetHost.createView(this, widget.appWidgetId, widgetInfo);
        // The size update is sent once per widget per process, tracked by widgetUpdated.
        if (widget.updateSize) {
            Boolean updated = widgetUpdated.get(widget.appWidgetId);
            if (null == updated || !updated) {
                widgetUpdated.put(widget.appWidgetId, true);
                hostView.updateAppWidgetSize(null, widget.portraitWidth, widget.landscapeHeight, widget.landscapeWidth, widget.portraitHeight);
            }
        }
        int w = widget.portraitWidth;
        int h = widget.portraitHeight;
        int layoutH = scrollView.getHeight();
        Configuration cf = getResources().getConfiguration();
        int x, y;
        if (cf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x = widget.landscapeX;
            y = widget.landscapeY;
            // A landscape width of 0 means no landscape size was stored, so the portrait size is
            // used.
            if (widget.landscapeWidth > 0) {
                w = widget.landscapeWidth;
                h = widget.landscapeHeight;
            }
        }
        else {
            x = widget.portraitX;
            y = widget.portraitY;
        }
        // Moves the widget up to keep it inside the page height: page 1000, y 900 and h 300 give y
        // = 700. A widget taller than the page is pinned at 0. Nothing changes while the page has
        // not been measured and its height is 0.
        if (layoutH > 0 && y + h > layoutH) {
            y = layoutH - h;
            if (y < 0) {
                y = 0;
            }
        }
        contentWidth = Math.max(contentWidth, x + w);
        hostView.setAppWidget(widget.appWidgetId, widgetInfo);
        hostView.setFocusable(true);
        hostView.setClickable(true);
        hostView.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onClick(View view) {
                // UriWidget<index> names the preference family, so a LaunchSortcutSwipe command
                // finds this widget's URIs.
                targetFunction = String.format("UriWidget%d", index);
                String[] cmds = widget.commands.toArray(new String[widget.commands.size()]);
                runCommands(cmds);
                view.cancelLongPress();
            }
        });
        hostView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!(lockItem)) {
                    view.cancelLongPress();
                    // Marks the gesture as taken, so the release after the menu opens runs no
                    // swipe.
                    swipeActive = true;
                    showWidgetMenu(index);
                    widgetTouchActive = false;
                }
                return true;
            }
        });
        // Callbacks from the host view's own touch handling, used alongside the touch listener set
        // below.
        hostView.listener = new TouchWidgetHostView.TouchListener() {
            @Override
            public void onTouchDown(View v, MotionEvent ev) {
                touchedWidget = hostView;
                touchStartX = ev.getRawX();
                touchStartY = ev.getRawY();
                swipeActive = false;
            }
            @Override
            public boolean onTouchMove(View v, MotionEvent ev) {
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                Rect viewRect = new Rect();
                v.getGlobalVisibleRect(viewRect);
                if (!viewRect.contains(x, y)) {
                    v.cancelLongPress();
                    return false;
                }
                final float THRESHOLD = 20f;
                // Moving more than 20 px from the start point cancels the long press and gives up
                // the gesture.
                if (THRESHOLD < Math.abs(ev.getRawX() - touchStartX) || THRESHOLD < Math.abs(ev.getRawY() - touchStartY)) {
                    v.cancelLongPress();
                    return false;
                }
                return true;
            }
            @Override
            @SuppressLint("DefaultLocale")
            public boolean onTouchUp(View view, MotionEvent ev) {
                boolean result;
                if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    swipeConsumed = true;
                }
                if (handleSwipe(ev)) {
                    view.cancelLongPress();
                    result = true;
                }
                else {
                    targetFunction = String.format("UriWidget%d", index);
                    String[] cmds = widget.commands.toArray(new String[widget.commands.size()]);
                    runCommands(cmds);
                    view.cancelLongPress();
                    // When no swipe ran, the widget's commands run, and blockTouch decides whether
                    // the touch is consumed here or the widget still receives it.
                    result = widget.blockTouch;
                }
                return result;
            }
        };
        hostView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                boolean consumed = false;
                int action = ev.getAction();
                float x = ev.getRawX();
                float y = ev.getRawY();
                if (action == MotionEvent.ACTION_MOVE) {
                    Rect viewRect = new Rect();
                    v.getGlobalVisibleRect(viewRect);
                    if (!viewRect.contains((int) x, (int) y)) {
                        v.cancelLongPress();
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    widgetTouchActive = true;
                    touchStartX = x;
                    touchStartY = y;
                    swipeActive = false;
                }
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    if (action == MotionEvent.ACTION_CANCEL) {
                        swipeConsumed = true;
                        widgetTouchActive = false;
                    }
                    // A swipe consumes the release and cancels the long press.
                    if (handleSwipe(ev)) {
                        v.cancelLongPress();
                        widgetTouchActive = false;
                        consumed = true;
                    }
                    else if (!widgetTouchActive) {
                        consumed = true;
                    }
                    else {
                        widgetTouchActive = false;
                    }
                }

                return consumed;
            }
        });
        
        WidgetContainer container = WidgetContainer.createContainer(this, hostView, x, y, w, h);
        try {
            if (widget.pinned) {
                fullWidgetLayer.addView(container);
            }
            else {
                mainWindow.addView(container);
            }
            // A container is added to widgetViews only when addView succeeded. A failure shows the
            // widget's label in a toast.
            widgetViews.add(container);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.widget_err) + "(" + widget.label + ")" , Toast.LENGTH_SHORT).show();
        }
    }

    private void stopHost(String caller) {
        try {
            widgetHost.stopListening();
            hostListening = false;
        }
        catch (NullPointerException e) {
            Toast.makeText(this, "catch ex at " + caller + " AppWidgetHost.stopListening" , Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Hides only the icons. dockLayout stays visible with its touch listener, so dock swipes still
     * work and can bring the icons back. setDockLayoutVisible hides the whole strip instead.
     */
    private void setDockVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        for (int i = 0; i < dockLayout.getChildCount(); i++) {
            dockLayout.getChildAt(i).setVisibility(visibility);
        }
    }

    private void setDockLayoutVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        dockLayout.setVisibility(visibility);
    }

    /**
     * Maps a key code to its trigger key, so a key's command runs with the right targetFunction. A
     * key with no entry gives an empty string.
     */
    private static String keyCodeToUri(int keyCode) {
        String uri;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                uri = sPadUp;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                uri = sPadDown;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                uri = sPadLeft;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                uri = sPadRight;
                break;
            case KeyEvent.KEYCODE_DEL:
                uri = sDel;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                uri = sSearch;
                break;
            default:
                uri = "";
                break;
        }
        return uri;
    }

    /** Lets the user place a new widget at the last touched point. */
    private void addWidgetAtTouch() {
        // The height difference between the screen and the page is taken off the raw y, giving a y
        // inside mainWindow.
        int offset = getScreenHeight() - mainWindow.getHeight();
        Intent intent = new Intent();
        float x = touchStartX;
        float y = touchStartY - offset;
        intent.putExtra("X", (int) x);
        intent.putExtra("Y", (int) y);
        intent.putExtra("Orientation", orientation);
        // Keeps the tap that ends this long press from also running the tap commands.
        ignoreTap = true;
        // Calls the result handler directly, which starts the widget picker with this point as the
        // drop position.
        onActivityResult(ACTIVITY_PICK, RESULT_OK, intent);
    }

    /**
     * Saves the flag and shows or hides the icons right away.
     */
    private void saveShowDock() {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean("ShowDock", showDock);
        setDockVisible(showDock);
        editor.commit();
    }

    /**
     * Sends SelectPositionActivity the widget's rectangle (x, y relative to the page, width,
     * height), its id and the orientation. The result returns as ACTIVITY_SELECT_POSITION, with
     * targetIndex naming the widget.
     */
    void startSelectPosition(int index) {
        targetIndex = index;
        Intent intent = new Intent();
        intent.setClassName("jp.gr.java_conf.hdak.home.eco", "jp.gr.java_conf.hdak.home.eco.SelectPositionActivity");
        int height = mainWindow.getHeight();
        int offset = getScreenHeight() - height;
        WidgetConfig item = widgetList.get(index);
        View view = widgetViews.get(index);
        int[] location = new int[4];
        view.getLocationOnScreen(location);
        location[1] -= offset;
        view.getLocalVisibleRect(new Rect());
        location[2] = view.getWidth();
        location[3] = view.getHeight();
        intent.putExtra("Location", location);
        intent.putExtra("ID", item.appWidgetId);
        intent.putExtra("Orientation", getResources().getConfiguration().orientation);
        startActivityForResult(intent, ACTIVITY_SELECT_POSITION);
    }

    /**
     * Sizes the background to at least the wallpaper manager's desired size, so the page can
     * scroll across the whole wallpaper even with few widgets. With content 800 px and a desired
     * width of 2160, the width becomes 2160.
     */
    final void updateContentSize() {
        int width = this.contentWidth;
        int height = mainWindow.getHeight();
        int maxWidth = Math.max(width, wallpaperManager.getDesiredMinimumWidth());
        int maxHeight = Math.max(height, wallpaperManager.getDesiredMinimumHeight());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(maxWidth, maxHeight);
        dummyLayout.setLayoutParams(layoutParams);
    }

    void confirmRemoveWidget(int index) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.del_widget);
        builder.setPositiveButton("OK", new PositionClickListener(this, index));
        builder.setNegativeButton("Cancel", null);
        builder.create();
        builder.show();
    }

    /**
     * Clears both layers and the view list; widgetList and preferences stay as they are.
     */
    final void clearWidgetViews() {
        widgetViews.clear();
        mainWindow.removeAllViews();
        fullWidgetLayer.removeAllViews();
    }

    /**
     * Rebuilds everything from preferences. Slots 0 to itemCount - 1 are loaded into widgetList
     * and added in that order, so later slots draw over earlier ones. The host starts listening
     * first if it was stopped.
     */
    final void loadWidgets() {
        contentWidth = 0;
        clearWidgetViews();
        widgetList.clear();
        if (itemCount > 0) {
            if (!hostListening) {
                widgetHost.startListening();
                hostListening = true;
            }
            for (int i = 0; i < itemCount; i++) {
                WidgetConfig item = WidgetConfig.load(getResources(), getPrefs(), i);
                widgetList.add(item);
                addWidgetView(i);
            }
            updateContentSize();
        }
    }

    /**
     * With a stored shortcut, the menu offers a new shortcut, deletion and, for certified users,
     * an icon change. With none, it goes straight to the shortcut picker.
     */
    private void showDockItemMenu() {
        if (getPrefs().getString(targetFunction, "").length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dock_item);
            List<String> items = new ArrayList<>();
            items.add(getString(R.string.sel_shortcut));
            items.add(getString(R.string.del_shortcut));
            if (certified) {
                items.add(getString(R.string.chg_icon));
            }
            builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        widgetSetup = false;
                        pickShortcut();
                    }
                    else if (which == 1) {
                        // Deletion removes the icon file and the bare URI key, then clears the
                        // image.
                        deleteFile(targetFunction + ".png");
                        SharedPreferences.Editor editor = getPrefs().edit();
                        editor.remove(targetFunction);
                        editor.commit();
                        targetIcon.setImageResource(android.R.color.transparent);
                    }
                    else if (which == 2) {
                        String[] choices = {getString(R.string.select_image), getString(R.string.select_iconpack)};
                        AlertDialog.Builder iconBuilder = new AlertDialog.Builder(MainActivity.this);
                        iconBuilder.setTitle(R.string.chg_icon);
                        iconBuilder.setItems(choices, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("image/*");
                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)),
                                            ACTIVITY_PICK_IMAGE);
                                }
                                else if (which == 1) {
                                    // Asks any installed icon pack that answers this action for an
                                    // icon; the bitmap returns in the "icon" extra.
                                    Intent intent = new Intent("org.adw.launcher.icons.ACTION_PICK_ICON");
                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_iconpack)),
                                            ACTIVITY_PICK_ICON_ADWLAUNCHER);
                                }
                            }
                        });
                        iconBuilder.create();
                        iconBuilder.show();
                    }
                }
            });
            builder.create();
            builder.show();
        }
        else {
            widgetSetup = false;
            pickShortcut();
        }
    }

    /**
     * The multi-command list appears only for certified users, for non-key triggers that already
     * have a command. Otherwise the single action picker edits row 1, the base entry.
     */
    void showManageActionDialog(boolean keyAction) {
        if (certified && !keyAction && !NONE.equals(getPrefs().getString(targetFunction + "Command", NONE))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            manageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
            refreshManageAdapter();
            ListView listView = createListView(manageAdapter, builder);
            listView.setOnItemClickListener(new CommandPickerItemClickListener(this, keyAction));
            listView.setOnItemLongClickListener(new WidgetItemLongClickListener(this));
            manageActionDialog = createDialog(builder, getString(R.string.manage_action), null);
        }
        else {
            showActionPicker(keyAction, 1);
        }
    }

    /**
     * Dismisses without clearing setup flags, so onResume can rebuild the same chain. The
     * references are nulled so loadCommandSets stops refreshing closed lists.
     */
    private void dismissAllDialogs() {
        dismissDialog(preferencesDialog, null);
        dismissDialog(screenDialog, null);
        dismissDialog(orientationDialog, null);
        dismissDialog(actionsDialog, null);
        dismissDialog(manageActionDialog, null);
        dismissDialog(keysDialog, null);
        dismissDialog(swipeDialog, null);
        dismissDialog(dockDialog, null);
        dismissDialog(currentDialog, null);
        preferencesDialog = null;
        screenDialog = null;
        orientationDialog = null;
        actionsDialog = null;
        manageActionDialog = null;
        keysDialog = null;
        swipeDialog = null;
        dockDialog = null;
        currentDialog = null;
    }

    private void checkCertVersion() {
        checkCertification();
        certChecked = true;
        // Versions below PACKAGE_CERTIFICATED_VERSION get a prompt. OK opens the package's web
        // page with ACTION_VIEW and finishes this activity; Cancel only closes the prompt.
        if (certified && certVersionCode < PACKAGE_CERTIFICATED_VERSION) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_update_key);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.gr.java_conf.hdak.certificate.home");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    finish();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
        }
    }

    final void openHelp() {
        Uri uri = Uri.parse(getString(R.string.uri_help));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void showActionsMenu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.keys));
        list.add(getString(R.string.swipe));
        list.add(getString(R.string.swipe_sens));
        createListView(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list), alertDialog)
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position == 0) {
                    showKeysDialog();
                }
                else if (position == 1) {
                    showSwipeDialog();
                }
                else if (position == 2) {
                    showSwipeSensitivityDialog();
                }
            }
        });
        actionsDialog = createDialog(alertDialog, getString(R.string.actions), "setupAction");
    }

    /**
     * Toggle rows swap their own label in place, removing it and inserting at the same index, so
     * the row always names the next action.
     */
    private void showScreenMenu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final List<String> items = new ArrayList<>();
        StringBuilder sb = new StringBuilder().append(getString(R.string.orientation)).append(" : ");
        int current = this.screenOrientation;
        items.add(sb.append(current == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? getString(R.string.portrait)
                : current == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? getString(R.string.landscape)
                : current == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ? getString(R.string.r_port)
                : current == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? getString(R.string.r_land)
                : getString(R.string.system)).toString());
        items.add(statusBarLabel());
        items.add(getString(R.string.wallpaper));
        items.add(scrollLabel());
        items.add(getString(R.string.save_scr));
        items.add(lockLabel());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        createListView(adapter, alertDialog).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                SharedPreferences.Editor editor = getPrefs().edit();
                if (position == 0) {
                    showOrientationMenu();
                }
                else if (position == 1) {
                    toggleStatusBar();
                    adapter.remove(items.get(1));
                    adapter.insert(statusBarLabel(), 1);
                }
                else if (position == 2) {
                    showWallpaperDialog();
                }
                else if (position == 3) {
                    scrollEnabled = !scrollEnabled;
                    editor.putBoolean(SCROLLENABLED, scrollEnabled);
                    editor.commit();
                    // Toggling scrolling also saves the current offset under ScrollX.
                    saveScrollX("");
                    adapter.remove(items.get(3));
                    adapter.insert(scrollLabel(), 3);
                }
                else if (position == 4) {
                    saveScrollX("Saved");
                }
                else if (position == 5) {
                    lockItem = !lockItem;
                    editor.putBoolean(SFIXITEM, lockItem);
                    editor.commit();
                    adapter.remove(items.get(5));
                    adapter.insert(lockLabel(), 5);
                }
            }
        });
        screenDialog = createDialog(alertDialog, getString(R.string.screen), "setupScreen");
    }

    private String statusBarLabel() {
        return hideStatusBar ? getString(R.string.show_stbar) : getString(R.string.hide_stbar);
    }

    private String scrollLabel() {
        return scrollEnabled ? getString(R.string.disable_scr) : getString(R.string.enable_scr);
    }

    private String lockLabel() {
        return lockItem ? getString(R.string.unlock_item) : getString(R.string.lock_item);
    }

    private void showDockMenu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        final List<String> items = new ArrayList<>();
        items.add(dockLabel());
        items.add(getString(R.string.dock_layout));
        items.add(dockSwipeLabel());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items);
        createListView(adapter, alertDialog).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (position == 0) {
                    showDock = !showDock;
                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putBoolean("ShowDock", showDock);
                    editor.commit();
                    setDockVisible(showDock);
                    if (!dockToggleEnabled) {
                        setDockLayoutVisible(showDock);
                    }
                    adapter.remove(items.get(0));
                    adapter.insert(dockLabel(), 0);
                }
                else if (position == 1) {
                    showDockLayoutDialog();
                }
                else if (position == 2) {
                    dockToggleEnabled = !dockToggleEnabled;
                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putBoolean("ToggleDock", dockToggleEnabled);
                    editor.commit();
                    if (!showDock) {
                        setDockLayoutVisible(dockToggleEnabled);
                    }
                    adapter.remove(items.get(2));
                    adapter.insert(dockSwipeLabel(), 2);
                }
            }
        });
        dockDialog = createDialog(alertDialog, getString(R.string.dock), "setupDock");
    }

    private String dockLabel() {
        return showDock ? getString(R.string.hide_dock) : getString(R.string.show_dock);
    }

    private String dockSwipeLabel() {
        return dockToggleEnabled ? getString(R.string.disable_swipe) : getString(R.string.enable_swipe);
    }

    /**
     * Saves the new state and applies it to the window at once.
     */
    private void toggleStatusBar() {
        hideStatusBar = !hideStatusBar;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(HIDESTATUSBAR, hideStatusBar);
        editor.commit();
        if (hideStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Finishes the activity after starting the picker, so this activity is started again once the
     * picker closes.
     */
    final void openWallpaperPicker() {
        startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        finish();
    }

    private void showOrientationMenu() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.system));
        list.add(getString(R.string.portrait));
        list.add(getString(R.string.landscape));
        list.add(getString(R.string.r_port));
        list.add(getString(R.string.r_land));
        createListView(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, list), alertDialog)
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Position 0 keeps SCREEN_ORIENTATION_USER (system). The -1 branch is reached only
                // for a position outside the five rows, and nothing is applied in that case.
                int value = ActivityInfo.SCREEN_ORIENTATION_USER;
                if (position != 0) {
                    if (position == 1) {
                        value = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    else if (position == 2) {
                        value = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    else if (position == 3) {
                        value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    else if (position == 4) {
                        value = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    else {
                        value = -1;
                    }
                }
                if (value >= 0) {
                    screenOrientation = value;
                    SharedPreferences.Editor editor = getPrefs().edit();
                    editor.putInt(SCREENORIENTATION, screenOrientation);
                    editor.commit();
                    // Applies the new orientation, then scrolls to the stored offset read from the
                    // live configuration.
                    setRequestedOrientation(screenOrientation);
                    int x = getIntPref(SCRX, 0);
                    scrollView.scrollToHorizontal(x);
                }
            }
        });
        orientationDialog = createDialog(alertDialog, getString(R.string.orientation), "setupScreenOrientation");
    }

    /**
     * Saves the offset, stops the host and ends the process, so the next start rebuilds the page
     * from preferences.
     */
    final void restart() {
        saveScrollX("");
        vibrate(30);
        stopHost("restart");
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Routes keys through the stored tables before default handling. Down events of bound keys are
     * consumed and only track repeating. The action runs on release, using keyCommands for a short
     * press and longKeyCommands once a repeat came. Menu and Back run their long commands on the
     * first repeat instead. Returning true keeps the system from also handling the key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        int keyCode = event.getKeyCode();
        lastKeyCode = keyCode;
        int action = event.getAction();
        // Swallows a single D-pad center event after a widget was added. Any event clears the
        // flag.
        if (skipKeyUp) {
            skipKeyUp = false;
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                return true;
            }
        }
        // End Call leaves focus mode on release.
        if (keyCode == KeyEvent.KEYCODE_ENDCALL && action == KeyEvent.ACTION_UP && focusMode) {
            exitFocusMode();
            result = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH && !longKeyCommands.containsKey(keyCode) && KeyEvent.ACTION_DOWN == action) {
            if (!keyCommands.containsKey(keyCode)) {
                result = super.dispatchKeyEvent(event);
            }
            else {
                if ( 0 == event.getRepeatCount()) {
                    keyRepeating = false;
                }
                else if (!keyRepeating) {
                    keyRepeating = true;
                    vibrate(VIBRATE_DURATION);
                }
                result = super.dispatchKeyEvent(event);
            }
        }
        else {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                if (KeyEvent.ACTION_DOWN == action) {
                    // The first repeat of Menu runs the Menu long commands. When they are handled,
                    // the rest of the hold and the release are swallowed through menuLongHandled.
                    if ( 0 < event.getRepeatCount()) {
                        if (!keyRepeating) {
                            keyRepeating = true;
                            targetFunction = sMenuL;
                            if (runCommands(menuLongCommands)) {
                                menuLongHandled = true;
                                return true;
                            }
                        }
                    } else {
                        menuLongHandled = false;
                        keyRepeating = false;
                    }
                }
                else {
                    keyRepeating = false;
                    if (menuLongHandled) {
                        menuLongHandled = false;
                        return true;
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (KeyEvent.ACTION_DOWN == action) {
                    if ( 0 == event.getRepeatCount()) {
                        backPressed = true;
                        // Back with no command in focus mode leaves focus mode instead of opening
                        // recent apps.
                        if (NONE.equals(backCommands[0]) && focusMode) {
                            // The release then runs no Back command.
                            backPressed = false;
                            exitFocusMode();
                            return true;
                        }
                    } else {
                        // The first repeat of Back runs the Back long commands. They share
                        // menuLongHandled with Menu, so the release is swallowed.
                        if (backPressed && !keyRepeating) {
                            backPressed = false;
                            keyRepeating = true;
                            targetFunction = sBackL;
                            if (runCommands(backLongCommands)) {
                                menuLongHandled = true;
                                return true;
                            }
                        }
                        if (menuLongHandled) return true;
                    }
                }
                else {
                    keyRepeating = false;
                    if (menuLongHandled) {
                        menuLongHandled = false;
                        return true;
                    }
                    if (backPressed) {
                        backPressed = false;
                        targetFunction = sBack;
                        String[] cmds;
                        List<String> commands = new ArrayList<>();
                        // An unset Back opens recent apps; otherwise the stored Back commands run.
                        // When runCommands returns false, default Back handling follows.
                        if (NONE.equals(backCommands[0])) {
                            commands.add("OpenRecentApps");
                        }
                        if (commands.isEmpty()) {
                            cmds = backCommands;
                        }
                        else {
                            cmds = commands.toArray(new String[commands.size()]);
                        }
                        if (runCommands(cmds)) {
                            return true;
                        }
                    }
                }
            }
            // Consumes the down of any bound key, so the key action runs only on release. Soft and
            // center keys first move focus to their dock icon while the dock is shown.
            if (KeyEvent.ACTION_DOWN == action && (keyCommands.containsKey(keyCode) || longKeyCommands.containsKey(keyCode))) {
                String cmd = keyCommands.get(keyCode);
                // NONE, as set by focus mode for the D-pad keys, lets the key reach normal focus
                // navigation.
                if (NONE.equals(cmd)) {
                    result = super.dispatchKeyEvent(event);
                }
                else {
                    if (keyCode == KeyEvent.KEYCODE_SOFT_LEFT) {
                        if (showDock) {
                            leftKeyIcon.requestFocus();
                        }
                    }
                    else if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
                        if (showDock) {
                            rightKeyIcon.requestFocus();
                        }
                    }
                    else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && ! focusMode && showDock) {
                        centerKeyIcon.requestFocus();
                    }

                    if ( event.getRepeatCount() == 0 ) {
                        keyRepeating = false;
                    }
                    else if ( ! keyRepeating ) {
                        keyRepeating = true;
                        vibrate(VIBRATE_DURATION);
                    }
                    result = true;
                }
            }
            else {
                if (KeyEvent.ACTION_UP == action && (keyCommands.containsKey(keyCode) || longKeyCommands.containsKey(keyCode))) {
                    int shortcutKey = -1;
                    // A release without a repeat uses the short table; after a repeat it uses the
                    // long table.
                    if (!keyRepeating) {
                        String cmd = keyCommands.get(keyCode);
                        if (null != cmd) {
                            switch (cmd) {
                                case "LaunchSortcutCenterkey":
                                    shortcutKey = 0;
                                    break;
                                case "LaunchSortcutRightkey":
                                    shortcutKey = 2;
                                    break;
                                case "LaunchSortcutLeftkey":
                                    shortcutKey = 1;
                                    break;
                                default:
                                    break;
                            }
                            boolean handled;
                            switch (shortcutKey) {
                                case 0: {
                                    targetFunction = sCenter;
                                    targetIcon = centerKeyIcon;
                                    commandIndex = 0;
                                    launchShortcut();
                                    handled = true;
                                    break;
                                }
                                case 1: {
                                    targetFunction = sLeft;
                                    targetIcon = leftKeyIcon;
                                    commandIndex = 0;
                                    launchShortcut();
                                    handled = true;
                                    break;
                                }
                                case 2: {
                                    targetFunction = sRight;
                                    targetIcon = rightKeyIcon;
                                    commandIndex = 0;
                                    launchShortcut();
                                    handled = true;
                                    break;
                                }
                                default:
                                    // Other commands run alone, with targetFunction set to the
                                    // key's trigger, so a LaunchSortcutSwipe command reads that
                                    // key's URI.
                                    targetFunction = keyCodeToUri(lastKeyCode);
                                    handled = runCommands(new String[]{cmd});
                                    break;
                            }
                            if (handled) {
                                return true;
                            }
                        }
                    } else {
                        String cmd = longKeyCommands.get(keyCode);
                        if (null != cmd) {
                            switch (cmd) {
                                case "LaunchSortcutCenterkey":
                                    shortcutKey = 0;
                                    break;
                                case "LaunchSortcutRightkey":
                                    shortcutKey = 2;
                                    break;
                                case "LaunchSortcutLeftkey":
                                    shortcutKey = 1;
                                    break;
                                default:
                                    break;
                            }
                            boolean handled;
                            switch (shortcutKey) {
                                case 0: {
                                    targetFunction = sCenter;
                                    targetIcon = centerKeyIcon;
                                    // A long press on a soft or center key opens the dock item
                                    // menu for that icon instead of launching it.
                                    showDockItemMenu();
                                    handled = true;
                                    break;
                                }
                                case 1: {
                                    targetFunction = sLeft;
                                    targetIcon = leftKeyIcon;
                                    showDockItemMenu();
                                    handled = true;
                                    break;
                                }
                                case 2: {
                                    targetFunction = sRight;
                                    targetIcon = rightKeyIcon;
                                    showDockItemMenu();
                                    handled = true;
                                    break;
                                }
                                default:
                                    // The long trigger name ends in Long, so DPAD up held gives
                                    // UriDpadUpLong.
                                    targetFunction = keyCodeToUri(lastKeyCode) + "Long";
                                    handled = runCommands(new String[]{cmd});
                                    break;
                            }
                            if (handled) {
                                return true;
                            }
                        }
                    }
                }
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }

    /**
     * Handles each request code in turn through independent ifs. Some branches start an activity
     * or call this method again with the next code to continue a flow: widget pick, system picker,
     * configure, then save; and create shortcut, then shortcut result.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The manager and host are created here when this runs before they exist.
        if (appWidgetManager == null) {
            appWidgetManager = AppWidgetManager.getInstance(this);
        }
        if (widgetHost == null) {
            widgetHost = new WidgetHost(this);
        }

        if (resultCode == RESULT_OK) {
            // Records where the widget was asked for in page coordinates, adding the scroll offset
            // to x, for the orientation of the touch. It then allocates a host id and opens the
            // system widget picker, passing empty custom lists.
            if (requestCode == ACTIVITY_PICK) {
                newItem = new WidgetConfig(getResources());
                Bundle extras = data.getExtras();
                if (extras != null) {
                    newItem.orientation = extras.getInt("Orientation");
                    int scrollX = scrollView.getScrollX();
                    if (newItem.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        newItem.landscapeX = scrollX + extras.getInt("X");
                        newItem.landscapeY = extras.getInt("Y");
                    } else {
                        newItem.portraitX = scrollX + extras.getInt("X");
                        newItem.portraitY = extras.getInt("Y");
                    }
                }
                int appWidgetId = widgetHost.allocateAppWidgetId();
                ArrayList<AppWidgetProviderInfo> customInfo = new ArrayList<>();
                ArrayList<Bundle> customExtras = new ArrayList<>();
                Intent pickIntent = new Intent("android.appwidget.action.APPWIDGET_PICK");
                pickIntent.putExtra("appWidgetId", appWidgetId);
                pickIntent.putParcelableArrayListExtra("customInfo", customInfo);
                pickIntent.putParcelableArrayListExtra("customExtras", customExtras);
                startActivityForResult(pickIntent, ACTIVITY_PICK_APPWIDGET);
            }

            if (requestCode == ACTIVITY_PICK_APPWIDGET) {
                int appWidgetId = data.getIntExtra("appWidgetId", -1);
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);

                // A widget with a configure activity goes through it. Otherwise the configure step
                // runs at once with the same data.
                if (appWidgetInfo.configure != null) {
                    Intent configIntent = new Intent("android.appwidget.action.APPWIDGET_CONFIGURE");
                    configIntent.setComponent(appWidgetInfo.configure);
                    configIntent.putExtra("appWidgetId", appWidgetId);
                    startActivityForResult(configIntent, ACTIVITY_CONFIGURE_APPWIDGET);
                }
                else {
                    onActivityResult(ACTIVITY_CONFIGURE_APPWIDGET, RESULT_OK, data);
                }
            }

            if (requestCode == ACTIVITY_CONFIGURE_APPWIDGET) {
                int appWidgetId = data.getIntExtra("appWidgetId", -1);
                SharedPreferences.Editor editor = getPrefs().edit();
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                ComponentName configure = appWidgetInfo.configure;
                // Widgets configured by one particular package start focusable, so they take part
                // in focus mode.
                if ("jp.gr.java_conf.hdak.widget.picture".equals(configure != null ? configure.getPackageName() : "")) {
                    newItem.focusable = true;
                }
                int[] size = computeWidgetSpan(configure, appWidgetInfo.minWidth, appWidgetInfo.minHeight, newItem.orientation);
                int[] px = computeWidgetSize(size, newItem.orientation);
                int w = px[0];
                int h = px[1];
                newItem.appWidgetId = appWidgetId;
                newItem.label = appWidgetInfo.loadLabel(getPackageManager());
                int x;
                int y;
                int otherX;
                int otherY;
                // position for the other orientation, with the screen rotated
                if (newItem.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    x = newItem.landscapeX;
                    y = newItem.landscapeY;
                    // Maps the touch into the rotated layout. In landscape, portrait x = page
                    // height - y and portrait y = x. In portrait, landscape y = page width - x and
                    // landscape x = y. A portrait touch at (300, 500) on a 1080 px wide page maps
                    // to (500, 780) before centering.
                    otherX = scrollView.getHeight() - y;
                    otherY = x;
                }
                else {
                    x = newItem.portraitX;
                    otherX = newItem.portraitY;
                    otherY = scrollView.getWidth() - x;
                    y = otherX;
                }
                // The left edge is centered on the touch x, and the top stays at the touch y. In
                // the other orientation the top is centered on the mapped point. Both clamp at 0.
                int left = x - w / 2;
                if (left < 0) {
                    left = 0;
                }
                int otherTop = otherY - h / 2;
                if (otherTop < 0) {
                    otherTop = 0;
                }
                if (newItem.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    newItem.landscapeWidth = w;
                    newItem.landscapeHeight = h;
                    newItem.landscapeX = left;
                    newItem.landscapeY = y;
                    int[] px1 = computeWidgetSize(size, Configuration.ORIENTATION_PORTRAIT);
                    newItem.portraitWidth = px1[0];
                    newItem.portraitHeight = px1[1];
                    newItem.portraitX = otherX;
                    newItem.portraitY = otherTop;
                }
                else {
                    newItem.portraitWidth = w;
                    newItem.portraitHeight = h;
                    newItem.portraitX = left;
                    newItem.portraitY = y;
                    int[] px2 = computeWidgetSize(size, Configuration.ORIENTATION_LANDSCAPE);
                    newItem.landscapeWidth = px2[0];
                    newItem.landscapeHeight = px2[1];
                    newItem.landscapeX = otherX;
                    newItem.landscapeY = otherTop;
                }
                // Saves into slot itemCount, the next free index, then grows the count and reloads
                // every widget.
                newItem.save(editor, this.itemCount);
                this.itemCount++;
                editor.putInt(ITEMCOUNT, itemCount);
                editor.commit();
                loadWidgets();
                // Swallows the next D-pad center event.
                skipKeyUp = true;
            }

            if (requestCode == ACTIVITY_SELECT_POSITION) {
                WidgetConfig item = widgetList.get(this.targetIndex);
                Bundle extras = data.getExtras();
                if (extras != null) {
                    item.orientation = extras.getInt("Orientation");
                    int scrollX = scrollView.getScrollX();
                    // Pinned widgets sit in the layer that does not scroll, so their x is not
                    // shifted by the scroll offset.
                    if (item.pinned) {
                        scrollX = 0;
                    }
                    if (item.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        item.landscapeWidth = extras.getInt("Width");
                        item.landscapeHeight = extras.getInt("Height");
                        item.landscapeX = scrollX + extras.getInt("X");
                        item.landscapeY = extras.getInt("Y");
                    }
                    else {
                        item.portraitWidth = extras.getInt("Width");
                        item.portraitHeight = extras.getInt("Height");
                        item.portraitX = scrollX + extras.getInt("X");
                        item.portraitY = extras.getInt("Y");
                    }
                    widgetList.set(this.targetIndex, item);
                    SharedPreferences.Editor editor = getPrefs().edit();
                    item.save(editor, this.targetIndex);
                    editor.commit();
                    // Lets the next rebuild send the new size to the widget.
                    widgetUpdated.put(item.appWidgetId, false);
                }
                loadWidgets();
            }

            if (requestCode == ACTIVITY_PICK_IMAGE) {
                int scaledIconSizePx = dpToPx(48);
                int storedIconSize = getIntPref("IconSize", scaledIconSizePx);
                ContentResolver resolver = getContentResolver();
                // The file path comes from the _data column when the provider returns one. When
                // the column is missing, the path becomes empty and the decode below yields null.
                String imagePath = data.getData().getPath();
                Cursor cursor = resolver.query(data.getData(), null, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex("_data");
                    imagePath = columnIndex < 0 ? "" : cursor.getString(columnIndex);
                    cursor.close();
                }
                // The icon edge is the larger of 48 dp and the stored icon size.
                int max = scaledIconSizePx > storedIconSize ? scaledIconSizePx : storedIconSize;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);
                // Whole-number downsampling from the bounds-only pass: a 1024 px image for 132 px
                // icons gives 1024 / 132 = 7. The matrix below does the exact fit.
                int scale = Math.max(options.outWidth / max, options.outHeight / max);
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap unscaled = BitmapFactory.decodeFile(imagePath, options);
                Bitmap scaled;
                if (unscaled == null) {
                    String errMsg = "'" + data.getData().toString() + "' is not supported.";
                    Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
                    // The old icon file stays as it is.
                    return;
                }
                else {
                    int iconW = unscaled.getWidth();
                    int iconH = unscaled.getHeight();
                    // The smaller ratio fits the whole image inside a max by max square and keeps
                    // its aspect: 146 by 100 with max 132 scales by 0.904.
                    float ratio = Math.min((float) max / iconW, (float) max / iconH);
                    Matrix matrix = new Matrix();
                    matrix.postScale(ratio, ratio);
                    scaled = Bitmap.createBitmap(unscaled, 0, 0, iconW, iconH, matrix, true);
                }

                try {
                    // Saved as <targetFunction>.png, the file that bindIconClicks loads for the
                    // icon.
                    FileOutputStream out = openFileOutput(this.targetFunction + ".png", Context.MODE_PRIVATE);
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    if (this.targetIcon != null) {
                        this.targetIcon.setImageBitmap(scaled);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.icon_warn), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(this, getString(R.string.icon_err), Toast.LENGTH_LONG).show();
                }
            }

            if (requestCode == ACTIVITY_PICK_ICON_ADWLAUNCHER) {
                Bitmap scaled = data.getParcelableExtra("icon");
                try {
                    FileOutputStream out = openFileOutput(this.targetFunction + ".png", Context.MODE_PRIVATE);
                    scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();

                    if (this.targetIcon != null) {
                        this.targetIcon.setImageBitmap(scaled);
                    }
                    else {
                        Toast.makeText(this, getString(R.string.icon_warn), Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception e) {
                    Toast.makeText(this, getString(R.string.icon_err), Toast.LENGTH_LONG).show();
                }
            }

            // Starts the chosen shortcut app's intent; its reply comes back as
            // ACTIVITY_PICK_SHORTCUT.
            if (requestCode == ACTIVITY_CREATE_SHORTCUT) {
                startActivityForResult(data, ACTIVITY_PICK_SHORTCUT);
            }

            // Stores a picked shortcut. For a dock icon, the icon bitmap goes to <target>.png and
            // the URI to the bare key. For a widget, the URI fills a LaunchSortcutSwipe slot. For
            // a key or gesture, the suffix rules of the action picker apply. Preferences are
            // committed and reloaded only on success.
            if (requestCode == ACTIVITY_PICK_SHORTCUT) {
                SharedPreferences.Editor editor = getPrefs().edit();
                boolean error;
                boolean success = false;
                error = null == targetFunction;
                Intent clickIntent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                // The URI_INTENT_SCHEME string is what launchShortcut parses back with
                // Intent.getIntent.
                String uriStr = clickIntent.toUri(Intent.URI_INTENT_SCHEME);
                if (shortcutSetup) {
                    Bitmap scaled = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
                    // Without a bitmap extra, the icon is loaded from the resource named in the
                    // icon resource extra.
                    if (scaled == null) {
                        Intent.ShortcutIconResource iconRes = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
                        try {
                            Resources res = getPackageManager().getResourcesForApplication(iconRes.packageName);
                            int id = res.getIdentifier(iconRes.resourceName, null, null);
                            Drawable icon = res.getDrawable(id, getTheme());
                            scaled = DrawableBitmapHelper.toBitmap(icon);
                        }
                        catch (Exception e) {
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                    if (error) {
                        Toast.makeText(this, getString(R.string.scut_err), Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {
                            FileOutputStream out = openFileOutput(this.targetFunction + ".png", Context.MODE_PRIVATE);
                            scaled.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                            editor.putString(targetFunction, uriStr);
                            success = true;

                            if (this.targetIcon != null) {
                                this.targetIcon.setImageBitmap(scaled);
                            }
                            else {
                                Toast.makeText(this, getString(R.string.icon_warn), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception e) {
                            Toast.makeText(this, getString(R.string.icon_err), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    String labelStr = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                    if (widgetSetup) {
                        WidgetConfig item = this.widgetList.get(this.widgetIndex);
                        item.focusable = true;
                        // commandIndex 0 appends to the widget's lists; otherwise slot
                        // commandIndex - 1 is replaced.
                        if (this.commandIndex == 0) {
                            item.uris.add(uriStr);
                            item.commands.add("LaunchSortcutSwipe");
                            item.labels.add(labelStr);
                            item.commandCount++;
                        }
                        else {
                            item.uris.set(this.commandIndex - 1, uriStr);
                            item.commands.set(this.commandIndex - 1, "LaunchSortcutSwipe");
                            item.labels.set(this.commandIndex - 1, labelStr);
                        }
                        item.save(editor, widgetIndex);
                        success = true;
                    }
                    else if (error) {
                        Toast.makeText(this, getString(R.string.scut_err), Toast.LENGTH_LONG).show();
                    }
                    else {
                        String suffix = "";
                        // Same suffix rules as the action picker: 0 adds a new numbered entry, 1
                        // writes the bare keys, and n writes suffix n.
                        if (this.commandIndex == 0) {
                            int count = getPrefs().getInt(targetFunction + "Count", 1) + 1;
                            editor.putInt(targetFunction + "Count", count);
                            suffix = Integer.toString(count);
                        }
                        else if (this.commandIndex > 1) {
                            suffix = Integer.toString(this.commandIndex);
                        }
                        editor.putString(targetFunction + suffix, uriStr);
                        editor.putString(targetFunction + "Label" + suffix, labelStr);
                        editor.putString(targetFunction + "Command" + suffix, "LaunchSortcutSwipe");

                        success = true;
                    }
                }
                if (success) {
                    editor.commit();
                    loadCommandSets();
                    loadKeyCommands();
                }
            }
        }
        // A cancelled pick or configure step gives the allocated id back to the host.
        if (resultCode == RESULT_CANCELED && (requestCode == ACTIVITY_PICK_APPWIDGET || requestCode == ACTIVITY_CONFIGURE_APPWIDGET) && data != null) {
            int appWidgetId = data.getIntExtra("appWidgetId", -1);
            if (appWidgetId != -1) {
                widgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    /**
     * Loads settings and commands, sets up the scroll view and touch handling of the background,
     * starts the widget host and applies the stored orientation. Widget views, the dock and the
     * scroll restore wait for onWindowFocusChanged and onGlobalLayout, when sizes are known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String value = intent.getStringExtra("MODE");
        // Only MODE=LAUNCHER switches normalMode off.
        if ("LAUNCHER".equals(value)) {
            normalMode = false;
        }
        else {
            normalMode = true;
        }
        hideStatusBar = getPrefs().getBoolean(HIDESTATUSBAR, false);
        // The fullscreen flag is set before the content view is created.
        if (hideStatusBar) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.main);
        density = getResources().getDisplayMetrics().density;
        // Command arrays must exist before any touch or key handler can run them.
        loadCommandSets();
        loadKeyCommands();
        lockItem = getPrefs().getBoolean(SFIXITEM, false);
        this.wallpaperManager = WallpaperManager.getInstance(this);

        scrollEnabled = getPrefs().getBoolean(SCROLLENABLED, false);
        scrollView = findViewById(R.id.horizontalScrollView1);
        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        int screenWidth = getScreenWidth();
        scrollView.wallpaperManager = this.wallpaperManager;
        scrollView.wallpaperWidth = this.wallpaperManager.getDesiredMinimumWidth();
        scrollView.wallpaperHeight = this.wallpaperManager.getDesiredMinimumHeight();
        // scrollWidth = wallpaperWidth / (wallpaperWidth / range), which equals the scroll range:
        // a 2160 px wallpaper on a 1080 px screen gives 1080.
        int scrollRange = scrollView.wallpaperWidth - screenWidth;
        float ratio = (float) scrollView.wallpaperWidth / scrollRange;
        scrollView.scrollWidth = scrollView.wallpaperWidth / ratio;
        if (scrollView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            scrollView.yOffset = 0.45F;
        }
        else {
            scrollView.yOffset = 0.0F;
        }
        // With scrolling off, the scroll view consumes touches and treats ACTION_UP as a swipe.
        // With it on, it returns false so the view scrolls normally. Any move cancels a pending
        // widget long press.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                int action = ev.getAction();
                if (action == MotionEvent.ACTION_MOVE) {
                    if (touchedWidget != null) {
                        touchedWidget.cancelLongPress();
                    }
                }
                else if (action == MotionEvent.ACTION_UP && !scrollEnabled) {
                    handleSwipe(ev);
                }
                return !scrollEnabled;
            }
        });

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fullWidgetLayer = new RelativeLayout(this);
        fullWidgetLayer.setLayoutParams(layoutParams);
        RelativeLayout layoutRoot = findViewById(R.id.layoutRoot);
        layoutRoot.addView(fullWidgetLayer);

        // Translucent system bars together with fitsSystemWindows let the root pad its content
        // under the bars.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        layoutRoot.setFitsSystemWindows(true);

        dummyLayout = findViewById(R.id.dummy);
        mainWindow = findViewById(R.id.mainWindow);

        // Run before layout, when contentWidth is 0 and the page height is 0, so the wallpaper
        // manager's desired size sets the first size.
        updateContentSize();

        dummyLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                swipeActive = true;
                // A long tap on empty space is ignored after the finger moved more than 20 px, and
                // for locked uncertified users. Uncertified users always add a widget; certified
                // users run the LTap commands.
                if (!(lockItem && !(certified)) && !(hasMoved)) {
                    vibrate(VIBRATE_DURATION);
                    if (!certified) {
                        addWidgetAtTouch();
                    }
                    else {
                        targetFunction = sLTap;
                        runCommands(ltapCommands);
                    }
                }
                return false;
            }
        });

        swipeThreshold = getPrefs().getInt("DistanceY", 80);

        dummyLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Every event goes to the gesture detector first, so double taps are seen.
                gestureDetector.onTouchEvent(ev);
                int action = ev.getAction();
                float x = ev.getRawX();
                float y = ev.getRawY();

                if (action == MotionEvent.ACTION_DOWN) {
                    touchStartX = x;
                    touchStartY = y;
                    hasMoved = false;
                    swipeActive = false;
                }
                else if (action == MotionEvent.ACTION_UP) {
                    // A release that is not a swipe forwards the tap to the wallpaper. It then
                    // runs the tap commands unless a certified double-tap binding exists, in which
                    // case onSingleTapConfirmed runs them, or unless the tap ended a widget-adding
                    // long press.
                    if (!handleSwipe(ev)) {
                        wallpaperManager.sendWallpaperCommand(v.getWindowToken(), WallpaperManager.COMMAND_TAP, (int) x, (int) y, 0, null);
                        if ((!certified || NONE.equals(dtapCommands[0])) && !ignoreTap) {
                            targetFunction = sTap;
                            runCommands(tapCommands);
                        }
                        ignoreTap = false;
                    }
                }
                else if (action == MotionEvent.ACTION_MOVE) {
                    // 20 px of movement marks the touch as moved and blocks the long tap.
                    if (20 < Math.abs(x - touchStartX) || 20 < Math.abs(y - touchStartY)) {
                        hasMoved = true;
                    }
                }

                // Returns false so the long-click listener still fires.
                return false;
            }
        });

        itemCount = getPrefs().getInt(ITEMCOUNT, 0);
        appWidgetManager = AppWidgetManager.getInstance(this);
        widgetHost = new WidgetHost(this);
        widgetHost.startListening();
        hostListening = true;

        layoutReady = false;
        focusRequested = false;
        dummyLayout.setFocusable(true);
        dummyLayout.requestFocus();

        screenOrientation = getPrefs().getInt(SCREENORIENTATION, ActivityInfo.SCREEN_ORIENTATION_USER);

        setRequestedOrientation(screenOrientation);

        // Used only when certified with a double-tap command. Single taps then wait for
        // confirmation, so a double tap does not also run the tap commands.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent ev) {
                boolean retValue = false;
                if (certified && !(NONE.equals(dtapCommands[0]))) {
                    targetFunction = sDTap;
                    runCommands(dtapCommands);
                    retValue = true;
                }
                return retValue;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent ev) {
                boolean retValue = false;
                if (certified && !(NONE.equals(dtapCommands[0]))) {
                    targetFunction = sTap;
                    runCommands(tapCommands);
                    retValue = true;
                }
                return retValue;
            }

        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Saves the offset unless it was already saved for this pause.
        if (layoutReady && ! stateSaved) {
            saveScrollX("");
        }
        if (hostListening) {
            stopHost("onDestroy");
        }
    }

    /**
     * Runs on the first layout after onWindowFocusChanged registers it. It applies the stored
     * offset, removes itself and allows saving from then on.
     */
    @Override
    public void onGlobalLayout() {
        scrollView.scrollToHorizontal(pendingScrollX);
        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        int flags = intent.getFlags();

        // A Home press while this activity is already in front (focused, not brought to front)
        // runs the Home commands.
        if (Intent.ACTION_MAIN.equals(action) && windowFocused
                && (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            targetFunction = sHome;
            runCommands(homeCommands);
        }
        Set<String> categories = intent.getCategories();
        if (categories != null) {
            for (String category : categories) {
                // An intent with the HOME category also starts DummyActivity with a copy of the
                // launch intent.
                if (Intent.CATEGORY_HOME.equals(category)) {
                    Intent switchedIntent = new Intent(getIntent());
                    switchedIntent.setClass(this, DummyActivity.class);
                    startActivity(switchedIntent);
                    break;
                }
            }
        }
    }

    /**
     * Ids come from onPrepareOptionsMenu: 1 system settings, 2 preferences, 3 help, 10 add a
     * widget, and 11 and up open the menu of widget id - 11.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;

        switch (item.getItemId()) {
            case 1:
                Intent i = new Intent(Settings.ACTION_SETTINGS);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
                break;

            case 2:
                showMainMenu(true);
                break;

            case 3:
                if (certified) {
                    openHelp();
                }
                else {
                    String[] items = {getString(R.string.help), getString(R.string.donate)};
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setItems(items, new HelpMenuClickListener(this));
                    alertDialog.create();
                    alertDialog.show();
                }
                break;

            case 10:
                Intent action = new Intent();
                // Drops the new widget at the middle of the top of the visible page.
                action.putExtra("X", getScreenWidth() / 2);
                action.putExtra("Y", 0);
                action.putExtra("Orientation", orientation);
                onActivityResult(ACTIVITY_PICK, RESULT_OK, action);
                break;

            default:
                if (item.getItemId() >= 11) {
                    showWidgetMenu(item.getItemId() - 11);
                    retValue = true;
                }
                else {
                    retValue = false;
                }
                return retValue;
        }

        retValue = true;
        return retValue;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the offset once per pause; stateSaved stops onSaveInstanceState and onDestroy from
        // saving it again.
        if (layoutReady && ! stateSaved) {
            saveScrollX("");
            stateSaved = true;
        }

        if (getPrefs().getBoolean(keepInMemory, false)) {
            startService(new Intent(this, PerceptibleService.class));
        }
    }

    /**
     * Rebuilds the menu each time it opens and rechecks the signed package version. Widget rows
     * read their labels straight from WidgetLabel<i>, WidgetFocusable<i> and UriWidget<i>Label,
     * with ids i + 11.
     */
    @SuppressLint("DefaultLocale")
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        checkCertVersion();
        menu.clear();
        menu.add(0, 2, 0, R.string.preferences);
        menu.add(0, 1, 0, R.string.sys_settings);
        menu.add(0, 10, 0, R.string.add_widget);

        if (itemCount > 0) {
            SubMenu subMenu = menu.addSubMenu(R.string.manage_widgets);
            for (int i = 0; i < itemCount; i++) {
                String widgetName = getPrefs().getString(String.format("WidgetLabel%d", i), "");
                boolean widgetFocusable = getPrefs().getBoolean(String.format("WidgetFocusable%d", i), false);
                String gestureName = getPrefs().getString(String.format("UriWidget%d", i) + "Label", "");
                String itemLabel = widgetName + (widgetFocusable ? (" : " + gestureName) : "");
                subMenu.add(0, i + 11, 0, itemLabel);
            }
        }
        menu.add(0, 3, 0, R.string.help);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The restored page still needs its offset applied, so onWindowFocusChanged registers the
        // layout listener again.
        layoutReady = false;
        newItem = (WidgetConfig) savedInstanceState.getSerializable("NewItem");
        widgetList = (ArrayList<WidgetConfig>) savedInstanceState.getSerializable("WidgetList");
        itemCount = savedInstanceState.getInt(ITEMCOUNT);
        targetIndex = savedInstanceState.getInt("TargetIndex");
        targetFunction = savedInstanceState.getString("TargetFunction");
        widgetSetup = savedInstanceState.getBoolean("WidgetSetup");
        widgetIndex = savedInstanceState.getInt("WidgetIndex");
        shortcutSetup = savedInstanceState.getBoolean("IconSetup");
        certified = savedInstanceState.getBoolean("Activate");
    }

    /**
     * Stops the keep-in-memory service, disables the AppPicker component again, and suggests the
     * saved wallpaper size when restore is on. It then reopens any setup dialogs whose flags
     * survived.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getPrefs();
        if (prefs.getBoolean(keepInMemory, false)) {
            stopService(new Intent(this, PerceptibleService.class));
        }

        try {
            String pName = getPackageName();
            PackageManager pm = getPackageManager();
            pm.setComponentEnabledSetting(new ComponentName(pName, pName + ".AppPicker"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (Exception e) {
        }

        if (prefs.getBoolean(RESTOREDIM, false)) {
            if (wallpaperManager == null) {
                wallpaperManager = WallpaperManager.getInstance(this);
            }
            int w = wallpaperManager.getDesiredMinimumWidth();
            int h = wallpaperManager.getDesiredMinimumHeight();
            wallpaperManager.suggestDesiredDimensions(prefs.getInt(SCREENW, w), prefs.getInt(SCREENH, h));
        }

        stateSaved = false;

        if (!focusMode) dummyLayout.requestFocus();
        // Reopens the saved chain in stacking order: setupHome, setupAction and setupKeyAction
        // reopen the main menu, the actions menu and the key list. The check on preferencesDialog
        // stops the chain being opened twice.
        if (preferencesDialog == null && prefs.getBoolean("setupHome", false)) {
            showMainMenu(true);
            if (prefs.getBoolean("setupScreen", false)) {
                showScreenMenu();
                if (prefs.getBoolean("setupScreenOrientation", false)) showOrientationMenu();
            } else if (prefs.getBoolean("setupAction", false)) {
                showActionsMenu();
                if (prefs.getBoolean("setupKeyAction", false)) showKeysDialog();
                    else if (prefs.getBoolean("setupSwipeAction", false)) showSwipeDialog();
            } else if (prefs.getBoolean("setupDock", false)) {
                showDockMenu();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Dialogs are dismissed without clearing their setup flags, so onResume rebuilds them
        // after recreation.
        dismissAllDialogs();
        if (layoutReady) {
            saveScrollX("");
            stateSaved = true;
        }
        
        outState.putSerializable("NewItem", this.newItem);
        outState.putSerializable("WidgetList", this.widgetList);
        outState.putInt(ITEMCOUNT, this.itemCount);
        outState.putInt("TargetIndex", this.targetIndex);
        outState.putString("TargetFunction", this.targetFunction);
        outState.putBoolean("WidgetSetup", this.widgetSetup);
        outState.putInt("WidgetIndex", this.widgetIndex);
        outState.putBoolean("IconSetup", this.shortcutSetup);
        outState.putBoolean("Activate", this.certified);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        windowFocused = hasFocus;
        // Puts fullscreen back once focus returns after expandStatusBarPanel cleared it.
        if (statusBarPending && hasFocus && hideStatusBar) {
            statusBarPending = false;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (! focusRequested) {
            // Widgets load on the first focus gain, when mainWindow has been measured and
            // addWidgetView can keep widgets inside the page height.
            loadWidgets();
            focusRequested = true;
        }

        if (!certChecked) {
            // putIntPref writes under the orientation field, so it must hold the one read here.
            orientation = getResources().getConfiguration().orientation;
            dockItemCount = getIntPref("DockItemCount", 3);
            checkCertification();
            certChecked = true;
            // Uncertified users with more than 5 stored dock icons fall back to 5 icons of default
            // size and margin.
            if (!certified && (dockItemCount > 5)) {
                dockItemCount = 5;
                SharedPreferences.Editor editor = getPrefs().edit();
                putIntPref(editor, "DockItemCount", dockItemCount);
                putIntPref(editor, "IconSize", dpToPx(48));
                putIntPref(editor, "IconMargin", dpToPx(defaultMargin));
                editor.commit();
            }
        }

        // The dock is built once. Its height is the icon size plus 16 px, and it sits at the
        // bottom above the stored DockMargin.
        if (dockLayout == null) {
            int size = getIntPref("IconSize", dpToPx(48));
            int margin = getIntPref("IconMargin", dpToPx(defaultMargin));
            dockLayout = new RelativeLayout(this);
            dockLayout.setClickable(true);
            dockLayout.setLongClickable(true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, size + 16);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.bottomMargin = getIntPref("DockMargin", 0);
            dockLayout.setLayoutParams(layoutParams);
            RelativeLayout layoutRoot = findViewById(R.id.layoutRoot);
            layoutRoot.addView(dockLayout);

            dockToggleEnabled = getPrefs().getBoolean("ToggleDock", true);
            showDock = getPrefs().getBoolean("ShowDock", true);

            dockLayout.setOnTouchListener(new DockTouchListener(this));

            addNavigationKeys(size, margin);

            // A hidden dock with swipe toggling keeps the strip, so a swipe can show it again.
            // Without toggling, the whole strip is hidden.
            if (! showDock) {
                if (dockToggleEnabled) {
                    setDockVisible(false);
                }
                else {
                    setDockLayoutVisible(false);
                }
            }
        }

        // Records the orientation and the stored offset, and registers onGlobalLayout to scroll
        // there after the next layout.
        if (! layoutReady) {
            orientation = getResources().getConfiguration().orientation;
            pendingScrollX = getIntPref(SCRX, 0);
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

}
