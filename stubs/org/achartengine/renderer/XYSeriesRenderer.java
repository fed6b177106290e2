// Stand-in for AChartEngine (org.achartengine): how one series is drawn.
package org.achartengine.renderer;

import java.text.NumberFormat;

public class XYSeriesRenderer {

	private int color;
	private boolean displayChartValues;
	private float chartValuesTextSize = 10;
	private NumberFormat chartValuesFormat = NumberFormat.getNumberInstance();

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setDisplayChartValues(boolean display) {
		displayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return displayChartValues;
	}

	public void setChartValuesTextSize(float textSize) {
		chartValuesTextSize = textSize;
	}

	public float getChartValuesTextSize() {
		return chartValuesTextSize;
	}

	public void setChartValuesFormat(NumberFormat format) {
		chartValuesFormat = format;
	}

	public NumberFormat getChartValuesFormat() {
		return chartValuesFormat;
	}

	/**
	 * Spacing and line width are ignored here, though AChartEngine applies them.
	 */
	public void setChartValuesSpacing(float spacing) {
	}

	public void setLineWidth(float lineWidth) {
	}
}
