// Stand-in for AChartEngine (org.achartengine): the bar chart types.
package org.achartengine.chart;

public class BarChart {

	public enum Type {
		DEFAULT
	}
}
