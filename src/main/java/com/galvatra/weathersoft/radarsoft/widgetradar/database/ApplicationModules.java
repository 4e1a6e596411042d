/*
 * Keeps the saved places and their cached forecasts in shared preferences and, as the Application,
 * exposes itself statically for code that has no Context. Places are one JSON array under
 * ADDRESS_LIST; each read parses it afresh and each write rewrites it whole, so callers always get
 * a new list. A place is identified by getAddressId, its coordinates rounded to four decimals, and
 * the same id keys its forecast under WEATHER_ plus that id. onCreate also registers on the
 * default EventBus, so posted Event values reach onEvent.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.database;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.galvatra.weathersoft.radarsoft.widgetradar.models.Event;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApplicationModules extends Application {
    /**
     * Set in onCreate; getInstance returns null before the Application has been created.
     */
    private static ApplicationModules instance;

    public static ApplicationModules getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        if (event == Event.CHECK_AUTO_START_MANAGER) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
            // Needed because the activity is started from the Application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(SharedPreference.getString(context, "ADDRESS_LIST", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                addresses.add(new Address(item.getString("formatted_address"), item.getDouble("latitude"),
                        item.getDouble("longitude"), item.getBoolean("isCurrentAddress")));
            }
        } catch (JSONException e) {
            // On a malformed entry, the places parsed before it are still returned; an absent key
            // yields an empty list.
            DebugLog.loge(e);
        }
        return addresses;
    }

    public static void saveAddress(Context context, Address address) {
        saveAddressList(context, address, true);
    }

    public static void removeAddress(Context context, Address address) {
        saveAddressList(context, address, false);
    }

    private static void saveAddressList(Context context, Address address, boolean save) {
        List<Address> addresses = getAddressList(context);
        // Replaces any entry with the same id, so a duplicate moves to the end. When saving a
        // current place, any earlier current one is dropped too, keeping at most one.
        addresses.removeIf(item -> getAddressId(item).equals(getAddressId(address))
                || (save && address.isCurrentAddress && item.isCurrentAddress));
        if (save) {
            addresses.add(address);
        }
        JSONArray array = new JSONArray();
        try {
            for (Address item : addresses) {
                array.put(new JSONObject().put("formatted_address", item.formatted_address)
                        .put("latitude", item.latitude).put("longitude", item.longitude)
                        .put("isCurrentAddress", item.isCurrentAddress));
            }
        } catch (JSONException e) {
            DebugLog.loge(e);
        }
        SharedPreference.setString(context, "ADDRESS_LIST", array.toString());
    }

    public static Address getAddressByName(Context context, String key) {
        for (Address address : getAddressList(context)) {
            // Matches either the id or the label, and the first hit wins; a null key matches
            // nothing, so null is returned.
            if (getAddressId(address).equals(key) || address.formatted_address.equals(key)) {
                return address;
            }
        }
        return null;
    }

    public static String getAddressId(Address address) {
        // Locale.US keeps a dot as the decimal separator; for example, 51.50735 and -0.12776
        // become "51.5074,-0.1278".
        return String.format(Locale.US, "%.4f,%.4f", address.latitude, address.longitude);
    }

    public static WeatherEntity getWeather(Context context, String addressId) {
        try {
            String json = SharedPreference.getString(context, "WEATHER_" + addressId, null);
            // Returns null both when nothing is cached and when the cached text cannot be parsed.
            return json == null ? null : new WeatherEntity(json);
        } catch (JSONException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static void saveWeather(Context context, String addressId, WeatherEntity weather) {
        SharedPreference.setString(context, "WEATHER_" + addressId, weather.toString());
    }
}
