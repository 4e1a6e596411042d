/*
 * Maps forecast icon names to widget backgrounds, grouping night, cloud-like and wet conditions;
 * any other name gets the default.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.util;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;

public class WeatherIcons {
    public static int getBackgroundRes(String iconName) {
        // iconName must not be null, because a switch on a null String throws
        // NullPointerException.
        switch (iconName) {
            case "clear-day": return R.drawable.bg_clear;
            case "clear-night":
            case "partly-cloudy-night": return R.drawable.bg_night;
            case "cloudy":
            case "partly-cloudy-day":
            case "fog":
            case "wind": return R.drawable.bg_clouds;
            case "rain":
            case "snow":
            case "sleet": return R.drawable.bg_wet;
            default: return R.drawable.bg_default;
        }
    }
}
