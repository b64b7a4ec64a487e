// Stand-in for AChartEngine's TimeSeries: a named series of (time, value) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {

	private final String mTitle;
	private final List<Double> mX = new ArrayList<Double>();
	private final List<Double> mY = new ArrayList<Double>();

	public TimeSeries(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	/** Adds a point whose x is the time in milliseconds. */
	public synchronized void add(Date x, double y) {
		mX.add((double) x.getTime());
		mY.add(y);
	}

	public synchronized void clear() {
		mX.clear();
		mY.clear();
	}

	public synchronized int getItemCount() {
		return mX.size();
	}

	public synchronized double getX(int index) {
		return mX.get(index);
	}

	public synchronized double getY(int index) {
		return mY.get(index);
	}
}
