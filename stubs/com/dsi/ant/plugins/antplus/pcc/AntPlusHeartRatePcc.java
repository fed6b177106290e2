// Stands in for the ANT+ plugin library (a device SDK): the heart rate monitor.
// putSensorInRange / sendHeartRate play the monitor.
package com.dsi.ant.plugins.antplus.pcc;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class AntPlusHeartRatePcc extends AntPluginPcc {
    private static int sensorInRange;
    private static long heartBeatCount;
    private static final List<AntPlusHeartRatePcc> accesses = new ArrayList<AntPlusHeartRatePcc>();
    private IHeartRateDataReceiver heartRateReceiver;

    public enum DataState {LIVE_DATA, ZERO_DETECTED, INITIAL_VALUE}

    public interface IHeartRateDataReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate,
                long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    /* The monitor with this device number comes in range (0: none is) */
    public static void putSensorInRange(int deviceNumber) {
        sensorInRange = deviceNumber;
        heartBeatCount = 0;
        accesses.clear();
    }

    /* The monitor in range computes this heart rate (bpm) */
    public static void sendHeartRate(int computedHeartRate, DataState dataState) {
        long now = SystemClock.elapsedRealtime();
        heartBeatCount++;
        for (AntPlusHeartRatePcc pcc : new ArrayList<AntPlusHeartRatePcc>(accesses)) {
            if (pcc.heartRateReceiver != null) {
                pcc.heartRateReceiver.onNewHeartRateData(now, EnumSet.noneOf(EventFlag.class), computedHeartRate,
                        heartBeatCount, BigDecimal.valueOf(now, 3), dataState);
            }
        }
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Activity userActivity, Context bindToContext,
            IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver, IDeviceStateChangeReceiver stateReceiver) {
        // The activity and the state receiver are dropped, and device number 0 takes whichever
        // monitor a test has put in range, with no search.
        return requestAccess(bindToContext, 0, 0, resultReceiver, stateReceiver);
    }

    public static PccReleaseHandle<AntPlusHeartRatePcc> requestAccess(Context bindToContext, int antDeviceNumber,
            int searchProximityThreshold, IPluginAccessResultReceiver<AntPlusHeartRatePcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        // The result receiver is answered at once, before this returns. The proximity threshold is
        // ignored, and the state receiver never hears of a change, whereas the plugin answers
        // after its search and reports channel changes.
        return requestAccess(new AntPlusHeartRatePcc(), accesses, sensorInRange, antDeviceNumber, resultReceiver);
    }

    public void subscribeHeartRateDataEvent(IHeartRateDataReceiver receiver) {
        heartRateReceiver = receiver;
    }
}
