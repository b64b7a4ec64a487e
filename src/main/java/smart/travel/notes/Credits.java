/*
 * Shows the credits screen: an icons credit label, and the map credits label followed by the
 * open-source license text supplied by Google Play services. A background image chosen by screen
 * width is decoded and attached in onResume, then detached and recycled in onStop, so the large
 * bitmap is held only while the screen is visible. The up button closes the screen.
 */
package smart.travel.notes;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesUtil;

import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class Credits extends ActionBarActivity {

	private LinearLayout mBackground = null;
	private Bitmap mBackgroundBitmap = null;
	private Drawable mBackgroundDrawable = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits_layout);

		mBackground = (LinearLayout) findViewById(R.id.backgroundLayout);

		getWidgetsRefs();
	}

	@Override
	public void onResume() {
		super.onResume();
		setBackground();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unloadBackground();
	}

	
	private void getWidgetsRefs() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		TextView iconsTv = (TextView) findViewById(R.id.iconCredits);
		TextView gmapTv = (TextView) findViewById(R.id.gmapCredits);

		String text = getResources().getString(R.string.icons_label) + " ";
		iconsTv.setText(text);

		// The license text is read at run time from Google Play services and appended after the
		// map credits label.
		text = getResources().getString(R.string.gmaps_credits_label) + " " 
				+ GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(getApplicationContext());

		gmapTv.setText(text);
	}	
	
	
	/**
	 * set the background image
	 */
	private void setBackground() {		
		//a seconda della larghezza dello schermo (in px), scelgo l'imagine di background
		int width = getWindowManager().getDefaultDisplay().getWidth();
		getWindowManager().getDefaultDisplay().getHeight();
		// Width buckets pick the image: under 480 px uses the 320 image, 480 to 719 the 480 image,
		// 720 and above the 720 image; a 600 px wide screen gets background2_480.
		if (width < 480) {
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background2_320);
		}
		else if (width < 720) {
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background2_480);
		}
		else {
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background2_720);
		}
  		
		mBackgroundDrawable = new BitmapDrawable(getResources(), mBackgroundBitmap);
  		mBackground.setBackgroundDrawable(mBackgroundDrawable);
    }
	
	
    /**
     * remove the background and recycle its Bitmap to release memory.
     * Called in onStop()
     */
    private void unloadBackground() {
    	// Detaching the drawable before recycling below keeps the view from drawing a recycled
    	// bitmap; the next onResume decodes a new one.
    	if (mBackground != null) {
    		// Remove the background.
    		mBackground.setBackgroundDrawable(null);
    	}
		if (mBackgroundBitmap != null) {
    		// Remove bitmap from memory
			mBackgroundBitmap.recycle();
    	}
		mBackgroundDrawable = null;
    }	

	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
            	finish();
                break;
           
            default:
                break;
        }
        return true;
    }
}
