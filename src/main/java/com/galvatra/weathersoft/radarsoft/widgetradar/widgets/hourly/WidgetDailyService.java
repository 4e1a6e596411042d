/*
 * The same list service, but ListFactory detects this type and shows daily rows.
 */
package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly;

public class WidgetDailyService extends WidgetHourlyService {
}
