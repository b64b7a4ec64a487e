/*
 * Sets the app-wide Utils.mIsItalianLocale flag once at process start, true when the default
 * locale's language code is "it" in any letter case; the other callbacks only call the superclass.
 */
package smart.travel.notes;

import android.app.Application;
import android.util.Log;

import java.util.Locale;

import smart.travel.notes.utils.Utils;

public class CustomApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

    	String isoLocale = Locale.getDefault().getLanguage();
    	Utils.mIsItalianLocale = isoLocale.equalsIgnoreCase("it");
    	Log.d("CustomApplication", "onCreate()--> is italian: " + Utils.mIsItalianLocale);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
	
}
