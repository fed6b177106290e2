/*
 * Bound service that holds one BluetoothGatt connection to a sensor and turns its callbacks into
 * broadcasts. A client binds, calls initialize to fetch the adapter, then connect with a device
 * address. The GATT callback broadcasts connected, disconnected and services-discovered actions.
 * Once the client enables notifications with setCharacteristicNotification, each change of the
 * measurement characteristic is parsed and broadcast with the result as EXTRA_DATA. Subclasses
 * override actionSuffix, measurement and parse to reuse the same pipeline for another sensor.
 */
package com.cylalin.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cylalin.util.VRSharedPrefs;
import com.cylalin.util.VideoFunctions;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/* Keeps the GATT connection to a Bluetooth Smart foot pod and broadcasts its state and pace
 * to the sensors screen; BluetoothLeHeartRateService does the same for a heart rate monitor. */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * actionSuffix is appended to each of these actions, so receivers can tell the foot pod
     * service's broadcasts from a subclass's.
     */
    private final static String ACTION_GATT_CONNECTED = "com.bluetooth.ble.ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = "com.bluetooth.ble.ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = "com.bluetooth.ble.ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = "com.bluetooth.ble.ACTION_DATA_AVAILABLE";
    private final static String EXTRA_DATA = "com.bluetooth.ble.EXTRA_DATA";
    /**
     * The Client Characteristic Configuration descriptor, written to switch notifications on or
     * off on the sensor side.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = BleDefinedUUIDs.fromShort(0x2902);

    private BluetoothAdapter mBluetoothAdapter;
    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /* The heart rate service broadcasts the same actions with this suffix */
    String actionSuffix() {
        // Empty for the foot pod, so its actions go out unchanged.
        return "";
    }

    /**
     * Only notifications from this characteristic are parsed and broadcast.
     */
    UUID measurement() {
        return BleDefinedUUIDs.Characteristic.RUNNING_SPEED_AND_CADENCE;
    }

    /* RSC Measurement: flags, then the instantaneous speed as uint16 in 1/256 m/s; sent as {"pace": decimal minutes} */
    String parse(BluetoothGattCharacteristic characteristic) {
        // The raw value sits after the one-byte flags; for example 768 gives 768/256 = 3 m/s.
        // BigDecimal.divide without a scale throws on a non-terminating quotient, but division by
        // 256, a power of two, always terminates.
        BigDecimal speed = new BigDecimal(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1))
                .divide(new BigDecimal(256));
        // isMile defaults to 1 and is handed to VideoFunctions, which turns the speed into the
        // pace value.
        int isMile = VRSharedPrefs.getSingleInstance(this).getAppPrefs().getInt("isMile", 1);
        try {
            return new JSONObject().put("pace", new VideoFunctions(this, isMile).getPace(speed).toString()).toString();
        } catch (JSONException e) {
            // A null result makes broadcastUpdate send the data action without EXTRA_DATA.
            return null;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Service discovery starts only once the link is up; its boolean result is only
            // logged.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                Log.i(TAG, "Attempting to start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast; after that action getSupportedGattServices
            // returns the discovered services.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Changes of any other characteristic with notifications enabled are ignored.
            if (measurement().equals(characteristic.getUuid())) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, parse(characteristic));
            }
        }
    };

    private void broadcastUpdate(String action, String data) {
        // Every broadcast carries the measurement UUID as uuid, so a receiver can see which sensor
        // type sent it even when there is no data.
        Intent intent = new Intent(action + actionSuffix());
        intent.putExtra("uuid", measurement().toString());
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing Bluetooth manager or adapter makes initialize return false, and connect then
        // returns false too.
        mBluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        // Reconnecting to the same address reuses the existing BluetoothGatt; a different address
        // closes the old one first so only one connection is held.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        close();
        // autoConnect false makes a direct connection attempt; results arrive on mGattCallback.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        // true means the attempt started, not that the link is up; the connected broadcast reports
        // that.
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // disconnect keeps the BluetoothGatt object, so connect to the same address can reuse
            // it; close releases it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // null before connect or after close.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Must follow connect, since mBluetoothGatt is used without a null check. Enabling locally
        // is not enough; the sensor sends notifications only after the descriptor write below.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
