package com.cylalin.util;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Turns the speed a foot pod measures into the pace shown to the runner, in
 * minutes per mile or per km, and applies the saved calibration to it.
 */
public class VideoFunctions {

	private static final BigDecimal SIXTY = new BigDecimal(60);
	private Context context;
	/**
	 * 1 means per mile; any other value means per km.
	 */
	private int isMile;

	public VideoFunctions(Context context, int isMile) {
		this.context = context;
		this.isMile = isMile;
	}

	/**
	 * Pace in decimal minutes (8.50 is 8:30) per mile, or per km, of a speed in
	 * m/s; 0.00 when standing.
	 */
	public BigDecimal getPace(BigDecimal speed) {
		if (speed.signum() == 0) {
			// Scale 2, so it prints as "0.00" like other paces.
			return BigDecimal.ZERO.setScale(2);
		}
		BigDecimal metres = new BigDecimal(isMile == 1 ? "1609.344" : "1000");
		// At 4.4704 m/s: 1609.344 / (4.4704 × 60) = 6.00 minutes per mile.
		return metres.divide(speed.multiply(SIXTY), 2, RoundingMode.HALF_UP);
	}

	/**
	 * The pace ("8:50", decimal minutes after the colon) times the saved
	 * calibration value, as minutes:seconds.
	 */
	public String getCalibratedPace(String pace) {
		float calibration = VRSharedPrefs.getSingleInstance(context)
				.getAppPrefs().getFloat("Calibration Value", 1.0f);
		// "8:50" reads as 8.50 minutes. With calibration 1.10: 8.50 × 1.10 × 60 = 561 s, giving
		// "9:21". Float.toString keeps 1.1 from carrying float noise, and intValue drops the
		// fraction of a second.
		int seconds = new BigDecimal(pace.replace(":", "."))
				.multiply(new BigDecimal(Float.toString(calibration)))
				.multiply(SIXTY).intValue();
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public void saveCalibratedValue(float value) {
		VRSharedPrefs.getSingleInstance(context).getAppPrefs().edit()
				.putFloat("Calibration Value", value).commit();
	}
}
