// Stands in for the ANT+ plugin library (a device SDK): the stride-based speed and distance
// sensor (foot pod). putSensorInRange / sendSpeed / sendSensorStatus play the sensor.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AntPlusStrideSdmPcc extends AntPluginPcc {
    private static int sensorInRange;
    private static final List<AntPlusStrideSdmPcc> accesses = new ArrayList<AntPlusStrideSdmPcc>();
    private IInstantaneousSpeedReceiver speedReceiver;
    private ISensorStatusReceiver sensorStatusReceiver;

    public enum SensorLocation {LACES, MIDSOLE, OTHER}

    public enum SensorHealth {OK, ERROR, WARNING}

    public enum SensorUseState {INACTIVE, ACTIVE}

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal instantaneousSpeed);
    }

    public interface ISensorStatusReceiver {
        void onNewSensorStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, SensorLocation sensorLocation,
                BatteryStatus batteryStatus, SensorHealth sensorHealth, SensorUseState sensorUseState);
    }

    /* The foot pod with this device number comes in range (0: none is) */
    public static void putSensorInRange(int deviceNumber) {
        sensorInRange = deviceNumber;
        accesses.clear();
    }

    /* The foot pod in range measures this speed (m/s) */
    public static void sendSpeed(BigDecimal speed) {
        for (AntPlusStrideSdmPcc pcc : new ArrayList<AntPlusStrideSdmPcc>(accesses)) {
            if (pcc.speedReceiver != null) {
                pcc.speedReceiver.onNewInstantaneousSpeed(SystemClock.elapsedRealtime(), EnumSet.noneOf(EventFlag.class), speed);
            }
        }
    }

    public static void sendSensorStatus(SensorLocation location, BatteryStatus battery, SensorHealth health, SensorUseState useState) {
        for (AntPlusStrideSdmPcc pcc : new ArrayList<AntPlusStrideSdmPcc>(accesses)) {
            if (pcc.sensorStatusReceiver != null) {
                pcc.sensorStatusReceiver.onNewSensorStatus(SystemClock.elapsedRealtime(), EnumSet.noneOf(EventFlag.class),
                        location, battery, health, useState);
            }
        }
    }

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Activity userActivity, Context bindToContext,
            boolean skipPreferredSearch, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // The activity and skipPreferredSearch are dropped, and device number 0 takes whichever
        // foot pod a test has put in range, with no search.
        return requestAccess(bindToContext, 0, searchProximityThreshold, resultReceiver, stateReceiver);
    }

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context bindToContext, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The result receiver is answered at once, before this returns. The proximity threshold is
        // ignored here, and the state receiver never hears of a change, whereas the plugin answers
        // after its search and reports channel changes through that receiver.
        return requestAccess(new AntPlusStrideSdmPcc(), accesses, sensorInRange, antDeviceNumber, resultReceiver);
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeSensorStatusEvent(ISensorStatusReceiver receiver) {
        sensorStatusReceiver = receiver;
    }
}
