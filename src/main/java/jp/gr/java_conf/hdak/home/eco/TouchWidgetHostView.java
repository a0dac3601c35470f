/*
 * Widget host view that shows every touch on a widget to a TouchListener before the widget's own
 * views get it. onInterceptTouchEvent passes down, move, up and cancel events to listener and
 * returns false for down and move, so children still receive them. A down also schedules a delayed
 * long-press check. Once that check fires a long click, the next intercepted event is taken by
 * this view and the flag is cleared.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.EventListener;

// タッチ（長押し）処理拡張したAppWidgetHostViewクラス。
public final class TouchWidgetHostView extends AppWidgetHostView {
	private final LayoutInflater inflater;
	private LongPressChecker longPressChecker;
	/**
	 * Set once the delayed check has performed a long click.
	 */
	private boolean triggerLongPress;

	public TouchWidgetHostView(Context context) {
		super(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final void cancelLongPress() {
		super.cancelLongPress();
		// Clearing the flag and removing a pending check keeps a cancelled press from still
		// producing a long click.
		triggerLongPress = false;
		if (longPressChecker != null) {
			removeCallbacks(longPressChecker);
		}
	}

	@Override
	protected final View getErrorView() {
		// Inflated with this view as parent for layout params, but not attached.
		return inflater.inflate(R.layout.appwidget_error, this, false);
	}

	// AppWidgetを配置場所選択時にタッチ感知。
	@Override
	public final boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = true;
		if (triggerLongPress) {
			triggerLongPress = false;
			return intercept;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (listener != null) {
				listener.onTouchDown(this, event);
			}

			triggerLongPress = false;
			
			if (longPressChecker == null) {
				longPressChecker = new LongPressChecker();
			}
			// タッチ開始時点の最初のウィンドウから途中で移動して、再びアタッチされるようなことがあるかもしれないので、
			// アタッチされるたびに現在のアタッチカウント状態をチェックするようにしている。
			longPressChecker.attachCount = getWindowAttachCount();
			// Runs after the system long-press timeout unless an up or cancel removes it first.
			postDelayed(longPressChecker, ViewConfiguration.getLongPressTimeout());
			intercept = false;
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				// When onTouchUp returns true, the event is taken here at once and the pending
				// check stays in place.
				if (listener.onTouchUp(this, event)) {
					return true;
				}
			}
			
			triggerLongPress = false;
			if (longPressChecker != null) {
				removeCallbacks(longPressChecker);
			}
			intercept = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (listener != null) {
				listener.onTouchMove(this, event);
			}
			intercept = false;
			break;
			
		default:
			intercept = false;
			break;
		}
		
		return intercept;
	}
	
	public interface TouchListener extends EventListener {
		public void onTouchDown(final View v, final MotionEvent event);
		public boolean onTouchUp(final View v, final MotionEvent event);
		public boolean onTouchMove(final View v, final MotionEvent event);
	}
	
	// タッチ処理リスナ。
	TouchListener listener;
	
	// 長押しチェッカー。
	final class LongPressChecker implements Runnable {
		int attachCount;
		@Override
		public final void run() {
			// 長押し判定。
			if (getParent() != null && hasWindowFocus()) {
				// A matching count shows the view was not detached and reattached since the press
				// began.
				if (attachCount == getWindowAttachCount()) {
					if (!triggerLongPress) { // 長押しをまだ処理していない。
						if (performLongClick()) {
							triggerLongPress = true;
						}
					}
				}
			}
		}
	}
}
