/*
 * Writes fireplace records into the Realm instance it is given, which must be used on the thread
 * that opened it.
 */
package com.dallarex.fireplace.dao;

import com.dallarex.ble.bean.DeviceBean;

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
        // connected is @Ignore, so the false given here is never stored.
        final DeviceBean device = new DeviceBean(address, name, enabled, false);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(device);
            }
        });
    }
}
