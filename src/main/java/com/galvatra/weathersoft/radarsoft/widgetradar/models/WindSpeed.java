/*
 * Wind speed units; WeatherUnits has an mph conversion for each of the other four.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.models;

public enum WindSpeed {
    Mph, Kmh, Ms, Knot, Fts
}
