/*
 * Draws one home-screen widget for its chosen place, building on BaseWeatherWidget for shared
 * state and helpers. updateWidget resolves the place, renders the cached forecast, toggles
 * controls and binds actions, then pushes the views. Only after that does it call requestRefresh
 * or refreshIfStale, so the widget shows what is stored first. The chosen place's id lives in
 * preferences through WidgetPreferences; a widget with none falls back to the current-location
 * place or the first saved one and keeps that choice.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.base.BaseWeatherWidget;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

public class WeatherWidget extends BaseWeatherWidget {
    @Override
    public int getLayoutId(Context context) {
        // The layout follows one app-wide setting, so all widgets switch size together.
        return WidgetPreferences.isLargeLayout(context) ? R.layout.widget_weather_large : R.layout.widget_weather;
    }

    @Override
    public Class getWidgetClass() {
        return WeatherWidget.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String key = WidgetPreferences.getWidgetAddress(context, appWidgetId);
        Address address = ApplicationModules.getAddressByName(context, key);
        Address defaultAddress = WidgetSettings.getDefaultAddress(context);
        // With no saved places at all, the not-found view is shown whatever key the widget holds.
        if (address == null && defaultAddress == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildLocationNotFoundView(context, appWidgetId));
            return;
        }
        // A non-empty key that matches nothing means the widget's place was deleted; the widget
        // gets a half-transparent empty view and keeps its key.
        if (address == null && !key.isEmpty()) {
            RemoteViews view = buildTransparentEmptyView(context, appWidgetId);
            setBackgroundAlpha(context, view, appWidgetId, 0.5f);
            appWidgetManager.updateAppWidget(appWidgetId, view);
            return;
        }
        if (address == null) {
            address = defaultAddress;
            // Saving the fallback pins it, so later reloads of this widget's lists, which read the
            // stored id, find its forecast.
            WidgetPreferences.saveWidgetAddress(appWidgetId, ApplicationModules.getAddressId(address));
        }
        WeatherEntity weather = ApplicationModules.getWeather(context, ApplicationModules.getAddressId(address));
        RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId(context));
        view.setTextViewText(R.id.tv_widget_address, address.getFormatted_address());
        if (weather != null) {
            SimpleDateFormat hourFormat = new SimpleDateFormat(timeFormat.equals("12h") ? "hh:mm a" : "HH:mm", Locale.getDefault());
            // The clock shows the place's local time, using the offset from getTimeZoneOffset and
            // the forecast's zone name as the zone id.
            hourFormat.setTimeZone(new SimpleTimeZone(getTimeZoneOffset(address, weather), weather.getTimezone()));
            view.setTextViewText(R.id.tv_widget_hour, hourFormat.format(new Date()));
            view.setTextViewText(R.id.tv_widget_date, buildDateLabel(context, weather.getTimezone()));
            JSONObject currently = weather.getCurrently();
            // Temperature arrives in °F and is converted by formatTemperature to temperatureUnit.
            view.setTextViewText(R.id.tv_widget_temperature, WeatherUnits.formatTemperature(currently.optDouble("temperature"), temperatureUnit));
            view.setImageViewResource(R.id.iv_widget_icon, getWeatherIcon(currently.optString("summary"), currently.optString("icon")));
            view.setTextViewText(R.id.tv_widget_details, currently.optString("summary") + ", "
                    + formatWindSpeed(context, currently.optDouble("windSpeed")));
            view.setImageViewResource(R.id.iv_background_widget, getBackgroundDrawable(context, currently.optString("icon")));
        }
        // Visibility is set even without a forecast, so the same room and state checks apply
        // either way.
        show(view, R.id.tv_widget_details, hasRoomForDetails(context));
        show(view, R.id.iv_widget_icon, hasRoomForIcon(context));
        show(view, R.id.tv_widget_temperature, hasRoomForTemperature(context));
        // Paging arrows appear only when there are at least two places for WidgetPager to cycle
        // through.
        show(view, R.id.iv_next_widget, addressCount > 1);
        show(view, R.id.iv_previous_widget, addressCount > 1);
        // Exactly one of the static refresh icon and its animation is visible, depending on
        // whether this widget's place id is in refreshingAddressIds.
        show(view, R.id.iv_refresh_widget, !WidgetPreferences.isRefreshing(appWidgetId));
        show(view, R.id.iv_refresh_widget_animation, WidgetPreferences.isRefreshing(appWidgetId));
        bindWidgetActions(context, view, appWidgetId, address);
        bindRemoteAdapters(context, view, appWidgetId);
        appWidgetManager.updateAppWidget(appWidgetId, view);
        // Comes after updateAppWidget so the stored state is on screen before any follow-up work.
        if (weather == null) {
            requestRefresh(context, address);
        } else {
            refreshIfStale(context, address, weather);
        }
    }

    private static void show(RemoteViews view, int viewId, boolean shown) {
        view.setViewVisibility(viewId, shown ? View.VISIBLE : View.GONE);
    }
}
