// Stand-in for AChartEngine's SeriesSelection: the series and point picked on a chart.
package org.achartengine.model;

public class SeriesSelection {

	private final int mSeriesIndex;
	private final int mPointIndex;

	public SeriesSelection(int seriesIndex, int pointIndex) {
		mSeriesIndex = seriesIndex;
		mPointIndex = pointIndex;
	}

	public int getSeriesIndex() {
		return mSeriesIndex;
	}

	public int getPointIndex() {
		return mPointIndex;
	}
}
