/*
 * Drives TravelControlPanel under Robolectric the way a user would. Travels are made through
 * Start's new-travel screen or Host, places and media are written straight into DbManager, and the
 * panel is then opened again and worked through its buttons, drawer, map, lists and dialogs.
 * Results are read from the GoogleMap that DaysMapFragment returns, from the intents the panel
 * starts, from toasts and from the database. Loads and fragment changes finish on the main looper,
 * so the helpers idle it or call Host.settle before asserting; without that, markers and rows
 * would be read before they exist.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.fragments.AppGuideFragment;
import smart.travel.notes.fragments.DaysListFragment;
import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.geo.GpsTrackingService;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GhostTrackLocation;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {

    @Test
    public void daysMapShowsTheDaysPlacesAndOverlays() throws Exception {
        // The places, photo, POI and ghost track are written straight into the database; reopen
        // then builds a fresh panel that loads them all.
        TravelControlPanel panel = Host.newTravel("Rome");
        double travelId = panel.getTravel().mId;
        DbManager db = panel.getDbManager();
        addPlace(panel, 0, "Colosseum", 41.89);
        double pantheon = addPlace(panel, 0, "Pantheon", 41.90);
        // A real 48x48 red PNG is written, so the Pantheon marker's icon can be checked to come
        // from this file's path.
        File photo = new File(Utils.getAppDir(), "pantheon.png");
        Bitmap red = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        db.createPicture(pantheon, photo.getName(), photo.getParent(), photo.getName(), photo.getParent(),
                panel.getDaysList().get(0).mDate, 0, 41.90, 12.48, 0, 0, "");
        // A user POI and a two-point ghost track feed the two overlays that the check boxes below
        // switch.
        db.savePOI(new POI(travelId, POI.TYPE_USER, 0, "Rome", "Fountain", 41.9, 12.47));
        db.saveGhosTrackLocations(Arrays.asList(new GhostTrackLocation(travelId, "", 41.8, 12.4, 0, 1),
                new GhostTrackLocation(travelId, "", 41.81, 12.41, 0, 1)));

        panel = reopen(panel);
        Toolbar bar = (Toolbar) panel.findViewById(R.id.action_toolbar);
        // A luminance under 0.2 means a dark toolbar. Its navigation arrow and every TextView
        // inside the bar must then be white.
        assertTrue(Color.luminance(((ColorDrawable) bar.getBackground()).getColor()) < 0.2); // a dark bar, white on it:
        assertEquals(Color.WHITE, ((DrawerArrowDrawable) bar.getNavigationIcon()).getColor());
        for (View v : views(bar)) if (v instanceof TextView) assertEquals(Color.WHITE, ((TextView) v).getCurrentTextColor());
        DaysMapFragment fragment = (DaysMapFragment) panel.getFragmentManager().findFragmentByTag("DaysMapFragment");
        GoogleMap map = fragment.getMap();
        List<Marker> markers = map.getMarkers();
        // Two markers, one per place of the first day. The POI is not drawn until its check box is
        // ticked.
        assertEquals(2, markers.size());
        // The shadow bitmap's description records how the bitmap was made, so it names the photo
        // file when the icon was built from it.
        assertTrue(shadowOf(markerOf(map, "Pantheon").getIcon().getBitmap()).getDescription().contains(photo.getPath()));
        assertTrue(texts(fragment.getView()).contains("2 places"));
        // The single polyline is the ghost track.
        assertEquals(1, map.getPolylines().size());

        List<View> controls = views(fragment.getView());
        CheckBox pois = (CheckBox) find(controls, "Points of interest");
        CheckBox ghost = (CheckBox) find(controls, "Ghost track");
        // Ticking the POI box adds its marker (2 + 1 = 3). The ghost-track box starts ticked, so
        // clicking it removes the polyline.
        pois.performClick();
        assertEquals(3, map.getMarkers().size());
        ghost.performClick();
        assertEquals(0, map.getPolylines().size());

        // Clicks every plain button in the fragment. Check boxes are skipped so the overlays stay
        // as just set. The map must end as satellite, and the stored map type read back by
        // Utils.getMapType must match.
        for (View v : controls) {
            if (v instanceof Button && !(v instanceof CheckBox)) v.performClick();
        }
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertEquals(2003, Utils.getMapType(panel));

        // The info window must start with "Created on", then the date as Utils formats it, then "
        // at ". The time after that is not checked.
        String date = Utils.getFormattedDateWidthDayWeek(panel.getDaysList().get(0).mDate, panel, false);
        View window = map.getInfoWindowAdapter().getInfoContents(markerOf(map, "Pantheon"));
        assertTrue(texts(window).stream().anyMatch(t -> t.startsWith("Created on " + date + " at ")));
        // Clicking a marker's info window must start PlaceView with that marker's Place, matched
        // here by id.
        map.getOnInfoWindowClickListener().onInfoWindowClick(markerOf(map, "Pantheon"));
        Intent view = shadowOf(panel).getNextStartedActivity();
        assertEquals(PlaceView.class.getName(), view.getComponent().getClassName());
        // mId is a double; a delta of 0 asks for an exact match.
        assertEquals(pantheon, ((Place) view.getSerializableExtra("place")).mId, 0);
    }

    @Test
    public void dayButtonsAndSpinnerChooseTheDay() {
        // Three days from today, with Belem on the second day only. The first day therefore shows
        // no markers and the second shows one.
        TravelControlPanel panel = newTravel("Lisbon", 0, 3);
        addPlace(panel, 1, "Belem", 38.69);
        GoogleMap map = ((DaysMapFragment) panel.getFragmentManager().findFragmentByTag("DaysMapFragment")).getMap();
        Spinner spinner = (Spinner) panel.findViewById(R.id.daysSpinner);
        // Four spinner rows: one per day, then "All days" at position 3.
        assertEquals(4, spinner.getCount());
        assertEquals("All days", spinner.getItemAtPosition(3));

        Host.click(panel, R.id.nextDayBtn);
        assertEquals(1, panel.getCurrentDayIndex());
        assertEquals(1, map.getMarkers().size());
        // With a single place, the camera zooms in to 15 on it.
        assertEquals(15, map.getCameraPosition().zoom, 0); // one place: close up on it
        Host.click(panel, R.id.prevDayBtn);
        assertEquals(0, panel.getCurrentDayIndex());
        assertEquals(0, map.getMarkers().size());
        // Place loads are queued instead of run. Next and previous are both pressed before either
        // load runs. The stale second-day load, run late, must not leave its marker on the first
        // day's map.
        List<Runnable> loads = new ArrayList<Runnable>(); // back before the next day's places are loaded
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Host.click(panel, R.id.nextDayBtn);
        Host.click(panel, R.id.prevDayBtn);
        // The executor is put back before the queued loads run, so any task they start runs at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        loads.forEach(Runnable::run);
        Host.settle();
        assertEquals(0, map.getMarkers().size());
        // "All days" shows the one place of the whole travel.
        spinner.setSelection(3);
        Host.settle();
        assertEquals(1, map.getMarkers().size());
        Host.click(panel, R.id.goToFirstDayBtn);
        assertEquals(0, panel.getCurrentDayIndex());
    }

    @Test
    public void aTurnedScreenGoesOnWithTheShownPart() {
        // Two days, with the place on the second. The panel is rebuilt from the same intent and
        // recreated as on a screen turn. Its day buttons must then drive the map of the recreated
        // activity's own fragment, not the map of the first instance.
        TravelControlPanel panel = newTravel("Lisbon", 0, 2);
        addPlace(panel, 1, "Belem", 38.69);
        ActivityController<TravelControlPanel> turned = Robolectric.buildActivity(TravelControlPanel.class, panel.getIntent()).setup();
        turned.recreate();
        Host.settle();
        Host.click(turned.get(), R.id.nextDayBtn);
        GoogleMap map = ((DaysMapFragment) turned.get().getFragmentManager().findFragmentByTag("DaysMapFragment")).getMap();
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void detailsTabListsTheDaysPlacesOpensAndDeletesThem() {
        TravelControlPanel panel = Host.newTravel("Paris");
        double louvre = addPlace(panel, 0, "Louvre", 48.86);
        // The details tab swaps in DaysListFragment. Idling lets the transaction and the list load
        // finish before rows are counted.
        Host.click(panel, R.id.detailsLayout);
        idle(panel);
        DaysListFragment list = (DaysListFragment) panel.getFragmentManager().findFragmentByTag("DaysListFragment");
        ListView listView = (ListView) list.getView().findViewById(R.id.listView);
        assertEquals(1, listView.getCount());

        // A row click must open PlaceView with that row's place.
        listView.performItemClick(listView.getChildAt(0), 0, 0);
        Intent view = shadowOf(panel).getNextStartedActivity();
        assertEquals(PlaceView.class.getName(), view.getComponent().getClassName());
        assertEquals(louvre, ((Place) view.getSerializableExtra("place")).mId, 0);

        // A long press opens the row's context menu. Its first item, then OK on the confirmation,
        // must remove the row and the database record alike.
        assertTrue(listView.showContextMenuForChild(listView.getChildAt(0)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        confirm();
        assertEquals(0, listView.getCount());
        assertNull(panel.getDbManager().loadPlace(louvre));
    }

    @Test
    public void addPlaceOpensPlaceEditForTodayElseTheTravelIsClosed() {
        TravelControlPanel panel = Host.newTravel("Oslo");
        // The travel covers today, so adding a place opens PlaceEdit for today's Day, passed by id
        // in the day_id extra.
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.addPlace));
        Intent edit = shadowOf(panel).getNextStartedActivity();
        assertEquals(PlaceEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(panel.getDaysList().get(0).mId, edit.getDoubleExtra("day_id", -1), 0);

        // Bergen starts tomorrow and lasts one day, so today is outside it. No activity starts,
        // and the travel-closed toast appears instead.
        TravelControlPanel later = newTravel("Bergen", 1, 1);
        later.onOptionsItemSelected(new RoboMenuItem(R.id.addPlace));
        assertNull(shadowOf(later).getNextStartedActivity());
        assertEquals(later.getString(R.string.travel_closed_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItemsOpenTheirParts() {
        TravelControlPanel panel = Host.newTravel("Vienna");
        // Drawer positions: 1 the track map, 2 the planner map, 3 an app chooser, 0 the days map
        // again, 4 a dialog, 5 the guide, 6 the close-travel alert.
        assertTrue(drawer(panel, 1) instanceof TrackMapFragment);
        assertTrue(drawer(panel, 2) instanceof TravelPlannerMapFragment);
        drawer(panel, 3);
        Intent open = shadowOf(panel).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, open.getAction());
        assertTrue(drawer(panel, 0) instanceof DaysMapFragment);
        drawer(panel, 4);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(drawer(panel, 5) instanceof AppGuideFragment);
        drawer(panel, 6);
        assertEquals(panel.getString(R.string.alert_close_travel), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void closingStopsTrackingAndFinishes() {
        TravelControlPanel panel = Host.newTravel("Prague");
        // Start on the track fragment launches GpsTrackingService.
        drawer(panel, 1).getView().findViewById(R.id.startBtn).performClick();
        assertTrue(services(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()).contains(GpsTrackingService.class.getName()));
        // Back asks to close the travel. After OK, the panel finishes and the tracking service
        // must be among the stopped services.
        panel.onBackPressed();
        confirm();
        assertTrue(panel.isFinishing());
        List<Intent> stopped = new ArrayList<Intent>();
        // getNextStoppedService hands out one intent per call and null once none is left.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) stopped.add(i);
        assertTrue(services(stopped).contains(GpsTrackingService.class.getName()));
    }

    // Faults mended

    @Test
    public void aPlaceAtLatitudeZeroDoesNotShiftTheMarkersPlaces() {
        // A place at latitude 0 lies next to one at 0.5. Clicking Rock's info window must still
        // open Rock, so a zero coordinate must not move markers onto the wrong places.
        TravelControlPanel panel = Host.newTravel("Quito");
        addPlace(panel, 0, "Equator", 0);
        double rock = addPlace(panel, 0, "Rock", 0.5);
        panel = reopen(panel);
        GoogleMap map = ((DaysMapFragment) panel.getFragmentManager().findFragmentByTag("DaysMapFragment")).getMap();
        map.getOnInfoWindowClickListener().onInfoWindowClick(markerOf(map, "Rock"));
        assertEquals(rock, ((Place) shadowOf(panel).getNextStartedActivity().getSerializableExtra("place")).mId, 0);
    }

    @Test
    public void lastDayButtonSelectsTheLastDay() {
        // With three days, the last index is 2.
        TravelControlPanel panel = newTravel("Berlin", 0, 3);
        Host.click(panel, R.id.goToLastDayBtn);
        assertEquals(2, panel.getCurrentDayIndex());
    }

    @Test
    public void helpOnThePlannerShowsThePlannersGuide() {
        // Help opened while the planner is shown must carry the planner guide's address in its url
        // argument.
        TravelControlPanel panel = Host.newTravel("Madrid");
        drawer(panel, 2);
        Fragment help = drawer(panel, 5);
        assertTrue(help instanceof AppGuideFragment);
        assertEquals(panel.getString(R.string.help_travel_planner_url), help.getArguments().getString("url"));
    }

    @Test
    public void aClosedTravelLeavesTrackingOffForTheNext() {
        // Tracking is started, then the travel is closed through the drawer. The next travel's
        // start button must show the start toast, so tracking was not left on from before.
        TravelControlPanel panel = Host.newTravel("Athens");
        drawer(panel, 1).getView().findViewById(R.id.startBtn).performClick();
        drawer(panel, 6);
        confirm();
        TravelControlPanel next = Host.newTravel("Sparta");
        View start = drawer(next, 1).getView().findViewById(R.id.startBtn);
        start.performClick();
        assertEquals(next.getString(R.string.gps_rec_start_toast), ShadowToast.getTextOfLatestToast());
        start.performClick();
    }

    /** From Start: a new travel from today + start days, of the given length, picked in the date dialogs. */
    private static TravelControlPanel newTravel(String name, int start, int days) {
        Host.prepare();
        Activity screen = Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.newTravelBtn);
        ((EditText) screen.findViewById(R.id.nameEt)).setText(name);
        // Start and end stay at the dialogs' defaults unless given. The end is picked only for
        // more than one day; for example, start 0 and days 3 picks an end of today + 2.
        if (start > 0) pickDate(screen, R.id.pickDateStartBtn, start);
        if (days > 1) pickDate(screen, R.id.pickDateEndBtn, start + days - 1);
        return (TravelControlPanel) Host.click(screen, R.id.saveBtn);
    }

    private static void pickDate(Activity screen, int button, int fromToday) {
        screen.findViewById(button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so a date picked near a month's end lands
        // in the next month.
        c.add(Calendar.DAY_OF_MONTH, fromToday);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work started by OK finish before the next dialog is opened.
        Host.settle();
    }

    /** Saves a place of the given day as the app stores one. */
    private static double addPlace(TravelControlPanel panel, int day, String name, double lat) {
        Day d = panel.getDaysList().get(day);
        // Every place gets longitude 12.5 and the same provider and fixed values, so places are
        // told apart by name and latitude. Returns the id of the new row.
        return panel.getDbManager().createPlace(d.mId, d.mTravelId, name, d.mDate, panel.getTravel().mName,
                "gps", lat, 12.5, 5, 20, "Via " + name, "Roma");
    }

    /** Opens the travel's control panel again, as the travel manager does. */
    private static TravelControlPanel reopen(TravelControlPanel panel) {
        // The new activity loads the travel afresh from the old intent. The old activity is left
        // as it is.
        TravelControlPanel again = Robolectric.buildActivity(TravelControlPanel.class, panel.getIntent()).setup().get();
        idle(again);
        return again;
    }

    /** Clicks the drawer's item and returns the fragment shown then. */
    private static Fragment drawer(TravelControlPanel panel, int position) {
        ListView list = (ListView) panel.findViewById(R.id.list_view_drawer);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle(panel);
        // Returns the fragment that now sits in the anchor container, so callers can check its
        // type or views.
        return panel.getFragmentManager().findFragmentById(R.id.fragmentAnchor);
    }

    /** Presses OK on the dialog shown last. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work that OK starts finish before anything is checked.
        Host.settle();
    }

    private static List<String> services(List<Intent> intents) {
        List<String> list = new ArrayList<String>();
        for (Intent i : intents) {
            // A service intent is reduced to its class name. One without a component is kept as
            // its text, so it still shows in a failure message.
            list.add(String.valueOf(i.getComponent() == null ? i : i.getComponent().getClassName()));
        }
        return list;
    }

    private static void idle(Activity screen) {
        // Runs the main-looper tasks due within the next two seconds of looper time, such as
        // posted loads and fragment transactions.
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static Marker markerOf(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            // Returns the first marker whose title is the place name; names are unique within each
            // case here.
            if (title.equals(m.getTitle())) return m;
        }
        throw new AssertionError("no marker " + title);
    }

    private static View find(List<View> views, String text) {
        for (View v : views) {
            // Exact text match on any TextView, check boxes included, since CheckBox extends
            // TextView.
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        }
        throw new AssertionError("no view " + text);
    }

    private static List<View> views(View v) {
        // Depth-first, parent before children, with the root itself included.
        List<View> list = new ArrayList<View>();
        list.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) list.addAll(views(((ViewGroup) v).getChildAt(i)));
        return list;
    }

    private static List<String> texts(View v) {
        List<String> list = new ArrayList<String>();
        // Collects the text of every TextView in the tree, including those of buttons and check
        // boxes.
        for (View view : views(v)) {
            if (view instanceof TextView) list.add(((TextView) view).getText().toString());
        }
        return list;
    }
}
