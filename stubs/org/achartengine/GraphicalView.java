// Stand-in for AChartEngine's GraphicalView: keeps its dataset and renderer; draws nothing.
package org.achartengine;

import android.content.Context;
import android.view.View;

import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset mDataset;
	private final XYMultipleSeriesRenderer mRenderer;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		mDataset = dataset;
		mRenderer = renderer;
	}

	public XYMultipleSeriesDataset getDataset() {
		return mDataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return mRenderer;
	}

	/** Asks for a redraw; safe from any thread. */
	public void repaint() {
		postInvalidate();
	}

	/** Null: nothing is drawn, so no point lies under a touch. */
	public SeriesSelection getCurrentSeriesAndPoint() {
		return null;
	}
}
