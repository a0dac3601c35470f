package jp.gr.java_conf.hdak.home.eco;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * When the dialog is cancelled, has the activity dismiss it and clear its setup flag (the key passed
 * as message).
 */
final class CancelDismissListener implements DialogInterface.OnCancelListener {
	private final MainActivity activity;
	private final AlertDialog dialog;
	private final String message;

	CancelDismissListener(final MainActivity activity, final AlertDialog dialog, final String message) {
		this.activity = activity;
		this.dialog = dialog;
		this.message = message;
	}

	@Override
	public final void onCancel(final DialogInterface dialogInterface) {
		activity.dismissDialog(dialog, message);
	}
}
