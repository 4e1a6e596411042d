/*
 * Drives the weather widget through Robolectric's app widget manager, which plays the launcher,
 * against an HTTP server started in-process on a free port that answers forecasts from JSON files
 * in stubs/weather. setUp points the app's WEATHER_SERVER_URL preference at that server before
 * each test. save seeds a place with a cached forecast of a chosen age, placeWidget adds a widget,
 * and the view, text and shown helpers read what the widget currently renders. click, redraw and
 * resize idle the main looper before returning, and runServices runs the WidgetService starts the
 * app queued so fetched forecasts reach the widget. fetched and started each pop one queued
 * intent, so their calls must follow the order in which the app started things.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.base;

import static com.galvatra.weathersoft.radarsoft.widgetradar.R.id.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.AlarmClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.galvatra.weathersoft.radarsoft.widgetradar.MainActivity;
import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.weather.WeatherEntity;
import com.galvatra.weathersoft.radarsoft.widgetradar.service.WidgetService;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WeatherWidget;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.WidgetPreferences;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly.WidgetDailyService;
import com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly.WidgetHourlyService;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Robolectric is the phone and launcher; the weather server's stand-in serves stubs/weather. */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {
    /**
     * Each is a "lat,lng" string that the tests use both as a forecast file name under
     * stubs/weather and as the address id the app puts in ADDRESS_ID extras and in widget place
     * preferences.
     */
    private static final String PARIS = "48.8566,2.3522";
    private static final String NEW_YORK = "40.7128,-74.0060";
    /**
     * Static, so a setUp that finds it already set skips starting another server; it holds the
     * base URL ending in /forecast/.
     */
    private static String server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's widget manager, which creates widgets, inflates their current views
     * and hands out their providers.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            int port;
            // Binding port 0 lets the OS pick a free port; the socket closes at the end of the try
            // so the server can bind that same port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // WeatherServer sits in the default package and is called by reflection with the port
            // and the forecast folder; its main returns once the HTTP server has started, which
            // leaves it serving on its own thread.
            Class.forName("WeatherServer").getMethod("main", String[].class).invoke(null, (Object) new String[]{"" + port, "stubs/weather"});
            server = "http://localhost:" + port + "/forecast/";
        }
        // Runs for every test: it routes the app's forecast requests to the local server and marks
        // the app ready, which mainScreenReadiesTheWidgetsAndSavesPlaces turns off again.
        SharedPreference.setString(app, "WEATHER_SERVER_URL", server);
        SharedPreference.setBoolean(app, "APP_READY", true);
        // The set is static, so ids left over from an earlier test would otherwise still count as
        // refreshing.
        WidgetPreferences.refreshingAddressIds.clear();
    }

    void save(String name, double latitude, double longitude, String forecastId, int minutes) throws Exception {
        // The cached forecast is read from stubs/weather/<forecastId>.json, so a place can be
        // given another place's forecast, as the refresh test does.
        WeatherEntity weather = new WeatherEntity(new String(Files.readAllBytes(Paths.get("stubs/weather", forecastId + ".json"))));
        // Backdates the cache by the given minutes; the long factor keeps large ages from
        // overflowing int, e.g. 30 gives 1,800,000 ms.
        weather.setUpdatedTime(System.currentTimeMillis() - minutes * 60000L);
        Address address = new Address(name, latitude, longitude, false);
        ApplicationModules.saveAddress(app, address);
        // The forecast is stored under the id the app derives from the address, not under
        // forecastId.
        ApplicationModules.saveWeather(app, ApplicationModules.getAddressId(address), weather);
    }

    int placeWidget() {
        // Returns the new widget id that every other helper takes.
        return widgets.createWidget(WeatherWidget.class, R.layout.widget_weather);
    }

    View view(int widgetId, int viewId) {
        // Looks up the id in the view inflated from the widget's latest update; gives null when
        // the current layout lacks it, which the resize and main-screen tests check.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    boolean shown(int widgetId, int viewId) {
        // Expects the view to exist in the current layout; a missing one throws
        // NullPointerException rather than counting as hidden.
        return view(widgetId, viewId).getVisibility() == View.VISIBLE;
    }

    String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    void click(int widgetId, int viewId) {
        // Fires what the widget set for that view, then idles so the resulting broadcast or start
        // is handled before the test reads the result.
        view(widgetId, viewId).performClick();
        idle();
    }

    void redraw() {
        // Used after a preference change so the widget renders with it.
        WeatherUnits.refreshWidgets(app);
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper, where widget updates and broadcasts
        // land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent started() {
        // Pops the next activity start, or null when none is queued; each call consumes one.
        return shadowOf(app).getNextStartedActivity();
    }

    String fetched() {
        // Pops one queued service start and returns its ADDRESS_ID, or null when no service was
        // started, so repeated calls walk the starts in order.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getStringExtra("ADDRESS_ID");
    }

    static void type(MainActivity main, String name, String latitude, String longitude) {
        ((EditText) main.findViewById(et_name)).setText(name);
        ((EditText) main.findViewById(et_latitude)).setText(latitude);
        ((EditText) main.findViewById(et_longitude)).setText(longitude);
        // The tests expect an entry with an empty field to be refused with a toast instead of
        // saved.
        main.findViewById(btn_add).performClick();
    }

    static void resize(ShadowAppWidgetManager launcher, int id, int maxHeight) {
        Bundle options = new Bundle();
        // Only the max height is sent; the tests use 230 and 223, which fall on either side of the
        // switch to the layout with the hourly list.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        // The provider is called directly with a null manager, as the launcher would report a
        // resize.
        launcher.getAppWidgetProviderFor(id).onAppWidgetOptionsChanged(RuntimeEnvironment.getApplication(), null, id, options);
        idle();
    }

    static void runServices(Application app) {
        // Keeps popping until the queue is empty, so services started while an earlier one runs
        // are run too; each gets create and then onStartCommand with start id 1.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        }
        // Idles every live looper so work the service handed to other threads finishes, then the
        // main looper so the widget redraws with the result.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        idle();
    }

    @Test
    public void showsThePlaceWeatherInTheChosenUnitsAndRefreshesItWhenStale() throws Exception {
        // Cached 29 minutes ago, so placing the widget starts no fetch; saving it again as 30
        // minutes old further down does start one.
        save("Paris", 48.8566, 2.3522, PARIS, 29);
        int id = placeWidget();
        assertNull(fetched());
        assertEquals("Paris", text(id, tv_widget_address));
        assertEquals("Humid, 15 km/h", text(id, tv_widget_details));
        // Each row pairs a WIND_SPEED_UNIT value with the text expected for 9.4; the numbers match
        // 9.4 read as mph (about 4.2 m/s, 8.2 kt, 13.8 ft/s), and an unknown value formats like
        // Mph.
        for (String[] unit : new String[][]{{"Ms", "4 m/s"}, {"Knot", "8 kt"}, {"Fts", "14 ft/s"}, {"Mph", "9 mph"}, {"?", "9 mph"}}) {
            SharedPreference.setString(app, "WIND_SPEED_UNIT", unit[0]);
            assertEquals(unit[1], new WeatherWidget().formatWindSpeed(app, 9.4));
        }
        // getCreatedFromResId tells which resource the drawable was loaded from.
        assertEquals(R.drawable.humidity, shadowOf(((ImageView) view(id, iv_widget_icon)).getDrawable()).getCreatedFromResId());
        SharedPreference.setString(app, "TEMPERATURE_UNIT", "F");
        SharedPreference.setBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", true);
        // The unit and background preferences take effect only once the widgets are redrawn.
        redraw();
        assertEquals("51°F", text(id, tv_widget_temperature));
        assertEquals(R.drawable.dark_widget_bg, shadowOf(((ImageView) view(id, iv_background_widget)).getDrawable()).getCreatedFromResId());
        save("Paris", 48.8566, 2.3522, PARIS, 30);
        redraw();
        assertEquals(PARIS, fetched());
    }

    @Test
    public void resizingSwitchesTheLayoutAndWhatHasRoom() throws Exception {
        save("Paris", 48.8566, 2.3522, PARIS, 0);
        int id = placeWidget();
        assertFalse(shown(id, tv_widget_details));
        for (int height : new int[]{230, 223}) {
            resize(widgets, id, height);
            // At 230 the layout holds the hourly list and the icon; at 223 both are gone, while
            // the details stay shown and the temperature stays hidden.
            assertEquals(height == 230, view(id, widget_hourly_list) != null);
            assertEquals(height == 230, shown(id, iv_widget_icon));
            assertTrue(shown(id, tv_widget_details));
            assertFalse(shown(id, tv_widget_temperature));
        }
    }

    @Test
    public void refreshTapFetchesTheForecastAndKeepsItOnFailure() throws Exception {
        // The fetch for this place is expected to fail, and its cached forecast, New York's, must
        // stay on screen as -2°C.
        save("Nowhere", 1, 1, NEW_YORK, 0);
        int id = placeWidget();
        // Makes each update re-inflate the views instead of applying changes onto the old ones, so
        // whether the refresh icon or the animation shows depends on the latest update alone.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        click(id, iv_refresh_widget);
        runServices(app);
        assertEquals("-2°C", text(id, tv_widget_temperature));
        // A finished fetch, even a failed one, must drop the place from the refreshing set.
        assertTrue(WidgetPreferences.refreshingAddressIds.isEmpty());
        save("Paris", 48.8566, 2.3522, NEW_YORK, 0);
        // Points the widget at Paris, whose cache holds New York's forecast, so the 11°C after the
        // fetch can only come from the server.
        WidgetPreferences.saveWidgetAddress(id, PARIS);
        click(id, iv_refresh_widget);
        redraw();
        // Until the started fetch runs, the widget shows the refresh animation instead of the
        // refresh icon.
        assertTrue(shown(id, iv_refresh_widget_animation));
        runServices(app);
        assertEquals("11°C", text(id, tv_widget_temperature));
        assertTrue(shown(id, iv_refresh_widget));
    }

    String firstRow(RemoteViewsFactory list) {
        // Reloads the factory's data before row 0 is built, so a page change sent since the last
        // call is picked up.
        list.onDataSetChanged();
        // The row's RemoteViews are applied with no parent so their texts can be read.
        View row = list.getViewAt(0).apply(app, null);
        return ((TextView) row.findViewById(tv_item_time)).getText() + " " + ((TextView) row.findViewById(tv_item_temperature)).getText();
    }

    @Test
    public void aTappedListShowsTheNextFiveThenTheFirst() throws Exception {
        save("Paris", 48.8566, 2.3522, PARIS, 0);
        int id = placeWidget();
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsFactory hourly = Robolectric.buildService(WidgetHourlyService.class).get().onGetViewFactory(intent);
        RemoteViewsFactory daily = Robolectric.buildService(WidgetDailyService.class).get().onGetViewFactory(intent);
        // The first hourly row moves five hours ahead on the first WIDGET_HOURLY_NEXT and back to
        // the start on the second, while the daily list never moves.
        for (String page : new String[]{"1 AM 11°C", "6 AM 9°C", "1 AM 11°C"}) {
            assertEquals(page, firstRow(hourly));
            assertEquals("Wed 7°C / 11°C", firstRow(daily));
            ((BaseWeatherWidget) widgets.getAppWidgetProviderFor(id))
                    .createActionIntent(app, id, "com.galvatra.weathersoft.radarsoft.widgetradar.WIDGET_HOURLY_NEXT").send();
            idle();
        }
    }

    @Test
    public void controlsMoveThroughThePlacesAndTapsOpenTheirScreens() throws Exception {
        save("Paris", 48.8566, 2.3522, PARIS, 0);
        save("New York", 40.7128, -74.0060, NEW_YORK, 0);
        int id = placeWidget();
        click(id, tv_widget_date);
        // The calendar is opened through a selector with the calendar category rather than an
        // explicit component.
        assertTrue(started().getSelector().hasCategory(Intent.CATEGORY_APP_CALENDAR));
        click(id, tv_widget_hour);
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, started().getAction());
        SharedPreference.setBoolean(app, "KEY_OPEN_ALARM", false);
        click(id, tv_widget_hour);
        // With KEY_OPEN_ALARM off, the hour tap starts an activity whose action is the widget id.
        assertEquals(String.valueOf(id), started().getAction());
        click(id, iv_widget_setting);
        // The settings icon opens MainActivity, which is set up here so that it starts
        // SettingActivity in turn.
        Robolectric.buildActivity(MainActivity.class, started()).setup();
        assertEquals(SettingActivity.class.getName(), started().getComponent().getClassName());

        click(id, rl_widget);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started()).setup().get();
        ListPreference place = (ListPreference) settings.findPreference("WIDGET_ADDRESS_" + id);
        // A new widget shows the first saved place.
        assertEquals(PARIS, place.getValue());
        place.setValue(NEW_YORK);
        // Changing the preference redraws the widget once the looper idles.
        idle();
        assertEquals("New York", text(id, tv_widget_address));
        // With two places, next and previous each move to the other one, wrapping at either end.
        click(id, iv_next_widget);
        assertEquals("Paris", text(id, tv_widget_address));
        click(id, iv_previous_widget);
        assertEquals("New York", text(id, tv_widget_address));
    }

    @Test
    public void mainScreenReadiesTheWidgetsAndSavesPlaces() {
        SharedPreference.setBoolean(app, "APP_READY", false);
        int id = placeWidget();
        // While APP_READY is false, the widget uses a layout without this view; the main screen is
        // what readies it.
        assertNull(view(id, tv_location_not_found));
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(location.getProvider(), location);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("Location not found", text(id, tv_location_not_found));
        // A single grant result of 0, PERMISSION_GRANTED, makes the widget show the current
        // location.
        main.onRequestPermissionsResult(1, null, new int[]{0});
        idle();
        assertEquals("Current location", text(id, tv_widget_address));
        type(main, "New York", "40.7128", "");
        assertEquals(main.getString(R.string.msg_invalid_place), ShadowToast.getTextOfLatestToast());
        // A complete entry is saved and starts three fetches: two for the current location, then
        // one for the new place.
        type(main, "New York", "40.7128", "-74.0060");
        assertEquals(PARIS, fetched()); // the app's, then the widget's
        assertEquals(PARIS, fetched());
        assertEquals(NEW_YORK, fetched());
        ListView places = main.findViewById(lv_places);
        // After the long press on the first row, New York is expected to be first.
        places.getOnItemLongClickListener().onItemLongClick(places, null, 0, 0);
        assertEquals("New York", places.getItemAtPosition(0));
        idle();
        assertTrue(((ImageView) view(id, iv_background_widget)).getDrawable() instanceof BitmapDrawable); // blurred, empty
    }

    @Test
    public void autoStartMakersOpenTheAppDetailsPage() {
        // Google is not treated as an auto-start maker, so disabling starts nothing; Xiaomi is,
        // and gets the app's details page through a package: URI.
        ShadowBuild.setManufacturer("Google");
        widgets.getAppWidgetProviderFor(placeWidget()).onDisabled(app);
        assertNull(started());
        ShadowBuild.setManufacturer("Xiaomi");
        widgets.getAppWidgetProviderFor(placeWidget()).onDisabled(app);
        assertEquals("package:" + app.getPackageName(), started().getDataString());
    }

    /** The start, not a test: README runs it. It prints the widget's texts after each step. */
    @RunWith(RobolectricTestRunner.class)
    public static class HomeScreen {
        @Test
        public void run() {
            // An outer instance gives access to its helpers and launcher; the outer setUp does not
            // run for this class, so no server URL or APP_READY is set here.
            WeatherWidgetTest phone = new WeatherWidgetTest();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The places property takes entries split by ';', each "name,lat,lng"; an entry with
            // fewer than three fields throws ArrayIndexOutOfBoundsException.
            for (String place : System.getProperty("places", "Paris,48.8566,2.3522").split(";")) {
                String[] fields = place.split(",");
                type(main, fields[0], fields[1], fields[2]);
            }
            int id = phone.placeWidget();
            // The height property sets the widget's max height, 270 when unset.
            resize(phone.widgets, id, Integer.getInteger("height", 270));
            show("Widget placed", phone.view(id, rl_widget));
            phone.click(id, iv_refresh_widget);
            show("Refresh tapped", phone.view(id, rl_widget));
            runServices(phone.app);
            show("Forecast fetched", phone.view(id, rl_widget));
        }

        private static void show(String step, View view) {
            // A step header first idles so pending updates are drawn, and it is printed instead of
            // the root view's own text.
            if (step != null) {
                idle();
                System.out.println("== " + step);
            } else if (view instanceof TextView && ((TextView) view).length() > 0) {
                System.out.println("   " + ((TextView) view).getText());
            }
            // Walks visible children depth-first in child order; the instanceof check in the
            // condition ends the loop at once for views that are not groups.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                if (((ViewGroup) view).getChildAt(i).getVisibility() == View.VISIBLE) {
                    show(null, ((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
