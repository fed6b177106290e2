/*
 * Maps the string form of Bluetooth SIG base UUIDs to readable names, in separate tables for
 * services and characteristics filled once in a static initializer. Lookups are exact string
 * matches, so the key must be the lowercase form UUID.toString produces. Any other key returns the
 * Unknown fallback.
 */
package com.cylalin.ble;

import java.util.HashMap;

/* Names of the standard GATT services and characteristics a foot pod or heart rate monitor offers */
public class BleNamesResolver {
    /**
     * Keys are built with BleDefinedUUIDs.fromShort, so they match
     * BluetoothGattService.getUuid().toString() for these standard services.
     */
    private static final HashMap<String, String> SERVICES = new HashMap<String, String>();
    private static final HashMap<String, String> CHARACTERISTICS = new HashMap<String, String>();

    static {
        SERVICES.put(BleDefinedUUIDs.fromShort(0x1800).toString(), "Generic Access");
        SERVICES.put(BleDefinedUUIDs.fromShort(0x1801).toString(), "Generic Attribute");
        SERVICES.put(BleDefinedUUIDs.fromShort(0x180A).toString(), "Device Information");
        SERVICES.put(BleDefinedUUIDs.fromShort(0x180D).toString(), "Heart Rate");
        SERVICES.put(BleDefinedUUIDs.fromShort(0x180F).toString(), "Battery Service");
        SERVICES.put(BleDefinedUUIDs.fromShort(0x1814).toString(), "Running Speed and Cadence");
        CHARACTERISTICS.put(BleDefinedUUIDs.fromShort(0x2A00).toString(), "Device Name");
        CHARACTERISTICS.put(BleDefinedUUIDs.fromShort(0x2A19).toString(), "Battery Level");
        CHARACTERISTICS.put(BleDefinedUUIDs.fromShort(0x2A29).toString(), "Manufacturer Name String");
        CHARACTERISTICS.put(BleDefinedUUIDs.fromShort(0x2A38).toString(), "Body Sensor Location");
        CHARACTERISTICS.put(BleDefinedUUIDs.fromShort(0x2A54).toString(), "RSC Feature");
        CHARACTERISTICS.put(BleDefinedUUIDs.fromShort(0x2A5D).toString(), "Sensor Location");
    }

    /**
     * Returns "Unknown Service" for null or unlisted UUIDs, since HashMap.get accepts a null key
     * and returns null.
     */
    public static String resolveServiceName(String uuid) {
        String name = SERVICES.get(uuid);
        return name == null ? "Unknown Service" : name;
    }

    /**
     * Same lookup as resolveServiceName against the characteristic table, falling back to "Unknown
     * Characteristic".
     */
    public static String resolveCharacteristicName(String uuid) {
        String name = CHARACTERISTICS.get(uuid);
        return name == null ? "Unknown Characteristic" : name;
    }
}
