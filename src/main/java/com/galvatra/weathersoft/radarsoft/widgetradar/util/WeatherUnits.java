/*
 * Static helpers shared by the widgets and screens. refreshWidgets is the single redraw path used
 * after any data change: it broadcasts an update to every WeatherWidget id and then invalidates
 * both forecast lists so their factories rebuild. The other helpers turn server values, which
 * arrive in °F and mph, into display text and resources, or read display preferences.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.AlarmClock;
import android.text.format.DateFormat;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WeatherWidget;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

public class WeatherUnits {
    /** Also reloads their lists. */
    public static void refreshWidgets(Context context) {
        // The application context lets services and activities call this alike.
        context = context.getApplicationContext();
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WeatherWidget.class));
        Intent intent = new Intent(context, WeatherWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // With no widgets placed, the array is empty and the broadcast updates nothing.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(intent);
        for (int appWidgetId : appWidgetIds) {
            refreshWidgetList(context, appWidgetId);
        }
    }

    public static void refreshWidgetList(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Each call makes that list's RemoteViewsFactory run onDataSetChanged again.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    public static String formatDate(long time, String pattern) {
        return UtilsLib.getDateTime(time, pattern);
    }

    public static String formatTemperature(double fahrenheit, String unit) {
        // Any unit other than "F" is treated as Celsius: 50 gives (50 - 32) * 5 / 9 = 10, shown as
        // "10°C"; 33 gives 0.56, rounded to "1°C".
        return Math.round(unit.equals("F") ? fahrenheit : (fahrenheit - 32) * 5 / 9) + "°" + unit;
    }

    public static double toKmh(double mph) {
        // With the factors below, 10 mph is 16.09 km/h, 4.47 m/s, 8.69 knots and 14.67 ft/s.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        return mph * 0.868976;
    }

    public static double toFeetPerSecond(double mph) {
        return mph * 5280 / 3600;
    }

    public static int getWeatherIconRes(String iconName) {
        switch (iconName) {
            case "clear-day": return R.drawable.ic_clear_day;
            case "clear-night": return R.drawable.ic_clear_night;
            case "rain": return R.drawable.ic_rain;
            case "snow": return R.drawable.ic_snow;
            case "sleet": return R.drawable.ic_sleet;
            case "wind": return R.drawable.ic_wind;
            case "fog": return R.drawable.ic_fog;
            case "cloudy": return R.drawable.ic_cloudy;
            case "partly-cloudy-day": return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night": return R.drawable.ic_partly_cloudy_night;
            default: return R.drawable.ic_weather_default;
        }
    }

    public static void openCalendar(Context context) {
        Intent intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALENDAR);
        // FLAG_ACTIVITY_NEW_TASK is needed because callers may pass a non-activity context, such
        // as a widget's.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void openAlarm(Context context) {
        context.startActivity(new Intent(AlarmClock.ACTION_SHOW_ALARMS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static boolean isAppReady(Context context) {
        return SharedPreference.getBoolean(context, "APP_READY", false);
    }

    public static boolean is12HourFormat(Context context) {
        return !DateFormat.is24HourFormat(context);
    }

    public static boolean isFahrenheit(Context context) {
        return SharedPreference.getString(context, "TEMPERATURE_UNIT", "C").equals("F");
    }
}
