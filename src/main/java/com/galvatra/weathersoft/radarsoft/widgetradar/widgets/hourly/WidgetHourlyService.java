/*
 * Feeds the widget's scrolling forecast lists with up to five rows at a time, read from the
 * forecast cached for the widget's place. Each widget list gets a ListFactory, whose
 * onDataSetChanged runs when WeatherUnits.refreshWidgetList notifies the list. The factory then
 * rebuilds all rows, keeping its page offset between reloads. The same code serves
 * WidgetDailyService, switching to the daily block and min / max temperatures when the outer
 * service is that subclass.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Five rows of the forecast; a reload with the widget's id in hourlyWidgetIds moves on five.
 */
public class WidgetHourlyService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListFactory(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private class ListFactory implements RemoteViewsFactory {
        private final Context context = WidgetHourlyService.this;
        /**
         * Decided once per factory from the running service's class, so the same code serves both
         * lists.
         */
        private final boolean daily = context instanceof WidgetDailyService;
        private final int appWidgetId;
        private final List<RemoteViews> rows = new ArrayList<>();
        /**
         * Index of the first shown entry; it persists across reloads, which is what lets pages
         * advance.
         */
        private int start = 0;

        ListFactory(int appWidgetId) {
            this.appWidgetId = appWidgetId;
        }

        @Override
        public void onDataSetChanged() {
            rows.clear();
            WeatherEntity weather = ApplicationModules.getWeather(context, WidgetPreferences.getWidgetAddress(context, appWidgetId));
            JSONArray data = weather == null ? new JSONArray() : weather.getData(daily ? "daily" : "hourly");
            // remove both tests and consumes the request, so one entry in the set advances the
            // page exactly once.
            if ((daily ? WidgetPreferences.dailyWidgetIds : WidgetPreferences.hourlyWidgetIds).remove(String.valueOf(appWidgetId))) {
                start += 5;
            }
            // Wraps to the start: with 12 entries, pages start at 0, 5 and 10, and the next
            // advance gives 15, which resets to 0. An empty list also resets here.
            if (start >= data.length()) {
                start = 0;
            }
            String unit = WeatherUnits.isFahrenheit(context) ? "F" : "C";
            SimpleDateFormat format = new SimpleDateFormat(daily ? "EEE" : WeatherUnits.is12HourFormat(context) ? "h a" : "HH:mm", Locale.getDefault());
            // The last page may be short: with 12 entries, start 10 yields two rows.
            for (int i = start; i < Math.min(start + 5, data.length()); i++) {
                JSONObject item = data.optJSONObject(i);
                // weather is non-null here, since data has entries only when a forecast was found.
                format.setTimeZone(TimeZone.getTimeZone(weather.getTimezone()));
                RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.item_widget_forecast);
                // Forecast times are Unix seconds, hence the factor of 1000.
                row.setTextViewText(R.id.tv_item_time, format.format(new Date(item.optLong("time") * 1000)));
                row.setImageViewResource(R.id.iv_item_icon, WeatherUnits.getWeatherIconRes(item.optString("icon")));
                row.setTextViewText(R.id.tv_item_temperature, daily
                        ? WeatherUnits.formatTemperature(item.optDouble("temperatureMin"), unit) + " / "
                        + WeatherUnits.formatTemperature(item.optDouble("temperatureMax"), unit)
                        : WeatherUnits.formatTemperature(item.optDouble("temperature"), unit));
                // An empty fill-in intent makes the row clickable while leaving the list's
                // template intent unchanged.
                row.setOnClickFillInIntent(R.id.ll_item_forecast, new Intent());
                rows.add(row);
            }
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return rows.get(position);
        }

        @Override
        public void onCreate() {
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, with hasStableIds false, because rows are rebuilt on every
            // reload.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
