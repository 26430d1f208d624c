package com.raltatia.datacollection.models.events;

/**
 * Events a measurement result reports and routines are triggered by.
 */
public enum ConnectionState {
    EMPTY,
    WIFI_ON,
    WIFI_OFF,
    WIFI_CONNECTED,
    WIFI_DISCONNECTED,
    SCREEN_ON,
    SCREEN_OFF,
    BATTERY_LOW,
    BATTERY_OKAY,
    POWER_CONNECTED,
    POWER_DISCONNECTED,
    CALL_STARTED,
    CALL_ENDED,
    DEVICE_BOOT,
    DEVICE_SHUTDOWN,
    HAS_RECENT_LOCATION,
    LACKS_RECENT_LOCATION,
    SIGNIFICANT_LOCATION_AND_TIME_CHANGE,
    INTENSIVE_DATA_TRANSFER_ON,
    INTENSIVE_DATA_TRANSFER_OFF
}
