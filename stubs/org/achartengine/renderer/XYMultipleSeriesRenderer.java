// Stand-in for AChartEngine's XYMultipleSeriesRenderer: keeps the series renderers and each scale's ranges.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the series renderers, the axis ranges and limits, and each Y scale's title and label colour.
 * The stand-in chart draws nothing, so pure styling (text sizes, paddings, alignments, grid, zoom
 * buttons, margins, background) is not kept.
 */
public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	private double mXAxisMin = Double.MAX_VALUE;
	private double mXAxisMax = -Double.MAX_VALUE;
	private final double[] mYAxisMin;
	private final double[] mYAxisMax;
	private final String[] mYTitle;
	private final int[] mYLabelsColor;
	private double[] mPanLimits;
	private double[] mZoomLimits;

	/**
	 * @param scaleNumber how many Y scales the chart has.
	 */
	public XYMultipleSeriesRenderer(int scaleNumber) {
		mYAxisMin = new double[scaleNumber];
		mYAxisMax = new double[scaleNumber];
		mYTitle = new String[scaleNumber];
		mYLabelsColor = new int[scaleNumber];
		for (int i = 0; i < scaleNumber; i++) {
			mYAxisMin[i] = Double.MAX_VALUE;
			mYAxisMax[i] = -Double.MAX_VALUE;
			mYTitle[i] = "";
		}
	}

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		mRenderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return mRenderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return mRenderers.get(index);
	}

	public void setXAxisMin(double min) {
		mXAxisMin = min;
	}

	public double getXAxisMin() {
		return mXAxisMin;
	}

	public void setXAxisMax(double max) {
		mXAxisMax = max;
	}

	public double getXAxisMax() {
		return mXAxisMax;
	}

	/** Sets the minimum of Y scale 0. */
	public void setYAxisMin(double min) {
		mYAxisMin[0] = min;
	}

	public double getYAxisMin(int scale) {
		return mYAxisMin[scale];
	}

	public void setYAxisMax(double max, int scale) {
		mYAxisMax[scale] = max;
	}

	public double getYAxisMax(int scale) {
		return mYAxisMax[scale];
	}

	public void setYTitle(String title, int scale) {
		mYTitle[scale] = title;
	}

	public String getYTitle(int scale) {
		return mYTitle[scale];
	}

	public void setYLabelsColor(int scale, int color) {
		mYLabelsColor[scale] = color;
	}

	public int getYLabelsColor(int scale) {
		return mYLabelsColor[scale];
	}

	/** {xMin, xMax, yMin, yMax} that panning stays within. */
	public void setPanLimits(double[] panLimits) {
		mPanLimits = panLimits;
	}

	public double[] getPanLimits() {
		return mPanLimits;
	}

	/** {xMin, xMax, yMin, yMax} that zooming stays within. */
	public void setZoomLimits(double[] zoomLimits) {
		mZoomLimits = zoomLimits;
	}

	public double[] getZoomLimits() {
		return mZoomLimits;
	}

	public void setShowLabels(boolean showLabels) {
	}

	public void setLabelsColor(int color) {
	}

	public void setLabelsTextSize(float textSize) {
	}

	public void setXRoundedLabels(boolean rounded) {
	}

	public void setXLabels(int xLabels) {
	}

	public void setYLabels(int yLabels) {
	}

	public void setYAxisAlign(Paint.Align align, int scale) {
	}

	public void setYLabelsAlign(Paint.Align align, int scale) {
	}

	public void setYLabelsVerticalPadding(float padding) {
	}

	public void setYLabelsPadding(float padding) {
	}

	public void setXLabelsAngle(float angle) {
	}

	public void setXLabelsPadding(float padding) {
	}

	public void setShowGrid(boolean showGrid) {
	}

	public void setGridColor(int color) {
	}

	public void setZoomEnabled(boolean enabled) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setZoomRate(float rate) {
	}

	public void setPanEnabled(boolean enabledX, boolean enabledY) {
	}

	public void setShowLegend(boolean showLegend) {
	}

	public void setMargins(int[] margins) {
	}

	public void setApplyBackgroundColor(boolean apply) {
	}

	public void setBackgroundColor(int color) {
	}

	public void setMarginsColor(int color) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setSelectableBuffer(int buffer) {
	}
}
