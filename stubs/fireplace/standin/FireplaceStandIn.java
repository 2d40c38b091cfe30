/*
 * Stand-in for a fireplace, a Bluetooth LE device, which can't be had here. Robolectric's
 * Bluetooth shows it to the app's real BluetoothLeService: once in range it advertises every
 * second to whoever scans, accepts a connection, offers the fireplace's service and
 * characteristic, and answers each write from its own state by notification, as the device's
 * protocol says. Nothing it sends is canned: it is what the state holds after what was written.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dallarex.fireplace.service.BluetoothLeService;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;

public class FireplaceStandIn {
    public final BluetoothDevice device;
    public int power;
    public int mode;
    public int level;
    /** Tenths of a degree Celsius. */
    public int temperature;
    public int brightness;
    /** Ten slots, each a 10-byte 0x35 packet or null. */
    public final byte[][] timers = new byte[10][];
    /** While false, a connection attempt fails. */
    public boolean accepting = true;

    private final BluetoothAdapter adapter;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
                // Every advert reports a fixed RSSI of -60 in this stub, where a real scan reports
                // the signal strength measured for each packet.
                scan.onLeScan(device, -60, new byte[0]);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public FireplaceStandIn(String name, String address, int power, int mode, int level, int temperature, int brightness) {
        this.power = power;
        this.mode = mode;
        this.level = level;
        this.temperature = temperature;
        this.brightness = brightness;
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public FireplaceStandIn comeInRange() {
        handler.post(advertise);
        return this;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** The fireplace ends the link. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** A connection completes a moment after it is asked for, as over the air. */
    private void onConnect(final BluetoothGatt newGatt) {
        final BluetoothGattCallback callback = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothGatt.STATE_DISCONNECTED && g == gatt) {
                    gatt = null;
                }
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                callback.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                final byte[] written = ch.getValue().clone();
                callback.onCharacteristicWrite(g, ch, status);
                handler.post(() -> answer(written));
            }
        });
        handler.post(() -> {
            if (shadowOf(newGatt).isClosed()) {
                return;
            }
            if (!accepting) {
                callback.onConnectionStateChange(newGatt, 133, BluetoothGatt.STATE_DISCONNECTED);
                return;
            }
            BluetoothGattService service = new BluetoothGattService(BluetoothLeService.SERVICE_UUID,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic = new BluetoothGattCharacteristic(BluetoothLeService.CHARACTERISTIC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
            gatt = newGatt;
            appCallback = callback;
            shadowOf(newGatt).notifyConnection(device.getAddress());
        });
    }

    private void answer(byte[] in) {
        switch (in[0]) {
            case 0x30:
            case 0x29:
                sendValues(in[0], power, mode, temperature / 256, temperature % 256, 0, 0, level, brightness);
                break;
            case 0x39:
                power = in[1];
                sendValues(0x39, power, level);
                break;
            case 0x34:
                mode = in[1];
                sendValues(0x34, mode);
                break;
            case 0x31:
                mode = in[1];
                temperature = (in[2] & 0xFF) * 256 + (in[3] & 0xFF);
                level = in[4];
                sendValues(0x31, mode, temperature / 256, temperature % 256, level);
                break;
            case 0x32:
                brightness = in[1] & 0xFF;
                break;
            case 0x35:
                timers[in[1]] = Arrays.copyOf(in, 10);
                send(timers[in[1]]);
                break;
            case 0x36:
                for (byte[] timer : timers) {
                    if (timer != null) {
                        send(timer);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void sendValues(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        send(bytes);
    }

    private void send(byte[] value) {
        if (gatt != null) {
            characteristic.setValue(value);
            appCallback.onCharacteristicChanged(gatt, characteristic, value);
        }
    }
}
