// Stand-in for AChartEngine (org.achartengine): a series of values, one a category.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class CategorySeries {

	private List<Double> values = new ArrayList<Double>();

	public CategorySeries(String title) {
	}

	public void add(String category, double value) {
		// This stub drops the category, unlike AChartEngine, which keeps it.
		values.add(value);
	}

	/*
	 * The values as points at x = 1, 2, 3 ...
	 */
	public XYSeries toXYSeries() {
		XYSeries series = new XYSeries();
		for (int i = 0; i < values.size(); i++) {
			series.add(i + 1, values.get(i));
		}
		return series;
	}
}
