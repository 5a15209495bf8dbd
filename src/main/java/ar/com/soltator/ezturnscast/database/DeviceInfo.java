package ar.com.soltator.ezturnscast.database;

import com.google.firebase.database.IgnoreExtraProperties;

/**
 * What is stored under devices/<deviceId>: the name the user gave this device and its build and
 * locale data.
 */
@IgnoreExtraProperties
public class DeviceInfo {
    public String name;
    public DeviceSystemInfo systemInfo;

    public DeviceInfo() {
    }

    public DeviceInfo(DeviceSystemInfo systemInfo, String name) {
        this.systemInfo = systemInfo;
        this.name = name;
    }
}
