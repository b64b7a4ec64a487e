package smart.travel.notes.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

/**
 * ProgressDialog whose two texts under a horizontal bar are shown or hidden by the two View
 * visibility values given: the percentage and the "progress/max" numbers. Any value other than
 * View.VISIBLE (0), such as View.INVISIBLE (4), hides that text. The uploads (counted in bytes)
 * show both, the exports (counted in steps) show only the percentage.
 */
public class CustomProgressDialog extends ProgressDialog {

	public CustomProgressDialog(Context context, int percentVisibility, int numberVisibility) {
		super(context);
		if (percentVisibility != View.VISIBLE)
			setProgressPercentFormat(null);
		if (numberVisibility != View.VISIBLE)
			setProgressNumberFormat(null);
	}
}
