package com.cylalin.ble;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/* The GATT characteristics the sensors screen reads: the foot pod's running speed and the heart rate */
public class BleDefinedUUIDs {

    public static class Characteristic {
        public static final UUID RUNNING_SPEED_AND_CADENCE = fromShort(0x2A53);
        public static final UUID HEART_RATE_MEASUREMENT = fromShort(0x2A37);
    }

    /**
     * Keys are lowercase UUID strings. Any other string, including uppercase, falls back to
     * defaultName.
     */
    private static final HashMap<String, String> NAMES = new HashMap<String, String>();

    static {
        NAMES.put(Characteristic.RUNNING_SPEED_AND_CADENCE.toString(), "RSC Measurement");
        NAMES.put(Characteristic.HEART_RATE_MEASUREMENT.toString(), "Heart Rate Measurement");
    }

    /* A 16-bit UUID of the Bluetooth SIG on the base UUID */
    static UUID fromShort(int shortUuid) {
        // The format yields lowercase hex, matching UUID.toString(). For example, 0x2A37 gives
        // "00002a37-0000-1000-8000-00805f9b34fb". Locale.US keeps the digits ASCII.
        return UUID.fromString(String.format(Locale.US, "%08x-0000-1000-8000-00805f9b34fb", shortUuid));
    }

    public static String lookup(String uuid, String defaultName) {
        String name = NAMES.get(uuid);
        return name == null ? defaultName : name;
    }
}
