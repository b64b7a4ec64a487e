/*
 * Central store of fixed values shared across the app: the database name and version, folder names
 * under the app directory, bundle and extra keys, preference keys prefixed with the package name,
 * request codes and notification ids, third-party credentials, and in-app product names. Several
 * arrays are read by position. Stored settings refer to GPS_PROVIDERS by index (0 = gps, 1 =
 * network, 2 = "user", 3 = "none"), so reordering that list changes the meaning of saved values.
 * The Places photo URL is a format template whose four %s slots take max width, max height, photo
 * reference and API key, in that order.
 */
package smart.travel.notes.utils;

import android.location.LocationManager;

import com.dropbox.client2.session.Session;

/**
 * Holds only static members, read as Constants.X. For example, Start's cleanup task builds its
 * folder from Constants.TEMP_DIR.
 */
public class Constants
{

	
	/*
	** APPLICATION DATA
	*/
	
	public static final String APP_NAME		=		"smart_travel_notes";
	public static final int DB_VERSION		=		13;	
	public static final String DB_NAME		=		"smart_travel_notes_db";

	
	//--------------------
	//	FLAG
	//--------------------
	
	public static final boolean DEBUG_ENABLED 				= false;
	public static final boolean IS_PLUS_VERSION				= false;
	
	//--------------------
	//	PATH
	//--------------------

	public static final String AUDIO_DIR		=		"audio";
	/**
	 * These are bare folder names, not paths. Callers join them to a base directory, as Start does
	 * with new File(Utils.getAppDir(), TEMP_DIR).
	 */
	public static final String PICTURE_DIR 		=		"pictures";
	public static final String VIDEO_DIR		=		"video";
	public static final String POI_DIR			=		"poi";
	public static final String EXPORT_DIR		=		"exported_travels";
	/**
	 * Start's ClearTempDirTask deletes this whole folder under the app directory each time Start
	 * is created, so anything kept here has to be disposable.
	 */
	public static final String TEMP_DIR			=		"temp";
	public static final String TEMP_FILE_NAME	=		"tempFile.jpg";

	//--------------------
	//	CONTAINERS
	//--------------------

	public static final String TRAVEL		=		"travel";
	public static final String PLACE		=		"place";
	public static final String NOTES		=		"notes";
	public static final String PICTURES		=		"pictures";
	public static final String AUDIOS		=		"audios";
	public static final String VIDEOS		=		"videos";


	//--------------------
	//	ITEM
	//--------------------

	public static final String ITEM_TITLE		=		"title";
	public static final String ITEM_CAPTION		=		"caption";
	public static final String THUMB_DATA		=		"thumb_data";

	public static final String TRAVEL_ID			=	"travel_id";
	public static final String PLACE_ID			=	"place_id";
	public static final String AUDIO_REC_ID		=		"audio_rec_id";
	public static final String PICTURE_ID		=		"picture_id";
	public static final String VIDEO_ID			=		"video_id";

	public static final String URL			=		"url";
	
	public static final String DAY			=		"day";
	public static final String DAY_ID		=		"day_id";

	public static final String AUDIO_REC = "audio_rec"; 
	
	public static final String PICTURE_POS = "picture_pos";
	
	
	// costanti per GooglePlaces
	public final static String GPLACES_POI		= "gplaces_poi";
	public final static String PLACE_POS		= "place_pos";
	public final static String FLICKR_PHOTO 	= "flickr_photo";
	
	
	// URL DI GOOGLE PLACES FETCH PHOTO
	public final static String GPLACES_GET_PHOTO_URL = 
			"https://maps.googleapis.com/maps/api/place/photo?maxwidth=%s&" +
			"maxheight=%s&photoreference=%s&sensor=true&key=%s";
	
	// chiave per un risultato di Google Places
	public final static String GPLACES_ITEM		= "gplaces_item";
	
	// bundle key per marker di poi degli edifici viciniori tramite WIKIPEDIA
	public final static String WIKI_MARKER  = "wiki_marker";
		
	
	//--------------------------------
	//	 MAPS
	//--------------------------------
	
	// permette di sapere se il flag per la modalità è a NORMAL (vettoriale) oppure 
	// HYBRID (geoscopio)
	public final static String MAP_TYPE = "smart.travel.notes.mapType";
	
	
	/**
	 * App-defined codes for the map display mode. They occupy 2001-2004, apart from the 1xx button
	 * codes and the 2xx request codes, so one int can be matched against them without overlap.
	 */
	public static final int MAP_TYPE_HYBRID    = 2001;
	public static final int MAP_TYPE_NORMAL    = 2002;
	public static final int MAP_TYPE_SATELLITE = 2003;
	public static final int MAP_TYPE_TERRAIN   = 2004;
	
	
	public static final long MAP_POINTS_DISTANCE = 20000;

	//---------------------------------
	//	LOCATION UPDATES
	//---------------------------------
	
	// chiavi dei providers del servizio a cui è 
	// possibile associare ogni tragitto/viaggio
	public static String[] GPS_PROVIDERS =  {
		LocationManager.GPS_PROVIDER,
		LocationManager.NETWORK_PROVIDER,
		"user",
		"none",
	};
	
	
	//-----------------------------------
	//	   PREFERENZE
	//-----------------------------------
	
	/* 
	 * indice dell'array GPS_PROVIDERS[]; 
	 * permette di conoscere quale provider era associato al viaggio
	 */
	public final static String PLACE_COORDS_PROVIDER_INDEX = "smart.travel.notes.placeCoordsProviderIndex"; 
	
	
	/** permette di conoscere l'indice della distanza milestone selezionato
	 * dall'utente
	 */                                                              
	public static final String MILESTONE_DIST_INDEX        = "smart.travel.notes.milestoneDistIndex";
	
	
	
	/** permette di conoscere l'indicizzazione del numero dei risultati configurati
	 * nei settaggi
	 */
	public static final String SEARCH_RESULTS_INDEX		   = "smart.travel.notes.searchResultsIndex";
	
	
	/** permette di conoscere l'indicizzazione della distanza specificata
	 * in fase di ricerca dei punti di interesse
	 */
	public static final String SEARCH_RADIUS_INDEX		   = "smart.travel.notes.searchRadiusIndex";
	
	
	
	/** permette di conoscere il valore X dell'intervallo di tempo fra due aggiornamenti
	 * di posizione; il valore è configurato nei settaggi
	 */
	public static final String GPS_REC_FREQ_INDEX		   = "smart.travel.notes.gpsRecFreqIndex";
	
	// -----------------------------------
	
	
	//-----------------------------------
	//			WORDPRESS
	//-----------------------------------
		
	/** permette di conoscere l'URL del blog specificato dall'utente  */
	public static final String WORDPRESS_BLOG_URL      = "smart.travel.notes.wordpressBlogUrl";
	
	
	/** permette di conoscere l'username dell'utente */
	public static final String WORDPRESS_USERNAME      = "smart.travel.notes.wordpressUsername";
	
	
	/** permette di conoscere la password dell'utente */
	public static final String WORDPRESS_PASSWORD      = "smart.travel.notes.wordpressPassword";
	
	//-----------------------------------
	
	
	//-----------------------------------
	//			PROXIMITY ALERT
	//-----------------------------------
	
	/** permette di conoscere il tipo di notifica associata ad un proximity alert */
	public static final String PROXIMITY_ALERT_NOTIFICATION_MODE   = "smart.travel.notes.proximityAlertNotificationModeIndex";
	
	
	/** permette di conoscere il provider associato ad un proximity alert */
	public static final String PROXIMITY_ALERT_COORD_PROVIDER      = "smart.travel.notes.proximityAlertCoordProviderIndex";
	
	
	/** permette di conoscere l'indice di un proximity alert */
	public static final String PROXIMITY_ALERT_INDEX               = "smart.travel.notes.proximityAlertIndex";
	
	
	/** base dell'ID di una notifica di proximity alert */
	public static final int PROXIMITY_ALERT_NOTIFICATION_ID_BASE   = 212;
	// -----------------------------------
	
	
	//---------------------------------
	//		ACTIVITIES FOR RESULTS
	//---------------------------------
	
	
	public final static int PICK_FILE                            = 213;
	/**
	 * Request codes for activities started for a result. These eleven, plus
	 * DROPBOX_AUTHENTICATION_REQUEST (208) and VIEW_POI (209), are all distinct and cover 201-209
	 * and 213-216. The numbers 210-212 go to the notification ids below, so a new code needs a
	 * number not yet taken, such as 217.
	 */
	public final static int INSTALL_INTENT_DIALOG                = 214;
	public final static int EDIT_PLACE                           = 215;
	public final static int EDIT_TRAVEL                          = 216;
	public final static int FACEBOOK_REAUTHENTICATION_REQUEST    = 207;
	public final static int MAP_MANUAL_POSITION_REQUEST          = 206;
	public final static int FACEBOOK_AUTHENTICATION_REQUEST      = 205;    
	public final static int TWITTER_AUTHENTICATION_REQUEST       = 204;  
	public final static int FLICKR_AUTHENTICATION_REQUEST        = 203;
	public final static int CAPTURE_IMAGE_CONTENT_RESOLVER       = 201;
	public final static int CAPTURE_VIDEO_CONTENT_RESOLVER       = 202;
	
	
	
	// -----------------------------------
	
	
	//------------------------------------
	//		PENDING INTENT REQUEST CODES
	//------------------------------------
	
	public static final int START_TRACK_REC_NOTIFICATION_ID            = 210;
	/**
	 * These share the 2xx range with the request codes but differ from every one of them, so the
	 * two kinds of code never share a value.
	 */
	public static final int STOP_TRACK_REC_NOTIFICATION_ID              = 211;    
	
	
	// -----------------------------------
	
	
	//------------------------------------
	//			BROADCAST RECEIVERS
	//------------------------------------
	
	public static final String NEW_LOCATION_AVAILABLE                   = "smart.travel.notes.NEW_LOCATION_AVAILABLE";
	
	/** chiave associata all'ultimo intervallo di tempo impostato */
	public static final String TIME_VALUE                               =  "smart.travel.notes.TIME_VALUE";
	
	
	/** chiave avvenuta REC premuto */
	public static final String TIME_FROM_REC_PRESSED                    =  "smart.travel.notes.TIME_FROM_REC_PRESSED";
	
	
	
	// -----------------------------------
	
	
	public static final String TAKE_BTN_ACTION             = "smart.travel.notes.takeBtnAction";
	
	/**
	 * Action codes paired with the TAKE_BTN_ACTION key, one per capture kind: photo, import,
	 * video, speech and note.
	 */
	public static final int TAKE_BTN_PHOTO                   = 101;
	public static final int TAKE_BTN_IMPORT                  = 102;
	public static final int TAKE_BTN_VIDEO                   = 103;
	public static final int TAKE_BTN_SPEECH                  = 104;
	public static final int TAKE_BTN_NOTE                    = 105;
	
	
	// --------------------------------
	
	
	public final static int VIEW_POI                             = 209;
	
	
	
	//-------------------------------------------
	//			DIALOG RESPONSE LISTENERS
	//-------------------------------------------
	public static final String POI_TYPE                         = "poi_type";
	public static final String POI_POSITION                     = "poi_position";
	public static final String ADDED_POI                        = "added_poi";
	public static final String DELETED_POI_ID                   = "deleted_poi_id";
	
	
	// tipi di POI
	public static final String USER_POI                = "user_poi";	
	public static final String WIKI_POI                = "user_poi";
	public static final String FLICKR_POI              = "user_poi";
	
	
	//-------------------------------------------
	//	       DROPBOX
	//-------------------------------------------
	public static final int DROPBOX_AUTHENTICATION_REQUEST       = 208;
	
	
	
	//-------------------------------------------
	//	           BROADCAST 
	//-------------------------------------------
	
	public static final String ON_PROVIDER_DISABLED = "smart.travel.notes_ON_PROVIDER_DISABLED";
	/**
	 * Action strings are compared as exact text, so a sender and its receiver filter must both use
	 * these constants. Note the underscore after the package part, unlike NEW_LOCATION_AVAILABLE.
	 */
	public static final String ON_PROVIDER_ENABLED = "smart.travel.notes_ON_PROVIDER_ENABLED";
	
	
	//-------------------------------------------
	//	           CAPTION 
	//-------------------------------------------
	
	/** limite max di caratteri per la descrizione di un viaggio */
	public static final int TRAVEL_DESCR_MAX_CHARS = 100;
	
	
	//-------------------------------------------
	//	          FLICKR OPERATIONS 
	//-------------------------------------------
	
	public static final String FLICKR_API_KEY                            =  "YOUR_FLICKR_API_KEY"; 
	public static final String FLICKR_SECRET                             =  "YOUR_FLICKR_SECRET";
	/**
	 * Custom URI scheme for the OAuth redirect. Android hands the redirect back to the app only if
	 * one of its components declares this scheme.
	 */
	public static final String FLICKR_CALLBACK_SCHEME                    =  "smart-travel-notes-oauth";
	public static final String FLICKR_IEXTRA_AUTH_URL                    =  "auth_url";
	/**
	 * "oauth_token" and "oauth_verifier" are the OAuth 1.0 parameter names carried by the
	 * callback, used here as the keys under which those values are passed on.
	 */
	public static final String FLICKR_IEXTRA_OAUTH_TOKEN                 =  "oauth_token";
	public static final String FLICKR_IEXTRA_OAUTH_VERIFIER              =  "oauth_verifier";
	/**
	 * Preference keys for the token material and identity kept after a Flickr login; they carry
	 * the same package-name prefix as the other preference keys.
	 */
	public static final String FLICKR_OAUTH_REQUEST_TOKEN                =  "smart.travel.notes.FlickrOAuthReqToken";
	public static final String FLICKR_OAUTH_ACCESS_TOKEN                 =  "smart.travel.notes.FlickrOAuthAccessToken";
	public static final String FLICKR_OAUTH_TOKEN_SECRET                 =  "smart.travel.notes.FlickrOAuthTokenSecret";
	public static final String FLICKR_OAUTH_ACCESS_TOKEN_SECRET          =  "smart.travel.notes.FlickrOAuthAcceessTokenSecret";
	public static final String FLICKR_OAUTH_USERNAME                     =  "smart.travel.notes.FlickrOAuthAccessUsername";
	public static final String FLICKR_OAUTH_ID                           =  "smart.travel.notes.FlickrOAuthAccessId";
	
	
	
	
	/**
	 * Package name of the YouTube app, in the same form Start uses for Maps in
	 * isGoogleMapsInstalled.
	 */
	public static final String YOUTUBE_PACKAGE = "com.google.android.youtube"; 
	
	
	
	//-------------------------------------------
	//	            TWITTER CONSTANTS
	//-------------------------------------------
	
	public static final String TWITTER_CONSUMER_KEY           = "YOUR_TWITTER_CONSUMER_KEY"; // twitter app consumer key
	public static final String TWITTER_CONSUMER_SECRET        = "YOUR_TWITTER_CONSUMER_SECRET"; // twitter app secret key
	
	/**
	 * Preference keys for Twitter token material, parallel to the Flickr keys above.
	 */
	public static final String TWITTER_OAUTH_REQUEST_TOKEN    = "smart.travel.notes.TwitterOAuthReqToken";
	public static final String TWITTER_OAUTH_ACCESS_TOKEN     = "smart.travel.notes.TwitterOAuthAccessToken";
	public static final String TWITTER_OAUTH_TOKEN_SECRET     = "smart.travel.notes.TwitterOAuthTokenSecret";
	public static final String TWITTER_OAUTH_ACCESS_TOKEN_SECRET = "smart.travel.notes.TwitterOAuthAcceessTokenSecret";
	

	public static final String TWITTER_ACCESS_TOKEN              = "YOUR_TWITTER_ACCESS_TOKEN";
	public static final String TWITTER_ACCESS_TOKEN_SECRET       = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";
	
	public static final String TWITTER_IEXTRA_OAUTH_VERIFIER     = "oauth_verifier";
	/**
	 * The Twitter flow returns through a different scheme than FLICKR_CALLBACK_SCHEME, so the two
	 * logins arrive on different callback URIs.
	 */
	public static final String TWITTER_CALLBACK_URL 			 = "smarttravelnotes://oauth";
	public static final String TWITTER_IEXTRA_AUTH_URL           = "auth_url"; 
	
	
	
	
	//-------------------------------------------
	//	           TWITPIC
	//-------------------------------------------
	public final static String TWITPIC_API_KEY                = "YOUR_TWITPIC_API_KEY"; 
	
	
	//-------------------------------------------
	//	         GOOGLE PLACES
	//-------------------------------------------
	
	public static final String GOOGLE_PLACES_API_KEY              = "YOUR_GOOGLE_PLACES_API_KEY";

	
	
	
	//-------------------------------------------
	//	           DROPBOX KEYS 
	//-------------------------------------------
    public static final String DROPBOX_APP_KEY                    = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET                 = "YOUR_DROPBOX_APP_SECRET";
    /**
     * With the Dropbox SDK, APP_FOLDER limits the app's access to its own folder in the user's
     * Dropbox rather than the whole account.
     */
    public static final Session.AccessType DROPBOX_ACCESS_TYPE    = Session.AccessType.APP_FOLDER;
    
    /**
     * Keys under which the two halves of the stored Dropbox access token, secret and key, are
     * kept; both are needed to restore a session.
     */
    public static final String DROPBOX_OAUTH_ACCESS_TOKEN_SECRET = "smart.travel.notes.DropBoxOauthAccessTokenSecret";
    public static final String DROPBOX_OAUTH_ACCESS_TOKEN_KEY    = "smart.travel.notes.DropBoxOauthAccessTokenKey";
	
	public static final String NUM_OF_PLACES = "num_places";
	
	
	//-------------------------------------------
	//	        GOOGLE IN APP BILLING SERVICE
	//-------------------------------------------
	public static final String PRODUCT_ID_RADIX = "smart.trial.activities.permanent.";
	
	// PURCHASABLE PRODUCTS ID
	public static final String WORDPRESS_PUBLISH = "wordpress_publish";
	/**
	 * Start.getPurchases matches each purchased id with contains(). A full id such as
	 * PRODUCT_ID_RADIX + "drive_upload" therefore still matches. None of the three names is a
	 * substring of another, so each id matches at most one of them.
	 */
	public static final String DRIVE_UPLOAD      = "drive_upload";
	public static final String REMOVE_ADS = "remove_ads";
	
	
	//-------------------------------------------
	//	          GOOGLE ADS 
	//-------------------------------------------
	public static final String AD_UNIT_ID      = "YOUR_AD_UNIT_ID"; 
	public static final String MY_AD_UNIT_ID   = "YOUR_OTHER_AD_UNIT_ID"; 
	
	
	/**
	 * Key of a stored counter that works with INTERSTITIAL_FREQ_1 (3) to space out interstitial
	 * ads.
	 */
	public static final String INTERSTITIAL_COUNTER_1     = "smart.travel.notes.interCounter1";
	
	/** frequenza di comparsa dell'interstitial --> ogni 3 volte */
	public static final int INTERSTITIAL_FREQ_1           = 3;


	//-------------------------------------------
	//	        MARKET
	//------------------------------------------- 
	public static final String MARKET_URL = "market://details?id=";
	
	//-------------------------------------------
	
	
	//-------------------------------------------
	//	         GOOGLE PLACES TYPES
	//-------------------------------------------
	
	public static class GooglePlacesTypes
	{
		/** key associata all'array di checkbox Google Places Types */
		public static final String SELECTED_GPLACES_TYPES_TABLE = "selected_gplaces_types";
		
		/**
		 * Google Places type names. Order matters: initSelectedTypes and any saved checkbox table
		 * refer to entries by position, from index 0 = airport to 32 = synagogue (33 entries).
		 */
		public static final String[] types = {"airport", "amusement_park", "aquarium", "art_gallery", "atm", "bar",
				"bicycle_store", "book_store", "bus_station", "cafe", "campground", "church", "city_hall", "doctor",
				"establishment", "food", "grocery_or_supermarket", "health", "hospital", "laundry", "library",
				"movie_theater", "museum", "park", "pharmacy", "place_of_worship", "point_of_interest", "police",
				"post_office", "restaurant", "school", "store", "synagogue"};
		
		/** tipi selezionati di default, un flag per ogni elemento di types */
		public static final boolean[] initSelectedTypes;
		
		/**
		 * Runs once, when GooglePlacesTypes is first loaded. Sizing the flags by types.length
		 * gives every type a flag.
		 */
		static
		{
			// A new boolean array starts all false, so only the indices set below are preselected.
			boolean[] selected = new boolean[types.length];
			// Each index picks an entry of types: 1 amusement_park, 5 bar, 9 cafe, 10 campground,
			// 12 city_hall, 15 food, 20 library, 22 museum, 23 park, 26 point_of_interest, 29
			// restaurant. Inserting a type before any of these shifts which type is preselected.
			// An index above 32 would throw ArrayIndexOutOfBoundsException when the class loads.
			selected[1] = true;
			selected[5] = true;
			selected[9] = true;
			selected[10] = true;
			selected[12] = true;
			selected[15] = true;
			selected[20] = true;
			selected[22] = true;
			selected[23] = true;
			selected[26] = true;
			selected[29] = true;
			// The blank final field is assigned exactly once, after the local array is filled, as
			// Java requires for a static final set in an initializer.
			initSelectedTypes = selected;
		}
	}
	
}
