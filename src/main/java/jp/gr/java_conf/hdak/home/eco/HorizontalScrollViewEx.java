/*
 * A horizontal scroll view that moves only through scrollToHorizontal, because the scrollTo
 * override ignores every call. On each computeScroll it pushes its position to the wallpaper as an
 * offset. The package-visible fields must be set by other code before scrolling happens. The x
 * offset is scroll X divided by scrollWidth, so 300 over 600 gives 0.5.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.app.WallpaperManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class HorizontalScrollViewEx extends HorizontalScrollView {
	WallpaperManager wallpaperManager;
	int wallpaperWidth;
	int wallpaperHeight;
	float yOffset;
	float scrollWidth;

	public HorizontalScrollViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HorizontalScrollViewEx(Context context) {
		super(context);
	}

	public HorizontalScrollViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void scrollToHorizontal(final int x) {
		super.scrollTo(x, 0);
	}

	@Override
	public void scrollTo(int x, int y) {
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (!isInEditMode()){
			// scrollWidth must be nonzero, or the float division gives Infinity or NaN.
			float xOffset = (float) getScrollX() / scrollWidth;
			wallpaperManager.setWallpaperOffsets(getWindowToken(), xOffset, yOffset);
		}
	}
}
