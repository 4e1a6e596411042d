package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.galvatra.weathersoft.radarsoft.widgetradar.R;

import org.junit.Test;

public class WeatherWidgetTest extends WidgetHarness {
    @Test
    public void showsThePlaceWeather() throws Exception {
        savePlace(PARIS, System.currentTimeMillis());
        int id = placeWidget();
        assertEquals("Paris", text(id, R.id.tv_widget_address));
        assertEquals("11°C", text(id, R.id.tv_widget_temperature));
        assertEquals("Humid, 15 km/h", text(id, R.id.tv_widget_details));
        assertEquals(R.drawable.humidity, shadowOf(((ImageView) view(id, R.id.iv_widget_icon)).getDrawable()).getCreatedFromResId());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
