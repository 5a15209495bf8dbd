/*
 * Stand-in for Google Cast's com.google.android.gms.cast.CastDevice (play-services-cast). The only
 * device there is, is the stand-in receiver published by
 * com.google.android.gms.cast.framework.CastReceiverStandIn.
 */
package com.google.android.gms.cast;

/**
 * A Cast receiver device.
 */
public class CastDevice {

    private final String deviceId;
    private final String friendlyName;

    public CastDevice(String deviceId, String friendlyName) {
        this.deviceId = deviceId;
        this.friendlyName = friendlyName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }
}
