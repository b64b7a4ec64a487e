// Stand-in for AChartEngine's BasicStroke: how a series line is stroked.
package org.achartengine.renderer;

import android.graphics.Paint;

public class BasicStroke {

	/** Short dashes with long gaps. */
	public static final BasicStroke DOTTED = new BasicStroke(Paint.Cap.ROUND, Paint.Join.ROUND, 5, new float[] { 2, 10 }, 0);

	private final Paint.Cap mCap;
	private final Paint.Join mJoin;
	private final float mMiter;
	private final float[] mIntervals;
	private final float mPhase;

	/**
	 * @param intervals dash on/off lengths, null for a solid line.
	 */
	public BasicStroke(Paint.Cap cap, Paint.Join join, float miter, float[] intervals, float phase) {
		mCap = cap;
		mJoin = join;
		mMiter = miter;
		mIntervals = intervals;
		mPhase = phase;
	}

	public Paint.Cap getCap() {
		return mCap;
	}

	public Paint.Join getJoin() {
		return mJoin;
	}

	public float getMiter() {
		return mMiter;
	}

	public float[] getIntervals() {
		return mIntervals;
	}

	public float getPhase() {
		return mPhase;
	}
}
