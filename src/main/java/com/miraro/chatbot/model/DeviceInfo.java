/*
 * Mutable pair of device identifiers, a device id and an advertising id. Both stay null until set,
 * and nothing validates them.
 */
package com.miraro.chatbot.model;

public class DeviceInfo {
    private String deviceId;
    private String advertiseId;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAdvertiseId() {
        return advertiseId;
    }

    public void setAdvertiseId(String advertiseId) {
        this.advertiseId = advertiseId;
    }
}
