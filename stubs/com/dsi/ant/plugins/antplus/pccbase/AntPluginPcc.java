// Stands in for the ANT+ plugin library (a device SDK): the access to one sensor.
// No ANT radio here: a sensor is in range only once a test or try has put it there
// through the static calls of AntPlusStrideSdmPcc / AntPlusHeartRatePcc.
package com.dsi.ant.plugins.antplus.pccbase;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;

import java.util.List;

public abstract class AntPluginPcc {
    private int antDeviceNumber;

    public interface IPluginAccessResultReceiver<T> {
        void onResultReceived(T result, RequestAccessResult resultCode, DeviceState initialDeviceState);
    }

    public interface IDeviceStateChangeReceiver {
        void onDeviceStateChange(DeviceState newDeviceState);
    }

    public int getAntDeviceNumber() {
        return antDeviceNumber;
    }

    public static String getMissingDependencyName() {
        return "ANT Radio Service";
    }

    public static String getMissingDependencyPackageName() {
        return "com.dsi.ant.service.socket";
    }

    /* Hands pcc the sensor in range when it is the one asked for (antDeviceNumber 0 or less: any) */
    protected static <T extends AntPluginPcc> PccReleaseHandle<T> requestAccess(T pcc, List<T> accesses, int sensorInRange,
            int antDeviceNumber, IPluginAccessResultReceiver<T> resultReceiver) {
        if (sensorInRange == 0 || (antDeviceNumber > 0 && antDeviceNumber != sensorInRange)) {
            // This stub calls the receiver before requestAccess returns, unlike the ANT+ plugin,
            // which answers asynchronously.
            resultReceiver.onResultReceived(null, RequestAccessResult.ADAPTER_NOT_DETECTED, DeviceState.DEAD);
            return new PccReleaseHandle<T>(accesses, null);
        }
        ((AntPluginPcc) pcc).antDeviceNumber = sensorInRange;
        accesses.add(pcc);
        resultReceiver.onResultReceived(pcc, RequestAccessResult.SUCCESS, DeviceState.TRACKING);
        return new PccReleaseHandle<T>(accesses, pcc);
    }
}
