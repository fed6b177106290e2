// Stands in for the ANT+ plugin library (a device SDK): the answers to an access request.
package com.dsi.ant.plugins.antplus.pcc.defines;

public enum RequestAccessResult {
    SUCCESS, USER_CANCELLED, CHANNEL_NOT_AVAILABLE, OTHER_FAILURE, DEPENDENCY_NOT_INSTALLED, BAD_PARAMS, ADAPTER_NOT_DETECTED, UNRECOGNIZED
}
