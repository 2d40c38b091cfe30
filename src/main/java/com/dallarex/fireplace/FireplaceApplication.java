/*
 * Process-wide object that starts Realm when the app starts and exposes the map that screens reach
 * through getApplication().
 */
package com.dallarex.fireplace;

import android.app.Application;

import com.dallarex.ble.bean.DeviceBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.realm.Realm;

/**
 * Holds the fireplaces connected in this run, by address. Bluetooth callbacks reach it from other
 * threads, hence the concurrent map.
 */
public class FireplaceApplication extends Application {
    public final Map<String, DeviceBean> deviceMap = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any Realm is opened, and Application.onCreate runs before any screen.
        Realm.init(this);
    }
}
