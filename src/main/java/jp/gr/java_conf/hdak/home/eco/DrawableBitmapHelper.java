package jp.gr.java_conf.hdak.home.eco;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Turns an icon drawable into a bitmap: a BitmapDrawable gives its own bitmap, and any other
 * drawable (an adaptive icon, a vector) is drawn into a new bitmap of its intrinsic size.
 */
final class DrawableBitmapHelper {
	private DrawableBitmapHelper() {
	}

	static Bitmap toBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned, so the caller shares it with the drawable.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A drawable paints only inside its bounds, so they are set to the bitmap's size before
		// drawing.
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
