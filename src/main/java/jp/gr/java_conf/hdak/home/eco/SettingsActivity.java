/*
 * Builds and runs a home-screen settings screen: the activity either answers a shortcut-creation
 * request and finishes, or builds its whole list of rows in code the first time its window gains
 * focus. Each row reads one SharedPreferences key, often with the dock prefix and the orientation
 * string from the launch intent added to the key. Writes go through a listener or click helper
 * that receives this activity. Dock seek bars get their limits from computeDockLayout, which also
 * lowers stored values that no longer fit, and updateDockBars applies those limits again with the
 * updating flag set. Widget and shortcut picking runs as a chain of activity results, with each
 * request code leading to the next step.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import launcher.core.home.app.ui.common.Action;
import launcher.core.home.app.ui.common.ActionKeys;
import launcher.core.home.app.ui.common.AddShortcutClick;
import launcher.core.home.app.ui.common.AddWidgetClick;
import launcher.core.home.app.ui.common.ChoiceRowClick;
import launcher.core.home.app.ui.common.DockLayoutUpdate;
import launcher.core.home.app.ui.common.DockPositionUpdate;
import launcher.core.home.app.ui.common.DockSectionToggle;
import launcher.core.home.app.ui.common.GestureFeedbackListener;
import launcher.core.home.app.ui.common.HelpMenuClick;
import launcher.core.home.app.ui.common.ItemClick;
import launcher.core.home.app.ui.common.KeysClick;
import launcher.core.home.app.ui.common.LockedSeekFocusListener;
import launcher.core.home.app.ui.common.LockedSeekTouchListener;
import launcher.core.home.app.ui.common.ManageWidgetsClick;
import launcher.core.home.app.ui.common.OrientationUpdate;
import launcher.core.home.app.ui.common.PickerDismissListener;
import launcher.core.home.app.ui.common.PickerListener;
import launcher.core.home.app.ui.common.SaveScrollClick;
import launcher.core.home.app.ui.common.ScrollSectionToggle;
import launcher.core.home.app.ui.common.SeekValueClick;
import launcher.core.home.app.ui.common.StatusBarListener;
import launcher.core.home.app.ui.common.SwipeClick;
import launcher.core.home.app.ui.common.SwipeSensitivityClick;
import launcher.core.home.app.ui.common.SwitchListener;
import launcher.core.home.app.ui.common.SwitchRowClick;
import launcher.core.home.app.ui.common.Util;
import launcher.core.home.app.ui.common.Views;
import launcher.core.home.app.ui.common.WallpaperClick;
import launcher.core.home.app.ui.common.WidgetHelper;
import launcher.core.home.app.ui.common.WidgetItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SettingsActivity extends Activity {
    /**
     * Zero, assigned in the static block rather than at the declaration.
     */
    public static final int DEFAULT_VALUE;

    /**
     * Dialogs stay null until assigned; refreshDialogs and onDestroy skip any that are null.
     */
    public AlertDialog gesturesDialog;
    public AlertDialog itemsDialog;
    public AlertDialog infoDialog;
    public AlertDialog pickerDialog;
    /**
     * Adapters that refreshDialogs clears and refills; itemsAdapter is only touched while
     * itemsDialog is non-null.
     */
    public ArrayAdapter<String> itemsAdapter;
    public ArrayAdapter<String> gesturesAdapter;

    /**
     * Default shared preferences, holding every value these rows show and write.
     */
    public SharedPreferences preferences;

    /**
     * Pixel sizes computed in onCreate: columnWidth is the 72dp left column that lines up every
     * row's text, and contentWidth is the screen width minus the left and right insets.
     */
    public int columnWidth;
    public int contentWidth;
    public int smallPadding;
    public int margin;
    public int accentColor;
    public int textColor;
    public int subTextColor;
    /**
     * Resource id of the theme's selectableItemBackground, or 0 when none resolves, in which case
     * rows get no ripple background.
     */
    public int rippleBackground;

    /**
     * Orientation string from the launch intent; an empty string means portrait. It is added to
     * per-orientation preference keys, so portrait and landscape values are stored apart.
     */
    public String orientation;

    public LinearLayout rootLayout;
    public LinearLayout manageWidgetsLayout;
    /**
     * Dock bars kept so updateDockBars can change their limits after a dock setting changes; they
     * are null until onWindowFocusChanged builds them.
     */
    public SeekBar dockItemsBar;
    public SeekBar iconSizeBar;
    public SeekBar iconMarginBar;
    public SeekBar dockMarginBar;
    /**
     * Icon preview and size label used when icon or shortcut results arrive; nothing in this class
     * assigns them, and onActivityResult checks sizeLabel for null.
     */
    public ImageView iconPreview;
    public TextView sizeLabel;

    /**
     * Set while updateDockBars moves the bars, so onProgressChanged updates labels without writing
     * preferences or running update callbacks.
     */
    public boolean updating = false;
    /**
     * Guards onWindowFocusChanged so the rows are built only on the first focus gain.
     */
    public boolean initialized = false;
    /**
     * True once manageWidgetsLayout is in rootLayout, so it is added at most once.
     */
    public boolean manageWidgetsAdded = false;
    /**
     * When true, refreshItemSection rebuilds the per-widget rows instead of adding the manage row.
     */
    public boolean itemsListShown = false;

    /**
     * Rows added by refreshItems, tracked so the next refresh can remove exactly those rows from
     * rootLayout.
     */
    public final ArrayList<LinearLayout> itemLayouts = new ArrayList<>();
    /**
     * When false, buildItemLabels stops after three buttons and adds a More entry.
     */
    public boolean fullList = false;

    static {
        DEFAULT_VALUE = 0;
    }

    /**
     * Answers a shortcut-creation request by returning a shortcut intent that reopens MainActivity
     * in settings mode, then finishes before any layout is set. Otherwise it fixes the
     * orientation, computes sizes and colours, and loads the layout; the rows themselves are added
     * later in onWindowFocusChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent launchIntent = getIntent();
        final String action = launchIntent.getAction();

        if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            Intent shortcutIntent = new Intent();
            shortcutIntent.setComponent(new ComponentName(
                    "com.example.home.eco", MainActivity.class.getName()));
            shortcutIntent.setAction(Intent.ACTION_APPLICATION_PREFERENCES);
            shortcutIntent.putExtra("MODE", "SETTINGS");

            Intent intent = new Intent();
            intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON,
                    WidgetHelper.createShortcutIcon(getResources()));
            intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "EcoHome Settings");
            setResult(RESULT_OK, intent);
            finish();
            return;
        }

        App.settingsOpened = true;
        orientation = launchIntent.getStringExtra("Orientation");
        // Only an empty string selects portrait; a null extra, like any other value, selects
        // landscape.
        if ("".equals(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        // The OK result is set up front, so the caller receives OK however the screen is closed:
        // back, up or the menu.
        setResult(RESULT_OK, new Intent());

        columnWidth = App.dp(72.0);
        smallPadding = App.dp(15.0);
        margin = App.dp(10.0);
        Resources resources = getResources();
        accentColor = resources.getColor(R.color.colorAccent, null);
        textColor = resources.getColor(R.color.colorText, null);
        subTextColor = resources.getColor(R.color.colorTextDark, null);
        Resources.Theme theme = getTheme();
        TypedValue outValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        rippleBackground = outValue.resourceId;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.settings);
        if (getActionBar() != null) {
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Width available to rows; every row and spacer is sized from this value.
        contentWidth = App.screenWidth - App.leftInset - App.rightInset;
        rootLayout = (LinearLayout) findViewById(R.id.settingsRoot);
    }

    /**
     * Adds help (id 1, shown as an action when there is room) and restart (id 2, overflow only);
     * onOptionsItemSelected switches on these same ids.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem helpItem = menu.add(1, 1, 1, R.string.help);
        helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        helpItem.setIcon(R.drawable.ic_info_outline);
        menu.add(1, 2, 2, R.string.restart)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Restart sets App.restartRequested and finishes, and home just finishes. Help opens the help
     * URI when App.hasKey is set; otherwise it offers a dialog of help and donate handled by
     * HelpMenuClick. Any other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 2:
                App.restartRequested = true;
                finish();
                break;
            case android.R.id.home:
                finish();
                break;
            case 1:
                if (App.hasKey) {
                    Uri uri = Uri.parse(getString(R.string.uri_help));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    final String[] strings = {getString(R.string.help), getString(R.string.donate)};
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(strings, new HelpMenuClick(this));
                    builder.create();
                    builder.show();
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Each request code is one step of a chain. Code 1 (widget picked) makes a pending WidgetItem
     * and starts binding as code 2. Code 2 starts the widget's configure activity as code 3, or
     * calls this method with code 3 directly when there is none. Code 3 adds the widget and
     * refreshes the item rows. Codes 10 and 11 set an icon, code 6 relaunches the returned intent
     * as code 7, and code 7 applies a shortcut.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // Kept on App so the later code 3 step can read the same item.
                App.pendingWidget = new WidgetItem(getResources());
                Bundle extras = data.getExtras();
                startActivityForResult(WidgetHelper.createBindIntent(App.pendingWidget, extras), 2);
            }
            if (requestCode == 2) {
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                AppWidgetProviderInfo appWidgetInfo = App.widgetManager.getAppWidgetInfo(appWidgetId);
                // A provider with a configure activity must finish configuring before the widget
                // is added.
                if (appWidgetInfo.configure != null) {
                    App.widgetHost.startAppWidgetConfigureActivityForResult(this, appWidgetId, 0, 3, null);
                } else {
                    // Calling this method again with code 3 keeps one add path for both cases;
                    // this call's request code stays 2, so the code 3 branch below does not run a
                    // second time.
                    onActivityResult(3, RESULT_OK, data);
                }
            }
            if (requestCode == 3) {
                int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                WidgetHelper.addWidget(this, App.pendingWidget, appWidgetId, true);
                refreshItemSection();
            }
            if (requestCode == 10) {
                Bitmap bitmap = Util.loadIcon(this, data, App.iconWidth, App.iconHeight, App.iconTarget,
                        iconPreview);
                if (sizeLabel != null) {
                    // The label shows the loaded bitmap's pixel size, for example 96 x 96.
                    String label = bitmap.getWidth() + " x " + bitmap.getHeight();
                    sizeLabel.setText(label);
                }
            }
            if (requestCode == 11) {
                Bitmap bitmap = data.getParcelableExtra("icon");
                Util.setIcon(this, bitmap, App.iconTarget, iconPreview);
                if (sizeLabel != null) {
                    // For an icon delivered as a bitmap extra, the size label is cleared rather
                    // than filled.
                    sizeLabel.setText("");
                }
            }
            if (requestCode == 6) {
                // The returned data is itself an intent and is launched as is; its result comes
                // back as code 7.
                startActivityForResult(data, 7);
            }
            // The boolean from applyShortcut gates the refresh; a queued App.pendingAction runs
            // once and is then cleared, so a later shortcut does not run it again.
            if (requestCode == 7 && WidgetHelper.applyShortcut(this, App.shortcutTarget, data, iconPreview)) {
                refreshDialogs();
                if (App.pendingAction != null) {
                    App.pendingAction.run();
                    App.pendingAction = null;
                }
            }
        }
        // A cancelled bind or configure step releases the widget id allocated for it; -1 means no
        // id came back, and nothing is deleted.
        if (resultCode == RESULT_CANCELED && (requestCode == 2 || requestCode == 3) && data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (appWidgetId != -1) {
                App.widgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    /**
     * Builds every settings row on the first focus gain, when the window is on screen, so
     * computeDockLayout can read the visible display frame for the status bar height. Sections are
     * added in order: screen, wallpaper, actions, dock and widget. Grouped options start hidden
     * and are shown by their toggle listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus || initialized) {
            return;
        }
        // Holders of a key below version 41 get a message linking to an update.
        if (App.hasKey && App.keyVersion < 41) {
            String uriString = "https://play.google.com/store/apps/details?id="
                    + "com.example.certificate.home";
            Util.showLinkMessage(this, R.string.msg_update_key, uriString);
        }

        // Screen
        rootLayout.addView(createHeader(R.string.screen));

        // Labels and values are parallel lists: the label at an index stands for the orientation
        // constant at the same index.
        ArrayList<String> choices = new ArrayList<>();
        choices.add(getString(R.string.system));
        choices.add(getString(R.string.portrait));
        choices.add(getString(R.string.landscape));
        choices.add(getString(R.string.r_port));
        choices.add(getString(R.string.r_land));

        ArrayList<Integer> choiceValues = new ArrayList<>();
        choiceValues.add(ActivityInfo.SCREEN_ORIENTATION_USER);
        choiceValues.add(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        choiceValues.add(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        choiceValues.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        choiceValues.add(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        // The default 2 equals SCREEN_ORIENTATION_USER, so an unset preference shows the system
        // entry; with no paramKey, one value serves both orientations.
        LinearLayout container = createChoiceRow(getString(R.string.orientation),
                "ScreenOrientation", null, 2, null, choices,
                choiceValues, false, OrientationUpdate.INSTANCE);
        rootLayout.addView(container);

        ArrayList<String> turnLabels = new ArrayList<>();
        turnLabels.add(getString(R.string.show));
        turnLabels.add(getString(R.string.hide));
        // reverse is true, so the switch is on when HideStatusBar is false: a stored false gives
        // value true and the label for show.
        rootLayout.addView(createSwitchRow(getString(R.string.status_bar),
                "HideStatusBar", false, turnLabels, true,
                new StatusBarListener(this)));

        // Locked entries carry the lock label from Util.lockLabel. The values jump from 3 to 10
        // for hide, and last=true makes any stored value of 10 or more select hide.
        String[] menuPositions = {getString(R.string.menu_bottom_right),
                Util.lockLabel(getString(R.string.menu_bottom_left)),
                Util.lockLabel(getString(R.string.menu_top_right)),
                Util.lockLabel(getString(R.string.menu_top_left)), getString(R.string.hide)};
        choices = new ArrayList<>(Arrays.asList(menuPositions));
        Integer[] menuValues = {0, 1, 2, 3, 10};
        choiceValues = new ArrayList<>(Arrays.asList(menuValues));
        rootLayout.addView(createChoiceRow(getString(R.string.menu_button), "menu_pos", null,
                10, null,
                choices, choiceValues, true, null));

        String[] lockOptions = {getString(R.string.lock_item), getString(R.string.unlock_item)};
        ArrayList<String> lockLabels = new ArrayList<>(Arrays.asList(lockOptions));
        rootLayout.addView(createToggleRow(R.string.items, "LockItem", false, lockLabels));

        final LinearLayout pageArrow = createArrowRow(getString(R.string.scroll),
                null, true);

        String[] pageNewModes = {getString(R.string.mode_always), getString(R.string.mode_horizontal),
                getString(R.string.mode_vertical), getString(R.string.mode_only_move)};
        choices = new ArrayList<>(Arrays.asList(pageNewModes));
        Integer[] pageNewValues = {0, 1, 2, 3};
        choiceValues = new ArrayList<>(Arrays.asList(pageNewValues));
        final LinearLayout pageNewContainer = createChoiceRow(getString(R.string.page_mode),
                "NewPage", null, 0, null, choices, choiceValues, false, null);

        String[] offOn = {getString(R.string.enable), getString(R.string.disable)};
        ArrayList<String> enableLabels = new ArrayList<>(Arrays.asList(offOn));
        // Defaults to App.hasKey, so the loop is on by default only when a key is present.
        final LinearLayout scrollLoopContainer = createSwitchRow(Util.lockLabel(getString(R.string.scroll_loop)),
                "ScrollLoop", App.hasKey, enableLabels, false, null);

        final LinearLayout scrollSmoothContainer = createSwitchRow(getString(R.string.smoothScroll),
                "SmoothScroll", true, enableLabels, false, null);

        final LinearLayout scrollEnabledContainer = createToggleRowWithListener(R.string.drag_scroll,
                "ScrollEnabled", false, enableLabels, null);

        final LinearLayout scrollingDoneArrow = createArrowRow(getString(R.string.save_scr),
                getString(R.string.summary_orientation), false);
        scrollingDoneArrow.setOnClickListener(new SaveScrollClick(this));

        // The scroll options start hidden; ScrollSectionToggle receives the arrow row and these
        // five rows, and shows or hides them together.
        pageNewContainer.setVisibility(View.GONE);
        scrollLoopContainer.setVisibility(View.GONE);
        scrollSmoothContainer.setVisibility(View.GONE);
        scrollEnabledContainer.setVisibility(View.GONE);
        scrollingDoneArrow.setVisibility(View.GONE);
        rootLayout.addView(pageArrow);
        rootLayout.addView(pageNewContainer);
        rootLayout.addView(scrollLoopContainer);
        rootLayout.addView(scrollSmoothContainer);
        rootLayout.addView(scrollEnabledContainer);
        rootLayout.addView(scrollingDoneArrow);

        pageArrow.setOnClickListener(new ScrollSectionToggle(pageArrow, pageNewContainer, scrollLoopContainer,
                scrollSmoothContainer, scrollEnabledContainer, scrollingDoneArrow));

        // Wallpaper
        rootLayout.addView(createHeader(R.string.wallpaper));

        LinearLayout imageArrow = createPlainRow(R.string.sel_wallpaper);
        imageArrow.setOnClickListener(new WallpaperClick(this));
        rootLayout.addView(imageArrow);

        container = createToggleRowWithListener(R.string.scrollLandscape, "ScrollLand", true,
                enableLabels, null);
        rootLayout.addView(container);

        // Actions
        rootLayout.addView(createHeader(R.string.actions));

        LinearLayout keyArrow = createPlainRow(R.string.keys);
        keyArrow.setOnClickListener(new KeysClick(this));
        rootLayout.addView(keyArrow);

        LinearLayout swipeArrow = createPlainRow(R.string.swipe);
        swipeArrow.setOnClickListener(new SwipeClick(this));
        rootLayout.addView(swipeArrow);

        LinearLayout feedbackCheck = createSwitchRow(getString(R.string.swipe_feedback),
                "GestureFeedback", false, enableLabels, false, GestureFeedbackListener.INSTANCE);
        rootLayout.addView(feedbackCheck);

        LinearLayout seekArrow = createPlainRow(R.string.swipe_sens);
        seekArrow.setOnClickListener(new SwipeSensitivityClick(this));
        rootLayout.addView(seekArrow);

        // Dock
        rootLayout.addView(createHeader(R.string.dock));

        container = createToggleRow(R.string.dock, "ShowDock", true, turnLabels);
        rootLayout.addView(container);

        container = createToggleRow(R.string.dock_action, "ToggleDock", true, enableLabels);
        rootLayout.addView(container);

        container = createToggleRow(R.string.highlight_dock, "HighlightDock", true, enableLabels);
        rootLayout.addView(container);

        choices = new ArrayList<>();
        choices.add(getString(R.string.menu_bottom));
        choices.add(getString(R.string.menu_left));
        choiceValues = new ArrayList<>();
        choiceValues.add(1);
        choiceValues.add(2);
        // The summary is added after the chosen label. The key is DockPosition plus the
        // orientation string, the same key computeDockLayout reads.
        String paramSummary = "   (" + getString(R.string.summary_orientation) + ")";
        container = createChoiceRow(getString(R.string.dock_pos),
                "DockPosition", orientation, 1, paramSummary, choices,
                choiceValues, false, new DockPositionUpdate(this));
        rootLayout.addView(container);

        LinearLayout layoutArrow = createArrowRow(getString(R.string.dock_layout),
                getString(R.string.summary_layout), true);

        // computeDockLayout fills dockSettings: entries 0 to 3 are the limits for item count, icon
        // size, icon margin and dock margin, and entries 4 to 7 are the current values. The
        // returned string is the prefix, empty for a bottom dock and Vt otherwise.
        int[] dockSettings = new int[8];
        String paramDockLayout = computeDockLayout(dockSettings);

        // The limit comes from dockSettings; the seek bar adds the orientation to the prefix when
        // it builds its key.
        LinearLayout layoutMarginBar = createSeekBarRow(getString(R.string.dock_margin),
                "DockMargin", paramDockLayout, 0, 0, dockSettings[3],
                null, null, 1, -1);
        dockMarginBar = findSeekBar(layoutMarginBar);

        // Item count uses scale 2, so the bar steps through odd counts (1, 3, 5 and so on);
        // without a key, values above 5 are refused.
        LinearLayout layoutItemsBar = createSeekBarRow(getString(R.string.dock_items),
                "DockItemCount", paramDockLayout, 3, 1, dockSettings[0],
                null, new DockLayoutUpdate(this), 2, App.hasKey ? -1 : 5);
        dockItemsBar = findSeekBar(layoutItemsBar);

        String labelSizeSummary = getString(R.string.sum_default) + " : " + App.defaultIconSize;
        // The icon size bar has a minimum of 32dp.
        LinearLayout layoutSizeBar = createSeekBarRow(Util.lockLabel(getString(R.string.icon_size)),
                "IconSize", paramDockLayout, App.defaultIconSize, App.dp(32.0), dockSettings[1],
                labelSizeSummary, new DockLayoutUpdate(this), 1, -1);
        iconSizeBar = findSeekBar(layoutSizeBar);

        String labelMarginSummary = getString(R.string.sum_default) + " : " + App.defaultIconMargin;
        LinearLayout layoutIntervalBar = createSeekBarRow(getString(R.string.icon_margin),
                "IconMargin", paramDockLayout, App.defaultIconMargin, 0, dockSettings[2],
                labelMarginSummary, new DockLayoutUpdate(this), 1, -1);
        iconMarginBar = findSeekBar(layoutIntervalBar);

        // These bars start hidden; DockSectionToggle shows or hides them together with the layout
        // arrow.
        layoutMarginBar.setVisibility(View.GONE);
        layoutItemsBar.setVisibility(View.GONE);
        layoutSizeBar.setVisibility(View.GONE);
        layoutIntervalBar.setVisibility(View.GONE);
        rootLayout.addView(layoutArrow);
        rootLayout.addView(layoutMarginBar);
        rootLayout.addView(layoutItemsBar);
        rootLayout.addView(layoutSizeBar);
        rootLayout.addView(layoutIntervalBar);

        layoutArrow.setOnClickListener(new DockSectionToggle(layoutArrow, layoutMarginBar,
                layoutItemsBar, layoutSizeBar, layoutIntervalBar));

        // Widget
        rootLayout.addView(createHeader(R.string.widget));

        LinearLayout addWidgetArrow = createPlainRow(R.string.add_widget);
        addWidgetArrow.setOnClickListener(new AddWidgetClick(this));
        rootLayout.addView(addWidgetArrow);

        LinearLayout addShortcutArrow = createPlainRow(R.string.add_shortcut);
        addShortcutArrow.setOnClickListener(new AddShortcutClick(this));
        rootLayout.addView(addShortcutArrow);

        // The manage row is always built but only added when at least one item is stored;
        // refreshItemSection adds it later, after the first widget is added.
        manageWidgetsLayout = createArrowRow(getString(R.string.manage_widgets), null, true);
        manageWidgetsLayout.setOnClickListener(new ManageWidgetsClick(this));
        if (preferences.getInt("ItemCount", 0) > 0) {
            rootLayout.addView(manageWidgetsLayout);
            manageWidgetsAdded = true;
        }

        initialized = true;
    }

    /**
     * Header row: an empty column spacer, then the accent-coloured section title between two
     * margin-high boxes, so titles line up with the text of the rows below.
     */
    public final LinearLayout createHeader(int id) {
        String text = getString(id);
        LinearLayout labelLayout = Views.vertical(this);
        labelLayout.addView(Views.box(this, contentWidth, margin));
        labelLayout.addView(Views.text(this, text, 15, accentColor));
        labelLayout.addView(Views.box(this, contentWidth, margin));

        LinearLayout container = Views.horizontal(this, contentWidth);
        container.addView(Views.box(this, columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(labelLayout);
        return container;
    }

    /**
     * Shorthand for a non-reversed switch row with no extra listener, taking the title as a string
     * resource.
     */
    public final LinearLayout createToggleRow(int titleId, String key, boolean defaultValue,
                                              ArrayList<String> values) {
        String title = getString(titleId);
        return createSwitchRow(title, key, defaultValue, values, false, null);
    }

    /**
     * Title-only row with no arrow image; with no summary it gets double padding.
     */
    public final LinearLayout createPlainRow(int titleId) {
        String titleText = getString(titleId);
        return createArrowRow(titleText, null, false);
    }

    /**
     * Resolves the title resource and builds a non-reversed switch row.
     */
    public final LinearLayout createToggleRowWithListener(int titleId, String key,
                                                          boolean defaultValue, ArrayList<String> values,
                                                          CompoundButton.OnCheckedChangeListener listener) {
        String title = getString(titleId);
        return createSwitchRow(title, key, defaultValue, values, false, null);
    }

    /**
     * Builds a row whose switch shows the stored boolean XOR reverse, with a second text line
     * showing values[0] when the switch is on and values[1] when it is off. A click anywhere in
     * the row goes through SwitchRowClick to the switch. SwitchListener receives the key, the
     * reverse flag, the label, the values and the optional listener to handle changes.
     */
    public final LinearLayout createSwitchRow(final String title, final String key,
                                              final boolean defaultValue, final ArrayList<String> values,
                                              final boolean reverse,
                                              final CompoundButton.OnCheckedChangeListener listener) {
        // A leading lock symbol marks a locked setting
        final boolean preLollipop = title.startsWith("\uD83D\uDD12");

        // Example: reverse true and a stored true give value false, so the switch is off and the
        // label shows values[1].
        boolean value = reverse != preferences.getBoolean(key, defaultValue);
        TextView label = Views.text(this, values.get(value ? 0 : 1),
                14, subTextColor);

        LinearLayout textPane = Views.vertical(this);
        textPane.addView(Views.box(this, LinearLayout.LayoutParams.WRAP_CONTENT, margin));
        textPane.addView(Views.text(this, title, 16, textColor));
        textPane.addView(label);
        textPane.addView(Views.box(this, LinearLayout.LayoutParams.WRAP_CONTENT, margin));

        // A weight-1 empty box pushes the switch to the right edge.
        LinearLayout right = Views.box(this, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) right.getLayoutParams();
        param.weight = 1.0f;
        final Switch aSwitch = new Switch(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_VERTICAL;
        aSwitch.setLayoutParams(layoutParams);
        aSwitch.setChecked(value);
        aSwitch.setOnCheckedChangeListener(new SwitchListener(this, preLollipop, key, reverse, label, values,
                listener));

        LinearLayout row = createClickableLayout();
        row.addView(Views.box(this, columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(textPane);
        row.addView(right);
        row.addView(aSwitch);
        // Trailing padding keeps the switch away from the screen edge.
        row.addView(Views.box(this, smallPadding, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(new SwitchRowClick(aSwitch));
        return row;
    }

    /**
     * Row showing the label of the stored choice plus the summary; a click goes to ChoiceRowClick,
     * which receives the same key, keyParam, values and update callback. The preference key is key
     * plus paramKey, or key alone when paramKey is null.
     */
    @SuppressLint("SetTextI18n")
    public final LinearLayout createChoiceRow(final String title, final String key, String paramKey,
                                              int defValue, String summary, final ArrayList<String> labels,
                                              final ArrayList<Integer> values, final boolean last,
                                              final Runnable update) {
        String keyParam = paramKey != null ? paramKey : "";
        int value = preferences.getInt(key + keyParam, defValue);
        // maxValue is the value of the last entry, not necessarily the largest; it only matters
        // when last is true.
        int maxValue = values.get(values.size() - 1);
        // With last true, any stored value at or above the last entry's value selects the last
        // entry: menu values {0,1,2,3,10} with a stored 12 select index 4. Otherwise the stored
        // value is looked up in values.
        int selectedIndex = last && value >= maxValue ? values.size() - 1 : values.indexOf(value);

        if (summary == null) {
            summary = "";
        }

        TextView label = Views.text(this, labels.get(selectedIndex) + summary,
                14, subTextColor);
        LinearLayout textPane = Views.vertical(this);
        textPane.addView(Views.box(this, contentWidth, margin));
        textPane.addView(Views.text(this, title, 16, textColor));
        textPane.addView(label);
        textPane.addView(Views.box(this, contentWidth, margin));

        LinearLayout container = createClickableLayout();
        container.addView(Views.box(this, columnWidth,  LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(textPane);
        container.setOnClickListener(new ChoiceRowClick(this, labels, key, keyParam, defValue, last, maxValue,
                values, title, label, summary, update));
        return container;
    }

    /**
     * Builds a titled seek bar with a number label. defLabel is the default stored value, defValue
     * the bar minimum, max the largest value and scale the step; with scale 2, progress p stands
     * for value p*2-1, and a value v is shown as progress v/2+1. The preference key is prefKey
     * plus the bar's tag plus orientation. The tag starts as keyParam, so updateDockBars can point
     * the bar at another key by changing it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public final LinearLayout createSeekBarRow(final String title, final String prefKey,
                                               String keyParam, final int defLabel, int defValue,
                                               int max, final String labelSummary,
                                               final Runnable update, final int scale, final int unlocked) {
        // A leading lock symbol marks a locked setting
        boolean tmp = title.startsWith("\uD83D\uDD12");
        LinearLayout left = Views.vertical(this);
        left.addView(Views.box(this, LinearLayout.LayoutParams.WRAP_CONTENT, margin));
        left.addView(Views.text(this, title, 16, textColor));
        if (labelSummary != null && !labelSummary.isEmpty()) {
            left.addView(Views.text(this, labelSummary, 14, subTextColor));
        }

        // Read with the keyParam argument; later writes use the tag, which holds the same string
        // until updateDockBars changes it.
        int value = preferences.getInt(prefKey + keyParam + orientation, defLabel);

        final SeekBar bar = new SeekBar(this);
        // The bar width leaves one column for the left spacer and one for the number pane.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(contentWidth - columnWidth * 2,
                App.dp(42.0));
        bar.setPadding(0, 0, 0, 0);
        bar.setLayoutParams(param);
        // Example for scale 2 and max 7: the largest progress is 7/2+1 = 4, which maps back to
        // 4*2-1 = 7.
        bar.setMax(scale == 1 ? max : max / scale + 1);
        bar.setMin(defValue);
        // A stored 5 with scale 2 gives progress 3.
        bar.setProgress((scale == 1) ? value : value / scale + 1);
        bar.setThumbOffset(App.dp(3.5));
        bar.setTag(keyParam);

        final TextView label = Views.text(this,
                String.valueOf(value), 16, textColor);
        LinearLayout numberPane = Views.box(this, columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        numberPane.addView(label);
        // Tapping the number goes to SeekValueClick, which receives the lock flag, the bar, and
        // the same bounds and scale.
        numberPane.setOnClickListener(new SeekValueClick(this, tmp, bar, title, defValue, max, scale));
        // For locked titles, focus and touch events go to the locked listeners.
        if (tmp) {
            bar.setOnFocusChangeListener(new LockedSeekFocusListener(this));
            bar.setOnTouchListener(new LockedSeekTouchListener(this));
        }

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is read back from the bar rather than from the callback argument; for
                // scale 2 it is turned back into an odd value.
                int value = seekBar.getProgress();
                if (scale > 1) {
                    value = value * scale - 1;
                }
                // When unlocked is positive, a value above it shows the locked message and snaps
                // back. With unlocked 5 and scale 2, progress 4 means 7, so the bar is reset to
                // progress 3 and the value becomes 5. The reset fires this callback again with 5.
                if (unlocked > 0 && value > unlocked) {
                    Util.showLockedMessage(SettingsActivity.this);
                    seekBar.setProgress((scale == 1) ? unlocked : unlocked / scale + 1);
                    value = unlocked;
                }
                label.setText(String.valueOf(value));
                // Skipped while updating, so limit changes made by updateDockBars neither
                // overwrite stored values nor run update again.
                if (!updating) {
                    // The key uses the bar's current tag, so after a dock position change, writes
                    // go to the new prefix.
                    String key = prefKey + seekBar.getTag() + orientation;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putInt(key, value);
                    editor.apply();
                    if (update != null) {
                        update.run();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        LinearLayout right = Views.horizontal(this, contentWidth - columnWidth);
        right.addView(bar);
        right.addView(numberPane);

        left.addView(right);
        left.addView(Views.box(this, LinearLayout.LayoutParams.WRAP_CONTENT, margin));

        LinearLayout container = createClickableLayout();
        container.addView(Views.box(this, columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.addView(left);
        return container;
    }

    /**
     * Depth-first search that returns the first SeekBar among the descendants, or null when there
     * is none; it pulls the bar out of a row built by createSeekBarRow.
     */
    public final SeekBar findSeekBar(ViewGroup parent) {
        int num = parent.getChildCount();
        for (int i = 0; i < num; ++i) {
            View child = parent.getChildAt(i);
            if (child instanceof SeekBar) {
                return (SeekBar) child;
            } else if (child instanceof ViewGroup) {
                SeekBar bar = findSeekBar((ViewGroup) child);
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    /**
     * Rows with a summary get one margin above and below, and rows without one get twice the
     * margin, keeping row heights close. isUp puts a down-arrow image in the left column;
     * otherwise the column stays empty.
     */
    public final LinearLayout createArrowRow(String title, String summary, boolean isUp) {
        boolean hasSummary = summary != null;
        int padding = margin * (hasSummary ? 1 : 2);

        LinearLayout textPane = Views.vertical(this);
        textPane.addView(Views.box(this, contentWidth, padding));
        textPane.addView(Views.text(this, title, 16, textColor));
        if (hasSummary) {
            textPane.addView(Views.text(this, summary, 14, subTextColor));
        }
        textPane.addView(Views.box(this, contentWidth, padding));

        LinearLayout arrowPane = Views.box(this, columnWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (isUp) {
            ImageView image = new ImageView(this);
            image.setImageResource(R.drawable.ic_arrow_down);
            arrowPane.addView(image);
        }

        LinearLayout container = createClickableLayout();
        container.addView(arrowPane);
        container.addView(textPane);
        return container;
    }

    /**
     * Full-width clickable horizontal row, with the theme ripple as background when one resolved.
     */
    public final LinearLayout createClickableLayout() {
        LinearLayout container = Views.horizontal(this, contentWidth);
        container.setClickable(true);
        if (rippleBackground != 0) {
            container.setBackgroundResource(rippleBackground);
        }
        return container;
    }

    /**
     * Dismisses any dialog still held, so none outlives the activity's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (itemsDialog != null) {
            itemsDialog.dismiss();
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (gesturesDialog != null) {
            gesturesDialog.dismiss();
        }
        if (pickerDialog != null) {
            pickerDialog.dismiss();
        }
    }

    /**
     * Runs after a widget is added. It rebuilds the item rows if the list is open; otherwise it
     * adds the manage row if it is not already in place.
     */
    public final void refreshItemSection() {
        if (itemsListShown) {
            refreshItems();
        } else if (!manageWidgetsAdded) {
            rootLayout.addView(manageWidgetsLayout);
            manageWidgetsAdded = true;
        }
    }

    /**
     * Removes the previous item rows, then appends one arrow row per stored item (indices 0 to
     * ItemCount-1) showing position and size for the current orientation. Each row's click goes to
     * ItemClick with that row's index.
     */
    public final void refreshItems() {
        for (LinearLayout item : itemLayouts) {
            rootLayout.removeView(item);
        }
        itemLayouts.clear();
        int num = preferences.getInt("ItemCount", 0);
        boolean isPort = orientation.isEmpty();
        for (int i = 0; i < num; ++i) {
            WidgetItem item = WidgetItem.load(this, i);
            int x = isPort ? item.x : item.landX;
            int y = isPort ? item.y : item.landY;
            int w = isPort ? item.width : item.landWidth;
            int h = isPort ? item.height : item.landHeight;
            // Locale.US keeps the digits in plain ASCII form whatever the device locale, for
            // example position : 0, 2 size : 4, 1.
            String location = String.format(Locale.US, "position : %d, %d size : %d, %d", x, y, w, h);

            LinearLayout container = createArrowRow(item.label, location, false);
            container.setOnClickListener(new ItemClick(this, i));
            itemLayouts.add(container);
            rootLayout.addView(container);
        }
    }

    /**
     * Reads the dock settings for the current position and orientation, lowers any stored value
     * that no longer fits, and fills dockSettings with limits (entries 0 to 3) and the resulting
     * values (entries 4 to 7). Items are counted as one centred icon plus equal numbers on each
     * side, fitted into half of the longer side.
     */
    public final String computeDockLayout(int[] dockSettings) {
        int position = preferences.getInt("DockPosition" + orientation, 1);
        String dockPrefix = position == 1 ? "" : "Vt";
        // Keys take the form name + prefix + orientation, so a left dock reads DockItemCountVt
        // plus the orientation string.
        String paramDockLayout = dockPrefix + orientation;
        int items = preferences.getInt("DockItemCount" + paramDockLayout,
                3);
        int size = preferences.getInt("IconSize" + paramDockLayout, App.defaultIconSize);
        int margin = preferences.getInt("IconMargin" + paramDockLayout, App.defaultIconMargin);
        int dockMargin = preferences.getInt("DockMargin" + paramDockLayout, 0);

        // The status bar height is the top of the visible frame, and it only counts while the bar
        // is shown.
        int statusBarHeight = 0;
        if (!preferences.getBoolean("HideStatusBar", false)) {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            statusBarHeight = frame.top;
        }

        int height = App.screenHeight - App.bottomInset - statusBarHeight;
        // A bottom dock lays icons along the width, and a left dock along the height.
        int longer = position == 1 ? contentWidth : height;
        int shorter = position == 1 ? height : contentWidth;
        // Example: longer 1080, size 150, margin 20, items 5: space = 540 - 75 = 465, sideNum = 2,
        // newItems = (465/170)*2+1 = 5, newSize = max((465-40)/2, 32dp) = 212, newMargin =
        // max((465-300)/2, 0) = 82. No limit is below its current value, so the loop does not run.
        int space = longer / 2 - size / 2;
        int sideNum = Math.max((items - 1) / 2, 1);
        int newItems = (space / (margin + size)) * 2 + 1;
        int newSize = Math.max((space - margin * sideNum) / sideNum, App.dp(32.0));
        int newMargin = Math.max((space - size * sideNum) / sideNum, 0);
        // Shrink the margin, then the item count, then the icon size until the dock fits
        while (newItems < items || newSize < size || newMargin < margin) {
            // Each pass stores the one lowered value at once and recomputes all three limits, so
            // the next pass sees the change.
            if (newMargin < margin) {
                preferences.edit().putInt("IconMargin" + paramDockLayout, newMargin).apply();
                margin = newMargin;
            } else if (newItems < items) {
                items = newItems;
                // sideNum follows the reduced count: for example, 3 items give max(1, 1) = 1 per
                // side.
                sideNum = Math.max((items - 1) / 2, 1);
                preferences.edit().putInt("DockItemCount" + paramDockLayout, newItems).apply();
            } else {
                size = newSize;
                space = longer / 2 - size / 2;
                preferences.edit().putInt("IconSize" + paramDockLayout, newSize).apply();
            }
            newItems = (space / (margin + size)) * 2 + 1;
            newSize = Math.max((space - margin * sideNum) / sideNum, App.dp(32.0));
            newMargin = Math.max((space - size * sideNum) / sideNum, 0);
        }

        // The largest dock margin is the shorter side minus the icon size and 16 pixels; a stored
        // margin above it is lowered to it.
        int pane = shorter - size - 16;
        if (pane < dockMargin) {
            dockMargin = pane;
            preferences.edit().putInt("DockMargin" + paramDockLayout, dockMargin).apply();
        }

        // Entries 0 to 2 hold the last computed limits, which can exceed the current values in
        // entries 4 to 6.
        dockSettings[0] = newItems;
        dockSettings[1] = newSize;
        dockSettings[2] = newMargin;
        dockSettings[3] = pane;
        dockSettings[4] = items;
        dockSettings[5] = size;
        dockSettings[6] = margin;
        dockSettings[7] = dockMargin;

        // Only the prefix is returned; callers and seek bar keys add the orientation themselves.
        return dockPrefix;
    }

    /**
     * Recomputes the dock limits and points the four dock bars at the current prefix, setting
     * their limits and positions with updating set, so the resulting progress callbacks only
     * change labels. The item bar uses the scale-2 mapping n/2+1: a limit of 7 items gives max 4.
     */
    public final void updateDockBars() {
        int[] dockSettings = new int[8];
        String paramDockLayout = computeDockLayout(dockSettings);

        updating = true;
        dockItemsBar.setTag(paramDockLayout);
        dockItemsBar.setMax(dockSettings[0] / 2 + 1);
        dockItemsBar.setProgress(dockSettings[4] / 2 + 1);
        iconSizeBar.setTag(paramDockLayout);
        iconSizeBar.setMax(dockSettings[1]);
        iconSizeBar.setProgress(dockSettings[5]);
        iconMarginBar.setTag(paramDockLayout);
        iconMarginBar.setMax(dockSettings[2]);
        iconMarginBar.setProgress(dockSettings[6]);
        dockMarginBar.setTag(paramDockLayout);
        dockMarginBar.setMax(dockSettings[3]);
        dockMarginBar.setProgress(dockSettings[7]);
        updating = false;
    }

    /**
     * Lists each button key as name : label. The label is the stored key+Label string or, when
     * none is stored, the default label for the loaded action. Without fullList, only three
     * entries come before More ...
     */
    public final ArrayList<String> buildItemLabels() {
        ArrayList<String> labels = new ArrayList<>();
        int num = 0;
        for (String key : ActionKeys.buttonKeys) {
            if (!fullList) {
                // num counts the keys seen; at the fourth key the method returns three labels plus
                // More ..., so the list has four entries.
                if (num++ == 3) {
                    labels.add("More ...");
                    return labels;
                }
            }
            String label = ActionKeys.getName(this, key);
            String labelKey = key + "Label";
            String extra;
            if (!preferences.contains(labelKey)) {
                // The first element from Action.load selects the default label.
                int[] tmp = new Action(key).load(preferences);
                String defLabel = Action.getLabel(this, key, tmp[0]);
                extra = " : " + defLabel;
            } else {
                extra = " : " + preferences.getString(labelKey, "");
            }
            labels.add(label + extra);
        }
        return labels;
    }

    /**
     * Works like buildItemLabels for gesture keys, after Util.prepareGestures has updated the
     * preferences. Swipe gesture keys are shown by their direction letters turned into arrows, so
     * SwipeGestureRU becomes →↑ followed by its action.
     */
    public final ArrayList<String> buildGestureLabels() {
        Util.prepareGestures(preferences);
        ArrayList<String> labels = new ArrayList<>();
        int swipe = 0;
        for (String key : ActionKeys.gestureKeys) {
            String text = ActionKeys.getName(this, key);
            String extra;
            String labelKey = key + "Label";
            if (!preferences.contains(labelKey)) {
                int[] tmp = new Action(key).load(preferences);
                String defLabel = Action.getLabel(this, key, tmp[0]);
                extra = " : " + defLabel;
            } else {
                extra = " : " + preferences.getString(labelKey, "");
            }
            if (key.startsWith("SwipeGesture")) {
                String gesture = key.replace("SwipeGesture", "");
                gesture = gesture.replace("R", "→");
                gesture = gesture.replace("L", "←");
                gesture = gesture.replace("U", "↑");
                gesture = gesture.replace("D", "↓");
                // The bare SwipeGesture key has no direction: its action text is dropped, and it
                // gets the lock label if a directional swipe was listed before it.
                if (gesture.isEmpty()) {
                    extra = "";
                    if (swipe > 0) {
                        text = Util.lockLabel(text);
                    }
                } else {
                    text = gesture;
                    ++swipe;
                }
            }
            labels.add(text + extra);
        }
        return labels;
    }

    /**
     * Rebuilds the lists of any dialogs still held after a setting changes, for example after a
     * shortcut is applied; null dialogs are skipped.
     */
    public final void refreshDialogs() {
        if (itemsDialog != null) {
            itemsAdapter.clear();
            itemsAdapter.addAll(buildItemLabels());
        }
        if (infoDialog != null) {
            gesturesAdapter.clear();
            gesturesAdapter.addAll(buildGestureLabels());
        }
        if (pickerDialog != null) {
            Util.refreshPickerDialog(this);
        }
    }

    /**
     * Creates and shows a picker through Util, with listeners that receive this activity; it is
     * kept in pickerDialog so refreshDialogs and onDestroy can reach it.
     */
    public final void showPickerDialog(boolean lines) {
        pickerDialog = Util.createPickerDialog(this, lines, new PickerListener(this));
        pickerDialog.setOnDismissListener(new PickerDismissListener(this));
        pickerDialog.show();
    }
}
