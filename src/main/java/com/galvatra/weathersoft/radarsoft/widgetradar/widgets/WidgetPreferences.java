/*
 * Holds per-widget and app-wide widget settings in shared preferences, plus in-memory sets shared
 * between the widget, the list services and WidgetService. The sets are concurrent because
 * WidgetService changes refreshingAddressIds on its worker thread while widgets read it, and they
 * live only as long as the process. Methods without a Context use ApplicationModules.getInstance,
 * so they need the Application created first.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets;

import android.content.Context;

import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.utility.SharedPreference;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WidgetPreferences {
    /**
     * Widget ids, as strings, whose list should advance one page on its next reload; the list
     * factory removes the id when it acts on it.
     */
    public static Set<String> hourlyWidgetIds = ConcurrentHashMap.newKeySet();
    public static Set<String> dailyWidgetIds = ConcurrentHashMap.newKeySet();
    public static Set<String> refreshingAddressIds = ConcurrentHashMap.newKeySet();

    public static void setLargeLayout(Context context, boolean largeLayout) {
        SharedPreference.setBoolean(context, "LARGE_LAYOUT", largeLayout);
    }

    public static boolean isLargeLayout(Context context) {
        return SharedPreference.getBoolean(context, "LARGE_LAYOUT", false);
    }

    public static String getWidgetAddress(Context context, int appWidgetId) {
        // Returns an empty string when the widget has no place, never null.
        return SharedPreference.getString(context, "WIDGET_ADDRESS_" + appWidgetId, "");
    }

    public static void saveWidgetAddress(int appWidgetId, String addressId) {
        SharedPreference.setString(ApplicationModules.getInstance(), "WIDGET_ADDRESS_" + appWidgetId, addressId);
    }

    public static void setCurrentAddressId(String addressId) {
        SharedPreference.setString(ApplicationModules.getInstance(), "CURRENT_ADDRESS_ID", addressId);
    }

    public static boolean isSavedAddress(String addressId) {
        return ApplicationModules.getAddressByName(ApplicationModules.getInstance(), addressId) != null;
    }

    public static boolean isRefreshing(int appWidgetId) {
        return refreshingAddressIds.contains(getWidgetAddress(ApplicationModules.getInstance(), appWidgetId));
    }
}
