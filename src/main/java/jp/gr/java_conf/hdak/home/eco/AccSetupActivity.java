package jp.gr.java_conf.hdak.home.eco;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

public class AccSetupActivity extends Activity {
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_acc_setup);
	}

	/**
	 * The dialog is rebuilt on every resume, and each of its three exits finishes the activity, so
	 * a dismissed dialog never leaves the bare layout on screen. A pause dismisses it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_accessibility);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
				// NEW_TASK opens the system accessibility screen in its own task, apart from this
				// activity, which finishes right after.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog = builder.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		dialog.dismiss();
	}
}
