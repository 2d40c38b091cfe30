/*
 * Realm model of a fireplace keyed by address: name and enabled are stored, while connected is
 * @Ignore, so it lives only on the in-memory instance and is never persisted.
 */
package com.dallarex.ble.bean;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

/**
 * A fireplace: saved in Realm by address, and held in deviceMap while connected.
 */
public class DeviceBean extends RealmObject {
    /**
     * Being the primary key, the address is what copyToRealmOrUpdate matches to replace an
     * existing record.
     */
    @PrimaryKey
    private String address;
    private String name;
    private boolean enabled;
    @Ignore
    private boolean connected;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public DeviceBean() {
    }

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
