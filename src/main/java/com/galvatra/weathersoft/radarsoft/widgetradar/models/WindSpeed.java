package com.galvatra.weathersoft.radarsoft.widgetradar.models;

/**
 * Wind speed units of the WIND_SPEED_UNIT setting; the server gives Mph.
 */
public enum WindSpeed {
    Mph, Kmh, Ms, Knot, Fts
}
