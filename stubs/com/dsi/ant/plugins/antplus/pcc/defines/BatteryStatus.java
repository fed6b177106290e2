// Stands in for the ANT+ plugin library (a device SDK): a sensor's battery status.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum BatteryStatus {
    NEW, GOOD, OK, LOW, CRITICAL
}
