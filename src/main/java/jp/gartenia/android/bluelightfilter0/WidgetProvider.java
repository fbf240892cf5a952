package jp.gartenia.android.bluelightfilter0;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The home-screen widget. Each update has WidgetService draw it; a tap reaches WidgetService
 * through the PendingIntent that the service puts on the widget.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Intent intent = new Intent(context.getApplicationContext(), WidgetService.class);
        // WidgetService goes foreground from API 26, as a service started from the background must.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
