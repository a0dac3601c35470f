/*
 * Wraps a view in a FrameLayout of the given size inside a RelativeLayout placed at x, y through
 * its margins, giving the caller one positioned view. The private constructor leaves
 * createContainer as the only way to build it, and the factory keeps references to both the
 * content and the frame.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public final class WidgetContainer extends RelativeLayout {
	private View content; // 実際に配置したいView。
	private View frame; // 親フレーム。
	
	private WidgetContainer(Context context) {
		super(context);
	}

	public static WidgetContainer createContainer(Context context, View content, int x, int y, int width, int height) {
		// コンテントサイズ変更。
		content.setLayoutParams(new RelativeLayout.LayoutParams(width, height));

		FrameLayout frame = new FrameLayout(context);
		frame.addView(content);
		frame.setLayoutParams(new FrameLayout.LayoutParams(width, height));

		WidgetContainer container = new WidgetContainer(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = x;
		params.topMargin = y;
		container.setLayoutParams(params);
		
		container.addView(frame);

		container.content = content;
		container.frame = frame;

		return container;
	}
}
