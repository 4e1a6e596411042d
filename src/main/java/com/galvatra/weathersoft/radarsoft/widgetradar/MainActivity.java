/*
 * Lets the user keep a list of named places, entered as typed coordinates or taken from the
 * device's last network location, and shows them in a list where a long press deletes one. Every
 * save goes through savePlace, which stores the place with ApplicationModules, starts
 * WidgetService for that place's forecast, and then redraws the list and all widgets through
 * showPlaces. onCreate also marks the app ready and asks for coarse location. When the launching
 * intent carries OPEN_WIDGET_SETTINGS, it opens SettingActivity on top.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.galvatra.weathersoft.radarsoft.widgetradar.activities.SettingActivity;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.service.WidgetService;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;
import com.utility.SharedPreference;

public class MainActivity extends Activity {
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // WeatherUnits.isAppReady reads this flag; it is set on every launch and never cleared
        // here.
        SharedPreference.setBoolean(this, "APP_READY", true);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView places = findViewById(R.id.lv_places);
        places.setAdapter(adapter);
        places.setOnItemLongClickListener((parent, view, position, id) -> {
            // The position maps to the stored list only because showPlaces adds labels in the same
            // order getAddressList returns them; removal then matches by coordinate id, not by
            // label.
            ApplicationModules.removeAddress(this, ApplicationModules.getAddressList(this).get(position));
            showPlaces();
            return true;
        });
        findViewById(R.id.btn_add).setOnClickListener(view -> addPlace());
        // Answered at once once granted.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        showPlaces();
        if (getIntent().hasExtra("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is interrupted, counts as denied.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location != null) {
            // Flagged as current, so saveAddressList drops any earlier current-location place and
            // this one takes its place.
            savePlace(new Address(getString(R.string.lbl_current_location), location.getLatitude(), location.getLongitude(), true));
        }
    }

    private void addPlace() {
        String name = ((EditText) findViewById(R.id.et_name)).getText().toString().trim();
        try {
            double latitude = Double.parseDouble(((EditText) findViewById(R.id.et_latitude)).getText().toString());
            double longitude = Double.parseDouble(((EditText) findViewById(R.id.et_longitude)).getText().toString());
            // An empty name is routed into the same catch as a bad number, so one message covers
            // both cases.
            if (name.isEmpty()) {
                throw new NumberFormatException();
            }
            savePlace(new Address(name, latitude, longitude, false));
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.msg_invalid_place, Toast.LENGTH_SHORT).show();
        }
    }

    private void savePlace(Address address) {
        ApplicationModules.saveAddress(this, address);
        Intent serviceIntent = new Intent(this, WidgetService.class);
        // The id is the rounded coordinate string, the same key the forecast is later stored
        // under.
        serviceIntent.putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
        WidgetService.enqueue(this, serviceIntent);
        showPlaces();
    }

    private void showPlaces() {
        // Cleared first so that repeated calls don't append duplicate labels.
        adapter.clear();
        for (Address address : ApplicationModules.getAddressList(this)) {
            adapter.add(address.getFormatted_address());
        }
        WeatherUnits.refreshWidgets(this);
    }
}
