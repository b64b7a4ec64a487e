/*
 * Entry screen of the app. On creation it opens the database, binds the Google Play in-app billing
 * service, touches the app and export folders through Utils, clears the temp folder in the
 * background, wires four buttons to their activities, and asks for Google Maps if it is missing.
 * Once billing connects, getPurchases fetches owned items off the UI thread and marks newly owned
 * features as purchased in the database. The background bitmap is decoded for the screen width in
 * onResume and released in onStop, and billing is unbound in onDestroy.
 */
package smart.trial.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smart.travel.notes.AppInfo;
import smart.travel.notes.NewTravel;
import smart.travel.notes.Options;
import smart.travel.notes.TravelsManager;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;

public class Start extends ActionBarActivity 
{
	
	/**
	 * rappresentazione dell'interfaccia che permette di comunicare con
	 * il servizio offerto da GooglePlay e utilizzata per la richiesta di autorizzazione
	 * di pagamento di in-app items
	 */
	private IInAppBillingService mInAppBillingService;
	
	/**
	 * Singleton from DbManager.getInstance. It is opened in onCreate and later read and written by
	 * the purchase task.
	 */
	private DbManager mDbManager;
	
	
	private Button mNewTravelBtn;
	private Button mTravelManBtn;
	private Button mOptions;
	private Button mAbout;
	
	
	
	private LinearLayout mBackground;
	/**
	 * Kept in its own field so unloadBackground can recycle it; mBackgroundDrawable wraps this
	 * same bitmap.
	 */
	private Bitmap mBackgroundBitmap;
	private Drawable mBackgroundDrawable;
	
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must come before the findViewById calls, which find nothing until the layout is set.
		setContentView(R.layout.start_layout);
		ActionBar actionBar = getSupportActionBar();
		actionBar.hide();
		
		
		// bind con il layout raffigurante il background
		mBackground  = (LinearLayout) findViewById(R.id.backgroundLayout);
		
		
		mDbManager = DbManager.getInstance(getApplicationContext());
		// The database is opened before binding because the connection callback runs getPurchases,
		// whose result handler reads and updates purchase status in it.
		mDbManager.openDb();
		// binding con il servizio di in-app billing
		bindInAppBillingService();
		
		
		// The return values are ignored, so these calls are made only for what they do before the
		// cleanup task and other screens use the folders.
		Utils.getAppDir();
		Utils.getExportDir();
		
		
		// rimozione file temporanei
		new ClearTempDirTask().execute();
			
		
		// buttons 
		
		mNewTravelBtn  = (Button) findViewById(R.id.newTravelBtn);
		mTravelManBtn  = (Button) findViewById(R.id.travelManBtn);
		mOptions       = (Button) findViewById(R.id.optionsBtn);
		mAbout         = (Button) findViewById(R.id.aboutBtn);
		
		
		
		// setting del listener 
		
		mNewTravelBtn.setOnClickListener(mOnClickListener);
		mTravelManBtn.setOnClickListener(mOnClickListener);
		mOptions.setOnClickListener(mOnClickListener);
		mAbout.setOnClickListener(mOnClickListener);
		
		
		// If Maps is missing, a dialog that cannot be cancelled appears. Its OK button opens the
		// store and closes this screen.
		if(!isGoogleMapsInstalled()) showMapsAlert();
		
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// associazione di un'immagine di Background
		setBackground();
		
	}
	
	
	@Override
    protected void onPause() 
	{ 
        super.onPause(); 
    }
	
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		// Pairs with setBackground in onResume, so the bitmap is decoded again each time the
		// screen comes back into view.
		unloadBackground();
		
		Log.d("Start", "onStop()");
	}

	
	@Override
	public void onDestroy() {
		// Unbinding depends on the proxy field. It is skipped when binding never happened, or when
		// onServiceDisconnected has set the field to null.
		if (mInAppBillingService != null) {
			unbindService(mServiceConn);
		}
		super.onDestroy();

	}
	
	
	
	
	
	
	//RIMOZIONE DEI FILE TEMPORANEI
	private class ClearTempDirTask extends AsyncTask<Void, Void, Void>
	{

		/**
		 * Runs off the UI thread because deleting a folder tree can be slow. If the folder does
		 * not exist, nothing happens.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			// rimuovo file temporanei situati in AppDir/temp
	        File tempPath = new File(Utils.getAppDir(), Constants.TEMP_DIR);
	        
	        if(tempPath.exists())
	        {
	        	Utils.deleteDirRecursively(tempPath);
	        }
			
			return null;
		}
		
	}
	
	
	// -- LISTENER ASSOCIATA AL BIND DEL SERVIZIO DI IN-APP BILLING
	private ServiceConnection mServiceConn = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
			Log.d("ServiceConnection", "onServiceDisconnected()");
			// Clearing the proxy makes a later getPurchases return a null bundle, which is logged
			// as an error, instead of calling a dead binder.
			mInAppBillingService = null;
			
		}


		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			
			Log.d("ServiceConnection", "onServiceConnected()");
			
			// An existing proxy is kept if the service connects again; after a disconnect the
			// field is null, so a new proxy is built.
			if(mInAppBillingService == null)
			{
				mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
			}
			
			// recupero l'elenco di eventuali in_app item acquistati
			getPurchases();
			
		}
		
	};
	
	
	
	private void bindInAppBillingService()
	{
		// setPackage limits the bind to the Play Store app; Android requires explicit service
		// intents for binding.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		
		
		// An empty result means no Play Store service is installed, so no bind happens. The proxy
		// then stays null and onDestroy skips the unbind.
		List<ResolveInfo> ri = getPackageManager().queryIntentServices(serviceIntent, 0);
		if(ri == null || ri.isEmpty())
		{
			Log.d("Start", "bindInAppBillingService()--> GOOGLE PLAY NON E' INSTALLATO SUL DEVICE!");	
		}
		else 
		{
			Log.d("Start", "bindInAppBillingService()--> effettuo il binding del servizio di in-app billing");
			// Binding is asynchronous: the proxy arrives later through
			// mServiceConn.onServiceConnected, which then starts getPurchases.
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		
	}
	
	
	
	private void getPurchases()
	{
		// The remote call runs in doInBackground; the database updates run in onPostExecute on the
		// UI thread.
		new AsyncTask<Void, Void, Bundle>()
		{

			@Override
			protected Bundle doInBackground(Void... params) 
			{
				
				Bundle purchasedIntentBundle = null;
				try 
				{
					if(mInAppBillingService != null)
					{
						// Asks for one-time "inapp" items. The null continuation token requests
						// the first batch of owned items.
						purchasedIntentBundle = mInAppBillingService.getPurchases(3, getPackageName(), "inapp", null);
					}
				} 
				catch (RemoteException e) 
				{
					// On a RemoteException the bundle stays null, and onPostExecute logs an error.
					e.printStackTrace();
				}
				
				return purchasedIntentBundle;
			}
			
			@Override
			protected void onPostExecute(Bundle purchasedIntentBundle) 
			{
				super.onPostExecute(purchasedIntentBundle);
				
				
				if(purchasedIntentBundle == null)
				{
					Log.d("AsyncTask", "onPostExecute()--> si è verificato un errore");
				}
				else
				{	
					// verifico che la sessione di acquisti sia andata a buon fine
					try 
					{
						// A RESPONSE_CODE of 0 is handled as success, as the log below names it;
						// any other value only logs an error.
						int response = purchasedIntentBundle.getInt("RESPONSE_CODE");
						
						
						Log.d("AsyncTask", "onPostExecute()--> response code: " + response);
						
						switch(response)
						{
							case 0 :
								Log.d("AsyncTask", "onPostExecute()--> BILLING_RESPONSE_RESULT_OK");
								
								
								// BILLING_RESPONSE_OK
								
								// controllo stato risorse
								boolean removeAdsPurchasedItem = mDbManager.getPurchasedItemStatusByProductID(Constants.REMOVE_ADS);
								// The current flags are read once before the loop, and a feature
								// already marked true is not written again.
								boolean wordpressPublishPurchasedItem = mDbManager.getPurchasedItemStatusByProductID(Constants.WORDPRESS_PUBLISH);
								boolean driveUploadPurchasedItem = mDbManager.getPurchasedItemStatusByProductID(Constants.DRIVE_UPLOAD);
								
								// A null list leaves every stored status unchanged.
								ArrayList<String> productIdsArray = purchasedIntentBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
								
								if(productIdsArray != null)
								{
									for(int i = 0; i < productIdsArray.size(); i++)
									{
										Log.d("AsyncTask", "onPostExecute()--> purchased product Id: " + productIdsArray.get(i));
										
										// A substring match. For example, an owned id
										// "smart.trial.activities.permanent.wordpress_publish"
										// contains WORDPRESS_PUBLISH and selects this branch.
										if(productIdsArray.get(i).contains(Constants.WORDPRESS_PUBLISH))
										{
											// aggiorno lo status della feature
											if(!wordpressPublishPurchasedItem)
											{
												// This task only writes true. Nothing here clears a
												// feature that no longer appears in the list.
												mDbManager.updatePurchasedItemStatus(Constants.WORDPRESS_PUBLISH, true);
												Log.d("AsyncTask", "onPostExecute()--> aggiornato status di "+productIdsArray.get(i));
											}
										}
										else if(productIdsArray.get(i).contains(Constants.REMOVE_ADS))
										{
											// aggiorno lo status della feature
											if(!removeAdsPurchasedItem)
											{
												mDbManager.updatePurchasedItemStatus(Constants.REMOVE_ADS, true);
												Log.d("AsyncTask", "onPostExecute()--> aggiornato status di "+productIdsArray.get(i));
											}
										}
										else if(productIdsArray.get(i).contains(Constants.DRIVE_UPLOAD))
										{
											// aggiorno lo status della feature
											if(!driveUploadPurchasedItem)
											{
												mDbManager.updatePurchasedItemStatus(Constants.DRIVE_UPLOAD, true);
												Log.d("AsyncTask", "onPostExecute()--> aggiornato status di "+productIdsArray.get(i));
											}
										}
									}
									
								}
								
								break;
								
							default :
								Log.d("AsyncTask", "onPostExecute()--> si è veriricato un errore");
							
						}
						
					} 
					catch (Exception e) 
					{
						// Any exception from reading the bundle or the database is logged, and the
						// remaining items are not processed.
						e.printStackTrace();
					}
					
				}
				
				
			}
			
			
		}.execute();
		
		
	}
	
	
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			// Dispatches on the view id. Each button starts its activity without finishing Start,
			// so Back returns here.
			switch(v.getId())
			{
				case R.id.newTravelBtn :
					
					startActivity(new Intent(Start.this, NewTravel.class)); // lancio activity
					
					break;
				
					
				
				case R.id.travelManBtn :
					
					startActivity(new Intent(Start.this, TravelsManager.class));
					
					break;
					
					
				case R.id.optionsBtn :
					
					startActivity(new Intent(Start.this, Options.class));
					
					break;
					
					
				case R.id.aboutBtn :
					
					startActivity(new Intent(Start.this, AppInfo.class));
					break;
				
			}
			
		}
	};
	
	
	
	
	
	private boolean isGoogleMapsInstalled()
	{
		boolean flag_install = false;
		
		try 
		{
			// Throws NameNotFoundException when the Maps package is not installed, which leaves
			// the flag false.
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
			flag_install = true;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			flag_install = false;
		}
		
		return flag_install;
	}
	
	
	
	
	
	
	private void showMapsAlert()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setMessage(getString(R.string.install_google_maps_string));
		// Not cancellable, so the dialog is dismissed only through OK, which leads to the store
		// and to finish().
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, getGoogleMapsListener());
		
		AlertDialog dialog = builder.create();
		dialog.show();		
		
	}
	
	
	
	
	
	// ---------------------------------------
	//			DIALOG  LISTENERS
	// ---------------------------------------

	// DIALOG LISTENER
	public DialogInterface.OnClickListener getGoogleMapsListener()
	{
		return new DialogInterface.OnClickListener() {
		    
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// se Google Maps non è installato, richiedo la sua
				// installazione all'utente
		    	
			
				String appMarketUri     = "com.google.android.apps.maps";
				
				try {
					
			        // The market scheme is handled by the Play Store app. If nothing handles it,
			        // ActivityNotFoundException falls back to the web store page.
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appMarketUri)));
			        
			    } 
				catch (ActivityNotFoundException anfe) 
			    {
			        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appMarketUri)));
			    }
				
				// Closes Start whether or not the user installs Maps.
				finish();
		    }
		  };	
		
	}
	
	
	
	
	private void setBackground() 
	{
		
		
		int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		Log.d("Start", "setBackground()--> screen width: " + screenWidth + ", height: " + screenHeight);
		
		
		// Picks the asset by pixel width. For example, a width of 320 uses the 320 image, 540 uses
		// the 480 image, and 1080 uses the 720 image.
		if(screenWidth < 480)
		{
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.start_background_320);
		}
		else if(screenWidth < 720)
		{
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.start_background_480); 
		}
		else
		{
			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.start_background_720); 
		}
		    
		// Passing the Resources lets the drawable use the screen density when it is drawn.
		mBackgroundDrawable = new BitmapDrawable(getResources(), mBackgroundBitmap);
		   
		// associo un Background Drawable alla view
		mBackground.setBackgroundDrawable(mBackgroundDrawable);
		
	}
	
	
	
	private void unloadBackground()
	{
		
		if(mBackground != null)
		{
			// The view is detached first so it never draws the bitmap after it has been recycled.
			mBackground.setBackgroundDrawable(null);
		}	
		
		if(mBackgroundBitmap != null)
		{
			// Frees the pixel memory. The field is not cleared, but setBackground assigns a new
			// bitmap on the next resume.
			mBackgroundBitmap.recycle();
		}
		mBackgroundDrawable = null;
		
	}
	

	
}
