/*
 * Robolectric tests of AntDeviceConnection: connecting ANT+ and Bluetooth Smart foot pods and
 * heart-rate monitors, showing their readings, calibrating pace and choosing the network. Each
 * test first sets which radios the device offers through supports, builds the screen with start,
 * and drives it with click and confirm. These helpers drain the main looper, so posted UI updates
 * are visible to the text assertions that follow. Calibration and the network choice live in the
 * same VRSharedPrefs file that the test reads and writes directly.
 */
package com.cylalin.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cylalin.ble.BluetoothLeHeartRateService;
import com.cylalin.ble.BluetoothLeService;
import com.cylalin.ble.ScanningActivity;
import com.cylalin.segmented.CenteredRadioImageButton;
import com.cylalin.util.VRSharedPrefs;
import com.cylalin.util.VideoFunctions;
import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.SensorHealth;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.SensorLocation;
import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc.SensorUseState;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.outsideinteractive.cylalin.R;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AntDeviceConnectionTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * This is the same file the screen uses, so values written here before start are what the
	 * screen loads.
	 */
	private final SharedPreferences prefs = VRSharedPrefs.getSingleInstance(app).getAppPrefs();
	private ActivityController<AntDeviceConnection> controller;
	private AntDeviceConnection screen;

	@Test
	public void antFootPodAndHeartRateShowTheirDataUntilDisconnected() {
		supports(true, false);
		prefs.edit().putFloat("Calibration Value", 1.10f).commit();
		start();
		// With a sensor id of 0, the connect attempt ends in the adapter-missing toast instead of
		// a connection.
		AntPlusStrideSdmPcc.putSensorInRange(0);
		click(R.id.connectFootPod);
		assertEquals("ANT Adapter Not Available. Built-in ANT hardware or external adapter required.",
				ShadowToast.getTextOfLatestToast());

		AntPlusStrideSdmPcc.putSensorInRange(4321);
		click(R.id.connectFootPod);
		assertEquals("Yes", text(R.id.footpodStatus));
		assertEquals("4321", text(R.id.footpodId));
		AntPlusStrideSdmPcc.sendSensorStatus(SensorLocation.LACES, BatteryStatus.GOOD, SensorHealth.OK, SensorUseState.ACTIVE);
		assertEquals("OK", text(R.id.footpodSignal));
		AntPlusStrideSdmPcc.sendSpeed(new BigDecimal("3.1293"));// 8.57 min/mile
		assertEquals("8:34", text(R.id.footpodValue));
		// The calibrated value comes from the decimal pace: 8.57 × 1.10 × 60 is 565 seconds, or
		// 9:25. The plain pace of 8.57 minutes displays as 8:34.
		assertEquals("9:25", text(R.id.tvCalibratedValue));
		AntPlusStrideSdmPcc.sendSpeed(new BigDecimal("4.4704"));// 10 mph
		// 1609.344 / (4.4704×60) is exactly 6.00, and 6.00 × 1.1 × 60 = 396 seconds gives 6:36.
		assertEquals("6:00", text(R.id.footpodValue));
		assertEquals("6:36", text(R.id.tvCalibratedValue));
		AntPlusStrideSdmPcc.sendSpeed(BigDecimal.ZERO);
		// Zero speed takes getPace's branch for standing, 0.00, for both fields.
		assertEquals("0:00", text(R.id.footpodValue));
		assertEquals("0:00", text(R.id.tvCalibratedValue));

		AntPlusHeartRatePcc.putSensorInRange(77);
		click(R.id.connectHeartRate);
		assertEquals("Yes", text(R.id.heartRateStatus));
		assertEquals("77", text(R.id.heartRateID));
		AntPlusHeartRatePcc.sendHeartRate(142, AntPlusHeartRatePcc.DataState.LIVE_DATA);
		assertEquals("142", text(R.id.heartRateValue));
		assertEquals("OK", text(R.id.heartRateSignal));
		AntPlusHeartRatePcc.sendHeartRate(0, AntPlusHeartRatePcc.DataState.INITIAL_VALUE);
		// An initial-value reading shows 0:00 and a signal of --, unlike live data.
		assertEquals("0:00", text(R.id.heartRateValue));
		assertEquals("--", text(R.id.heartRateSignal));

		controller.pause().resume();// each resume asks again for the stored sensors
		click(R.id.disconnectFootPod);
		confirm();
		// Speed sent after the confirmed disconnect must leave every foot-pod field at -, while
		// the heart-rate monitor stays connected.
		AntPlusStrideSdmPcc.sendSpeed(new BigDecimal("3.1293"));
		assertEquals("No", text(R.id.footpodStatus));
		assertEquals("-", text(R.id.footpodId));
		assertEquals("-", text(R.id.footpodValue));
		assertEquals("-", text(R.id.footpodSignal));
		assertEquals("-", text(R.id.tvCalibratedValue));
		assertEquals("Yes", text(R.id.heartRateStatus));
		click(R.id.disconnectHeartRate);
		confirm();
		AntPlusHeartRatePcc.sendHeartRate(150, AntPlusHeartRatePcc.DataState.LIVE_DATA);
		assertEquals("No", text(R.id.heartRateStatus));
		assertEquals("-", text(R.id.heartRateValue));
	}

	@Test
	public void calibrationFollowsSeekBarAndButtonsAndIsKept() {
		supports(true, false);
		start();
		// The default calibration is 1.00. The assertions tie seek progress p to 0.50 + p/100, so
		// 75 is 1.25, 74 is 1.24 and 55 is 1.05. Plus and minus each move the value by 0.01.
		assertEquals("1.00", text(R.id.tvSeekValue));
		((SeekBar) screen.findViewById(R.id.seekBar)).setProgress(75);
		assertEquals("1.25", text(R.id.tvSeekValue));
		click(R.id.ivPlus);
		assertEquals("1.26", text(R.id.tvSeekValue));
		click(R.id.ivMinus);
		click(R.id.ivMinus);
		assertEquals("1.24", text(R.id.tvSeekValue));
		// Each change is stored at once, so the preference already holds 1.24 before the screen
		// closes.
		assertEquals(1.24f, prefs.getFloat("Calibration Value", 0), 0.0001f);

		// A full teardown and fresh start checks that the label and the seek bar are rebuilt from
		// the stored value.
		controller.pause().stop().destroy();
		start();
		assertEquals("1.24", text(R.id.tvSeekValue));
		assertEquals(74, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());

		// Written directly before the next start, 1.05 must put the bar at 55 and remain
		// unchanged.
		prefs.edit().putFloat("Calibration Value", 1.05f).commit();
		controller.pause().stop().destroy();
		start();
		assertEquals(55, ((SeekBar) screen.findViewById(R.id.seekBar)).getProgress());
		assertEquals(1.05f, prefs.getFloat("Calibration Value", 0), 0.0001f);
	}

	@Test
	public void networkSwitchOffersWhatTheDeviceSupports() {
		supports(true, true);
		start();
		assertEquals("ANT+", text(R.id.antEnable));
		click(R.id.btnBluetooth);
		assertEquals("Bluetooth Smart", text(R.id.antEnable));
		// Choosing Bluetooth Smart stores true under blouetoothSamrtConnected.
		assertTrue(prefs.getBoolean("blouetoothSamrtConnected", false));
		click(R.id.btnANT);
		assertEquals("ANT+", text(R.id.antEnable));

		supports(true, false);
		// With Bluetooth LE withdrawn, the Bluetooth button raises an alert and the ANT radio
		// button stays checked.
		click(R.id.btnBluetooth);
		assertAlert("Bluetooth Smart is not supported on this device.");
		assertTrue(((RadioButton) screen.findViewById(R.id.btnANT)).isChecked());

		supports(false, true);
		// The stored choice is reset to ANT+, so the switch to Bluetooth Smart at start comes only
		// from ANT+ being absent.
		prefs.edit().putBoolean("blouetoothSamrtConnected", false).commit();
		start();
		assertAlert("ANT+ is not supported on this device.");
		assertEquals("Bluetooth Smart", text(R.id.antEnable));
		assertTrue(((RadioButton) screen.findViewById(R.id.btnBluetooth)).isChecked());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void segmentButtonDrawsItsButtonImageInTheMiddle() {
		CenteredRadioImageButton button = new CenteredRadioImageButton(app, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.button, "@drawable/run_btn").build());
		button.layout(0, 0, 300, 100);
		Bitmap picture = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(picture));
		// The centre pixel of the 300x100 button must carry the run_btn drawable's colour, which
		// shows the image is drawn in the middle and not at the left edge.
		assertEquals(0xFF43A047, picture.getPixel(150, 50));
	}

	@Test
	public void bluetoothSmartSensorsShowPaceAndHeartRate() {
		supports(false, true);
		// Scan and connect permissions, an enabled adapter and the binders of both services let
		// the screen scan, bind and connect with no device present.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		// bindService for each service class then returns the binder of a service built here.
		bindable(BluetoothLeService.class, Robolectric.setupService(BluetoothLeService.class).onBind(null));
		bindable(BluetoothLeHeartRateService.class, Robolectric.setupService(BluetoothLeHeartRateService.class).onBind(null));
		// The screen starts in Bluetooth Smart mode.
		prefs.edit().putBoolean("blouetoothSamrtConnected", true).commit();
		start();

		BluetoothGatt footPod = choose(adapter, R.id.connectFootPod, "00:11:22:33:44:55", 0x2A53);
		assertEquals("Yes", text(R.id.footpodStatus));
		assertEquals("OK", text(R.id.footpodSignal));
		// Only the first two characters of the address are shown, followed by three dots.
		assertEquals("00:...", text(R.id.footpodId));
		// This is the Running Speed and Cadence layout: a flags byte, the speed as little-endian
		// 0x0300 in units of 1/256 m/s, then cadence 0x50. No calibration is stored in this test,
		// so the 1.0 default keeps the calibrated pace at 8:56.
		measure(footPod, 0x00, 0x00, 0x03, 0x50);// 768/256 = 3 m/s, 8.94 min/mile
		assertEquals("8:56", text(R.id.footpodValue));
		assertEquals("8:56", text(R.id.tvCalibratedValue));

		BluetoothGatt monitor = choose(adapter, R.id.connectHeartRate, "AA:BB:CC:DD:EE:FF", 0x2A37);
		assertEquals("Yes", text(R.id.heartRateStatus));
		assertEquals("AA:...", text(R.id.heartRateID));
		// In a Heart Rate Measurement, a clear bit 0 in the flags means one byte of beats per
		// minute, here 72.
		measure(monitor, 0x00, 72);
		assertEquals("72", text(R.id.heartRateValue));
		// A set bit 0 means a 16-bit little-endian value, so 0x012C reads as 300.
		measure(monitor, 0x01, 0x2C, 0x01);
		assertEquals("300", text(R.id.heartRateValue));
	}

	@Test
	public void whatsThisExplainsCalibration() {
		supports(true, false);
		start();
		click(R.id.ivWhatsThis);
		assertEquals("Calibration", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void paceIsPerMileOrKmAndCalibrated() {
		VideoFunctions perKm = new VideoFunctions(app, 0);
		// 1000 / (2.5×60) = 6.666…, rounded half up to two places.
		assertEquals("6.67", perKm.getPace(new BigDecimal("2.5")).toString());
		perKm.saveCalibratedValue(0.9f);
		// 6.67 × 0.9 × 60 = 360.18 seconds, which truncates to 360, or 6:00.
		assertEquals("6:00", perKm.getCalibratedPace("6:67"));
	}

	private void supports(boolean ant, boolean ble) {
		PackageInfo radio = new PackageInfo();
		// An installed package with this name marks ANT+ as supported, and removing it withdraws
		// ANT+.
		radio.packageName = "com.dsi.ant.service.socket";
		if (ant) {
			shadowOf(app.getPackageManager()).installPackage(radio);
		} else {
			shadowOf(app.getPackageManager()).removePackage(radio.packageName);
		}
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
	}

	private void start() {
		// setup runs create, start, resume and visible in that order.
		controller = Robolectric.buildActivity(AntDeviceConnection.class).setup();
		screen = controller.get();
		idle();
	}

	private void bindable(Class<?> service, IBinder binder) {
		// Binding an intent for this service class is then answered with the given binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service),
				new ComponentName(app, service), binder);
	}

	/* Scans, picks the device and lets it connect offering the measurement characteristic */
	private BluetoothGatt choose(BluetoothAdapter adapter, int connectButton, String address, int measurement) {
		click(connectButton);
		// The connect click starts a scanning activity for a result, and the same intent is used
		// again to build it.
		Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
		ActivityController<ScanningActivity> scanner = Robolectric.buildActivity(ScanningActivity.class, scan).setup();
		ScanningActivity scanning = scanner.get();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// The adapter holds one LE scan callback. Reporting the device to it fills the list, whose
		// first row is then tapped.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
		shadowOf(scanning.getListView()).performItemClick(0);
		scanner.pause().stop().destroy();
		// Pausing before the result arrives and resuming afterwards mimics returning from the
		// scanning screen.
		controller.pause();
		shadowOf(screen).receiveResult(scan, shadowOf(scanning).getResultCode(), shadowOf(scanning).getResultIntent());
		controller.resume();
		idle();
		// This is the first GATT connection the screen opened to the chosen device.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The 16-bit characteristic number is expanded with the Bluetooth base UUID, so 0x2A53
		// gives 00002a53-0000-1000-8000-00805f9b34fb. The service UUID is random.
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(
				"%08x-0000-1000-8000-00805f9b34fb", measurement)), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
		shadowOf(gatt).addDiscoverableService(service);
		// Reports a successful connection as a real device would, then drains the looper.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		idle();
		return gatt;
	}

	private void measure(BluetoothGatt gatt, int... bytes) {
		// The characteristic comes from the first service, the one that choose added.
		BluetoothGattCharacteristic characteristic = gatt.getServices().get(0).getCharacteristics().get(0);
		byte[] value = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Ints above 127, such as 0xAA, wrap to negative bytes with the same bit pattern.
			value[i] = (byte) bytes[i];
		}
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
		idle();
	}

	private void confirm() {
		// Presses the positive button of the most recent dialog, the disconnect confirmation.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void assertAlert(String message) {
		assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private void click(int id) {
		// Every UI action is followed by draining the main looper, so posted updates land before
		// the assertions.
		screen.findViewById(id).performClick();
		idle();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void idle() {
		// Runs the tasks pending on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
