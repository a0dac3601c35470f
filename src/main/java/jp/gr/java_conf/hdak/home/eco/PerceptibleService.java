package jp.gr.java_conf.hdak.home.eco;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by MainActivity while it is paused with "keep in memory" on, and stopped when it
 * resumes: a started service keeps the app's process alive in the background.
 */
public class PerceptibleService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Started, never bound: a null binder refuses every bind request.
		return null;
	}
}
