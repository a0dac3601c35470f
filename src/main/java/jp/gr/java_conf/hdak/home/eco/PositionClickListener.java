package jp.gr.java_conf.hdak.home.eco;

import android.content.DialogInterface;

/**
 * Removes the widget at the index given when the listener was made; the clicked item index is
 * ignored.
 */
final class PositionClickListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;
	private final int position;

	PositionClickListener(final MainActivity activity, final int position) {
		this.activity = activity;
		this.position = position;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		activity.removeWidget(position);
	}
}
