// Stand-in for AChartEngine's ChartFactory: makes the chart view for a dataset and its renderer.
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

	private ChartFactory() {
	}

	/**
	 * @param format the java.util.Formatter pattern for the time labels; the stand-in draws none.
	 * @throws IllegalArgumentException when the dataset and renderer hold different numbers of series.
	 */
	public static GraphicalView getTimeChartView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer, String format) {
		if (dataset == null || renderer == null || dataset.getSeriesCount() != renderer.getSeriesRendererCount())
			throw new IllegalArgumentException("Dataset and renderer should be not null and have the same number of series");
		return new GraphicalView(context, dataset, renderer);
	}
}
