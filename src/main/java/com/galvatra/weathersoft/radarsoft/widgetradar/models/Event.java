/*
 * The one event ApplicationModules acts on, by opening this app's system settings page.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.models;

public enum Event {
    CHECK_AUTO_START_MANAGER
}
