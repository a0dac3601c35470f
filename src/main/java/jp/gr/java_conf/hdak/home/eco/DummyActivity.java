/*
 * Finishes as soon as it is created, showing nothing and doing no other work.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
