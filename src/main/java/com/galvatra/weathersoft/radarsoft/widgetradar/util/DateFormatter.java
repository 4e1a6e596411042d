/*
 * Formats a millisecond time as day and short month, for example "5 Mar", in the context's locale
 * and the given zone id; an unknown id falls back to GMT.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateFormatter {
    public static String formatDate(Context context, long time, String timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("d MMM", context.getResources().getConfiguration().locale);
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(time));
    }
}
