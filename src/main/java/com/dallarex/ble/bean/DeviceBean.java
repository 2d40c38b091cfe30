package com.dallarex.ble.bean;

public class DeviceBean {
    private final String address;
    private final String name;
    private final boolean enabled;
    private boolean connected;

    public DeviceBean(String address, String name, boolean enabled, boolean connected) {
        this.address = address;
        this.name = name;
        this.enabled = enabled;
        this.connected = connected;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
