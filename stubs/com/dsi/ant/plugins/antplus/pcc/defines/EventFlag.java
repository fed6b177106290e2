// Stands in for the ANT+ plugin library (a device SDK): the flags sent with each event.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum EventFlag {
    UNRECOGNIZED
}
