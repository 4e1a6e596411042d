/*
 * Base class for home-screen weather widget providers: a subclass supplies the layout, row count,
 * provider class and per-widget rendering, and this class handles everything around that. onUpdate
 * loads the time and temperature formats and then calls updateWidget once per widget id.
 * onAppWidgetOptionsChanged stores each resize height under a key chosen by row count, and the
 * hasRoom checks later read it back. Click targets are PendingIntents that broadcast back to the
 * same concrete provider with an action extra, and onReceive routes that extra to paging, refresh,
 * list, calendar, alarm or settings handling.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.galvatra.weathersoft.radarsoft.widgetradar.MainActivity;
import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.galvatra.weathersoft.radarsoft.widgetradar.custom.BlurBitmapDrawable;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.AutoStartUtils;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.DateFormatter;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.LocaleContext;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherIcons;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.Event;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.WindSpeed;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.galvatra.weathersoft.radarsoft.widgetradar.service.WidgetService;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetPager;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetPreferences;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetSettings;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly.WidgetDailyService;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWeatherWidget extends AppWidgetProvider {
    /**
     * Layout resource that updateRefreshAnimation inflates for its partial update, so it must
     * contain both refresh views.
     */
    public abstract int getLayoutId(Context context);

    /**
     * Provider class handed to WidgetPager when paging between addresses, so the pager can address
     * widgets of this type.
     */
    public abstract Class getWidgetClass();

    /**
     * Row count from 1 to 4 that selects which stored height key and which thresholds the resize
     * and room checks use; any other value matches none of their branches.
     */
    public abstract int getRowCount();

    /**
     * Renders one widget. onUpdate calls it inside a try/catch after the formats and address count
     * are loaded, so it can read those fields.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);


    /**
     * Holds "C" until loadTimeFormats sets it to "F" or "C" from the user's setting.
     */
    protected String temperatureUnit = "C";
    /**
     * Holds "12h" or "24h"; the empty-view builders compare against "12h" to pick the clock
     * pattern, so loadTimeFormats should run first.
     */
    protected String timeFormat = "12h";

    /**
     * Created lazily by onReceive on the first custom action and reused for later next/previous
     * taps on this instance.
     */
    protected WidgetPager pager;
    /**
     * Number of saved addresses, recounted at the start of every onUpdate pass.
     */
    protected int addressCount = 0;

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (AutoStartUtils.needsAutoStartCheck(context)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        if (AutoStartUtils.needsAutoStartCheck(context)) {
            org.greenrobot.eventbus.EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        context = LocaleContext.localize(context);
        // Expects the options bundle to carry the max height; the cast unboxes the stored Integer
        // directly.
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // The large-layout thresholds here match the hasRoomForIcon thresholds for the same row
        // count. The setLargeLayout call carries no widget id, so the most recent resize decides
        // the flag.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetPreferences.setLargeLayout(context, true);
            } else {
                WidgetPreferences.setLargeLayout(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetPreferences.setLargeLayout(context, true);
            } else {
                WidgetPreferences.setLargeLayout(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetPreferences.setLargeLayout(context, true);
            } else {
                WidgetPreferences.setLargeLayout(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetPreferences.setLargeLayout(context, true);
            } else {
                WidgetPreferences.setLargeLayout(context, false);
            }
        }
        // Refreshes the widgets after the new height is stored so the next render uses it; this
        // also runs when the row count matched no branch and nothing was stored.
        WeatherUnits.refreshWidgets(context);


        DebugLog.loge("\n---------------" +
                "\nRow: " + getRowCount() +
                "\nmaxHeight: " + maxHeight +
                "\n---------------");
    }


    /**
     * Reads the last recorded height for this row count. If none was ever stored, the default of 1
     * fails every threshold, so this returns false until an options change has been saved. On one-
     * and two-row widgets, a device model prefix also grants room regardless of height. Example: a
     * two-row widget stored at 200 passes here (200 >= 198) but fails hasRoomForIcon (needs 224)
     * and hasRoomForTemperature (needs 270).
     */
    protected boolean hasRoomForDetails(Context context) {
        boolean hasRoom = false;
        String deviceName = Build.MODEL;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89
                    || deviceName.startsWith("SM-G950F")) {
                hasRoom = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198
                    || deviceName.startsWith("SM-G950F")) {
                hasRoom = true;
            }
        } else if (getRowCount() == 3) {
            // Three- and four-row widgets have no device-model exception, so only the stored
            // height decides.
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                hasRoom = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                hasRoom = true;
            }
        }
        return hasRoom;
    }

    /**
     * Same stored-height lookup as hasRoomForDetails with higher thresholds (100, 224, 345, 468 by
     * row count), equal to those that switch on the large layout in onAppWidgetOptionsChanged.
     */
    protected boolean hasRoomForIcon(Context context) {
        boolean hasRoom = false;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100) {
                hasRoom = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224) {
                hasRoom = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345) {
                hasRoom = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468) {
                hasRoom = true;
            }
        }

        return hasRoom;
    }

    /**
     * Uses the highest thresholds of the three room checks (125, 270, 415, 560), so a widget that
     * passes here also passes the icon and details checks for the same row count.
     */
    protected boolean hasRoomForTemperature(Context context) {
        boolean hasRoom = false;
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125) {
                hasRoom = true;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270) {
                hasRoom = true;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415) {
                hasRoom = true;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560) {
                hasRoom = true;
            }
        }

        return hasRoom;
    }


    /**
     * Combines the abbreviated weekday with the formatted date for the given zone. The weekday is
     * prepended with a comma only when the formatted date does not already begin with it, so it is
     * never shown twice.
     */
    protected String buildDateLabel(Context context, String timeZone) {
        StringBuilder result = new StringBuilder();
        String weekday = WeatherUnits.formatDate(System.currentTimeMillis(), "EEE");
        String date = DateFormatter.formatDate(context, System.currentTimeMillis(), timeZone);
        if (!date.startsWith(weekday)) {
            result.append(weekday);
            result.append(", ");
        }
        result.append(date);
        return result.toString().trim();
    }


    /**
     * The unit preference defaults to km/h, so a widget with no saved choice shows km/h. Each
     * branch rounds to a whole number, and Math.round sends halves upward, so 12.5 becomes 13.
     */
    protected String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder windSpeedString = new StringBuilder();
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeedString.append(Math.round(WeatherUnits.toKmh(windSpeed)));
            windSpeedString.append(" ");
            windSpeedString.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeedString.append(Math.round(WeatherUnits.toMs(windSpeed)));
            windSpeedString.append(" ");
            windSpeedString.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(
                WindSpeed.Knot.toString())) {
            windSpeedString.append(Math.round(WeatherUnits.toKnots(windSpeed)));
            windSpeedString.append(" ");
            windSpeedString.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windSpeedString.append(Math.round(WeatherUnits.toFeetPerSecond(windSpeed)));
            windSpeedString.append(" ");
            windSpeedString.append(context.getString(R.string.distance_fts));
        } else {
            windSpeedString.append(Math.round(windSpeed));
            windSpeedString.append(" ");
            windSpeedString.append(context.getString(R.string.distance_mi));
        }

        return windSpeedString.toString().trim();

    }


    /**
     * Maps the icon name to a drawable. A summary containing "Humid" (case-sensitive) switches to
     * the humidity icon whatever the icon name says. The summary must be non-null because contains
     * is called on it.
     */
    protected int getWeatherIcon(String summary, String iconName) {
        int iconRes = WeatherUnits.getWeatherIconRes(iconName);
        if (summary.contains("Humid")) {
            iconRes = R.drawable.humidity;
        }
        return iconRes;
    }

    /**
     * Queues a background refresh when all three conditions hold: the location is saved, the
     * network is up, and the data is at least half an hour old. Math.abs makes a timestamp far in
     * the future count as stale too. Null arguments return without doing anything.
     */
    protected void refreshIfStale(Context context, Address location, WeatherEntity weather) {
        if (context == null
                || location == null
                || weather == null) {
            return;
        }
        // Refresh when the data is at least 30 minutes old
        if (WidgetPreferences.isSavedAddress(ApplicationModules.getAddressId(location))
                && UtilsLib.isNetworkConnect(context)
                && Math.abs(System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
            requestRefresh(context, location);
        }
    }

    /**
     * With the dark background setting on, the weather-based background is replaced for every
     * condition, including the empty icon name the location-not-found view passes.
     */
    protected int getBackgroundDrawable(Context context, String iconName) {
        int iconRes = WeatherIcons.getBackgroundRes(iconName);
        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            iconRes = R.drawable.dark_widget_bg;
        }
        return iconRes;
    }

    /**
     * Returns the offset in milliseconds. The current address is checked against the device zone;
     * any other address is checked against the zone id stored with the weather. Any exception,
     * such as a null or unparsable offset, is logged and gives 0.
     */
    protected int getTimeZoneOffset(Address address, WeatherEntity weatherEntity) {
        try {
            // The stored offset is in hours and may be fractional. Example: "5.5" gives 5.5 * 60 *
            // 60 * 1000 = 19,800,000 ms.
            int offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            // During daylight saving time the zone's raw offset plus DST savings wins
            if (address.isCurrentAddress) {
                int zoneOffset = TimeZone.getDefault().getRawOffset();
                // Example: in a zone with a raw offset of 1 h during daylight time, the zone
                // offset becomes 7,200,000 ms; a stored "1" (3,600,000 ms) differs, so 7,200,000
                // is returned. Outside daylight time the stored offset is always used.
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    zoneOffset += TimeZone.getDefault().getDSTSavings();
                    if (offset == zoneOffset) {
                        return offset;
                    } else {
                        return zoneOffset;
                    }
                } else {
                    return offset;
                }
            } else {
                // Java maps an unrecognised zone id to GMT, which has no daylight time, so such an
                // id falls through to the stored offset.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int zoneOffset = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    zoneOffset += timeZone.getDSTSavings();
                    if (offset == zoneOffset) {
                        return offset;
                    } else {
                        return zoneOffset;
                    }
                } else {
                    return offset;
                }
            }
        } catch (Exception exception) {
            DebugLog.loge(exception);
            return 0;
        }
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (!WeatherUnits.isAppReady(context)) {
            return;
        }
        context = LocaleContext.localize(context);
        addressCount = ApplicationModules.getAddressList(context).size();
        loadTimeFormats(context);
        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The base AppWidgetProvider call runs last, after every widget in the batch has been
        // rendered.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }


    /**
     * Wires every tap target of a full widget layout. The address is dereferenced for the settings
     * extra, so it must be non-null.
     */
    protected void bindWidgetActions(Context context, RemoteViews view, int appWidgetId, Address address) {
        // The action strings for next, previous and refresh must match those compared in onReceive
        // exactly, including the missing dot before WIDGET.
        PendingIntent nextWidget = createActionIntent(context, appWidgetId, "com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_NEXT");
        PendingIntent previousWidget = createActionIntent(context, appWidgetId, "com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_PREVIOUS");
        PendingIntent refreshWidget = createActionIntent(context, appWidgetId, "com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_REFRESH");
        // The animation view's intent carries the action "fake", which no branch in onReceive
        // matches, so tapping it while a refresh spins triggers no handler.
        PendingIntent refreshWidgetAnimation = createActionIntent(context, 11, "fake");

        view.setOnClickPendingIntent(R.id.iv_next_widget, nextWidget);
        view.setOnClickPendingIntent(R.id.iv_previous_widget, previousWidget);
        view.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshWidget);
        view.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, refreshWidgetAnimation);

        PendingIntent hourlyWidget = createActionIntent(context, appWidgetId, "com.galvatra.weathersoft.radarsoft.widgetradar.WIDGET_HOURLY_NEXT");
        PendingIntent dailyWidget = createActionIntent(context, appWidgetId, "com.galvatra.weathersoft.radarsoft.widgetradar.WIDGET_DAILY_NEXT");
        // Each list row adds its own fill-in data to this template, and the resulting broadcast
        // comes back to this provider with the hourly or daily action.
        view.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyWidget);
        view.setPendingIntentTemplate(R.id.widget_daily_list, dailyWidget);

        bindCalendarAlarmClicks(context, view, appWidgetId);
        Intent intentWidget = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps each widget's settings intent distinct; Android
        // compares intents without their extras when it matches PendingIntents, so otherwise one
        // widget's address extra could replace another's.
        intentWidget.setAction(String.valueOf(appWidgetId));
        intentWidget.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentWidget.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intentWidget, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        // This intent has no per-widget action, so all widgets share one PendingIntent for the
        // settings button; its contents are the same for every widget.
        Intent intentSetting = new Intent(context, MainActivity.class);
        intentSetting.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentSetting = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.iv_widget_setting, pendingIntentSetting);

        // The settings button is removed from the layout entirely (GONE) when disabled, so it
        // takes up no space.
        if (WidgetSettings.isSettingButtonEnabled(context)) {
            view.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            view.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
    }

    /**
     * Tapping the date sends the calendar action and tapping the clock sends the alarm action.
     * onReceive then opens that app or falls back to the widget settings screen.
     */
    private void bindCalendarAlarmClicks(Context context, RemoteViews remoteView, int appWidgetId) {
        PendingIntent pendingIntentCalendar = createActionIntent(context, appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent pendingIntentAlarm = createActionIntent(context, appWidgetId, "WIDGET_OPEN_ALARM");
        remoteView.setOnClickPendingIntent(R.id.tv_widget_date, pendingIntentCalendar);
        remoteView.setOnClickPendingIntent(R.id.tv_widget_hour, pendingIntentAlarm);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();
                String action = "";
                int appWidget = -1;
                if (extras.containsKey("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_ACTION")) {
                    action = extras.getString("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_ACTION", "");
                }

                if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                    appWidget = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                }

                if (!action.isEmpty()) {
                    DebugLog.loge("[" + appWidget + "]: " + action);
                    if (pager == null) {
                        pager = new WidgetPager();
                    }

                    // Each action check is a separate if, not an else chain, but an intent carries
                    // only one action, so at most one branch runs.
                    if (action.equals("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_NEXT")) {
                        pager.next(context, appWidget, getWidgetClass());
                    }

                    if (action.equals("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_PREVIOUS")) {
                        pager.previous(context, appWidget, getWidgetClass());
                    }

                    if (action.equals("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_REFRESH")) {
                        // Looks up the address id saved for this widget, marks it current, and
                        // resolves it by calling getAddressByName with that id. If nothing is
                        // found, no refresh is queued and the animation is not touched.
                        String id = WidgetPreferences.getWidgetAddress(context, appWidget);
                        WidgetPreferences.setCurrentAddressId(id);
                        DebugLog.loge("address_id: " + id);
                        Address address = ApplicationModules.getAddressByName(context, id);
                        if (address != null) {
                            // The address is saved again under its resolved id before the refresh
                            // is queued, and the spinner update comes last, after the refresh
                            // request.
                            WidgetPreferences.saveWidgetAddress(appWidget, ApplicationModules.getAddressId(address));
                            requestRefresh(context, address);
                            updateRefreshAnimation(context, appWidget);
                        }
                    }

                    if (action.equals("com.galvatra.weathersoft.radarsoft.widgetradar.WIDGET_HOURLY_NEXT")) {
                        // Records the widget id as a string in the hourly id collection before
                        // asking for its list to be redrawn; the daily branch below does the same
                        // with the daily collection.
                        WidgetPreferences.hourlyWidgetIds.add(String.valueOf(appWidget));
                        WeatherUnits.refreshWidgetList(context, appWidget);
                    }

                    if (action.equals("com.galvatra.weathersoft.radarsoft.widgetradar.WIDGET_DAILY_NEXT")) {
                        WidgetPreferences.dailyWidgetIds.add(String.valueOf(appWidget));
                        WeatherUnits.refreshWidgetList(context, appWidget);
                    }


                    // The calendar and alarm settings decide between opening the external app and
                    // opening this widget's settings screen.
                    if (action.equals("WIDGET_OPEN_CALENDAR")) {
                        if (WidgetSettings.isOpenCalendarEnabled(context)) {
                            WeatherUnits.openCalendar(context);
                        } else {
                            openSettings(context, appWidget);
                        }
                    }

                    if (action.equals("WIDGET_OPEN_ALARM")) {
                        if (WidgetSettings.isOpenAlarmEnabled(context)) {
                            WeatherUnits.openAlarm(context);
                        } else {
                            openSettings(context, appWidget);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK. Any exception
     * from building or starting the intent is printed and otherwise ignored.
     */
    private void openSettings(Context context, int appWidget) {
        try {
            String id = WidgetPreferences.getWidgetAddress(context, appWidget);
            Intent intentSetting = new Intent(context, SettingActivity.class);
            intentSetting.setAction(String.valueOf(appWidget));
            intentSetting.putExtra("KEY_LOCATION_WIDGET", id);
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intentSetting);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Placeholder used when no location is available. It shows the message, the date and clock in
     * the device zone, and the default background. Tapping the widget opens settings with the
     * widget id as an extra rather than an address.
     */
    public RemoteViews buildLocationNotFoundView(Context context, int appWidgetId) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteView.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteView.setTextViewText(R.id.tv_widget_date, buildDateLabel(context, TimeZone.getDefault().getID()));
        remoteView.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundDrawable(context, ""));
        // The clock pattern comes from the timeFormat field, so it reflects the last
        // loadTimeFormats call and is "12h" before any.
        if (timeFormat.equals("12h")) {
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindCalendarAlarmClicks(context, remoteView, appWidgetId);
        Intent intentSetting = new Intent(context, SettingActivity.class);
        intentSetting.setAction(String.valueOf(appWidgetId));
        intentSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentWidget = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.rl_widget, pendingIntentWidget);

        return remoteView;
    }

    /**
     * Transparent variant of the placeholder. It has no background image, and it also binds the
     * full action set using the default address, so that address must be non-null.
     */
    public RemoteViews buildTransparentEmptyView(Context context, int appWidgetId) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);
        remoteView.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));
        remoteView.setTextViewText(R.id.tv_widget_date, buildDateLabel(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        bindCalendarAlarmClicks(context, remoteView, appWidgetId);
        bindWidgetActions(context, remoteView, appWidgetId, WidgetSettings.getDefaultAddress(context));

        Intent intentSetting = new Intent(context, SettingActivity.class);
        intentSetting.setAction(String.valueOf(appWidgetId));
        intentSetting.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentWidget = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set after bindWidgetActions so this settings intent, carrying the widget id, replaces
        // the address-based one bound to the same root view there.
        remoteView.setOnClickPendingIntent(R.id.rl_widget, pendingIntentWidget);

        return remoteView;
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews remoteView, int appWidget) {
        Intent intentDaily = new Intent(context, WidgetDailyService.class);
        intentDaily.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidget);
        intentDaily.setData(Uri.parse(intentDaily.toUri(Intent.URI_INTENT_SCHEME)));
        remoteView.setRemoteAdapter(R.id.widget_daily_list, intentDaily);
        // Both lists share one empty view, which shows whenever either adapter reports no items.
        remoteView.setEmptyView(R.id.widget_daily_list, R.id.widget_list_empty);

        Intent intent = new Intent(context, WidgetHourlyService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidget);
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        remoteView.setRemoteAdapter(R.id.widget_hourly_list, intent);
        remoteView.setEmptyView(R.id.widget_hourly_list, R.id.widget_list_empty);


    }


    /**
     * Draws a solid dark layer with the given opacity and sets it as the widget background image.
     * Alpha runs from 0 to 1 and maps to 0-255; for example, 0.5 gives round(127.5) = 128.
     */
    protected void setBackgroundAlpha(Context context, RemoteViews remoteViews, int appWidgetId, float alpha) {

        Bitmap bitmap = null;
        try {
            Drawable drawable = createGradient(context, R.color.dark, R.color.dark);
            drawable.setAlpha(Math.round(255 * alpha));
            bitmap = BlurBitmapDrawable.drawToBitmap(drawable);
            Canvas canvas = new Canvas(bitmap);

            BlurBitmapDrawable blurDrawable = new BlurBitmapDrawable(bitmap);
            blurDrawable.setBlurRadius(50.0F);

            // The blur drawable paints onto a canvas over the same bitmap it wraps, so the blurred
            // result lands in the bitmap that is then sent to the widget.
            blurDrawable.draw(canvas);

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, bitmap);
        } catch (Resources.NotFoundException e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Both stops receive the same color in the one caller, so the gradient renders as a single
     * flat color.
     */
    private GradientDrawable createGradient(Context context, int color1, int color2) {
        return new GradientDrawable
                (GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{context.getColor(color1),
                                context.getColor(color2)});

    }


    /**
     * Reads both user settings into fields that the builders and subclasses use; onUpdate calls it
     * before rendering any widget.
     */
    protected void loadTimeFormats(Context context) {
        if (WeatherUnits.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUnits.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }


    /**
     * Builds a broadcast back to the concrete subclass, so onReceive runs on the same provider
     * type. The request code is always 0, so distinctness comes from the action: widget 42 with
     * "WIDGET_OPEN_CALENDAR" gets the action "WIDGET_OPEN_CALENDAR42", while the extra keeps the
     * bare action that onReceive compares. FLAG_UPDATE_CURRENT refreshes the extras of an existing
     * match.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_ACTION", action);
        intent.setAction(action + appWidgetId);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues work on WidgetService carrying a refresh marker and the address id. Any failure while
     * building or enqueuing is logged, and the caller is not told.
     */
    protected void requestRefresh(Context context, Address address) {
        try {
            DebugLog.loge("");
            Intent serviceIntent = new Intent(context, WidgetService.class);
            serviceIntent.putExtra("com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_REFRESH",
                    "com.galvatra.weathersoft.radarsoft.widgetradarWIDGET_REFRESH");
            serviceIntent.putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
            WidgetService.enqueue(context, serviceIntent);

        } catch (Exception exception) {
            DebugLog.loge(exception);
        }
    }


    /**
     * Sends a partial update containing only the two visibility changes, so the rest of the widget
     * keeps what it last showed. The spinner replaces the refresh icon while WidgetPreferences
     * reports this widget as refreshing.
     */
    protected void updateRefreshAnimation(Context context, int appWidgetId) {
        RemoteViews view = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetPreferences.isRefreshing(appWidgetId)) {
            view.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        } else {
            view.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            view.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, view);
    }


}
