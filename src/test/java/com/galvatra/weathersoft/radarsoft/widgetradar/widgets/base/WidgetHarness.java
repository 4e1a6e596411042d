package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.galvatra.weathersoft.radarsoft.widgetradar.service.WidgetService;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WeatherWidget;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetPreferences;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The phone and launcher of the tests: places, forecasts from stubs/weather, a placed widget. */
@RunWith(RobolectricTestRunner.class)
public abstract class WidgetHarness {
    protected static final Address PARIS = new Address("Paris", 48.8566, 2.3522, false);
    protected static final Address NEW_YORK = new Address("New York", 40.7128, -74.0060, false);
    protected Application app;
    protected ShadowAppWidgetManager widgets;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        WidgetPreferences.refreshingAddressIds.clear();
        SharedPreference.setBoolean(app, "APP_READY", true);
    }

    protected void savePlace(Address address, long forecastTime) throws Exception {
        ApplicationModules.saveAddress(app, address);
        String id = ApplicationModules.getAddressId(address);
        WeatherEntity weather = new WeatherEntity(new String(Files.readAllBytes(Paths.get("stubs/weather", id + ".json"))));
        weather.setUpdatedTime(forecastTime);
        ApplicationModules.saveWeather(app, id, weather);
    }

    protected int placeWidget() {
        return widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
    }

    protected View view(int widgetId, int viewId) {
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    protected String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    protected void click(int widgetId, int viewId) {
        view(widgetId, viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each started WidgetService as the phone would, then delivers what it sent. */
    protected void runStartedServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
