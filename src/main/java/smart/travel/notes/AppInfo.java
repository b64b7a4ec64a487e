/*
 * Shows an about screen with the app's name and version, plus buttons that open a guide page,
 * write to the developers, open the store listing, recommend the app by Facebook, Twitter or mail,
 * show credits, and buy the item that removes ads. onCreate opens the shared DbManager, wires the
 * buttons to one click listener and binds the Google Play billing service only if the database
 * says the remove-ads item was not bought. A purchase asks the service for a buy intent on a
 * background task, and the result returns through onActivityResult, which writes the purchase flag
 * back to the database. Facebook and Twitter sharing go through singleton managers whose progress
 * callbacks drive one indeterminate progress dialog and toasts, while their login screens report
 * back through request codes 205, 204 and 207. The background bitmap is decoded in onResume and
 * recycled in onStop, so it exists only while the activity is visible.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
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
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Session;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.share.FacebookLogin;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.TwitterLogin;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

import twitter4j.auth.AccessToken;

/**
 * Informazioni sull'applicazione. Da qui posso:</br>
 * 
 * - richiedere la guida all'app</br>
 * - contattare gli sviluppatori via mail</br>
 * - votare l'app su Google Play</br>
 * - consultare i crediti</br>
 * - rimuovere la pubblicità</br>
 *
 */
public class AppInfo extends ActionBarActivity {
    
    /**
     * Filled by getWidgetsRefs during onCreate; the buttons all share mOnClickListener, which
     * tells them apart by view id.
     */
    private TextView    mAppNameVerTv;
    private Button      mAppGuideBtn;
    private Button      mContactBtn;
    private Button      mRateBtn;
    private Button      mSuggestBtn;
    private Button      mCreditsBtn;
    private Button      mRemoveAdsBtn;
    private LinearLayout mBackground;
    
    /**
     * Obtained only when the user shares on Facebook; onDestroy releases it and clears the
     * reference.
     */
    private FacebookManager      mFacebookManager;
    /**
     * Created on first need and then reused, so repeated shares keep handing the same callbacks to
     * FacebookManager.
     */
    private FacebookManagerProgress mFacebookManagerProgress;

    /**
     * Obtained on every Twitter share, and needed again by onActivityResult and accessOauthDone to
     * finish the login and post the status.
     */
    private TwitterManager      mTwitterManager;
    private TwitterManagerProgress mTwitterManagerProgress;

    /**
     * One shared dialog for both networks: createIndetProgressDialog builds it only when none is
     * showing, and closeIndetProgressDialog dismisses it and sets it back to null.
     */
    private ProgressDialog mIndetProgressDialog;

    /**
     * Shared database helper obtained in onCreate; it holds the remove-ads flag read at startup
     * and written after a successful purchase.
     */
    private DbManager mDbManager;
    
    /**
     * The bitmap is decoded by setBackground on each resume and recycled by unloadBackground on
     * stop; the drawable wraps it for the layout.
     */
    private Drawable                 mBackgroundDrawable;// sfondo
    private Bitmap                  mBackgroundBitmap;// sfondo

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected;
     * purchaseRemoveAdsItem calls the service only when it is set and shows an error toast
     * otherwise.
     */
    private IInAppBillingService mInAppBillingService;
    
    /**
     * Values stored in mShareOn to record which network the user picked in the suggest dialog.
     */
    private final int SHARE_ON_FACEBOOK     = 10;
    private final int SHARE_ON_TWITTER      = 11;
    private int mShareOn;// tipo di condivisione
    
    /**
     * Request code passed to startIntentSenderForResult for the buy flow; onActivityResult matches
     * it to parse the returned purchase data.
     */
    private final int PURCHASE_ITEM_INTENT  = 1001;
    
    // flag di stato del prodotto "Remove ads" (acquistato o no)
    private boolean mPurchasedRemoveAds;
    
    // gestore click sui pulsanti
    private View.OnClickListener mOnClickListener = new View.OnClickListener() { 
        @Override
        public void onClick(View v) {
            
            // Dispatches on the id of the clicked view; an id with no case does nothing.
            switch(v.getId()){
            
                case R.id.appGuideBtn:// guida all'app
                    
                    // AppGuideWebView receives the page to load under the extra key "url", taken
                    // from string resources.
                    Intent intent = new Intent(AppInfo.this, AppGuideWebView.class);
                    intent.putExtra("url", getResources().getString(R.string.help_app_overview_url));
                    startActivity(intent);
                   
                    break;
                    
                case R.id.contactDevBtn:// contatta gli sviluppatori
                    
                    // The mail, store and share paths all check connectivity first and show the
                    // no-internet toast instead of starting anything.
                    if(Utils.haveNetworkConnection(getApplicationContext())){
                    
                        // ACTION_SENDTO with a mailto: URI offers only mail apps; the recipient is
                        // the developer address from resources and the subject is fixed.
                        Intent mailIntent1 = new Intent(android.content.Intent.ACTION_SENDTO);
                        mailIntent1.setType("text/plain");
                        mailIntent1.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Smart Travel Notes]");
                        mailIntent1.setData(Uri.parse("mailto:" + getResources().getString(R.string.developer_mail)));
                        mailIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        startActivity(mailIntent1);
                    }else{
                        
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), 
                                Toast.LENGTH_SHORT).show();
                    }
                    
                    break;
                    
                case R.id.rateBtn: // voto l'app
                    
                    if(Utils.haveNetworkConnection(getApplicationContext())){
                    
                        Uri uri = Uri.parse("market://details?id=" + 
                            getApplicationContext().getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    
                        // When no app handles market: URIs, startActivity throws
                        // ActivityNotFoundException and the same listing is opened as a web page
                        // instead.
                        try{
                        
                            startActivity(goToMarket);
                        
                        }catch(ActivityNotFoundException e){
                        
                            startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + 
                            getApplicationContext().getPackageName())));
                        }
                    }else{
                        
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), 
                                Toast.LENGTH_SHORT).show();
                    }
                    
                    break;
                    
                case R.id.suggestBtn:// consiglia l'app

                    // Sharing needs the network, so the choice dialog appears only when a
                    // connection is present.
                    if(Utils.haveNetworkConnection(getApplicationContext()))
                        showSuggestChoicesMenu();
                    else
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), 
                            Toast.LENGTH_SHORT).show();
                    
                    break;
                    
                case R.id.creditsBtn:// consulta i crediti
                    
                    Intent credIntent = new Intent(AppInfo.this, Credits.class);
                    startActivity(credIntent);
                    
                    break;
                    
                case R.id.removeAdsBtn:// rimuovi la pubblicità
                    
                    // Starts the buy flow asynchronously; its outcome arrives later in
                    // onActivityResult under PURCHASE_ITEM_INTENT.
                    purchaseRemoveAdsItem();
                    
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, including those in getWidgetsRefs.
        setContentView(R.layout.appinfo_layout);
        
        mBackground = (LinearLayout)findViewById(R.id.backgroundLayout);
        
        // apro il db per poter operare con il DbManager
        mDbManager = DbManager.getInstance(AppInfo.this);
        // The database is opened before the purchase flag is read below.
        mDbManager.openDb();
        
        getWidgetsRefs();
        
        // verifica se è stato acquistato l'item per la rimozione della pubblicità
        mPurchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
        
        // When the item is still for sale the billing service is bound so a purchase can start
        // later; otherwise the button is removed from the layout and mInAppBillingService stays
        // null.
        if(mPurchasedRemoveAds == false)// il prodotto non ancora stato acquistato
            bindInAppBillingService();
        else
            mRemoveAdsBtn.setVisibility(View.GONE);
    }
@Override
public void onResume() {
	super.onResume();
	// The background is rebuilt on every resume because onStop recycles the bitmap.
	setBackground();
}

@Override
public void onStop() {
	super.onStop();	
	// Recycling the bitmap while the activity is hidden frees its pixel memory; setBackground
	// decodes a fresh one on the next resume.
	unloadBackground();
}

    /**
     * Releases the Facebook and Twitter managers created while sharing and dismisses the progress
     * dialog, which would otherwise stay attached to a destroyed activity.
     */
    protected void onDestroy() {
        super.onDestroy();
        
        if(mFacebookManager != null){
            
            mFacebookManager.releaseFacebookManager();
            mFacebookManager = null;
        }

        if(mTwitterManager != null){
            
            mTwitterManager.releaseTwitterManager();
            mTwitterManager = null;
        }

        closeIndetProgressDialog();
    }
  
    /**
     * Ottiene i riferimenti agli elementi grafici della
     * UI (pulsanti etc.).
     */
    private void getWidgetsRefs(){
        
        // aggiungo all'actionbar il pulsante di uscita per tornare all'activity precedente
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // nome applicazione + versione
        String appNameVer = getAppName() + " v" + getVersionName();
        
        mAppNameVerTv   = (TextView)findViewById(R.id.appNameVersionTv);
        // Label and version are joined with " v"; for a label X and version 1.2 the text is "X
        // v1.2", and either part is empty when its lookup fails.
        mAppNameVerTv.setText(appNameVer);
        mAppGuideBtn    = (Button)  findViewById(R.id.appGuideBtn);
        mContactBtn     = (Button)  findViewById(R.id.contactDevBtn);
        mRateBtn        = (Button)  findViewById(R.id.rateBtn);
        mSuggestBtn     = (Button)  findViewById(R.id.suggestBtn);
        mCreditsBtn     = (Button)  findViewById(R.id.creditsBtn);
        mRemoveAdsBtn   = (Button)  findViewById(R.id.removeAdsBtn);
        
        // All six buttons share one listener, which switches on the view id.
        mAppGuideBtn.setOnClickListener(mOnClickListener);
        mContactBtn.setOnClickListener(mOnClickListener);
        mRateBtn.setOnClickListener(mOnClickListener);
        mSuggestBtn.setOnClickListener(mOnClickListener);
        mCreditsBtn.setOnClickListener(mOnClickListener);
        mRemoveAdsBtn.setOnClickListener(mOnClickListener);
    }
    
    /**
     * Ottiene il nome dell'applicazione App.
    * 
    * @return il nome dell'applicazione
    */
     public String getAppName() {

         // Looks up this package's own ApplicationInfo so the PackageManager can resolve its
         // display label.
         PackageManager lPackageManager = getPackageManager();
         ApplicationInfo lApplicationInfo = null;
         
         try {
             lApplicationInfo = lPackageManager.getApplicationInfo(getApplicationInfo().packageName, 0);
         } catch (final PackageManager.NameNotFoundException e) {
             e.printStackTrace();
             // If the package is not found, an empty name is returned rather than an exception
             // thrown.
             return "";
         }
         
         // getApplicationLabel returns a CharSequence, cast here to String; the "Unknown" branch
         // covers a null ApplicationInfo.
         return (String)(lApplicationInfo != null ? lPackageManager.getApplicationLabel(lApplicationInfo) : "Unknown");
     }
     
    /**
    * Ottiene il name del pacchetto.
    * 
    * @return la versione dell'applicazione (name)
    */
     public String getVersionName(){
    	 
        // Starts empty, so a failed lookup returns an empty string.
        String versionName = "";
     
        try {
            
            // versionName is the human-readable version from the manifest, not the integer
            // versionCode.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            
            e.printStackTrace();
        }
        
        return versionName;
     }
     
     /* CONDIVISIONE SOCIAL NETWORK, MAIL, ETC. */
     
     /**
      * Mostra la lista delle opzioni da utilizzare per
      * condividere informazioni di vario genere.
      */
     private void showSuggestChoicesMenu(){
         
         // The dialog lists the entries of the suggest_choices array and acts on the tapped
         // position.
         AlertDialog.Builder builder = new AlertDialog.Builder(AppInfo.this);
         builder.setTitle(R.string.suggest_using);
         builder.setItems(R.array.suggest_choices, new DialogInterface.OnClickListener(){
             
             public void onClick(DialogInterface dialog, int item) {
                 
                // Positions follow the array order: 0 is Facebook, 1 Twitter, 2 mail; any other
                // position does nothing.
                switch(item){
                 
                    case 0: // facebook
                        
                        // The chosen network is recorded in mShareOn before sharing starts.
                        mShareOn = SHARE_ON_FACEBOOK;
                        shareAppInfoOnFacebook();
                        
                        break;
                        
                    case 1: // twitter
                        
                        mShareOn = SHARE_ON_TWITTER;
                        shareAppInfoOnTwitter();
                        
                        break;
                        
                    case 2: // mail
                        
                        Intent mailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                        mailIntent.setType("text/plain");
                        mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "[Smart Travel Notes]");
                        mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.suggest_message_social));
                        // A bare mailto: leaves the recipient to the user, unlike the
                        // developer-contact mail, and the body carries the suggestion text.
                        mailIntent.setData(Uri.parse("mailto:"));
                        mailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        
                        startActivity(mailIntent);
                        
                        break;
                }
             }
         });
         
         AlertDialog alert = builder.create();
         alert.show();
     }

     /**
       * Effettua condivisione (con facebook).
       */
      private void shareAppInfoOnFacebook(){
          
          // An open session allows posting at once. Otherwise FacebookLogin runs first, and
          // onActivityResult posts the same message when it returns RESULT_OK under request code
          // 205.
          Session session = Session.getActiveSession();
          
          if(session != null && session.isOpened()){
              
              String tag = "AppInfo";
              Log.d(tag, "shareAppInfoOnFacebook()--> autenticazione Facebook gi\u00e0 effettuata e sessione attiva");
              
              if(mFacebookManagerProgress == null)
                  mFacebookManagerProgress = new FacebookManagerProgress();
              mFacebookManager = FacebookManager.getInstance(AppInfo.this, mFacebookManagerProgress);
      	      // Posts the fixed suggestion text; progress and outcome come back through
      	      // FacebookManagerProgress.updateStatusStart and updateStatusEnd.
      	      mFacebookManager.handleAnnounce(-1, -1, -1, getResources().getString(R.string.suggest_message_social));
          }
          else{
              
              String tag = "AppInfo";
              Log.d(tag, "shareAppInfoOnFacebook()--> avvio FacebookLogin");
              
              Intent facebookIntent = new Intent(AppInfo.this, FacebookLogin.class);
              startActivityForResult(facebookIntent, 205);
          }
      }
      
      /**
       * Effettua condivisione (con twitter).
       */
      private void shareAppInfoOnTwitter(){
          
          if(mTwitterManagerProgress == null)
        	  mTwitterManagerProgress = new TwitterManagerProgress();
          // The manager is fetched before the token check because both branches use it, and
          // onActivityResult needs it later to finish the login.
          mTwitterManager = TwitterManager.getInstance(getApplicationContext(), mTwitterManagerProgress);
          
          // A stored token with a non-empty value means the user has already authorised the app,
          // so the status can be posted directly.
          AccessToken oauthAccessToken = Utils.getTwitterOAuthAccessToken(getApplicationContext());
          
          if(oauthAccessToken != null && !oauthAccessToken.getToken().equals("")){
              
              // ok, i token oauth sono disponibili e quindi è 
              // possibile interagire con i contenuti protetti di Twitter
              String tag = "AppInfo";
              Log.d(tag, "shareAppInfoOnTwitter()--> access token DISPONIBILE, posso interagire con i contenuti protetti di Twitter");
              
              mTwitterManager.updateStatus(-1, -1, -1, getResources().getString(R.string.suggest_message_social));
          }
          else{
              
              // access token non disponibile
              String tag = "AppInfo";
              Log.d(tag, "shareAppInfoOnTwitter()--> access token non disponibile, avvio la procedura di richiesta");
              
              // initialOauth answers through TwitterManagerProgress.initialOauthDone, which opens
              // TwitterLogin with request code 204. onActivityResult then passes the verifier to
              // authoriseNewUser, and accessOauthDone posts the status.
              mTwitterManager.initialOauth();
          }
      }
      
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data){
          // Handles four independent request codes in sequence: 205 Facebook login, 207 Facebook
          // re-authorisation, 204 Twitter login and PURCHASE_ITEM_INTENT for the purchase.
          super.onActivityResult(requestCode, resultCode, data);
         
          // l'utente ha effettuato l'autenticazione (Facebook)
          if(requestCode == 205 &&
             resultCode == RESULT_OK){
              
              String tag = "AppInfo";
              // The message is posted right after login, so the user does not have to pick
              // Facebook again.
              Log.d(tag, "onActivityResult() --> autenticazione Facebook effettuata");
              
              if(mFacebookManagerProgress == null)
                  mFacebookManagerProgress = new FacebookManagerProgress();
              mFacebookManager = FacebookManager.getInstance(AppInfo.this, mFacebookManagerProgress);
              mFacebookManager.handleAnnounce(-1, -1, -1, getResources().getString(R.string.suggest_message_social));
          }
          
          // l'utente ha effettuato la re-autenticazione (Facebook)
          if(requestCode == 207){
              
              String tag = "AppInfo";
              Log.d(tag, "onActivityResult() --> RE-autenticazione Facebook effettuata");
              
              // For request code 207 the result is forwarded to the active Facebook Session,
              // whatever the result code, so the session can complete the re-authorisation.
              Session.getActiveSession().onActivityResult(AppInfo.this, requestCode, resultCode, data);
          }
          
          // l'utente ha effettuato l'operazione di autenticazione (Twitter)
  		if(requestCode == 204){
  			
  			if(resultCode == RESULT_OK){
  				
  				String tag = "AppInfo";
  				Log.d(tag, "onActivityResult() --> autenticazione Twitter effettuata");
  				
  				// TwitterLogin returns the OAuth verifier under "oauth_verifier"; authoriseNewUser
  				// exchanges it for the access token.
  				Bundle extras = data.getExtras();
  				String verifier = extras.getString("oauth_verifier");
  				// If the manager has already been released, the login cannot be finished and a
  				// failure toast is shown instead.
  				if (mTwitterManager != null)
  					mTwitterManager.authoriseNewUser(verifier);
  				else
  					Toast.makeText(getApplicationContext(), getResources().getString(R.string.ouath_twitter_failed_toast), Toast.LENGTH_LONG).show();
  			}else if(resultCode == RESULT_CANCELED)
  				Toast.makeText(getApplicationContext(), getResources().getString(R.string.initial_oauth_failed), Toast.LENGTH_SHORT).show();

  		}
  		
  		if(requestCode == PURCHASE_ITEM_INTENT){
  			
  			// The response code defaults to 0 when absent; the purchase details arrive as a JSON
  			// string under INAPP_PURCHASE_DATA and their signature under INAPP_DATA_SIGNATURE.
  			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
  			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
  			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
  			
  			if(resultCode == RESULT_OK){
  				
  				try{
  					
  					// getString, getLong and getInt each throw JSONException when their key is
  					// missing, so if any field is absent the catch runs and the purchase is not
  					// recorded.
  					JSONObject jo = new JSONObject(purchaseData);
  					String orderId 			= jo.getString("orderId");
  					String packageName 		= jo.getString("packageName");
  					String productId 		= jo.getString("productId");
  					long purchaseTime 		= jo.getLong("purchaseTime");
  					int purchaseState 		= jo.getInt("purchaseState");
  					String developerPayload = jo.getString("developerPayload");
  					String purchaseToken 	= jo.getString("purchaseToken");
  					
  					// The flag is written only after every field has parsed, and is also kept in
  					// memory for the rest of this activity's life.
  					mDbManager.updatePurchasedItemStatus("remove_ads", true);
  					mPurchasedRemoveAds = true;
  					
  					// il purchase token non viene scritto nel log
  					String tag = "AppInfo";
  					Log.d(tag, "onActivityResult()--> orderId: " + orderId + " packageName: " + packageName +
                                 " productId: " + productId + " purchaseTime: " + purchaseTime +
                                 " purchaseState: " + purchaseState + " developerPayload: " + developerPayload);
  					
  				}catch(JSONException e){
  					
  					String tag = "AppInfo";
  					Log.d(tag, "onActivityResult()--> Failed to parse purchase data.");
  					e.printStackTrace();
  				}
  				
  			}else if(resultCode == RESULT_CANCELED){
  				
  				// A cancelled purchase leaves the stored flag unchanged and only shows a toast.
  				Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), 
  						Toast.LENGTH_SHORT).show();
  			}
  		}
      }
      
      /**
       * Listener per il Facebook progress listener.
       */
      private class FacebookManagerProgress implements FacebookManager.FacebookManagerListener{

		/**
		 * Picture upload and image sharing callbacks are not used by this screen and do nothing.
		 */
		@Override
		public void uploadPicturesStart(int picQtn) {
		}

		@Override
		public void uploadedPicture(int successfulPicCount) {
		}

		@Override
		public void uploadPicturesEnd(int[] result) {
		}

		@Override
		public void updateStatusStart() {
			
			// Opens the shared progress dialog while the post runs; updateStatusEnd closes it.
			createIndetProgressDialog(getResources().getString(R.string.updating_facebook_status_label));
		}

		@Override
		public void updateStatusEnd(boolean success) {
			
			// The dialog is closed before the outcome toast, on success and on failure alike.
			closeIndetProgressDialog();
			
    		if(success){
        		
    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated_status_label), 
        				Toast.LENGTH_LONG).show();
        	}
        	else{
        		
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_update_failed_label), 
						Toast.LENGTH_LONG).show();
        	}
		}

		@Override
		public void shareImageStart() {
		}

		@Override
		public void shareImageEnd(boolean success) {
		}
      }
      
      /**
       * Listener per il Twitter progress listener.
       */
      private class TwitterManagerProgress implements TwitterManager.TwitterManagerListener{

		/**
		 * The start of the first OAuth step has no visible effect on this screen.
		 */
		@Override
		public void initialOauthStart() {
		}

		@Override
		public void initialOauthDone(String oauthURL) {
			
			String tag = "TwitterManagerProgress";
			Log.d(tag, "initialOauthDone() ");
			
			// TwitterLogin receives the authorisation URL under "auth_url" and returns the
			// verifier to onActivityResult with request code 204.
			Intent intent = new Intent(AppInfo.this, TwitterLogin.class);
      	  
			intent.putExtra("auth_url", oauthURL);
			startActivityForResult(intent, 204);
		}

		@Override
		public void initualOuathFailed(String error) {
			
			// A failed first OAuth step shows a toast and ends the share attempt.
			Toast.makeText(getApplicationContext(), 
				getResources().getString(R.string.initial_oauth_failed), 
				Toast.LENGTH_SHORT).show();
		}

		@Override
		public void accessOauthStart() {
			
			String tag = "TwitterManagerProgress";
			Log.d(tag, "accessOauthStart() ");
			
			// Keeps the progress dialog up while the verifier is exchanged for tokens;
			// accessOauthDone closes it.
			createIndetProgressDialog(getResources().getString(R.string.oauth_twitter_label));
		}

		@Override
		public void accessOauthDone() {
			
			String tag = "TwitterManagerProgress";
			Log.d(tag, "accessOauthDone() ");
			
			closeIndetProgressDialog();
			
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.ouath_twitter_done_toast), 
					Toast.LENGTH_SHORT).show();
			
			// Once authorised, the pending status is posted right away, so the share completes
			// without the user choosing Twitter again.
			mTwitterManager.updateStatus(-1, -1, -1, getResources().getString(R.string.suggest_message_social));
		}

		@Override
		public void accessOauthFailed() {
			
			String tag = "TwitterManagerProgress";
			Log.d(tag, "accessOauthFailed() ");
			
			// On an authorisation failure the dialog opened by accessOauthStart is not closed here
			// and the status is not posted.
			Toast.makeText(getApplicationContext(), 
					getResources().getString(R.string.ouath_twitter_failed_toast), 
					Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Picture upload and map screenshot callbacks are not used by this screen and do nothing.
		 */
		@Override
		public void uploadPicturesStart(int picQtn) {
		}

		@Override
		public void uploadedPicture(int successfulPicCount) {
		}

		@Override
		public void uploadPicturesEnd(int[] result) {
		}

		@Override
		public void updateStatusStart() {
			
			// Shows the progress dialog with the Twitter label while the status update runs.
			createIndetProgressDialog(getResources().getString(R.string.updating_twitter_status_label));
		}

		@Override
		public void updateStatusEnd(boolean success) {
			
			// The dialog is closed before the outcome toast is shown.
			closeIndetProgressDialog();
			
    		if(success){
        		
    			Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated_status_label), 
        				Toast.LENGTH_LONG).show();
        	}
        	else{
        		
        		Toast.makeText(getApplicationContext(), getResources().getString(R.string.status_update_failed_label), 
						Toast.LENGTH_LONG).show();
        	}
		}

		@Override
		public void shareMapScreenshotStart() {
		}

		@Override
		public void shareMapScreenshotEnd(boolean success) {
		}
      }
      
      /**
       * Crea un progress dialog indeterminate.
       */
      private void createIndetProgressDialog(final String message){
          
          // A new dialog is built only when none exists or the existing one is no longer showing,
          // so a second start callback does not open a second dialog.
          if(mIndetProgressDialog == null || 
             (mIndetProgressDialog != null && !mIndetProgressDialog.isShowing())){
              
              // Dialogs may be shown only on the UI thread, and runOnUiThread lets the manager
              // callbacks call this method from any thread.
              runOnUiThread(new Runnable() {
                  public void run() {
                      // A finishing activity cannot host a new window, so no dialog is created
                      // then.
                      if (!AppInfo.this.isFinishing()) {
                          // Indeterminate and cancelable: cancelling only shows a toast and leaves
                          // the running operation to finish on its own.
                          mIndetProgressDialog = ProgressDialog.show(AppInfo.this,
                            // title
                            null,
                            // message
                            message,
                            // indeterminate
                            true,
                            // cancelable
                            true);
                          mIndetProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                              public void onCancel(
                                      DialogInterface dialog) {
                                  
                                  Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), 
                                    Toast.LENGTH_SHORT).show();
                              }
                          });
                          mIndetProgressDialog.show();
                      }
                  }
              });
          }
      }

      /**
       * Chiude il progress dialog indeterminate.
       */
      private void closeIndetProgressDialog(){
          
          // The field is cleared even when the dialog was not showing, so the next create call
          // builds a fresh one.
          if(mIndetProgressDialog != null && mIndetProgressDialog.isShowing())
              mIndetProgressDialog.dismiss();
          mIndetProgressDialog = null;
      }
      
    /**
    * Imposta lo sfondo.
    */
    private void setBackground(){
    	
    	// Width thresholds pick the image: below 480 px uses the 320 variant, 480 to 719 the 480
    	// one, and 720 or more the 720 one; for example a 600 px wide screen loads
    	// background2_480.
    	int qualifierX = 720;
    	
    	int screenSizeX = getWindowManager().getDefaultDisplay().getWidth();
    	int screenSizeY = getWindowManager().getDefaultDisplay().getHeight();
    	
    	// resource qualifier 2
    	if(screenSizeX < 480)
   			mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background2_320);
    	else if(screenSizeX < qualifierX)
    		mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background2_480);
    	else
    		mBackgroundBitmap = Utils.decodeRawResource(getResources(), R.drawable.background2_720);
    	
    	// Passing the resources lets the drawable take the display density when scaling the
    	// bitmap.
    	mBackgroundDrawable = new BitmapDrawable(getResources(), mBackgroundBitmap);
    	mBackground.setBackgroundDrawable(mBackgroundDrawable);
    }
    
    /**
    * Dealloca lo sfondo.
    */
    private void unloadBackground(){
    	
    	// The view is detached from the drawable before the bitmap is recycled, so it does not try
    	// to draw recycled pixels.
    	if(mBackground != null)
    		mBackground.setBackgroundDrawable(null);
    	
    	// recycle frees the native pixel memory at once instead of waiting for garbage collection.
    	if(mBackgroundBitmap != null)
    		mBackgroundBitmap.recycle();
    	
    	mBackgroundDrawable = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            
            // The up button enabled in getWidgetsRefs finishes this activity and returns to the
            // previous screen.
            case android.R.id.home:
                
                finish();
                
                break;
        }
        
        // Returns true for every item, marking each one as handled.
        return true;
    }
    
    /**
     * Binding al servizio IAB V3.
     */
    private void bindInAppBillingService(){
    	
    	// binding del servizio di in-app billing
    	Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    	// Restricting the intent to the Play Store package makes the bind explicit, which newer
    	// platform versions require for services.
    	serviceIntent.setPackage("com.android.vending");
    	
    	// verifica l'esistenza di Google Play sul device
    	PackageManager packageManager = getPackageManager();
    	// Querying first avoids binding when no service answers the intent, as on devices without
    	// Google Play; then only a log line is written, and a later purchase attempt shows the
    	// error toast.
    	List<ResolveInfo> ri = packageManager.queryIntentServices(serviceIntent, 0);
    	
    	if(ri == null || ri.isEmpty()){
    		
    		String tag = "AppInfo";
    		Log.d(tag, "bindInAppBillingService()--> GOOGLE PLAY NON E' INSTALLATO SUL DEVICE!");
    	}
    	else{
    		
    		String tag = "AppInfo";
    		Log.d(tag, "bindInAppBillingService()--> effettuo il binding del servizio di in-app billing");
    		// BIND_AUTO_CREATE creates the service if needed; the interface arrives asynchronously
    		// in mServiceConn.onServiceConnected.
    		bindService(serviceIntent, mServiceConn, BIND_AUTO_CREATE);
    	}
    }
    
    // implementa l'interfaccia ServiceConnection di default
    private ServiceConnection mServiceConn = new ServiceConnection(){
    	
    	// disconnessione dal servizio
        @Override
        public void onServiceDisconnected(ComponentName name){
            
        	String tag = "ServiceConnection";
            Log.d(tag, "onServiceDisconnected()");

            // Clearing the reference makes later purchase attempts show the error toast instead of
            // calling the lost connection.
            mInAppBillingService = null;
        }

        // avviene nel momento in cui l'activity si binda con il servizio
        @Override
        public void onServiceConnected(ComponentName name, IBinder service){
            
        	// The binder is wrapped in the AIDL proxy used for getBuyIntent; an existing proxy is
        	// kept.
        	String tag = "ServiceConnection";
            Log.d(tag, "onServiceConnected()");

            // estrae le informazioni relative al servizio di in-app billing
            if(mInAppBillingService == null)
                mInAppBillingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    
    /**
     * Avvia la procedura di acquisto del prodotto
     * Remove ads con ID = smart.trial.activities.permanent.remove_ads
     */
    private void purchaseRemoveAdsItem(){
    	
        // getBuyIntent is a blocking remote call, so it runs in doInBackground, and the returned
        // bundle is handled on the UI thread in onPostExecute.
        new AsyncTask<Void, Void, Bundle>(){
            
            @Override
            protected Bundle doInBackground(Void... params){
                
                String tag = "AsyncTask";
                Log.d(tag, "doInBackground()");
                                
                // Stays null when the service is not bound or the remote call throws; the request
                // asks for API version 3, type "inapp" and no developer payload.
                Bundle buyIntentBundle = null;

                try{
                    
                    // con questa chiamata a IInAppBillingService.getBuyIntent()
                    // inizia la procedura di acquisto del prodotto
                    // (servizio non collegato: nessun bundle)
                    if(mInAppBillingService != null)
                        buyIntentBundle = mInAppBillingService.getBuyIntent(3, 
                        getPackageName(), "smart.trial.activities.permanent.remove_ads", "inapp", null);
                }
                catch(RemoteException e){
                    
                    e.printStackTrace();
                }
                
                return buyIntentBundle;
            }
            
            @Override
            protected void onPostExecute(Bundle buyIntentBundle){
                
                super.onPostExecute(buyIntentBundle);
                
                String tag = "AsyncTask";
                
                // A null bundle covers both the unbound service and the failed remote call, and is
                // reported with the generic error toast.
                if(buyIntentBundle == null){
                    
                	Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), 
                    		Toast.LENGTH_LONG).show();
                }
                else{
                    
                    // estraggo il response code dal bundle
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    
                    // Codes 0 to 8 each have a case; any other value matches none and shows
                    // nothing, and code 6 only logs.
                    switch(response){
                    
                        case 0: // operazione riuscita
                            
                            Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_OK");
                            
                            // estraggo il pending intent di acquisto del prodotto
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            
                            // avvio la procedura di acquisto
                            try{
                            	
                            	// The buy intent is launched with PURCHASE_ITEM_INTENT so the
                            	// store dialog's result reaches onActivityResult; the three zeros
                            	// are the flag mask, flag values and extra flags.
                            	startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_ITEM_INTENT, new Intent(), 
    							Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                            }catch(IntentSender.SendIntentException e){
                            	e.printStackTrace();
                            }
                            
                            break;
                            
                        case 1: // cancellazione da parte dell'utente
                        	
                            Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_OK");
                            
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_canceled_toast), 
                                    Toast.LENGTH_LONG).show();
                            
                            break;
                            
                        case 2: // servizio di acquisto temporaneamente non disponibile
                            
                            Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
                            
                            // A temporarily unavailable service is reported with the no-internet
                            // message.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), 
                                    Toast.LENGTH_LONG).show();
                            
                        	break;
                        	
                        case 3: // servizio di acquisto non disponibile
                            
                            Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), 
                                    Toast.LENGTH_LONG).show();
                            
                        	break;
                            
                        case 4: // prodotto non disponibile
                            
                        	Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");

                            // An unavailable product is also reported with the no-internet
                            // message.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.alert_no_internet), 
                                    Toast.LENGTH_LONG).show();
                        	
                        	break;
                            
                        case 5: // errore dello sviluppatore
                            
                            Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
                            
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.operation_error_toast), 
                                    Toast.LENGTH_LONG).show();
                            
                            break;
                            
                        case 6: // errore di Google Play
                            
                            Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_ERROR");
                            
                            break;
                            
                        case 7: // prodotto già posseduto
                        	
                        	Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
                            
                            // An already owned item is only reported; the flag in the database is
                            // not updated here.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.product_already_owned_alert), 
                                    Toast.LENGTH_LONG).show();
                        	
                        	break;
                            
                        case 8: // prodotto non posseduto
                        	
                        	Log.d(tag, "onPostExecute()--> BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
                            
                            // A not-owned response only shows its toast and leaves the stored flag
                            // unchanged.
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.product_cannot_be_consumed_alert), 
                                    Toast.LENGTH_LONG).show();
                        	
                        	break;
                    }
                }
            }
            
        }.execute();
    }
}
