package com.galvatra.weathersoft.radarsoft.widgetradar.widgets.hourly;

/**
 * The daily list: WidgetHourlyService's rows, one a day.
 */
public class WidgetDailyService extends WidgetHourlyService {
}
