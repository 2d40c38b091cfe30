/*
 * Checks the scan screen and BluetoothLeService against FireplaceStandIn devices. It covers
 * listing over the ten-second scan, the Bluetooth and location checks, and a tap that connects and
 * opens the control screen. It also covers the two ways a connect attempt ends, and the service's
 * own scan, connect, write and drop callbacks. Time moves only inside host.run, so the
 * once-a-second adverts and the app's delayed work happen only there.
 */
package com.dallarex.fireplace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dallarex.ble.bean.DeviceBean;
import com.dallarex.element4.R;
import com.dallarex.fireplace.activity.MainActivity;
import com.dallarex.fireplace.activity.ScanDeviceActivity;
import com.dallarex.fireplace.service.BluetoothLeService;
import com.dallarex.fireplace.service.DeviceCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.FireplaceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    private final Host host = new Host();
    /**
     * Power starts at 0 and level at 1; the service test's write turns the power on, and the
     * answer carries both values.
     */
    private final FireplaceStandIn fireplace = new FireplaceStandIn("Fireplace 1", ADDRESS, 0, 0, 1, 215, 128).comeInRange();

    @Test
    public void startsFromLauncherAndScansTenSecondsListingEachFireplaceOnce() {
        // With a second fireplace the list must show two rows, though each one advertises several
        // times during the run.
        new FireplaceStandIn("Fireplace 2", "C0:FF:EE:00:00:02", 0, 0, 1, 215, 128).comeInRange();
        ScanDeviceActivity scan = host.start();
        assertEquals("Find fireplace", ((TextView) scan.findViewById(R.id.toolbar_title)).getText().toString());
        ListView list = scan.findViewById(R.id.list_view);
        View icon = scan.findViewById(R.id.toolbar_icon);
        // At 3000 ms each fireplace has advertised several times but is listed once; the scan is
        // still running, so the icon is locked and spinning.
        host.run(3000);
        assertEquals(2, list.getCount());
        assertFalse(icon.isClickable());
        assertNotNull(icon.getAnimation());
        // 7000 ms more makes ten seconds, when the scan stops and the icon is unlocked and still.
        host.run(7000);
        assertTrue(icon.isClickable());
        assertNull(icon.getAnimation());
        // A tap clears the list and scans again, and within 1000 ms the next adverts fill it.
        icon.performClick();
        assertEquals(0, list.getCount());
        host.run(1000);
        assertEquals(2, list.getCount());
        // A row's name is read from the view that the adapter builds for it.
        assertEquals("Fireplace 1", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void bluetoothOffOnlyToastsAndLocationOffAsksForIt() {
        // Both are switched off after Host switched them on and before start, so the screen's
        // first checks see them off.
        shadowOf(((BluetoothManager) host.app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ScanDeviceActivity scan = host.start();
        assertEquals(scan.getString(R.string.toast_open_ble), ShadowToast.getTextOfLatestToast());
        // Location is asked for in a dialog that can't be cancelled; with Bluetooth off, nothing
        // is listed even after 3000 ms.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        host.run(3000);
        assertEquals(0, ((ListView) scan.findViewById(R.id.list_view)).getCount());
    }

    @Test
    public void aTappedFireplaceIsSavedAndItsControlScreenOpens() {
        ScanDeviceActivity scan = host.start();
        // 1500 ms lets the first advert fill the list before the tap.
        host.run(1500);
        ((ListView) scan.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        // The loading dialog shows from the tap until the connection completes on the next run.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Activity main = host.run(0);
        assertTrue(main instanceof MainActivity);
        assertEquals(ADDRESS, main.getIntent().getStringExtra("address"));
        assertTrue(scan.isDestroyed());
        assertFalse(loading.isShowing());
        // The device is kept under the name "Fireplace" in both deviceMap and Realm, not under its
        // advertised "Fireplace 1".
        assertEquals("Fireplace", host.app.deviceMap.get(ADDRESS).getName());
        DeviceBean saved = Realm.getDefaultInstance().where(DeviceBean.class).findAll().stream()
                .filter(device -> device.getAddress().equals(ADDRESS)).findFirst().get();
        assertEquals("Fireplace", saved.getName());
    }

    @Test
    public void aFailedConnectOrAKeyOnTheDialogEndsTheAttempt() {
        // With accepting false, the fireplace reports status 133 and a disconnect instead of
        // connecting.
        fireplace.accepting = false;
        ScanDeviceActivity scan = host.start();
        host.run(1500);
        ListView list = scan.findViewById(R.id.list_view);
        list.performItemClick(null, 0, 0);
        // After the failure the app stays on the scan screen, closes the loading dialog and
        // toasts.
        assertEquals(scan, host.run(0));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(scan.getString(R.string.toast_disconnect_fail), ShadowToast.getTextOfLatestToast());

        fireplace.accepting = true;
        list.performItemClick(null, 0, 0);
        Dialog loading = ShadowDialog.getLatestDialog();
        // A back key on the loading dialog, before the looper has run the connection, ends the
        // attempt. The dialog closes and the screen stays; a second later the fireplace is not
        // connected and deviceMap is still empty.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(loading.isShowing());
        assertEquals(scan, host.run(1000));
        assertFalse(fireplace.isConnected());
        assertTrue(host.app.deviceMap.isEmpty());
    }

    @Test
    public void theServiceScansConnectsTalksAndReportsTheDrop() {
        // Records the callbacks in order, so one assert checks which events came and that no
        // others did.
        List<String> events = new ArrayList<>();
        BluetoothLeService service = host.service;
        service.setConnectionListener((device, rssi, record) -> events.add("found " + device.getAddress()));
        service.setDeviceCallback(new DeviceCallback() {
            public void onDeviceUpdate(String address, int rssi, BluetoothDevice device) {
            }

            public void onDeviceConnected(String address, BluetoothDevice device) {
                events.add("connected " + address);
            }

            public void onDataReceived(String address, byte[] value, BluetoothDevice device) {
                events.add("data " + Arrays.toString(value));
            }

            public void onDeviceDisconnected(String address, BluetoothDevice device) {
                events.add("disconnected " + address);
            }
        });
        service.startScan();
        // 500 ms covers only the first advert, so "found" appears once.
        host.run(500);
        service.stopScan();
        service.connect(ADDRESS);
        host.run(0);
        // The write sets power to 1, and the fireplace answers [0x39, power, level], that is [57,
        // 1, 1], by notification.
        service.sendCommand(new byte[]{0x39, 1}, ADDRESS);
        host.run(0);
        // After the drop nothing answers, so the second write shows no data event and power stays
        // 1.
        fireplace.dropLink();
        service.sendCommand(new byte[]{0x39, 0}, ADDRESS);
        host.run(3000);
        assertEquals(Arrays.asList("found " + ADDRESS, "connected " + ADDRESS, "data [57, 1, 1]",
                "disconnected " + ADDRESS), events);
        assertEquals(1, fireplace.power);
    }
}
