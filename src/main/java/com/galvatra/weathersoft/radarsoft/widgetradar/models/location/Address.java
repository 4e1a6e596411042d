/*
 * A saved place: a label, coordinates in degrees, and a flag marking the one entry taken from the
 * device location.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.models.location;

public class Address {
    /**
     * Shown as-is in lists and widgets, and also matched by getAddressByName.
     */
    public String formatted_address;
    public double latitude;
    public double longitude;
    public boolean isCurrentAddress;

    public Address(String formatted_address, double latitude, double longitude, boolean isCurrentAddress) {
        this.formatted_address = formatted_address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.isCurrentAddress = isCurrentAddress;
    }

    public String getFormatted_address() {
        return formatted_address;
    }
}
