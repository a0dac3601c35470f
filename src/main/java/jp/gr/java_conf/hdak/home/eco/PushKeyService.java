/*
 * An accessibility service that exposes its running instance through a static field. The field is
 * set when the system connects the service and cleared on destroy, so getInstance returns null
 * while no service is connected. Accessibility events and interrupts are ignored.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

public class PushKeyService extends AccessibilityService {
	static PushKeyService instance;

	static PushKeyService getInstance() {
		return instance;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		instance = this;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}
}
