/*
 * Returns a context whose resources follow the device's system configuration rather than the app's
 * own.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.util;

import android.content.Context;
import android.content.res.Resources;

public class LocaleContext {
    public static Context localize(Context context) {
        return context.createConfigurationContext(Resources.getSystem().getConfiguration());
    }
}
