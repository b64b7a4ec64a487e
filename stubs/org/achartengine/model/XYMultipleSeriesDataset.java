// Stand-in for AChartEngine's XYMultipleSeriesDataset: the series a chart shows, in order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	private final List<TimeSeries> mSeries = new ArrayList<TimeSeries>();

	public synchronized void addSeries(int index, TimeSeries series) {
		mSeries.add(index, series);
	}

	public synchronized int getSeriesCount() {
		return mSeries.size();
	}

	public synchronized TimeSeries getSeriesAt(int index) {
		return mSeries.get(index);
	}
}
