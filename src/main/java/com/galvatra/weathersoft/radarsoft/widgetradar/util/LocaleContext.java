package com.galvatra.weathersoft.radarsoft.widgetradar.util;

import android.content.Context;
import android.content.res.Resources;

public class LocaleContext {
    /**
     * A context on the phone's current configuration, so that texts follow its language.
     */
    public static Context localize(Context context) {
        return context.createConfigurationContext(Resources.getSystem().getConfiguration());
    }
}
