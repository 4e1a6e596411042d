package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetListFactory(this, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0), false);
    }
}
