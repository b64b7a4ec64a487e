/*
 * Robolectric tests that drive the travel planner screen end to end. Each test builds a new travel
 * through Host, opens the planner from the drawer, then acts on the map fragment's markers, its
 * saved list and its menu. Network sources are answered by the replacement stub servers (GeoNames,
 * Flickr, Elevation, Places), which are started per test. Some tests reroute one LocalServer path
 * to an error or odd answer and restart the stub in a finally block, so later tests still get
 * normal data. Viewers are reached by tapping a marker's info window, and their result is fed back
 * to the panel by hand through giveBack.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.travel.notes.searchable.PlaceProvider;
import smart.travel.notes.utils.Constants;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;

import replacement.Elevation;
import replacement.Flickr;
import replacement.GeoNames;
import replacement.LocalServer;
import replacement.Places;

/**
 * The Robolectric runner gives each test simulated Android classes, which is what lets
 * ShadowAlertDialog, ShadowToast and shadowOf read dialogs, toasts and activity results.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

    @Test
    public void userPoiIsSavedShownListedAndDeleted() {
        TravelControlPanel panel = planner();
        GoogleMap map = map(panel).getMap();
        // This goes through the panel's create button, a camera move to the point, the map's save
        // button and the name dialog, so the POI takes the camera's target as its position.
        saveUserPoi(panel, 41.8902, 12.4922, "Colosseum", "Arena");

        List<POI> pois = DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId);
        assertEquals(1, pois.size());
        // A POI made by hand is expected to carry type code 1; the Wikipedia, Flickr and Google
        // Places tests below expect 2, 3 and 4.
        assertEquals(1, pois.get(0).mType);
        assertEquals("Arena", pois.get(0).mDescription);
        assertEquals(41.8902, pois.get(0).mLat, 1e-6);
        assertEquals("Colosseum", map.getMarkers().get(0).getTitle());
        // Tapping the marker's info window must start a viewer whose title is the POI's name.
        assertEquals("Colosseum", open(panel, map.getMarkers().get(0)).getTitle().toString());

        ListView list = savedList(panel);
        assertEquals(1, list.getAdapter().getCount());
        // A long click on row 0 raises a confirmation dialog, and deletion only happens once its
        // positive button is clicked.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        // The same adapter object drops to zero rows, so the list is refreshed in place rather
        // than replaced.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).isEmpty());
    }

    @Test
    public void wikipediaPagesNearTheCentreOpenInTheBrowserThatSavesAndDeletesThem() throws Exception {
        GeoNames.start();
        TravelControlPanel panel = planner();
        GoogleMap map = map(panel).getMap();
        // The Wikipedia search runs around the camera's centre, so the camera is moved before the
        // button is clicked.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8950, 12.4850), 14));
        panel.findViewById(R.id.wikiPOIIv).performClick();
        Host.settle();
        // Both order and content are checked: the markers appear in the order the GeoNames stub
        // lists the pages.
        assertEquals(Arrays.asList("Trevi Fountain", "Pantheon, Rome", "Colosseum", "St. Peter's Basilica"), titles(map));

        WikipediaBrowser browser = (WikipediaBrowser) open(panel, map.getMarkers().get(2));
        WebView page = (WebView) browser.findViewById(R.id.webview);
        // The browser loads the page's URL, which includes the http scheme.
        assertEquals("http://en.wikipedia.org/wiki/Colosseum", shadowOf(page).getLastLoadedUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        browser.onBackPressed();
        giveBack(panel, browser);
        List<POI> pois = DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId);
        assertEquals(2, pois.get(0).mType);
        assertEquals("en.wikipedia.org/wiki/Colosseum", pois.get(0).mWikiUrl);
        // Saving keeps the count at four, so the saved page's marker takes the place of the found
        // one rather than being added beside it.
        assertEquals(4, map.getMarkers().size());

        // Deleting through marker 3 empties the database, so after the save the saved Colosseum
        // has become the last marker.
        browser = (WikipediaBrowser) open(panel, map.getMarkers().get(3));
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        giveBack(panel, browser);
        assertTrue(DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).isEmpty());
        // Deleting removes that marker: four markers become three.
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    @Config(shadows = PlacesTest.AddressBook.class)
    public void flickrPhotosNearTheCentreOpenInTheViewerThatSavesAndDeletesThem() throws Exception {
        Flickr.start();
        Elevation.start();
        PlacesTest.AddressBook.sAddresses = address("Piazza del Colosseo", "00184 Roma");
        Utils.setSearchResultsIndex(RuntimeEnvironment.getApplication(), 1); // Options › Search results: 20
        TravelControlPanel panel = planner();
        GoogleMap map = map(panel).getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8950, 12.4850), 14));
        panel.findViewById(R.id.flickrPOIIv).performClick();
        Host.settle();
        // Twelve photos are expected from the Flickr stub for this centre with the search-results
        // option set as above.
        assertEquals(12, map.getMarkers().size());
        Marker colosseum = map.getMarkers().get(3);
        assertEquals("Colosseum at dusk", colosseum.getTitle());
        // The marker's latitude differs from the camera's centre, so markers are placed at each
        // photo's own position.
        assertEquals(41.8899, colosseum.getPosition().latitude, 1e-6);

        FlickrViewer viewer = (FlickrViewer) open(panel, colosseum);
        assertTrue(((ImageView) viewer.findViewById(R.id.flickrIv)).getDrawable() != null);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // Settling after the save matters here: the asserted altitude, address and picture files
        // come from work the save starts.
        Host.settle();
        viewer.onBackPressed();
        giveBack(panel, viewer);
        POI poi = DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).get(0);
        assertEquals(3, poi.mType);
        // An altitude of 21 is the value expected from the Elevation stub for this point.
        assertEquals(21, poi.mAltitude, 0);
        assertEquals("Piazza del Colosseo", poi.mAddress);
        assertEquals("00184 Roma", poi.mLocality);
        // Both the full picture and its thumbnail are written under the POI directory, named by
        // the POI's fields.
        File picture = new File(Utils.getPOIDir(), poi.mImageName), thumb = new File(Utils.getPOIDir(), poi.mThumbName);
        assertTrue(picture.exists() && thumb.exists());

        // As with Wikipedia, the saved photo is now the last marker (index 11 of 12).
        viewer = (FlickrViewer) open(panel, map.getMarkers().get(11));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        giveBack(panel, viewer);
        assertTrue(DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).isEmpty());
        // Deleting the POI must also delete both image files.
        assertTrue(!picture.exists() && !thumb.exists());
        assertEquals(11, map.getMarkers().size());
    }

    @Test
    public void googlePlacesOfTheChosenTypesOpenInTheViewerThatSavesAndDeletesThem() throws Exception {
        Places.start();
        Elevation.start();
        TravelControlPanel panel = planner();
        GoogleMap map = map(panel).getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8950, 12.4850), 14));
        // The picker is cleared first, so only museum and restaurant stay ticked.
        chooseTypes(panel, "museum", "restaurant");
        boolean[] selected = DbManager.getInstance(panel).getSelectedTypes();
        // Every flag is checked: exactly two are set, at 22 and 29, after two types were ticked.
        for (int i = 0; i < selected.length; i++) assertEquals(i == 22 || i == 29, selected[i]);
        panel.findViewById(R.id.gPlacesPOIIv).performClick();
        Host.settle();
        // The Places stub is expected to return one place for each chosen type.
        assertEquals(Arrays.asList("Colosseum", "Trattoria da Enzo"), titles(map));

        GooglePlaceViewer viewer = (GooglePlaceViewer) open(panel, map.getMarkers().get(0));
        assertTrue(((ImageView) viewer.findViewById(R.id.photoIv)).getDrawable() != null);
        assertTrue(viewer.getIntent().getByteArrayExtra("thumb_data") != null); // the type's icon
        // The rating is shown in parentheses, e.g. 4.7 as "(4.7)".
        assertEquals("(4.7)", ((TextView) viewer.findViewById(R.id.rating)).getText().toString());
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Host.settle();
        viewer.onBackPressed();
        giveBack(panel, viewer);
        POI poi = DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).get(0);
        assertEquals(4, poi.mType);
        // Unlike the Flickr test, no address shadow is configured here, yet the address is still
        // expected to be this single comma-joined string.
        assertEquals("Piazza del Colosseo, Roma", poi.mAddress);
        assertEquals(21, poi.mAltitude, 0);
        File picture = new File(Utils.getPOIDir(), poi.mImageName);
        assertTrue(picture.exists());
        assertTrue(new File(Utils.getPOIDir(), poi.mThumbName).exists());
        // After the save the order flips, so the saved place's marker is moved to the end of the
        // list.
        assertEquals(Arrays.asList("Trattoria da Enzo", "Colosseum"), titles(map));

        // Marker 1 is therefore the saved Colosseum, whose viewer offers delete.
        viewer = (GooglePlaceViewer) open(panel, map.getMarkers().get(1));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        giveBack(panel, viewer);
        assertTrue(DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).isEmpty());
        // Deleting removes the saved picture; the thumbnail is not checked here.
        assertTrue(!picture.exists());
    }

    @Test
    public void searchSuggestsMatchingPlacesAndShowsThePickedOne() throws Exception {
        Places.start();
        TravelControlPanel panel = planner();
        // Opens the search from the panel's menu before the provider is queried directly.
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.search));
        // The system's search dialog asks the searchable's provider for suggestions as the user types.
        Cursor suggestions = panel.getContentResolver().query(Uri.parse("content://" + PlaceProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50"), null, " ?", new String[] {"roma"}, null);
        // While walking the cursor, the Pantheon row's intent extra data is kept; it is what a
        // picked suggestion carries.
        List<String> texts = new ArrayList<String>();
        String pantheon = null;
        while (suggestions.moveToNext()) {
            texts.add(suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            if (texts.get(texts.size() - 1).startsWith("Pantheon"))
                pantheon = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        }
        // The Places stub is expected to yield five suggestions for "roma".
        assertEquals(5, texts.size());
        assertTrue(texts.contains("Pantheon, Piazza della Rotonda, Roma"));

        // Picking one sends the searchable activity the VIEW intent with the suggestion's data.
        Intent picked = new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.EXTRA_DATA_KEY, pantheon);
        // The picked intent is delivered as a new intent to the already running panel, as a
        // single-top searchable activity would receive it.
        new Instrumentation().callActivityOnNewIntent(panel, picked);
        GoogleMap map = map(panel).getMap();
        // The place lookup finishes off the test thread, so this polls up to 400 times with 50 ms
        // waits (about 20 seconds) until a marker shows.
        for (int i = 0; i < 400 && map.getMarkers().isEmpty(); i++) {
            Thread.sleep(50);
            Host.settle();
        }
        assertEquals(Arrays.asList("Pantheon"), titles(map));
        // The camera must be centred on the picked place, not just given a marker.
        assertEquals(41.8986, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    @Config(shadows = PlacesTest.AddressBook.class)
    public void aUserPoiOpenedFromTheSavedListGetsItsAddressAndAltitudeAndIsDeleted() throws Exception {
        Elevation.start();
        PlacesTest.AddressBook.sAddresses = address("Piazza del Duomo", "20122 Milano");
        TravelControlPanel panel = planner();
        saveUserPoi(panel, 45.4642, 9.1900, "Duomo", "Cathedral");
        ListView list = savedList(panel);
        // A plain click opens the viewer, whereas the long click in the first test deletes.
        list.performItemClick(null, 0, 0);
        UserPoiViewer viewer = (UserPoiViewer) Host.next(panel);
        Host.settle();
        assertEquals("Duomo", viewer.getTitle().toString());
        assertEquals("Cathedral", ((TextView) viewer.findViewById(R.id.descriptionTv)).getText().toString());
        // The address text joins the two address lines with a space.
        assertEquals("Piazza del Duomo 20122 Milano", ((TextView) viewer.findViewById(R.id.addressTv)).getText().toString());
        // The altitude 122 is shown with an "m" suffix inside a longer text.
        assertTrue(((TextView) viewer.findViewById(R.id.altitudeTv)).getText().toString().contains("122m"));
        POI poi = DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).get(0);
        assertEquals("Piazza del Duomo", poi.mAddress);
        assertEquals(122, poi.mAltitude, 0);

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        giveBack(panel, viewer);
        // After the viewer's result is handed back, the saved list is refreshed to empty.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).isEmpty());
    }

    // Faults mended

    @Test
    public void aFailedWikipediaDownloadIsReportedAsAnError() throws Exception {
        // The nearby-Wikipedia path answers 503 with a text body; the finally block restarts
        // GeoNames so the normal route returns even if the assertion fails.
        LocalServer.route("api.geonames.org", "/findNearbyWikipediaJSON",
                ex -> LocalServer.reply(ex, 503, "text/plain", "unavailable".getBytes("UTF-8")));
        try {
            TravelControlPanel panel = planner();
            panel.findViewById(R.id.wikiPOIIv).performClick();
            Host.settle();
            // A failed download must end in the generic error toast.
            assertEquals(panel.getString(R.string.operation_error_toast), ShadowToast.getTextOfLatestToast());
        } finally {
            GeoNames.start();
        }
    }

    @Test
    public void aSavedGooglePlaceIsSeenAsSavedWhenFoundAgain() throws Exception {
        Places.start();
        TravelControlPanel panel = planner();
        GoogleMap map = map(panel).getMap();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8950, 12.4850), 14));
        chooseTypes(panel, "museum");
        panel.findViewById(R.id.gPlacesPOIIv).performClick();
        Host.settle();
        GooglePlaceViewer viewer = (GooglePlaceViewer) open(panel, map.getMarkers().get(0));
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        // No settle follows the save here, yet the place must already count as saved when it is
        // found again.
        viewer.onBackPressed();
        giveBack(panel, viewer);
        // The same search is run a second time from the panel.
        panel.findViewById(R.id.gPlacesPOIIv).performClick();
        Host.settle();
        viewer = (GooglePlaceViewer) open(panel, map.getMarkers().get(1));
        // A place recognised as saved shows delete and hides save in its viewer's menu.
        assertTrue(!shadowOf(viewer).getOptionsMenu().findItem(R.id.save).isVisible());
        assertTrue(shadowOf(viewer).getOptionsMenu().findItem(R.id.delete).isVisible());
    }

    @Test
    public void aGooglePlacesSearchThatFindsNothingEnds() throws Exception {
        Places.start();
        TravelControlPanel panel = planner();
        map(panel).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8950, 12.4850), 14));
        // With only airport chosen the stub finds nothing, and the search must still end with a
        // count toast, e.g. "0 " followed by the label.
        chooseTypes(panel, "airport");
        panel.findViewById(R.id.gPlacesPOIIv).performClick();
        Host.settle();
        assertEquals("0 " + panel.getString(R.string.found_elements_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMalformedGooglePlacesEntryIsSkipped() throws Exception {
        // The second result has no id and an empty geometry, so it has no position.
        String answer = "{\"status\":\"OK\",\"results\":[{\"name\":\"Colosseum\",\"id\":\"a\","
                + "\"geometry\":{\"location\":{\"lat\":41.8902,\"lng\":12.4922}}},{\"name\":\"Nowhere\",\"geometry\":{}}]}";
        LocalServer.route("maps.googleapis.com", "/maps/api/place/",
                ex -> LocalServer.reply(ex, 200, "application/json", answer.getBytes("UTF-8")));
        try {
            TravelControlPanel panel = planner();
            panel.findViewById(R.id.gPlacesPOIIv).performClick();
            Host.settle();
            // Only the well-formed entry becomes a marker; the malformed one is skipped without
            // failing the search.
            assertEquals(Arrays.asList("Colosseum"), titles(map(panel).getMap()));
        } finally {
            Places.start();
        }
    }

    @Test
    public void aFailedGooglePlacesSearchIsReported() throws Exception {
        // Answers 503 with an HTML body instead of JSON.
        LocalServer.route("maps.googleapis.com", "/maps/api/place/",
                ex -> LocalServer.reply(ex, 503, "text/html", "<html>Service Unavailable</html>".getBytes("UTF-8")));
        try {
            TravelControlPanel panel = planner();
            panel.findViewById(R.id.gPlacesPOIIv).performClick();
            Host.settle();
            // The failure must be reported with the generic error toast.
            assertEquals(panel.getString(R.string.operation_error_toast), ShadowToast.getTextOfLatestToast());
        } finally {
            Places.start();
        }
    }

    /** Taps the marker's info window; returns the viewer it starts. */
    private static Activity open(TravelControlPanel panel, Marker marker) {
        // The map's info-window listener is called directly with the marker, without any marker
        // being drawn or tapped on screen.
        map(panel).getMap().getOnInfoWindowClickListener().onInfoWindowClick(marker);
        // The activity the tap started is taken from Host.
        return Host.next(panel);
    }

    /** Hands the viewer's result back to the control panel, as the system does once it has finished. */
    private static void giveBack(TravelControlPanel panel, Activity viewer) {
        // The viewer must have finished, so that its result code and result intent are final.
        assertTrue(viewer.isFinishing());
        // The viewer's own start intent is passed so the shadow can match the result to the
        // request the panel started it with.
        shadowOf(panel).receiveResult(viewer.getIntent(), shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        Host.settle();
    }

    /** Planner map: the create button, the map moved to the point, save, title and description, save. */
    private static void saveUserPoi(TravelControlPanel panel, double lat, double lon, String title, String description) {
        panel.findViewById(R.id.createPOIIv).performClick();
        map(panel).getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 15));
        // The map's save button is found by its label text, searching the fragment's view tree.
        button(map(panel).getView(), panel.getString(R.string.save_label)).performClick();
        // The latest dialog is the one the save button raised, asking for name and description.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEt)).setText(title);
        ((EditText) dialog.findViewById(R.id.descriptionEt)).setText(description);
        dialog.findViewById(R.id.saveBtn).performClick();
    }

    /** The planner's saved tab: its list. */
    private static ListView savedList(TravelControlPanel panel) {
        panel.findViewById(R.id.plannerSavedIv).performClick();
        Host.settle();
        // The list is looked up through the fragment tagged "TravelPlannerList", which the saved
        // tab shows.
        return (ListView) panel.getFragmentManager().findFragmentByTag("TravelPlannerList").getView().findViewById(R.id.listView);
    }

    /** The menu's place-type picker: clear all, tick the given types, OK. */
    private static void chooseTypes(TravelControlPanel panel, String... types) {
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.gplacestypes));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.clearAllBtn).performClick();
        ListView list = (ListView) dialog.findViewById(R.id.listView1);
        for (String type : types) {
            // Each type must be in Constants.GooglePlacesTypes.types; an unknown one gives -1 and
            // no valid row.
            int position = Arrays.asList(Constants.GooglePlacesTypes.types).indexOf(type);
            // The row view is built from the adapter and its checkbox is clicked, which records
            // the choice.
            list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox1).performClick();
        }
        dialog.findViewById(R.id.OkBtn).performClick();
    }

    /**
     * Titles are collected in the map's marker order, so callers check both content and order.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<String>();
        for (Marker m : map.getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /** Start › new travel › control panel › drawer › planner. */
    private static TravelControlPanel planner() {
        // Each test starts from a new travel named "Rome".
        TravelControlPanel panel = Host.newTravel("Rome");
        ListView drawer = (ListView) panel.findViewById(R.id.list_view_drawer);
        // Drawer position 2 is the planner entry.
        drawer.performItemClick(null, 2, 2);
        // Running the main looper for two seconds lets the planner's fragments come up before they
        // are looked up by tag.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return panel;
    }

    /**
     * Builds the single Italian-locale address that the address shadow hands back, with two lines.
     */
    private static List<Address> address(String line0, String line1) {
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, line0);
        address.setAddressLine(1, line1);
        return Arrays.asList(address);
    }

    private static TravelPlannerMapFragment map(TravelControlPanel panel) {
        // The map fragment is found by its tag "TravelPlannerMap" in the panel's fragment manager.
        return (TravelPlannerMapFragment) panel.getFragmentManager().findFragmentByTag("TravelPlannerMap");
    }

    /**
     * Depth-first search for the first Button whose text equals the given label; it returns null
     * if none is found.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        // The loop condition rechecks for a ViewGroup, so a view that is not a group ends the
        // search at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}
