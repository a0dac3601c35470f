/*
 * Dispatches the long-press menu for one widget. Options 0 to 4 are fixed indexes that lead to
 * startSelectPosition, confirmRemoveWidget, sendToBack, the pin toggle and the size-update toggle.
 * The URI and focus option indexes come from the caller. Each toggle changes the WidgetConfig,
 * saves it under the widget index and commits. The URI option instead points the action dialog at
 * this widget's "UriWidget" key.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;

final class WidgetMenuClickListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;
	private final int firstOption;
	private final int index;
	private final int secondOption;
	private final int thirdOption;
	private final int fourthOption;
	private final WidgetConfig widget;
	private final int fifthOption;
	private final int uriOption;
	private final int focusOption;

	WidgetMenuClickListener(final MainActivity activity, final int index, final WidgetConfig widget, final int uriOption, final int focusOption) {
		this.activity = activity;
		this.firstOption = 0;
		this.index = index;
		this.secondOption = 1;
		this.thirdOption = 2;
		this.fourthOption = 3;
		this.widget = widget;
		this.fifthOption = 4;
		this.uriOption = uriOption;
		this.focusOption = focusOption;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		// The fixed options are checked first, so a uriOption or focusOption equal to any value
		// from 0 to 4 is never reached.
		if (which == firstOption) {
			activity.startSelectPosition(index);
		} else if (which == secondOption) {
			activity.confirmRemoveWidget(index);
		} else if (which == thirdOption) {
			activity.sendToBack(index);
		} else if (which == fourthOption) {
			// Toggling the pin shifts the stored x by the current scroll offset, so the
			// widget stays at the same place on screen.
			widget.pinned = !widget.pinned;
			// With a scroll offset of 400, pinning a widget stored at x 1000 stores 600, and
			// unpinning adds the 400 back.
			if (widget.pinned) {
				// Landscape keeps its own x value.
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					widget.landscapeX -= activity.scrollView.getScrollX();
				} else {
					widget.portraitX -= activity.scrollView.getScrollX();
				}
			} else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				widget.landscapeX += activity.scrollView.getScrollX();
			} else {
				widget.portraitX += activity.scrollView.getScrollX();
			}
			final SharedPreferences.Editor editor = activity.getPrefs().edit();
			widget.save(editor, index);
			editor.commit();
			// updateContentSize runs after the save, because the widget's stored x has changed.
			activity.updateContentSize();
		} else if (which == fifthOption) {
			final SharedPreferences.Editor editor = activity.getPrefs().edit();
			widget.updateSize = !widget.updateSize;
			widget.save(editor, index);
			editor.commit();
		} else if (which == uriOption) {
			// For index 3 the target key is UriWidget3; setting widgetSetup makes the long-click
			// listener edit this widget's lists instead of the preference keys.
			activity.targetFunction = String.format("UriWidget%d", index);
			activity.targetIcon = null;
			activity.widgetSetup = true;
			activity.widgetIndex = index;
			activity.showManageActionDialog(false);
		} else if (which == focusOption) {
			widget.blockTouch = !widget.blockTouch;
			final SharedPreferences.Editor editor = activity.getPrefs().edit();
			widget.save(editor, index);
			editor.commit();
		}
	}
}
