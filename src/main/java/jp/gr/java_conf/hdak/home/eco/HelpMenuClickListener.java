/*
 * Handles the help menu. Item 0 opens the in-app help. Item 1 opens a store web page through a
 * VIEW intent and then finishes the activity. Any other index does nothing.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class HelpMenuClickListener implements DialogInterface.OnClickListener {
	private final MainActivity activity;

	HelpMenuClickListener(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialogInterface, final int which) {
		if (which == 0) {
			activity.openHelp();
		} else if (which == 1) {
			final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.gr.java_conf.hdak.certificate.home");
			final Intent intent = new Intent("android.intent.action.VIEW", uri);
			activity.startActivity(intent);
			activity.finish();
		}
	}
}
