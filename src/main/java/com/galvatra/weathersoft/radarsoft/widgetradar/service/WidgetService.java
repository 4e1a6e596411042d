/*
 * Fetches one place's forecast on the IntentService worker thread, stores it, and then redraws
 * every widget. enqueue must be used to start it: it first marks the place id as refreshing, so
 * widgets drawn during the fetch can show their refresh animation. onHandleIntent clears that mark
 * whether the fetch succeeds or fails.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetPreferences;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

public class WidgetService extends IntentService {
    public WidgetService() {
        super("WidgetService");
    }

    public static void enqueue(Context context, Intent intent) {
        WidgetPreferences.refreshingAddressIds.add(intent.getStringExtra("ADDRESS_ID"));
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String addressId = intent.getStringExtra("ADDRESS_ID");
        String server = SharedPreference.getString(this, "WEATHER_SERVER_URL", getString(R.string.weather_server_url));
        // The place id is appended to the base URL, which shared preferences can override.
        try (InputStream in = new URL(server + addressId).openStream()) {
            // The \A delimiter matches only the start of input, so next() returns the whole body
            // as one token.
            WeatherEntity weather = new WeatherEntity(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            weather.setUpdatedTime(System.currentTimeMillis());
            ApplicationModules.saveWeather(this, addressId, weather);
        } catch (Exception e) {
            DebugLog.loge(e);
            // No redraw, which would ask for the forecast again.
            return;
        } finally {
            // Runs before the early return, so a failed fetch never leaves the id marked.
            WidgetPreferences.refreshingAddressIds.remove(addressId);
        }
        WeatherUnits.refreshWidgets(this);
    }
}
