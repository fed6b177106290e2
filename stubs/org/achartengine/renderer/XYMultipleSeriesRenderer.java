// Stand-in for AChartEngine (org.achartengine): how a chart is drawn:
// axes, labels, ranges and the renderers of its series. Setters for what is not drawn do nothing.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

	private List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();
	private Map<Double, String> xTextLabels = new TreeMap<Double, String>();
	private NumberFormat labelFormat = NumberFormat.getNumberInstance();
	private int axesColor;
	private int labelsColor;
	private float labelsTextSize = 10;
	private float barWidth = 10;
	/**
	 * Axis ranges default to 0 to 1 and are never fitted to the data, unlike AChartEngine, which
	 * takes unset bounds from the series.
	 */
	private double xAxisMin, xAxisMax = 1, yAxisMin, yAxisMax = 1;
	private int yLabels = 5;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public void addXTextLabel(double x, String text) {
		xTextLabels.put(x, text);
	}

	public Map<Double, String> getXTextLabels() {
		return xTextLabels;
	}

	public void setLabelFormat(NumberFormat format) {
		labelFormat = format;
	}

	public NumberFormat getLabelFormat() {
		return labelFormat;
	}

	public void setAxesColor(int color) {
		axesColor = color;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	public void setLabelsTextSize(float textSize) {
		labelsTextSize = textSize;
	}

	public float getLabelsTextSize() {
		return labelsTextSize;
	}

	public void setBarWidth(float width) {
		barWidth = width;
	}

	public float getBarWidth() {
		return barWidth;
	}

	public void setXAxisMin(double min) {
		xAxisMin = min;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double max) {
		xAxisMax = max;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double min) {
		yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	/**
	 * This setter and every one below it keep nothing. Zoom, pan, legend, grid, bar spacing,
	 * background, margins, text sizes, x label count and y label colour and alignment therefore
	 * have no effect here, whereas AChartEngine stores these settings and uses them when drawing.
	 */
	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setShowGridX(boolean showGrid) {
	}

	public void setShowGridY(boolean showGrid) {
	}

	public void setBarSpacing(double spacing) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setBackgroundColor(int color) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setMarginsColor(int color) {
	}

	public void setLegendTextSize(float textSize) {
	}

	public void setAxisTitleTextSize(float textSize) {
	}

	public void setChartTitleTextSize(float textSize) {
	}

	public void setXLabels(int xLabels) {
	}

	public void setXLabelsColor(int color) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setYLabelsPadding(float padding) {
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setZoomEnabled(boolean enabledX, boolean enabledY) {
	}
}
