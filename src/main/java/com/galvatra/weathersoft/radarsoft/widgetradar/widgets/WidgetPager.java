/*
 * Moves a widget to the next or previous saved place, wrapping around. It then broadcasts an
 * update for that widget alone, so it redraws with the new place.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;

import java.util.ArrayList;
import java.util.List;

public class WidgetPager {
    public void next(Context context, int appWidgetId, Class widgetClass) {
        move(context, appWidgetId, widgetClass, 1);
    }

    public void previous(Context context, int appWidgetId, Class widgetClass) {
        move(context, appWidgetId, widgetClass, -1);
    }

    private void move(Context context, int appWidgetId, Class widgetClass, int step) {
        List<String> ids = new ArrayList<>();
        for (Address address : ApplicationModules.getAddressList(context)) {
            ids.add(ApplicationModules.getAddressId(address));
        }
        if (ids.isEmpty()) {
            return;
        }
        int index = ids.indexOf(WidgetPreferences.getWidgetAddress(context, appWidgetId));
        // An id not in the list, such as an empty or deleted one, restarts at the first place.
        // Otherwise, adding the size keeps the index positive: previous from 0 with 3 places gives
        // (0 - 1 + 3) % 3 = 2.
        index = index < 0 ? 0 : (index + step + ids.size()) % ids.size();
        WidgetPreferences.saveWidgetAddress(appWidgetId, ids.get(index));

        Intent intent = new Intent(context, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        context.sendBroadcast(intent);
    }
}
