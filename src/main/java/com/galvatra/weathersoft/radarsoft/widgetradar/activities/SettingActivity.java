/*
 * Shows the preference screen from R.xml.settings and redraws every widget whenever any of its
 * values changes. When the intent's action is a plain number, it is taken as a widget id. A list
 * preference is then added whose entries are the saved place labels and whose values are their
 * coordinate ids, stored under the same WIDGET_ADDRESS_ key name that WidgetPreferences uses for
 * that widget.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;
import com.galvatra.weathersoft.radarsoft.widgetradar.database.ApplicationModules;
import com.galvatra.weathersoft.radarsoft.widgetradar.models.location.Address;
import com.galvatra.weathersoft.radarsoft.widgetradar.util.WeatherUnits;

import java.util.List;

/**
 * Opened for a widget (action = its id), it also offers the widget's place.
 */
public class SettingActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // String.valueOf turns a missing action into "null", which fails the digit test, so no
        // place list is added.
        String action = String.valueOf(getIntent().getAction());
        if (action.matches("\\d+")) {
            List<Address> addresses = ApplicationModules.getAddressList(this);
            String[] names = new String[addresses.size()];
            String[] ids = new String[addresses.size()];
            // names and ids are filled at the same index, so entry i and value i always describe
            // the same place.
            for (int i = 0; i < names.length; i++) {
                names[i] = addresses.get(i).getFormatted_address();
                ids[i] = ApplicationModules.getAddressId(addresses.get(i));
            }
            ListPreference place = new ListPreference(this);
            place.setKey("WIDGET_ADDRESS_" + action);
            place.setTitle(R.string.lbl_widget_place);
            place.setEntries(names);
            place.setEntryValues(ids);
            getPreferenceScreen().addPreference(place);
            // The extra may hold either an id or a label, since getAddressByName matches both;
            // with no match, nothing is preselected here.
            Address address = ApplicationModules.getAddressByName(this, getIntent().getStringExtra("KEY_LOCATION_WIDGET"));
            if (address != null) {
                place.setValue(ApplicationModules.getAddressId(address));
            }
        }
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key, not only the place, triggers a full redraw and list reload of every widget.
        WeatherUnits.refreshWidgets(this);
    }
}
