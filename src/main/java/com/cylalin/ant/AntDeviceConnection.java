/*
 * Runs a settings screen that connects a running foot pod and a heart rate monitor over one of two
 * networks, ANT+ or Bluetooth Smart. A radio switch picks the network, and the choice is saved
 * under the preference key "blouetoothSamrtConnected". For ANT+ it requests plugin access and
 * keeps the returned release handles and sensor objects in static fields, so a later instance of
 * the screen can close or reuse them, while the chosen device numbers live on the application
 * object. For Bluetooth Smart it binds two local services, registers broadcast receivers between
 * onResume and onStop, and turns GATT broadcasts into on-screen pace, heart rate and status. A
 * seek bar sets a pace calibration factor from 0.50 to 1.50, saved as it moves, and each foot pod
 * reading shows the raw pace beside a pace calibrated with that factor.
 */
package com.cylalin.ant;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;
import com.outsideinteractive.cylalin.R;
import com.cylalin.VLCApplication;
import com.cylalin.ble.BleDefinedUUIDs;
import com.cylalin.ble.BleNamesResolver;
import com.cylalin.ble.BluetoothLeHeartRateService;
import com.cylalin.ble.BluetoothLeService;
import com.cylalin.ble.ScanningActivity;
import com.cylalin.constants.VRConstants;
import com.cylalin.segmented.SegmentedRadioGroup;
import com.cylalin.util.Utils;
import com.cylalin.util.VRSharedPrefs;
import com.cylalin.util.VideoFunctions;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TargetApi annotation lets lint accept the Bluetooth LE calls, which first exist in API 18,
 * without a surrounding version check.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AntDeviceConnection extends Activity implements VRConstants, RadioGroup.OnCheckedChangeListener {

    private static final String TAG = AntDeviceConnection.class.getSimpleName();
    /**
     * Preference wrapper created in initUI; onCreate reads it right after initUI returns, so
     * initUI must run first.
     */
    VRSharedPrefs appPrefs;
    ImageView ivConnectFP, ivDisconnectFP, ivWhatsThis, ivDisconnectHR, ivConnectHR;
    float currentValue;
    SeekBar seekBar;
    TextView tvAntEnableStatus, tvFootpodStatus, tvFootpodValue,
        tvFootpodId, tvFootpodSignal, tvCalibratedPace, tvSeekValue, tvFooter,
        tvFootpodUnit, tvHeartRateStatus, tvHeartRateValue, tvHeartRateID,
        tvHeartRateSignal, tvNetwork;
    /**
     * Static so the granted foot pod access outlives this activity instance;
     * alreadyConnctedFootPod relies on it still being set to show the pod as connected.
     */
    private static AntPlusStrideSdmPcc sdmPcc = null;
    /**
     * Handle returned by requestAccess; closing it releases the plugin access, and every new
     * request closes the previous handle first so only one access is held.
     */
    private static PccReleaseHandle<AntPlusStrideSdmPcc> releaseHandle;
    /* network switch*/
    SegmentedRadioGroup networkSwitch, segmentImg;

    RadioButton btnBluetooth, btnAnt;
    /**
     * Heart rate counterpart of sdmPcc, also static and read by updateDeviceStatus and
     * subscribeToHrEvents.
     */
    private static AntPlusHeartRatePcc hrPcc = null;
    /**
     * Heart rate counterpart of releaseHandle, closed before each new heart rate request and in
     * onDestroy.
     */
    private static PccReleaseHandle<AntPlusHeartRatePcc> releaseHandleHr;
    Toast mToast;
    /**
     * Converts instantaneous speed to pace in the unit chosen by the "isMile" preference, and
     * computes and saves the calibrated pace.
     */
    VideoFunctions objVideoFunctions;

    /*----------------- BLE specific members -----------*/

    private BluetoothLeService mBluetoothLeService;
    private BluetoothLeHeartRateService mBluetoothLeHeartRateService;
    /**
     * BLE address of the foot pod, loaded from the application in onResume or taken from the scan
     * result; the service connection connects to whatever this holds when binding completes.
     */
    private String mDeviceAddress;
    /**
     * Map keys for the name and UUID entries built for each service and characteristic during GATT
     * discovery.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Characteristics grouped per discovered service, rebuilt from scratch on each foot pod
     * services-discovered broadcast.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    private static final String RSSI_VALUE = "RSSI_VALUE";
    /**
     * Heart rate counterpart of mDeviceAddress, loaded and cleared along the same paths.
     */
    private String mDeviceAddressHeartRate;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristicsHR;
    private boolean mConnected = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ant_device_connection);
        // initUI has to run before the preference check below because it is what creates appPrefs.
        initUI();
        // The Bluetooth services are bound only when the device has BLE, Bluetooth Smart was the
        // saved choice and the adapter is on.
        if (isBLESupported() && appPrefs.getAppPrefs().getBoolean("blouetoothSamrtConnected", false)
                && Utils.isBluetoothEnable()) {
            // Any exception from binding is dropped here, and the rows keep whatever state initUI
            // gave them.
            try {
                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                Intent heartRategattServiceIntent = new Intent(this, BluetoothLeHeartRateService.class);
                bindService(heartRategattServiceIntent, mHeartRateServiceConnection, BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        } else {
            // Otherwise the saved choice falls back to ANT+ and both BLE rows are reset;
            // updateDisconnectedBleDeviceStatus also clears the stored BLE addresses, so a later
            // resume finds none.
            appPrefs.getAppPrefs().edit().putBoolean("blouetoothSamrtConnected", false).commit();
            updateDisconnectedBleDeviceStatus(true);
            updateDisconnectedBleDeviceStatus(false);
        }
    }

    /**
     * Reconnects the ANT+ foot pod whose device number the application remembers, where 0 means
     * none was chosen. The row shows connected only if the static sdmPcc from an earlier grant is
     * still set, and access is requested again for that device number so no search is needed.
     */
    private void alreadyConnctedFootPod() {
        tvFootpodUnit = (TextView) findViewById(R.id.tvFootpodUnit);
        int isMile = appPrefs.getAppPrefs().getInt("isMile", 1);
        int currentPodId = ((VLCApplication) getApplicationContext()).getFootpodId();
        if (currentPodId != 0) {
            updateDeviceStatus(true);
            tvFootpodValue.setText("--");
            if (releaseHandle != null) {
                // The previous handle is closed first so only one foot pod access is held.
                releaseHandle.close();
            }
            releaseHandle = AntPlusStrideSdmPcc.requestAccess(this, currentPodId, -1, mResultReceiver, mDeviceStateChangeReceiver);
        } else {
            tvFootpodStatus.setText(R.string.deviceStatus);
            tvFootpodStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
        // The unit label follows the "isMile" preference, where 1, also the default, means miles.
        if (isMile == 1) {
            tvFootpodUnit.setText(getResources().getString(R.string.deviceMinPerMile));
        } else {
            tvFootpodUnit.setText(getResources().getString(R.string.deviceMinPerKM));
        }
    }

    /**
     * Heart rate counterpart of alreadyConnctedFootPod, reconnecting by the remembered ANT+ device
     * number or showing the not-connected status when it is 0.
     */
    private void alreadyConnctedHeartRate() {
        int currentHeartRateId = ((VLCApplication) getApplicationContext()).getHeartRateId();
        if (currentHeartRateId != 0) {
            tvHeartRateValue.setText("--");
            updateDeviceStatus(false);
            if (releaseHandleHr != null) {
                releaseHandleHr.close();
            }
            releaseHandleHr = AntPlusHeartRatePcc.requestAccess(this, currentHeartRateId, -1, mHeartRateResultReceiver, mHeartRateStateChangeReceiver);
        } else {
            tvHeartRateStatus.setText(R.string.deviceStatus);
            tvHeartRateStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With BLE available and Bluetooth on, the saved addresses are reloaded and a receiver is
        // registered only for each sensor that has an address.
        if (isBLESupported() && Utils.isBluetoothEnable()) {
            mDeviceAddress = ((VLCApplication) getApplicationContext()).getBleFootpodID();
            mDeviceAddressHeartRate = ((VLCApplication) getApplicationContext()).getBleHeartRateID();
            if (mDeviceAddress != null) {
                // From Android 13, runtime receivers take RECEIVER_NOT_EXPORTED so other apps
                // cannot deliver broadcasts to them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
                }
            }
            if (mDeviceAddressHeartRate != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(mGattUpdateReceiverHR, makeGattUpdateIntentFilterHR(), RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(mGattUpdateReceiverHR, makeGattUpdateIntentFilterHR());
                }
            }
            // The service instance is kept on the application by the service connection;
            // reconnecting here reuses it with the address just loaded, which may be null when no
            // foot pod was chosen.
            mBluetoothLeService = ((VLCApplication) getApplicationContext()).getBluetoothLeService();
            if (mBluetoothLeService != null) {
                boolean result = mBluetoothLeService.connect(mDeviceAddress);
                ((VLCApplication) getApplicationContext()).setBluetoothLeService(mBluetoothLeService);
                Log.d(TAG, "Connect request result=" + result);
            }
            // Same reconnect for the heart rate service, using the heart rate address.
            mBluetoothLeHeartRateService = ((VLCApplication) getApplicationContext()).getBluetoothLeHeartRateService();
            if (mBluetoothLeHeartRateService != null) {
                boolean result = mBluetoothLeHeartRateService.connect(mDeviceAddressHeartRate);
                ((VLCApplication) getApplicationContext()).setBluetoothLeHeartRateService(mBluetoothLeHeartRateService);
                Log.d(TAG, "Connect request result=" + result);
            }
        } else {
            // Without BLE, or with Bluetooth off, any BLE sensors are torn down and both rows are
            // reset, which also forgets their addresses.
            disconnectBleFootpod();
            disconnectBleHeartRate();
            updateDisconnectedBleDeviceStatus(true);
            updateDisconnectedBleDeviceStatus(false);
        }
        // The saved network decides which sensors are restored. Checking a radio that was not
        // already checked fires onCheckedChanged, which may itself switch networks and disconnect
        // the other network's sensors.
        if (appPrefs.getAppPrefs().getBoolean("blouetoothSamrtConnected", false)) {
            btnBluetooth.setChecked(true);
            setBluetoothVariables();
            alreadyConnctedBleFootPod();
            alreadyConnctedBleHeartRate();
        } else {/* ANT+*/
            btnAnt.setChecked(true);
            // Checked again because onCheckedChanged reverts to Bluetooth when the device lacks
            // ANT+, and in that case the ANT+ reconnection is skipped.
            if (btnAnt.isChecked()) {
                setANTVariables();
                alreadyConnctedFootPod();
                alreadyConnctedHeartRate();
            }
        }
    }

    /**
     * Marks the foot pod row connected whenever an address is remembered, without waiting for a
     * GATT connected broadcast.
     */
    private void alreadyConnctedBleFootPod() {
        String deviceAddress = ((VLCApplication) getApplicationContext()).getBleFootpodID();
        if (deviceAddress != null) {
            updateConnectedBleDeviceStatus(true);
        }
    }

    /**
     * Heart rate counterpart, marking that row connected whenever a heart rate address is
     * remembered.
     */
    private void alreadyConnctedBleHeartRate() {
        String deviceAddress = ((VLCApplication) getApplicationContext()).getBleHeartRateID();
        if (deviceAddress != null) {
            updateConnectedBleDeviceStatus(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the handles releases ANT+ access for both sensors when the screen goes away.
        if (releaseHandle != null) {
            releaseHandle.close();
        }
        if (releaseHandleHr != null) {
            releaseHandleHr.close();
        }
        // Unbinding throws when the service was never bound by this instance, for example when
        // onCreate skipped binding, so each call is guarded on its own.
        try {
            unbindService(mServiceConnection);
        } catch (Exception ex) {
            Log.d("Error", "Unbind service");
        }
        try {
            unbindService(mHeartRateServiceConnection);
        } catch (Exception ex) {
            Log.d("Error", "Unbind service");
        }
        super.onDestroy();
    }

    private void initUI() {
        btnBluetooth = (RadioButton) findViewById(R.id.btnBluetooth);
        btnAnt = (RadioButton) findViewById(R.id.btnANT);
        networkSwitch = (SegmentedRadioGroup) findViewById(R.id.networkSwitch);
        networkSwitch.setOnCheckedChangeListener(this);
        // appPrefs is created here, and onCreate reads it as soon as this method returns.
        appPrefs = VRSharedPrefs.getSingleInstance(this);
        int isMile = appPrefs.getAppPrefs().getInt("isMile", 1);
        objVideoFunctions = new VideoFunctions(this, isMile);
        tvAntEnableStatus = (TextView) findViewById(R.id.antEnableStatus);
        tvFootpodStatus = (TextView) findViewById(R.id.footpodStatus);
        tvFootpodValue = (TextView) findViewById(R.id.footpodValue);
        tvFootpodId = (TextView) findViewById(R.id.footpodId);
        tvFootpodSignal = (TextView) findViewById(R.id.footpodSignal);
        tvSeekValue = (TextView) findViewById(R.id.tvSeekValue);
        tvFooter = (TextView) findViewById(R.id.tvFooter);
        tvFooter.setText(Utils.getFooter());
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The listener is attached before the setProgress calls below, so a progress change there
        // fires onProgressChanged, which writes the label and saves the factor.
        seekBar.setOnSeekBarChangeListener(onSeekChange());
        ivWhatsThis = (ImageView) findViewById(R.id.ivWhatsThis);
        ivConnectFP = (ImageView) findViewById(R.id.connectFootPod);
        ivDisconnectFP = (ImageView) findViewById(R.id.disconnectFootPod);
        tvNetwork = (TextView) findViewById(R.id.antEnable);
        tvHeartRateStatus = (TextView) findViewById(R.id.heartRateStatus);
        tvHeartRateValue = (TextView) findViewById(R.id.heartRateValue);
        tvHeartRateID = (TextView) findViewById(R.id.heartRateID);
        tvHeartRateSignal = (TextView) findViewById(R.id.heartRateSignal);
        tvAntEnableStatus.setText("Yes");
        tvCalibratedPace = (TextView) findViewById(R.id.tvCalibratedValue);
        ivConnectHR = (ImageView) findViewById(R.id.connectHeartRate);
        ivDisconnectHR = (ImageView) findViewById(R.id.disconnectHeartRate);
        // A stored factor of 0 means no calibration was saved yet.
        Float calibratedValue = appPrefs.getAppPrefs().getFloat("Calibration Value", 0.0f);/* CALIBRATION VALUES*/
        // Progress runs from 0 to max - min, that is 0 to 100, and each step is one hundredth of
        // the factor.
        seekBar.setMax(max - min);
        if (calibratedValue != 0.0) {
            // A saved factor of 1.05 gives round(105) - 50 = 55 as the progress.
            seekBar.setProgress(Math.round(calibratedValue * 100) - min);
            tvSeekValue.setText(String.format(Locale.US, "%.2f", calibratedValue));
        } else {
            // Without a saved factor the knob starts in the middle at 50, which stands for the
            // factor 1.00.
            seekBar.setProgress((max - min) / 2);
        }
        currentValue = (float) seekBar.getProgress();
    }

    /**
     * Records Bluetooth Smart as the chosen network; commit writes synchronously, so a read right
     * after sees the new value.
     */
    private void setBluetoothVariables() {
        tvNetwork.setText(R.string.bluetoothsmart_enable);
        appPrefs.getAppPrefs().edit().putBoolean("blouetoothSamrtConnected", true).commit();
    }

    /**
     * Records ANT+ as the chosen network and shows the ANT+ label.
     */
    private void setANTVariables() {
        appPrefs.getAppPrefs().edit().putBoolean("blouetoothSamrtConnected", false).commit();
        tvNetwork.setText(R.string.ant_enable);
    }

    /**
     * Calibration range in hundredths: 50 and 150 stand for the factors 0.50 and 1.50.
     */
    int max = 150;
    int min = 50;

    private SeekBar.OnSeekBarChangeListener onSeekChange() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            /* Slider range we have taken 0.50 to 1.50
            * So slider value we have taken by adding 50 ie:min value and current progress and after divided it by 100*/
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 50, shown as 0.50; progress 100 gives 150, shown as 1.50.
                currentValue = (float) (min + progress);
                tvSeekValue.setText(String.format(Locale.US, "%.2f", (currentValue / 100)));
                // The saved value is parsed back from the label, so it is rounded to two decimals;
                // Locale.US keeps the decimal separator a dot, which parseFloat accepts.
                objVideoFunctions.saveCalibratedValue(Float.parseFloat(tvSeekValue.getText().toString()));
            }
        };
    }

    /**
     * Shows an ANT+ sensor as connected along with its device number. It does nothing while the
     * matching pcc is null, so callers may invoke it before access has been granted.
     */
    private void updateDeviceStatus(Boolean isFootPod) {
        if (isFootPod) {
            if (sdmPcc != null) {
                tvFootpodStatus.setText("Yes");
                tvFootpodStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                tvFootpodId.setText(String.valueOf(sdmPcc.getAntDeviceNumber()));
                ivDisconnectFP.setVisibility(View.VISIBLE);
                ivConnectFP.setVisibility(View.GONE);
            }
        } else {
            if (hrPcc != null) {
                tvHeartRateStatus.setText("Yes");
                tvHeartRateStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
                tvHeartRateID.setText(String.valueOf(hrPcc.getAntDeviceNumber()));
                ivDisconnectHR.setVisibility(View.VISIBLE);
                ivConnectHR.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resets a row to placeholder text and shows the connect icon; hiding the disconnect icon is
     * left to the callers.
     */
    private void updateStatusAfterDisconnect(Boolean isFootPod) {
        if (isFootPod) {
            tvFootpodStatus.setText("No");
            tvFootpodStatus.setTextColor(getResources().getColor(R.color.red));
            tvFootpodId.setText(R.string.deviceValueSmall);
            tvFootpodValue.setText(R.string.deviceValueSmall);
            tvFootpodSignal.setText(R.string.deviceValueSmall);
            ivConnectFP.setVisibility(View.VISIBLE);
        } else {
            tvHeartRateStatus.setText("No");
            tvHeartRateStatus.setTextColor(getResources().getColor(R.color.red));
            tvHeartRateID.setText(R.string.deviceValueSmall);
            tvHeartRateValue.setText(R.string.deviceValueSmall);
            tvHeartRateSignal.setText(R.string.deviceValueSmall);
            ivConnectHR.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Click handler for the layout's views. The connect buttons choose BLE scanning or an ANT+
     * search from the saved network, while the disconnect buttons clear both networks' state for
     * that sensor.
     */
    public void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.ivPlus:
                seekBarPlus();
                break;
            case R.id.ivMinus:
                seekBarMinus();
                break;
            case R.id.disconnectFootPod:/* BLE or ANT device can be disconnected*/
                disconnectFootPod();
                break;
            case R.id.connectFootPod:
                if (appPrefs.getAppPrefs().getBoolean("blouetoothSamrtConnected", false)) {
                    searchBLEDevice(1);
                } else {
                    searchFootPod();
                }

                break;
            case R.id.backButton:
                finish();
                break;
            case R.id.ivWhatsThis:
                showPopup(v);
                break;
            case R.id.disconnectHeartRate:
                disconnectHeartRate();
                break;
            case R.id.connectHeartRate:
                if (appPrefs.getAppPrefs().getBoolean("blouetoothSamrtConnected", false)) {
                    searchBLEDevice(2);
                } else {
                    searchHeartRate();
                }
                break;
        }
    }

    /**
     * Opens the scan screen with request code 201. The value of which is 1 for the foot pod and 2
     * for the heart rate monitor; it is stored on the application and sent under the "search
     * heartrate" extra, which onActivityResult reads back to decide where the address goes.
     */
    private void searchBLEDevice(int which) {
        try {
            if (isBLESupported()) {
                ((VLCApplication) getApplicationContext()).setWhichBleDevice(which);
                final Intent intent = new Intent(this, ScanningActivity.class);
                if (which == 1) {
                    intent.putExtra("search heartrate", 1);
                } else {
                    intent.putExtra("search heartrate", 2);
                }
                startActivityForResult(intent, 201);
            } else {
                Utils.showAlertDialog(AntDeviceConnection.this, "Bluetooth Smart", "Bluetooth Smart is not supported on this device.").show();
            }
        } catch (Exception e) {
            // Any failure is shown as its own alert, followed by the not-supported alert.
            Utils.showAlertDialog(this, "Error", e.toString()).show();
            Utils.showAlertDialog(AntDeviceConnection.this, "Bluetooth Smart", "Bluetooth Smart is not supported on this device.").show();
        }
    }

    /**
     * After confirmation, clears both the ANT+ and the BLE foot pod state, since one disconnect
     * button serves both networks.
     */
    private void disconnectFootPod() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Foot Pod");
        alert.setMessage("Do you really want to disconnect the Foot Pod?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (releaseHandle != null) {
                    releaseHandle.close();
                }
                // Nulling the static pcc keeps later resumes from showing the pod as connected,
                // and device number 0 tells alreadyConnctedFootPod that none is chosen.
                sdmPcc = null;
                ((VLCApplication) getApplicationContext()).setFootpodId(0);
                updateStatusAfterDisconnect(true);
                ivDisconnectFP.setVisibility(View.GONE);
                ivConnectFP.setVisibility(View.VISIBLE);
                tvCalibratedPace.setText(R.string.deviceValue);
                ((VLCApplication) getApplicationContext()).setBleFootpodID(null);
                // Also tears down any BLE foot pod, unbinding its service and dropping its
                // receiver.
                disconnectBleFootpod();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * Heart rate counterpart of disconnectFootPod, clearing ANT+ and BLE heart rate state after
     * the user confirms.
     */
    private void disconnectHeartRate() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Heart Rate Monitor");
        alert.setMessage("Do you really want to disconnect the Heart Rate Monitor?");
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (releaseHandleHr != null) {
                    releaseHandleHr.close();
                }
                hrPcc = null;
                ((VLCApplication) getApplicationContext()).setHeartRateId(0);
                updateStatusAfterDisconnect(false);
                ivDisconnectHR.setVisibility(View.GONE);
                ivConnectHR.setVisibility(View.VISIBLE);
                ((VLCApplication) getApplicationContext()).setBleHeartRateID(null);
                disconnectBleHeartRate();
                dialog.dismiss();
            }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    private void showPopup(View v) {
        Utils.showWhatsThis(AntDeviceConnection.this);
    }

    /**
     * Steps the knob down one hundredth. When the progress changes, setProgress fires
     * onProgressChanged, which resets currentValue from the progress and saves the factor before
     * the label is rewritten here.
     */
    private void seekBarMinus() {
        currentValue -= 0.01f;
        seekBar.setProgress(seekBar.getProgress() - 1);
        tvSeekValue.setText(String.format("%.2f", (currentValue / 100)));
    }

    /**
     * Steps the knob up one hundredth, the progress being capped at 100, which is the factor 1.50.
     */
    private void seekBarPlus() {
        currentValue += 0.01f;
        seekBar.setProgress(seekBar.getProgress() + 1);
        tvSeekValue.setText(String.format("%.2f", (currentValue / 100)));
    }

    /**
     * Unlike alreadyConnctedHeartRate it passes no device number, so the plugin runs the search
     * itself; the outcome arrives in mHeartRateResultReceiver.
     */
    private void searchHeartRate() {
        if (releaseHandleHr != null) {
            releaseHandleHr.close();
        }
        releaseHandleHr = AntPlusHeartRatePcc.requestAccess(this, this, mHeartRateResultReceiver, mHeartRateStateChangeReceiver);
    }

    private void searchFootPod() {
        resetPcc();
    }

    private void resetPcc() {
        //Release the old access if it exists
        if (releaseHandle != null) {
            releaseHandle.close();
        }
        // No device number is given, so the plugin searches for a stride sensor; the outcome
        // arrives in mResultReceiver.
        releaseHandle = AntPlusStrideSdmPcc.requestAccess(AntDeviceConnection.this, AntDeviceConnection.this, true, -1, mResultReceiver, mDeviceStateChangeReceiver);
    }

    /*
    * The IPluginAccessResultReceiver is an AntPlugin specific callback for returning results
    * asynchronously and reporting subscribed events.*/
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> mResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
        @Override
        public void onResultReceived(AntPlusStrideSdmPcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            switch (resultCode) {
                case SUCCESS:
                    // The pcc is stored before updateDeviceStatus because that method reads it and
                    // does nothing while it is null.
                    sdmPcc = result;
                    updateDeviceStatus(true);
                    ((VLCApplication) getApplicationContext()).setFootpodId(sdmPcc.getAntDeviceNumber());
                    appPrefs.getAppPrefs().edit().putBoolean("repeatVideo", false).commit();
                    // Events are subscribed only after a grant. Of the failure codes, only a
                    // missing adapter or a missing dependency is reported to the user.
                    subscribeToEvents();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    break;
                case ADAPTER_NOT_DETECTED:// Device has no ANT+ support
                    Toast.makeText(AntDeviceConnection.this, "ANT Adapter Not Available. Built-in ANT hardware or external adapter required.", Toast.LENGTH_SHORT).show();
                    break;
                case BAD_PARAMS:
                    break;
                case OTHER_FAILURE:
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    Utils.showAlertDialog(AntDeviceConnection.this, "ANT+ and Bluetooth Smart", "ANT+ and Bluetooth Smart are not supported on this device.").show();
                    break;
                case USER_CANCELLED:
                    break;
                case UNRECOGNIZED:
                    break;
                default:
                    break;
            }
        }

        // Subscribes to speed and sensor status; both callbacks post to the UI thread before they
        // touch views.
        private void subscribeToEvents() {
            sdmPcc.subscribeInstantaneousSpeedEvent(new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
                @Override
                public void onNewInstantaneousSpeed(final long estTimestamp, EnumSet<EventFlag> eventFlags, final BigDecimal instantaneousSpeed) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //Get pace from the speed based on unit
                            String pace = String.valueOf(objVideoFunctions.getPace(instantaneousSpeed)).replace(".", ":");
                            //Calculate calibrated pace i.e. footpod pace and calibrated value
                            String calibratedPace = objVideoFunctions.getCalibratedPace(pace);
                            // The calibrated pace was taken from the colon text before this
                            // conversion. Here the fraction of a minute becomes seconds, and the
                            // pace text must contain a colon: "8:5" gives 0.5 × 60 = 30.0, cut at
                            // the dot to "8:30", and "7:25" gives 15.0, shown as "7:15".
                            String[] parts = pace.split(":");
                            //Change the decimal value in place of seconds in pace
                            pace = parts[0] + ":" + String.format("%02d", Integer.parseInt(String.valueOf(Double.parseDouble("0." + parts[1]) * 60).split("\\.")[0]));
                            // A pace of 0:00 is shown as blank
                            if (!pace.equals("0:00")) {
                                tvFootpodValue.setText(pace);
                                tvCalibratedPace.setText(calibratedPace);
                            } else {
                                tvFootpodValue.setText(R.string.label_blank_value);
                                tvCalibratedPace.setText(R.string.label_blank_value);
                            }
                        }
                    });
                }
            });
            sdmPcc.subscribeSensorStatusEvent(new AntPlusStrideSdmPcc.ISensorStatusReceiver() {
                @Override
                public void onNewSensorStatus(long estTimestamp, EnumSet<EventFlag> eventFlags, AntPlusStrideSdmPcc.SensorLocation sensorLocation, BatteryStatus batteryStatus, final AntPlusStrideSdmPcc.SensorHealth sensorHealth, AntPlusStrideSdmPcc.SensorUseState sensorUseState) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shows the name of the plugin's sensor health value as the signal
                            // text.
                            tvFootpodSignal.setText(sensorHealth.toString());
                        }
                    });
                }
            });

        }
    };
    /**
     * Receives the result of the heart rate monitor access request*/
    protected AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> mHeartRateResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

        @Override
        public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            switch (resultCode) {
                case SUCCESS:
                    // Stored first because updateDeviceStatus and subscribeToHrEvents both read
                    // hrPcc.
                    hrPcc = result;
                    ((VLCApplication) getApplicationContext()).setHeartRateId(hrPcc.getAntDeviceNumber());
                    updateDeviceStatus(false);
                    subscribeToHrEvents();
                    break;
                case BAD_PARAMS:
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    break;
                case OTHER_FAILURE:
                    break;
                case USER_CANCELLED:
                    break;
                case ADAPTER_NOT_DETECTED:
                    break;
                case UNRECOGNIZED:
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    // The dialog's positive button opens the Play Store page of the package the
                    // plugin reports as missing, through a market URI launched in a new task.
                    AlertDialog.Builder adlgBldr = new AlertDialog.Builder(AntDeviceConnection.this);
                    adlgBldr.setTitle("Missing Dependency");
                    adlgBldr.setMessage("The required service\n\"" + AntPlusHeartRatePcc.getMissingDependencyName() +
                            "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?");
                    adlgBldr.setCancelable(true);
                    adlgBldr.setPositiveButton("Go to Store", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent startStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AntPlusHeartRatePcc.getMissingDependencyPackageName()));
                            startStore.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AntDeviceConnection.this.startActivity(startStore);
                        }
                    });
                    adlgBldr.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    adlgBldr.create().show();
                    break;
                default:
                    Toast.makeText(AntDeviceConnection.this, "Unrecognized result: " + resultCode, Toast.LENGTH_SHORT).show();
                    break;
            }
        }

    };
    /**
     * Device state changes are received, but the posted runnable is empty, so they do not change
     * the screen.
     */
    AntPluginPcc.IDeviceStateChangeReceiver mDeviceStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(DeviceState newDeviceState) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }
    };
    /**
     * Receives heart rate monitor state changes*/
    protected AntPluginPcc.IDeviceStateChangeReceiver mHeartRateStateChangeReceiver = new AntPluginPcc.IDeviceStateChangeReceiver() {

        // Heart rate state changes are likewise posted as an empty runnable and leave the screen
        // as it is.
        @Override
        public void onDeviceStateChange(final DeviceState deviceState) {
            AntDeviceConnection.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Must run after hrPcc is set. Each reading shows the computed rate, and the signal reads OK
     * only while the data state's name, lowercased, is "live_data"; any other state blanks the
     * value.
     */
    public void subscribeToHrEvents() {
        hrPcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {

            @Override
            public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate, final long heartBeatCount, final BigDecimal heartBeatEventTime, final AntPlusHeartRatePcc.DataState dataState) {
                // The text is built on the callback thread so that the runnable only has to set
                // views.
                final String textHeartRate = String.valueOf(computedHeartRate);
                AntDeviceConnection.this.runOnUiThread(new Runnable() {

                    public void run() {
                        tvHeartRateValue.setText(textHeartRate);
                        if (dataState.toString().toLowerCase(Locale.US).equals("live_data")) {
                            tvHeartRateSignal.setText("OK");
                        } else {
                            tvHeartRateValue.setText(R.string.label_blank_value);
                            tvHeartRateSignal.setText(R.string.deviceValue);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan for request 201 is handled; any other result clears both
        // addresses on this activity.
        if (resultCode == Activity.RESULT_OK && requestCode == 201) {
            // 1, also the default, means foot pod, and any other value means heart rate.
            int which = data.getIntExtra("search heartrate", 1);
            if (which == 1) {
                mDeviceAddress = data.getStringExtra("DeviceAddressFootpod");
                // Only the first three characters of the address are shown, followed by an
                // ellipsis.
                tvFootpodId.setText(mDeviceAddress.subSequence(0, 3) + "...");
                Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                // Binding here lets the service connection connect to the newly chosen address
                // once the service is up.
                bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                ((VLCApplication) getApplicationContext()).setBleFootpodID(mDeviceAddress);
            } else {

                mDeviceAddressHeartRate = data.getStringExtra("DeviceAddressHeartRate");
                tvHeartRateID.setText(mDeviceAddressHeartRate.subSequence(0, 3) + "...");
                Intent gattServiceIntent = new Intent(this, BluetoothLeHeartRateService.class);
                bindService(gattServiceIntent, mHeartRateServiceConnection, BIND_AUTO_CREATE);
                ((VLCApplication) getApplicationContext()).setBleHeartRateID(mDeviceAddressHeartRate);

            }

        } else {
            mDeviceAddress = null;
            mDeviceAddressHeartRate = null;
        }


    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service comes from its local binder. If it fails to initialise, the screen
            // closes without connecting.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeService.connect(mDeviceAddress);
            ((VLCApplication) getApplicationContext()).setBluetoothLeService(mBluetoothLeService);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only this field is cleared; the copy kept on the application is left unchanged.
            mBluetoothLeService = null;
        }
    };
    private final ServiceConnection mHeartRateServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // Same start-up as the foot pod connection: initialise, connect to the heart rate
            // address, then hand the service to the application.
            mBluetoothLeHeartRateService = ((BluetoothLeHeartRateService.LocalBinder) service).getService();
            if (!mBluetoothLeHeartRateService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
                return;
            }
            // Automatically connects to the device upon successful start-up initialization.
            mBluetoothLeHeartRateService.connect(mDeviceAddressHeartRate);
            ((VLCApplication) getApplicationContext()).setBluetoothLeHeartRateService(mBluetoothLeHeartRateService);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeHeartRateService = null;
        }
    };
    /**
     * Handles foot pod GATT broadcasts. Every action here must carry a "uuid" extra, since
     * UUID.fromString rejects null, and only the running speed and cadence characteristic drives
     * the foot pod row.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.ble.ACTION_GATT_CONNECTED".equals(action)) {
                mConnected = true;
                UUID uuid = UUID.fromString(intent.getStringExtra("uuid"));
                if (BleDefinedUUIDs.Characteristic.RUNNING_SPEED_AND_CADENCE.equals(uuid)) {
                    updateBleConnectionState(true, true);

                }
            } else if ("com.bluetooth.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                // With Bluetooth switched off, the pod is torn down and shown disconnected before
                // the reconnect attempt below.
                if (!Utils.isBluetoothEnable()) {
                    disconnectBleFootpod();
                    updateBleConnectionState(false, true);
                }

                mConnected = false;
                UUID uuid = UUID.fromString(intent.getStringExtra("uuid"));
                if (BleDefinedUUIDs.Characteristic.RUNNING_SPEED_AND_CADENCE.equals(uuid)) {
                    // A dropped link for the running speed and cadence characteristic is retried
                    // with the service kept on the application; without one, the row is marked
                    // disconnected.
                    mBluetoothLeService = ((VLCApplication) getApplicationContext()).getBluetoothLeService();
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.connect(mDeviceAddress);
                    } else {
                        updateBleConnectionState(false, true);
                    }
                }
                // Asks the system to rebuild the options menu after a disconnect.
                invalidateOptionsMenu();
            } else if ("com.bluetooth.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                UUID uuid = UUID.fromString(intent.getStringExtra("uuid"));
                if (BleDefinedUUIDs.Characteristic.RUNNING_SPEED_AND_CADENCE.equals(uuid)) {
                    // Notifications are enabled only after discovery, once the characteristic
                    // objects exist.
                    setNotificationForRSC();
                }
            } else if ("com.bluetooth.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                String uuid = intent.getStringExtra("uuid");
                // Data broadcasts carry the payload under the EXTRA_DATA key, and displayData
                // picks foot pod or heart rate handling from the uuid.
                displayData(intent.getStringExtra("com.bluetooth.ble.EXTRA_DATA"), uuid);
            }
        }
    };
    /**
     * Heart rate counterpart of mGattUpdateReceiver; its actions end in "HR", so the two services'
     * broadcasts reach separate receivers.
     */
    private final BroadcastReceiver mGattUpdateReceiverHR = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bluetooth.ble.ACTION_GATT_CONNECTEDHR".equals(action)) {
                mConnected = true;
                UUID uuid = UUID.fromString(intent.getStringExtra("uuid"));
                if (BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT.equals(uuid)) {
                    updateBleConnectionState(true, false);
                }
            } else if ("com.bluetooth.ble.ACTION_GATT_DISCONNECTEDHR".equals(action)) {
                if (!Utils.isBluetoothEnable()) {
                    disconnectBleHeartRate();
                    updateBleConnectionState(false, false);
                }
                mConnected = false;
                UUID uuid = UUID.fromString(intent.getStringExtra("uuid"));
                if (BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT.equals(uuid)) {
                    mBluetoothLeHeartRateService = ((VLCApplication) getApplicationContext()).getBluetoothLeHeartRateService();
                    if (mBluetoothLeHeartRateService != null) {
                        mBluetoothLeHeartRateService.connect(mDeviceAddressHeartRate);
                    } else {
                        updateBleConnectionState(false, false);
                    }
                }
            } else if ("com.bluetooth.ble.ACTION_GATT_SERVICES_DISCOVEREDHR".equals(action)) {
                // Unlike the foot pod receiver, notifications are set up on every discovery
                // broadcast, with no uuid check.
                setNotificationForHeartRate();
            } else if ("com.bluetooth.ble.ACTION_DATA_AVAILABLEHR".equals(action)) {
                String uuid = intent.getStringExtra("uuid");
                displayData(intent.getStringExtra("com.bluetooth.ble.EXTRA_DATA"), uuid);
            }
        }
    };

    /**
     * The action names must match the ones the foot pod BLE service broadcasts; the heart rate
     * filter below differs only by the "HR" suffix.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.bluetooth.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.bluetooth.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_AVAILABLE");

        return intentFilter;
    }

    private static IntentFilter makeGattUpdateIntentFilterHR() {

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.bluetooth.ble.ACTION_GATT_CONNECTEDHR");
        intentFilter.addAction("com.bluetooth.ble.ACTION_GATT_DISCONNECTEDHR");
        intentFilter.addAction("com.bluetooth.ble.ACTION_GATT_SERVICES_DISCOVEREDHR");
        intentFilter.addAction("com.bluetooth.ble.ACTION_DATA_AVAILABLEHR");

        return intentFilter;
    }

    /**
     * Walks every service and characteristic the foot pod service reports and resolves a display
     * name for each. It saves the characteristics per service in mGattCharacteristics and turns on
     * notifications for every running speed and cadence measurement characteristic. It needs
     * mBluetoothLeService to be set and discovery to have finished.
     */
    private void setNotificationForRSC() {

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        List<BluetoothGattService> gattServices = mBluetoothLeService.getSupportedGattServices();

        // With no services reported, the list stays empty and no notification is enabled.
        if (gattServices.size() > 0) {
            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {
                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                String uuid = gattService.getUuid().toString();
                // Names come from BleDefinedUUIDs.lookup, which gets BleNamesResolver's name for
                // the same UUID as its second argument.
                currentServiceData.put(LIST_NAME, BleDefinedUUIDs.lookup(uuid, BleNamesResolver.resolveServiceName(uuid)));
                currentServiceData.put(LIST_UUID, uuid);
                gattServiceData.add(currentServiceData);
                ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // Loops through available Characteristics.
                ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    charas.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData = new HashMap<String, String>();
                    uuid = gattCharacteristic.getUuid().toString();
                    currentCharaData.put(LIST_NAME, BleDefinedUUIDs.lookup(uuid, BleNamesResolver.resolveCharacteristicName(uuid)));
                    currentCharaData.put(LIST_UUID, uuid);
                    gattCharacteristicGroupData.add(currentCharaData);
                    if (gattCharacteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.RUNNING_SPEED_AND_CADENCE)) {
                        mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                    }
                }
                mGattCharacteristics.add(charas);
                gattCharacteristicData.add(gattCharacteristicGroupData);
            }
        }
    }

    /**
     * Same walk over the heart rate service's GATT data, enabling notifications on each heart rate
     * measurement characteristic and filling mGattCharacteristicsHR.
     */
    private void setNotificationForHeartRate() {

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristicsHR = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        List<BluetoothGattService> gattServices = mBluetoothLeHeartRateService.getSupportedGattServices();

        if (gattServices.size() > 0) {
            // Loops through available GATT Services.
            for (BluetoothGattService gattService : gattServices) {
                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                String uuid = gattService.getUuid().toString();
                currentServiceData.put(LIST_NAME, BleDefinedUUIDs.lookup(uuid, BleNamesResolver.resolveServiceName(uuid)));
                currentServiceData.put(LIST_UUID, uuid);
                gattServiceData.add(currentServiceData);
                ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                // Loops through available Characteristics.
                ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    charas.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData = new HashMap<String, String>();
                    uuid = gattCharacteristic.getUuid().toString();
                    currentCharaData.put(LIST_NAME, BleDefinedUUIDs.lookup(uuid, BleNamesResolver.resolveCharacteristicName(uuid)));
                    currentCharaData.put(LIST_UUID, uuid);
                    gattCharacteristicGroupData.add(currentCharaData);
                    if (gattCharacteristic.getUuid().equals(BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT)) {
                        mBluetoothLeHeartRateService.setCharacteristicNotification(gattCharacteristic, true);
                    }
                }
                mGattCharacteristicsHR.add(charas);
                gattCharacteristicData.add(gattCharacteristicGroupData);
            }
        }
    }

    /**
     * Wraps the row update in runOnUiThread, which runs it at once on the UI thread and posts it
     * from any other thread; isFoopod true selects the foot pod row.
     */
    private void updateBleConnectionState(final boolean isConnected, final boolean isFoopod) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isConnected) {
                    updateConnectedBleDeviceStatus(isFoopod);
                } else {
                    updateDisconnectedBleDeviceStatus(isFoopod);
                }
            }
        });
    }

    /**
     * Foot pod data is JSON whose "pace" field has its dot turned into a colon before formatting,
     * so "7.25" ends up as "7:15"; heart rate data is shown exactly as sent. A null payload is
     * ignored, and JSON that fails to parse or lacks "pace" is only logged.
     */
    private void displayData(String dataReceived, String uuid) {
        if (dataReceived != null) {
            JSONObject dataObject = null;
            try {
                if (BleDefinedUUIDs.Characteristic.RUNNING_SPEED_AND_CADENCE.equals(UUID.fromString(uuid))) {
                    dataObject = new JSONObject(dataReceived);
                    String bleFootPod = dataObject.getString("pace").replace(".", ":");
                    if ((bleFootPod != null)) {
                        setPaceAndcalibratedPace(bleFootPod);
                    }
                } else if (BleDefinedUUIDs.Characteristic.HEART_RATE_MEASUREMENT.equals(UUID.fromString(uuid))) {
                    tvHeartRateValue.setText(dataReceived);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Tears down the BLE foot pod: resets the row, then, if a service instance exists, disconnects
     * and closes it, unbinds and unregisters, and finally forgets the address here and on the
     * application.
     */
    private void disconnectBleFootpod() {
        mConnected = false;
        updateBleConnectionState(false, true);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
            try {
                unbindService(mServiceConnection);
                // Unbind and unregister throw when either was never done by this instance, so
                // errors are logged and ignored.
                unregisterReceiver(mGattUpdateReceiver);
            } catch (Exception ex) {
                Log.d("Error", "Unregister receviver");
            }
        }
        mDeviceAddress = null;
        ((VLCApplication) getApplicationContext()).setBleFootpodID(null);
    }

    /**
     * Heart rate counterpart of disconnectBleFootpod, using the heart rate service, connection and
     * receiver.
     */
    private void disconnectBleHeartRate() {
        mConnected = false;
        updateBleConnectionState(false, false);
        if (mBluetoothLeHeartRateService != null) {
            mBluetoothLeHeartRateService.disconnect();
            mBluetoothLeHeartRateService.close();
            try {
                unbindService(mHeartRateServiceConnection);
                unregisterReceiver(mGattUpdateReceiverHR);
            } catch (Exception ex) {
                Log.d("Error", "Unregister receviver");
            }
        }
        mDeviceAddressHeartRate = null;
        ((VLCApplication) getApplicationContext()).setBleHeartRateID(null);
    }

    /**
     * Shows a BLE sensor as connected with an OK signal and a placeholder value until data
     * arrives, and the first three characters of its address when one is known.
     */
    private void updateConnectedBleDeviceStatus(boolean isFoopod) {
        if (isFoopod) {
            tvFootpodSignal.setText("OK");
            tvFootpodStatus.setText("Yes");
            tvFootpodValue.setText("--");
            tvFootpodStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            ivDisconnectFP.setVisibility(View.VISIBLE);
            ivConnectFP.setVisibility(View.GONE);
            if (mDeviceAddress != null) {
                tvFootpodId.setText(mDeviceAddress.substring(0, 3) + "...");
            }
        } else {
            tvHeartRateSignal.setText("OK");
            tvHeartRateStatus.setText("Yes");
            tvHeartRateValue.setText("--");
            tvHeartRateStatus.setTextColor(getResources().getColor(android.R.color.holo_green_light));
            ivDisconnectHR.setVisibility(View.VISIBLE);
            ivConnectHR.setVisibility(View.GONE);
            if (mDeviceAddressHeartRate != null) {
                tvHeartRateID.setText(mDeviceAddressHeartRate.substring(0, 3) + "...");
            }
        }
    }

    /**
     * Besides resetting the row, this clears the remembered address on the activity and on the
     * application and asks the service to disconnect, so calling it makes the screen forget the
     * sensor.
     */
    private void updateDisconnectedBleDeviceStatus(boolean isFoopod) {
        if (isFoopod) {
            tvFootpodSignal.setText(R.string.deviceValueSmall);
            tvFootpodStatus.setText("No");
            tvFootpodStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            tvFootpodValue.setText(R.string.deviceValueSmall);
            ivDisconnectFP.setVisibility(View.GONE);
            tvCalibratedPace.setText(R.string.deviceValueSmall);
            tvFootpodId.setText(R.string.deviceValueSmall);
            ivConnectFP.setVisibility(View.VISIBLE);
            mDeviceAddress = null;
            ((VLCApplication) getApplicationContext()).setBleFootpodID(null);
            if (mBluetoothLeService != null) {
                mBluetoothLeService.disconnect();
            }
        } else {
            tvHeartRateID.setText(R.string.deviceValueSmall);
            tvHeartRateSignal.setText(R.string.deviceValueSmall);
            tvHeartRateStatus.setText("No");
            tvHeartRateStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            tvHeartRateValue.setText(R.string.deviceValueSmall);
            ivDisconnectHR.setVisibility(View.GONE);
            ivConnectHR.setVisibility(View.VISIBLE);
            mDeviceAddressHeartRate = null;
            ((VLCApplication) getApplicationContext()).setBleHeartRateID(null);
            if (mBluetoothLeHeartRateService != null) {
                mBluetoothLeHeartRateService.disconnect();
            }
        }
    }

    /**
     * The calibrated pace is computed from the colon text before the fraction is converted to
     * seconds. "0:0" becomes 0.0 × 60 = 0.0, cut to "0:00", which shows the blank label.
     */
    private void setPaceAndcalibratedPace(String bleFootPod) {
        String calibratedPace = objVideoFunctions.getCalibratedPace(bleFootPod);
        //Change the decimal value in place of seconds in pace
        String[] parts = bleFootPod.split(":");
        bleFootPod = parts[0] + ":" + String.format("%02d", Integer.parseInt(String.valueOf(Double.parseDouble("0." + parts[1]) * 60).split("\\.")[0]));

        if (!bleFootPod.equals("0:00")) {
            tvFootpodValue.setText(bleFootPod);
            tvCalibratedPace.setText(calibratedPace);
        } else {
            tvFootpodValue.setText(R.string.label_blank_value);
            tvCalibratedPace.setText(R.string.label_blank_value);
        }
    }

    /**
     * Releases ANT+ access for both sensors and resets both rows when switching to Bluetooth
     * Smart; the stored device numbers become 0, so nothing is restored on the next resume.
     */
    private void disconnectANTServices() {
        if (releaseHandle != null) {
            releaseHandle.close();
        }
        if (releaseHandleHr != null) {
            releaseHandleHr.close();
        }
        sdmPcc = null;
        ((VLCApplication) getApplicationContext()).setFootpodId(0);
        updateStatusAfterDisconnect(true);
        ivDisconnectFP.setVisibility(View.GONE);
        ivConnectFP.setVisibility(View.VISIBLE);
        tvCalibratedPace.setText(R.string.deviceValueSmall);
        hrPcc = null;
        ((VLCApplication) getApplicationContext()).setHeartRateId(0);
        updateStatusAfterDisconnect(false);
        ivDisconnectHR.setVisibility(View.GONE);
        ivConnectHR.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Switches networks and tears down the other one first. When the chosen network is
        // unsupported, the other radio is checked again, which fires this method once more for
        // that network.
        if (group == networkSwitch) {
            if (checkedId == R.id.btnBluetooth) {
                if (isBLESupported()) {
                    disconnectANTServices();
                    tvAntEnableStatus.setText("Yes");
                    setBluetoothVariables();
                } else {
                    btnAnt.setChecked(true);
                    /* Device is not BLE support*/
                    Utils.showAlertDialog(AntDeviceConnection.this, "Bluetooth Smart", "Bluetooth Smart is not supported on this device.").show();
                }
            } else if (checkedId == R.id.btnANT) {
                // ANT+ support is reported by the application object.
                if (((VLCApplication) getApplicationContext()).isDeviceANTSupport()) {
                    disconnectBleFootpod();
                    disconnectBleHeartRate();
                    setANTVariables();
                } else {
                    // Reverting fires this method for Bluetooth, which tears down ANT+ when BLE is
                    // supported; the preference is also written here directly.
                    btnBluetooth.setChecked(true);
                    appPrefs.getAppPrefs().edit().putBoolean("blouetoothSamrtConnected", true).commit();
                    /* Device is not ANT support*/
                    Utils.showAlertDialog(AntDeviceConnection.this, "ANT+", "ANT+ is not supported on this device.").show();
                }
            }
        }
    }

    /**
     * True only when the package manager reports the Bluetooth LE system feature.
     */
    private boolean isBLESupported() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onStop() {
        // Receivers registered in onResume are removed here. unregisterReceiver throws for a
        // receiver that is not registered, as when no address was saved, so each call is guarded.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception ex) {
            Log.d("Error", "Unregister Receiver");
        }
        try {
            unregisterReceiver(mGattUpdateReceiverHR);
        } catch (Exception ex) {
            Log.d("Error", "Unregister Receiver");
        }
        super.onStop();
    }
}
