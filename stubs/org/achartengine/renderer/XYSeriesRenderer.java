// Stand-in for AChartEngine's XYSeriesRenderer: keeps how one series is drawn (colour, fills, stroke).
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {

	private int mColor = 0xff0000ff;
	private PointStyle mPointStyle = PointStyle.POINT;
	private float mLineWidth = 1;
	private boolean mDisplayChartValues = false;
	private float mChartValuesTextSize = 10;
	private final List<FillOutsideLine> mFillOutsideLines = new ArrayList<FillOutsideLine>();
	private BasicStroke mStroke;

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setPointStyle(PointStyle pointStyle) {
		mPointStyle = pointStyle;
	}

	public PointStyle getPointStyle() {
		return mPointStyle;
	}

	public void setLineWidth(float lineWidth) {
		mLineWidth = lineWidth;
	}

	public float getLineWidth() {
		return mLineWidth;
	}

	public void setDisplayChartValues(boolean display) {
		mDisplayChartValues = display;
	}

	public boolean isDisplayChartValues() {
		return mDisplayChartValues;
	}

	public void setChartValuesTextSize(float textSize) {
		mChartValuesTextSize = textSize;
	}

	public float getChartValuesTextSize() {
		return mChartValuesTextSize;
	}

	public void addFillOutsideLine(FillOutsideLine fill) {
		mFillOutsideLines.add(fill);
	}

	public FillOutsideLine[] getFillOutsideLine() {
		return mFillOutsideLines.toArray(new FillOutsideLine[mFillOutsideLines.size()]);
	}

	public void setStroke(BasicStroke stroke) {
		mStroke = stroke;
	}

	public BasicStroke getStroke() {
		return mStroke;
	}

	/** A fill between the series line and a bound of the chart. */
	public static class FillOutsideLine {

		/**
		 * Only BOUNDS_ALL is defined in this stub, while AChartEngine's Type also has other fill
		 * kinds, such as filling only below or only above the line.
		 */
		public enum Type {
			/** The whole area between the line and the chart's bottom. */
			BOUNDS_ALL
		}

		private final Type mType;
		private int mColor = 0x7d0000ff;

		public FillOutsideLine(Type type) {
			mType = type;
		}

		public Type getType() {
			return mType;
		}

		public void setColor(int color) {
			mColor = color;
		}

		public int getColor() {
			return mColor;
		}
	}
}
