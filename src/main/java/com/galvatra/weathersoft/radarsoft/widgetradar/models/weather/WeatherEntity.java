/*
 * Wraps the forecast JSON object, giving typed access to its parts and round-tripping it as text
 * for storage in shared preferences.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.models.weather;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A forecast as the server sends it (°F, mph, Unix seconds), and when it came.
 */
public class WeatherEntity {
    /**
     * Changed only through setUpdatedTime; every getter reads it live.
     */
    private final JSONObject json;

    public WeatherEntity(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public String getOffset() {
        return json.optString("offset");
    }

    public String getTimezone() {
        return json.optString("timezone");
    }

    /**
     * Milliseconds, because WidgetService stores System.currentTimeMillis(); 0 when never set. The
     * opt getters return empty strings or 0 for missing keys rather than throwing.
     */
    public long getUpdatedTime() {
        return json.optLong("updatedTime");
    }

    public void setUpdatedTime(long updatedTime) throws JSONException {
        json.put("updatedTime", updatedTime);
    }

    public JSONObject getCurrently() {
        return json.optJSONObject("currently");
    }

    /** The entries of "hourly" or "daily". */
    public JSONArray getData(String block) {
        return json.optJSONObject(block).optJSONArray("data");
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
