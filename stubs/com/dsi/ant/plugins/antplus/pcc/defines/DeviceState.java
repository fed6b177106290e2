// Stands in for the ANT+ plugin library (a device SDK): the state of a sensor's channel.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum DeviceState {
    DEAD, TRACKING
}
