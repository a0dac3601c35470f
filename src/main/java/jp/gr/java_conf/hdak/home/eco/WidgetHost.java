/*
 * App widget host with host id 1 whose views are always TouchWidgetHostView, so createView results
 * can be cast to that type.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public final class WidgetHost extends AppWidgetHost {
	public WidgetHost(Context context) {
		super(context, 1);
	}

	@Override
	protected final AppWidgetHostView onCreateView(Context context,
			int appWidgetId, AppWidgetProviderInfo appWidget) {
		return new TouchWidgetHostView(context);
	}
}
