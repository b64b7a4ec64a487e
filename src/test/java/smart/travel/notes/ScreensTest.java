/*
 * Robolectric tests that drive the app's main screens from the Start activity: the options list,
 * the about screen with its contact, rate, credits and remove-ads buttons, the help guide reached
 * from each screen and from the control panel's drawer, and the ad banner on each screen. Most
 * tests build a Start activity after Host.prepare, click a button and take the screen it opened
 * through Host.click or Host.next. They then assert on views, started intents, toasts or stored
 * values. The private assertions at the end check a guide's address and anchor, and a banner's
 * place and lifecycle.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Picks the last entry of each of the seven option rows, then checks both the row caption and
     * the stored index. The arrays are listed in row order, so row n of option_list must match
     * arrays[n].
     */
    @Test
    public void optionsStoreEachOfTheSevenChoices() {
        Activity options = fromStart(R.id.optionsBtn);
        ListView list = (ListView) options.findViewById(R.id.option_list);
        int[] arrays = {R.array.search_radius, R.array.search_results, R.array.proximity_alert,
                R.array.proximity_alert_coord_provider, R.array.proximity_alert_notify,
                R.array.place_creation_gps_provider, R.array.milestone_distance};
        for (int row = 0; row < arrays.length; row++) {
            String[] choices = options.getResources().getStringArray(arrays[row]);
            // Picking the last entry means an array of length k is checked at index k-1: for a
            // three-entry array that is index 2, which the second loop then expects back from
            // Utils.
            int last = choices.length - 1;
            // A fresh row view is passed to performItemClick and read afterwards, so the caption
            // check relies on the click handler updating the view it is handed.
            View rowView = list.getAdapter().getView(row, null, list);
            list.performItemClick(rowView, row, row);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(last);
            Host.settle();
            assertEquals(choices[last], ((TextView) rowView.findViewById(R.id.list_complex_caption)).getText().toString());
        }
        Context c = options.getApplicationContext();
        // The getters are listed in the same order as arrays, so stored[row] pairs with
        // arrays[row] in the loop below.
        int[] stored = {Utils.getSearchRadiusIndex(c), Utils.getSearchResultsIndex(c), Utils.getProximityAlertIndex(c),
                Utils.getProximityAlertCoordProviderIndex(c), Utils.getProximityAlertNotificationModeIndex(c),
                Utils.getPlaceCoordsProviderIndex(c), Utils.getMilestoneDistIndex(c)};
        for (int row = 0; row < arrays.length; row++) {
            assertEquals(options.getResources().getStringArray(arrays[row]).length - 1, stored[row]);
        }
    }

    @Test
    public void aboutShowsNameAndVersionContactRateCreditsAndRemoveAdsStaysUnpaid() {
        // Records every SKU the app asks to buy, in order.
        final List<String> asked = new ArrayList<String>();
        // The billing service is bound through Robolectric, and the stub below forwards each of
        // its three calls to it; getBuyIntent also notes the SKU first.
        final IInAppBillingService play = IInAppBillingService.Stub.asInterface(
                Robolectric.setupService(InAppBillingService.class).onBind(null));
        Host.prepare(new IInAppBillingService.Stub() {
            public Bundle getBuyIntent(int v, String p, String sku, String t, String d) throws RemoteException {
                asked.add(sku);
                return play.getBuyIntent(v, p, sku, t, d);
            }
            public int consumePurchase(int v, String p, String token) throws RemoteException {
                return play.consumePurchase(v, p, token);
            }
            public Bundle getPurchases(int v, String p, String t, String c) throws RemoteException {
                return play.getPurchases(v, p, t, c);
            }
        });
        Activity about = Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.aboutBtn);
        assertEquals("Travel Notes v1.0", ((TextView) about.findViewById(R.id.appNameVersionTv)).getText().toString());

        about.findViewById(R.id.contactDevBtn).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address is built from the developer_mail string, so changing that resource keeps
        // this check valid.
        assertEquals(Uri.parse("mailto:" + about.getString(R.string.developer_mail)), mail.getData());

        about.findViewById(R.id.rateBtn).performClick();
        assertEquals(Uri.parse("market://details?id=smart.trial.activities"), shadowOf(about).getNextStartedActivity().getData());

        Activity credits = Host.click(about, R.id.creditsBtn);
        // The credits text is the label followed by exactly one space.
        assertEquals(about.getString(R.string.gmaps_credits_label) + " ",
                ((TextView) credits.findViewById(R.id.gmapCredits)).getText().toString());

        // The purchase is expected to reach the stub once with the permanent remove-ads SKU and
        // still fail: an error toast, the button left visible and no purchase stored for
        // Constants.REMOVE_ADS.
        about.findViewById(R.id.removeAdsBtn).performClick();
        Host.settle();
        assertEquals(Arrays.asList("smart.trial.activities.permanent.remove_ads"), asked);
        assertEquals(about.getString(R.string.operation_error_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, about.findViewById(R.id.removeAdsBtn).getVisibility());
        assertFalse(DbManager.getInstance(about).getPurchasedItemStatusByProductID(Constants.REMOVE_ADS));
    }

    @Test
    public void helpOnEachScreenShowsItsPartOfTheGuide() throws Exception {
        // The about screen opens the guide through appGuideBtn; the other screens open it through
        // their help menu item.
        assertHelp(Host.click(fromStart(R.id.aboutBtn), R.id.appGuideBtn), R.string.help_app_overview_url);
        assertHelp(help(fromStart(R.id.newTravelBtn)), R.string.help_new_travel_url);
        assertHelp(help(fromStart(R.id.travelManBtn)), R.string.help_travels_manager_url);
        assertHelp(help(fromStart(R.id.optionsBtn)), R.string.help_options_url);

        TravelControlPanel panel = Host.newTravel("Turin");
        // The edit menu item opens the travel editor, whose help is checked next.
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        assertHelp(help(Host.next(panel)), R.string.help_travel_editor_url);

        ListView drawer = (ListView) panel.findViewById(R.id.list_view_drawer);
        // Drawer position 5 shows the guide as a fragment tagged AppGuideFragment inside the
        // panel, not as a new activity.
        drawer.performItemClick(null, 5, 5);
        // Runs main-looper tasks due within the next 300 ms, so the fragment and its view exist
        // before the lookup.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Fragment guide = panel.getFragmentManager().findFragmentByTag("AppGuideFragment");
        assertEquals(panel.getString(R.string.help_control_panel_url),
                shadowOf((WebView) guide.getView().findViewById(R.id.webview_compontent)).getLastLoadedUrl());
    }

    @Test
    public void adsShowTheBannerOnEachScreenWithAnAnchorWhileRemoveAdsIsUnpaid() {
        // Host.prepare runs once for the whole test here, unlike fromStart, which calls it before
        // each screen.
        Host.prepare();
        int[] buttons = {R.id.newTravelBtn, R.id.travelManBtn, R.id.optionsBtn};
        for (int button : buttons) {
            Start start = Robolectric.buildActivity(Start.class).setup().get();
            start.findViewById(button).performClick();
            // getNextStartedActivity yields only the intent, so the helper builds the screen from
            // it.
            assertBannerThroughItsLife(shadowOf(start).getNextStartedActivity());
        }
        TravelControlPanel panel = Host.newTravel("Genoa");
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        assertBannerThroughItsLife(shadowOf(panel).getNextStartedActivity());
    }

    /**
     * Calls Host.prepare before each new Start, then returns the screen the button opened.
     */
    private static Activity fromStart(int button) {
        Host.prepare();
        return Host.click(Robolectric.buildActivity(Start.class).setup().get(), button);
    }

    /**
     * Selects the screen's help menu item and returns what Host.next gives for the screen, which
     * assertHelp expects to be the guide.
     */
    private static Activity help(Activity screen) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.help));
        return Host.next(screen);
    }

    /** The guide shows the page at the screen's url, and that page holds the part the url names. */
    private static void assertHelp(Activity guide, int url) throws Exception {
        assertTrue(guide instanceof AppGuideWebView);
        String address = guide.getString(url);
        assertEquals(address, shadowOf((WebView) guide.findViewById(R.id.webview_compontent)).getLastLoadedUrl());
        String page = address.substring("file:///android_asset/".length(), address.indexOf('#'));
        InputStream in = guide.getAssets().open(page);
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The part after '#' (y in the example) must appear as an id attribute in the page.
        assertTrue(html.contains("id=\"" + address.substring(address.indexOf('#') + 1) + "\""));
    }

    /** The screen the intent starts has the banner in its anchor and lives through pause, stop and destroy. */
    private static void assertBannerThroughItsLife(Intent intent) {
        try {
            // Builds the activity class named by the intent's component with that same intent, so
            // the screen starts with the extras it was launched with.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            ViewGroup anchor = (ViewGroup) screen.get().findViewById(R.id.adMobAnchor);
            assertEquals(1, anchor.getChildCount());
            assertTrue(anchor.getChildAt(0) instanceof AdView);
            // Takes the screen through pause, resume, pause, stop and destroy; any exception on
            // the way fails the test.
            screen.pause().resume().pause().stop().destroy();
        } catch (ClassNotFoundException e) {
            // The class name comes from an intent the app created; if that class is missing, the
            // exception is rethrown unchecked and fails the test.
            throw new IllegalStateException(e);
        }
    }
}
