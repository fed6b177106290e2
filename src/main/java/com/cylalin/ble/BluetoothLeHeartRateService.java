package com.cylalin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/* The GATT connection to a Bluetooth Smart heart rate monitor: broadcasts the actions of
 * BluetoothLeService with the suffix HR, and the heart rate in bpm. */
public class BluetoothLeHeartRateService extends BluetoothLeService {

    public class LocalBinder extends Binder {
        public BluetoothLeHeartRateService getService() {
            return BluetoothLeHeartRateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bound to this service get this LocalBinder, whose getService returns the heart
        // rate subclass rather than the base service.
        return new LocalBinder();
    }

    @Override
    String actionSuffix() {
        // Actions become, for example, "com.bluetooth.ble.ACTION_DATA_AVAILABLEHR", so receivers
        // can tell the two sensors apart.
        return "HR";
    }

    @Override
    UUID measurement() {
        return BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT;
    }

    /* Heart Rate Measurement: flags (bit 0: the value is uint16, else uint8), then the heart rate */
    @Override
    String parse(BluetoothGattCharacteristic characteristic) {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        int format = (flags & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16 : BluetoothGattCharacteristic.FORMAT_UINT8;
        // The value starts at offset 1 and is little-endian. Flags 0x00 followed by 0x48 gives 72.
        // Flags 0x01 followed by 0x2C 0x01 gives 300.
        return String.valueOf(characteristic.getIntValue(format, 1));
    }
}
