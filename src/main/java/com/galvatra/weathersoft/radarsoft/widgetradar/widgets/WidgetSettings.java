/*
 * Reads the widget's toggle preferences, each on by default, and picks the place a widget shows
 * when none is chosen.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets;

import android.content.Context;

import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.utility.SharedPreference;

import java.util.List;

public class WidgetSettings {
    public static boolean isOpenCalendarEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_OPEN_CALENDAR", true);
    }

    public static boolean isOpenAlarmEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_OPEN_ALARM", true);
    }

    public static boolean isSettingButtonEnabled(Context context) {
        return SharedPreference.getBoolean(context, "KEY_SETTING_BUTTON", true);
    }

    /**
     * Prefers the entry flagged as current location, otherwise the first saved place, and returns
     * null only when nothing is saved; saveAddressList keeps at most one flagged entry.
     */
    public static Address getDefaultAddress(Context context) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        for (Address address : addresses) {
            if (address.isCurrentAddress) {
                return address;
            }
        }
        return addresses.isEmpty() ? null : addresses.get(0);
    }
}
