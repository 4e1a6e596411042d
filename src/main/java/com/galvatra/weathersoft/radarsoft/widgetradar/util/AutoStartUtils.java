/*
 * Reports whether the device maker, lowercased, is in a fixed list of names; Locale.ROOT keeps the
 * lowercasing independent of the user's language.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.util;

import android.content.Context;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

public class AutoStartUtils {
    public static boolean needsAutoStartCheck(Context context) {
        return Arrays.asList("xiaomi", "oppo", "vivo", "huawei", "honor", "letv")
                .contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT));
    }
}
