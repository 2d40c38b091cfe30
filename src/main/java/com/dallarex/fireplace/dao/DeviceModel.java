package com.dallarex.fireplace.dao;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A saved fireplace, one per address.
 */
public class DeviceModel extends RealmObject {
    @PrimaryKey
    private String address;
    private String name;
    private boolean enabled;

    public DeviceModel() {
    }

    public DeviceModel(String address, String name, boolean enabled) {
        this.address = address;
        this.name = name;
        this.enabled = enabled;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
