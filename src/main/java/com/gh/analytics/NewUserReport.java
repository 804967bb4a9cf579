/*
 * The upload body of /nw/nn: the device snapshot and the first-install event.
 */
package com.gh.analytics;

import java.util.List;

public class NewUserReport {
    private DeviceInfo deviceInfo;
    private List<Event> events;

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setEvents(List<Event> events) {
        this.events = events;
    }
}
