package smart.trial.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;

import smart.travel.notes.TravelControlPanel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The host's part of a run: the device as the app expects it (Google Maps installed, Google Play's billing bound). */
public class Host {

    private static final String[] SINGLETONS = {"model.DbManager#mDbManager",
        "TravelControlPanel#mGpsTrackingServiceIntent", "TravelControlPanel#mProximityAlertServiceIntent",
        "share.YouTubeManager#mYouTubeMan", "share.FacebookManager#mFacebookMan", "share.TwitterManager#mTwMan",
        "share.FlickrManager#mFlickrMan", "export.KmzExporter#mKmzExporter", "export.CsvExporter#mCsvExporter",
        "export.XmlExporter#mXmlExporter", "export.GpxExporter#mGpxExporter",
        "export.KmlImporter#mKmlImporter", "searchable.FlickrDataSource#mDataSource",
        "utils.Utils#mLastGpsLocation", "utils.Utils#mInterstitial"};

    public static void prepare() {
        prepare(Robolectric.setupService(InAppBillingService.class).onBind(null));
    }

    /** As {@link #prepare()}, with the given binder answering as Google Play's billing service. */
    public static void prepare(IBinder billing) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String singleton : SINGLETONS) { // a new process each test: the app's singletons start anew
            String[] s = singleton.split("#");
            try {
                ReflectionHelpers.setStaticField(Class.forName("smart.travel.notes." + s[0]), s[1], null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        shadowOf(app.getPackageManager()).installPackage(maps);

        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        bind.setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = InAppBillingService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                billing);
    }

    /** Google Play's billing as a test may set it (and only a test): the given item paid. */
    public static IBinder paid(final String item) {
        return new IInAppBillingService.Stub() {
            public Bundle getBuyIntent(int v, String p, String sku, String t, String d) { return null; }
            public int consumePurchase(int v, String p, String token) { return 0; }
            public Bundle getPurchases(int v, String p, String t, String c) {
                Bundle b = new Bundle();
                b.putInt("RESPONSE_CODE", 0);
                b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList(item)));
                return b;
            }
        };
    }

    /** Lets what the app's tasks post to the main thread run (the tasks themselves run at once). */
    public static void settle() {
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the view with that id and returns the screen shown then: the one the click started, else the same. */
    public static Activity click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        settle();
        return started(screen);
    }

    /** The screen that the given one has just started, else the same. */
    public static Activity started(Activity screen) {
        return shadowOf(screen).peekNextStartedActivity() != null ? next(screen) : screen;
    }

    /** From Start's screen: new travel, its name, save; returns the control panel it opens. */
    public static TravelControlPanel newTravel(String name) {
        prepare();
        Activity screen = click(Robolectric.buildActivity(Start.class).setup().get(), R.id.newTravelBtn);
        ((EditText) screen.findViewById(R.id.nameEt)).setText(name);
        return (TravelControlPanel) click(screen, R.id.saveBtn);
    }

    /** Starts the activity that the given one has just asked for, as the system would. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
