package com.dallarex.fireplace.dao;

import io.realm.Realm;

public class DeviceDao {
    private final Realm realm;

    public DeviceDao(Realm realm) {
        this.realm = realm;
    }

    /**
     * Saves the fireplace, or updates the one saved under that address.
     */
    public void saveDevice(String address, String name, boolean enabled) {
        final DeviceModel device = new DeviceModel(address, name, enabled);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(device);
            }
        });
    }
}
