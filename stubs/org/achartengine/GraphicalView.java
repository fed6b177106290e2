// Stand-in for AChartEngine (org.achartengine): the view of a chart;
// it holds the dataset and renderer it is given and draws the bars and their labels.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.Map;

public class GraphicalView extends View {

	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;

	/**
	 * AChartEngine builds this view around a chart object, while this one takes the dataset and
	 * renderer and draws them itself.
	 */
	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	/**
	 * Draws only the axes, evenly spaced y labels, the x text labels and the bars with their
	 * optional values. Legend, grid, titles, background and margins are left out, though
	 * AChartEngine's chart draws them.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		float textSize = renderer.getLabelsTextSize();
		float left = textSize * 3;
		float right = getWidth() - textSize;
		float top = textSize;
		float bottom = getHeight() - textSize * 2;
		double xMin = renderer.getXAxisMin();
		double yMin = renderer.getYAxisMin();
		float xScale = (float) ((right - left) / (renderer.getXAxisMax() - xMin));
		float yScale = (float) ((bottom - top) / (renderer.getYAxisMax() - yMin));

		paint.setColor(renderer.getAxesColor());
		canvas.drawLine(left, top, left, bottom, paint);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// y labels, evenly spread over the y range
		paint.setColor(renderer.getLabelsColor());
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.RIGHT);
		int yLabels = renderer.getYLabels();
		for (int i = 0; i <= yLabels && yLabels > 0; i++) {
			double value = yMin + (renderer.getYAxisMax() - yMin) * i / yLabels;
			canvas.drawText(renderer.getLabelFormat().format(value), left - textSize / 2,
					bottom - (float) (value - yMin) * yScale, paint);
		}

		canvas.save();
		canvas.clipRect(left, 0, right, getHeight());
		paint.setTextAlign(Paint.Align.CENTER);
		for (Map.Entry<Double, String> label : renderer.getXTextLabels().entrySet()) {
			canvas.drawText(label.getValue(), left + (float) (label.getKey() - xMin) * xScale,
					getHeight() - textSize / 2, paint);
		}

		// the bars, with their values above them
		float halfBar = renderer.getBarWidth() / 2;
		for (int i = 0; i < dataset.getSeriesCount() && i < renderer.getSeriesRendererCount(); i++) {
			XYSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(i);
			paint.setTextSize(seriesRenderer.getChartValuesTextSize());
			for (int j = 0; j < series.getItemCount(); j++) {
				float x = left + (float) (series.getX(j) - xMin) * xScale;
				float y = bottom - (float) (series.getY(j) - yMin) * yScale;
				paint.setColor(seriesRenderer.getColor());
				canvas.drawRect(x - halfBar, y, x + halfBar, bottom, paint);
				if (seriesRenderer.isDisplayChartValues()) {
					paint.setColor(renderer.getLabelsColor());
					canvas.drawText(seriesRenderer.getChartValuesFormat().format(series.getY(j)), x, y - 5, paint);
				}
			}
		}
		canvas.restore();
	}
}
