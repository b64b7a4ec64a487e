/*
 * Robolectric tests that drive GPS tracking screens end to end: recording a track from the track
 * map through GpsTrackingService, drawing a saved day's track with milestone markers, ghost track
 * and charts, sounding proximity alarms for saved POIs, replacing the ghost track by KML import,
 * and opening the Track and DaysList activities. Each test builds a fresh travel with
 * Host.newTravel, works the UI by clicking views, then settles or idles the main looper so posted
 * work has run before it asserts. openDrawerItem stands in for the user picking a drawer row,
 * startedService for the system starting a requested service, and fix builds locations that differ
 * only in provider, latitude and time.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import smart.travel.notes.fragments.DaysMapFragment;
import smart.travel.notes.fragments.TrackDetailsFragment;
import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.geo.GpsTrackingService;
import smart.travel.notes.geo.ProximityAlertService;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GhostTrackLocation;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.POI;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

/**
 * Robolectric supplies shadowed Android framework classes, so location fixes, notifications, media
 * playback and services are all simulated inside the test process.
 */
@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    @Test
    public void recordsATrackFromTheTrackMap() throws Exception {
        // Clicking startBtn only asks the app to start GpsTrackingService; Robolectric records
        // that request without running it, so startedService creates and starts it, and the
        // service must then have posted notification 210.
        TravelControlPanel panel = Host.newTravel("Rome");
        TrackMapFragment map = openDrawerItem(panel, 1);
        map.getView().findViewById(R.id.startBtn).performClick();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<GpsTrackingService> service = startedService(GpsTrackingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(210));

        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Seven GPS fixes one day apart starting a week ago, each 0.001 degrees further north,
        // e.g. i = 3 gives latitude 41.903 at start + 3 days; the shadow location manager hands
        // them to whatever listeners the service registered.
        long day = 24 * 3600 * 1000L;
        long start = System.currentTimeMillis() - 7 * day;
        for (int i = 0; i < 7; i++)
            gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.9 + i * 0.001, start + i * day));
        // A network fix is sent as well, and the track length of 8 asserted below shows it is
        // stored alongside the seven GPS fixes.
        gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42, start));
        // Turning the GPS provider off is what makes the GPS alert view, the map's second child,
        // visible.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Real time is slept because the recording timer counts wall-clock time; the label check
        // only requires fewer than ten seconds, shown as 00:00:0x.
        Thread.sleep(1100);
        Host.settle();
        assertTrue(((TextView) map.getView().findViewById(R.id.recTimeTv)).getText().toString().startsWith("00:00:0"));
        assertEquals(android.view.View.VISIBLE, gpsAlert(map).getVisibility());

        // A second click on startBtn stops recording: the app must ask for the service to stop,
        // and only after the test destroys it is notification 211 expected.
        map.getView().findViewById(R.id.startBtn).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertNotNull(shadowOf(notifications).getNotification(211));

        DbManager db = DbManager.getInstance(app);
        // Eight rows: seven GPS fixes plus the network fix.
        assertEquals(8, db.getTrackLength(panel.getTravel().mId));
        GpsLocation[] saved = db.loadFullTrack(panel.getTravel().mId, 1);
        Calendar cal = Calendar.getInstance();
        // The saved fixes come back in the order sent; mDate[0] of each row holds the day of month
        // of that fix's timestamp, so each of the seven rows falls on a different day.
        for (int i = 0; i < 7; i++) {
            cal.setTimeInMillis(start + i * day);
            // A tiny tolerance, since 41.9 + i * 0.001 is a floating-point sum.
            assertEquals(41.9 + i * 0.001, saved[i].getLatitude(), 1e-9);
            assertEquals(cal.get(Calendar.DAY_OF_MONTH), saved[i].mDate[0]);
        }
    }

    @Test
    public void showsTheDaysTrackWithMilestonesGhostTrackAndCharts() {
        TravelControlPanel panel = Host.newTravel("Rome");
        double travelId = panel.getTravel().mId;
        // Milestone spacing setting 1; with it the recorded track below must carry markers titled
        // 2 km and 4 km.
        Utils.setMilestoneDistIndex(panel, 1);
        DbManager db = panel.getDbManager();
        GpsLocation[] track = new GpsLocation[12];
        long now = System.currentTimeMillis();
        // Twelve fixes 0.005 degrees of latitude apart (about 556 m each, at roughly 111 km per
        // degree) and one second apart, with altitude 100 + i, all dated to the travel's first
        // day.
        for (int i = 0; i < track.length; i++) {
            Location fix = fix(LocationManager.GPS_PROVIDER, 41.9 + i * 0.005, now + i * 1000);
            fix.setAltitude(100 + i);
            track[i] = new GpsLocation(travelId, panel.getDaysList().get(0).mDate, fix, 0, "", "");
        }
        // Stored straight through DbManager, so the map draws a recorded track without the
        // tracking service running.
        db.saveGpsLocationsBuffer(track);
        List<GhostTrackLocation> ghost = new ArrayList<GhostTrackLocation>();
        // Last argument 1 marks track points and 0 a single point, as the KML test's
        // loadGhostTrackLocations calls confirm: 250 track points stepping north from (45, 9),
        // plus one point named bridge.
        for (int i = 0; i < 250; i++)
            ghost.add(new GhostTrackLocation(travelId, "walk", 45 + i * 0.001, 9, 0, 1));
        ghost.add(new GhostTrackLocation(travelId, "bridge", 45.1, 9, 0, 0));
        db.saveGhosTrackLocations(ghost);

        TrackMapFragment map = openDrawerItem(panel, 1);
        GoogleMap googleMap = map.getMap();
        // The drawn polyline holds 6 points although 12 fixes were stored.
        assertEquals(6, googleMap.getPolylines().get(0).getPoints().size());
        assertEquals(Arrays.asList("2 km", "4 km"), titles(googleMap.getMarkers()));

        ((CheckBox) ((ViewGroup) map.getView()).getChildAt(3)).setChecked(true);
        // The CheckBox is the map view's fourth child; checking it shows the ghost track.
        Host.settle();
        List<Polyline> lines = googleMap.getPolylines();
        // One recorded-track line plus three ghost lines; the sizes 100, 101 and 51 add up to 252
        // for 250 points, which fits pieces that share their joining point: indices 0–99, 99–199
        // and 199–249.
        assertEquals(4, lines.size());
        // The first ghost piece starts at the first walk point, (45, 9).
        assertEquals(new LatLng(45, 9), lines.get(1).getPoints().get(0));
        assertEquals(Arrays.asList(100, 101, 51), Arrays.asList(lines.get(1).getPoints().size(),
                lines.get(2).getPoints().size(), lines.get(3).getPoints().size()));
        // After zooming in to level 12 the map holds three markers, one more than the two
        // milestones asserted before the ghost track was shown.
        googleMap.moveCamera(CameraUpdateFactory.zoomTo(12));
        assertEquals(3, googleMap.getMarkers().size());

        // detailsIv swaps TrackDetailsFragment into fragmentAnchor; its chart is the first child
        // of chartLayout.
        panel.findViewById(R.id.detailsIv).performClick();
        Host.settle();
        TrackDetailsFragment details = (TrackDetailsFragment) panel.getFragmentManager().findFragmentById(R.id.fragmentAnchor);
        XYMultipleSeriesDataset chart = ((GraphicalView) ((ViewGroup) details.getView().findViewById(R.id.chartLayout))
                .getChildAt(0)).getDataset();
        // Both series hold three items; 108 equals the altitude given to the ninth fix (100 + 8).
        assertEquals(3, chart.getSeriesAt(0).getItemCount());
        assertEquals(108, chart.getSeriesAt(0).getY(2), 0);
        assertEquals(3, chart.getSeriesAt(1).getItemCount());
    }

    @Test
    public void enteringASavedPoiSoundsTheAlarmEachTimeAndPostsANotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Turns proximity alerts on and picks notification mode 2 before any travel or service
        // exists.
        Utils.setProximityAlertIndex(app, 1);
        Utils.setProximityAlertNotificationModeIndex(app, 2);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        Uri alarm = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // ShadowMediaPlayer only plays data sources that have registered media info, here a 1000
        // ms clip with no preparation delay for the default alarm sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Collects every MediaPlayer the app constructs, so the test can check the first one's
        // state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        TravelControlPanel panel = Host.newTravel("Rome");
        panel.getDbManager().savePOI(new POI(panel.getTravel().mId, 0, 0, "Rome", "Colosseum", 41.89, 12.49));
        panel.getDbManager().savePOI(new POI(panel.getTravel().mId, 0, 0, "Rome", "Pantheon", 41.9, 12.48));
        // A control panel is built again from the same intent; after that the app has requested
        // ProximityAlertService, which startedService then starts.
        Robolectric.buildActivity(TravelControlPanel.class, panel.getIntent()).setup();
        startedService(ProximityAlertService.class);

        Intent entering = new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
        // For POI 0 and POI 1, the broadcast PendingIntent registered with that request code is
        // looked up with FLAG_NO_CREATE, which yields nothing unless the service has already
        // created it, then sent with the entering extra as the location manager would on entering
        // the area.
        for (int poi = 0; poi < 2; poi++) {
            PendingIntent.getBroadcast(app, poi, new Intent("smart.travel.notes.ProximityAlert"),
                    PendingIntent.FLAG_NO_CREATE).send(app, 0, entering);
            Host.settle();
            assertTrue(players.get(0).isPlaying());
            // Idling two seconds outlasts the 1000 ms clip, so playback has ended before the next
            // entry and the second isPlaying check needs the alarm to start again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 214 must name the second POI and open the Start activity when tapped.
        Notification second = shadowOf(notifications).getNotification(214);
        assertTrue(shadowOf(second).getContentText().toString().endsWith("Pantheon"));
        assertEquals(Start.class.getName(), shadowOf(second.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(second.contentIntent).isActivityIntent());
    }

    @Test
    public void importedKmlReplacesTheGhostTrackShownOnTheDaysAndTrackMaps() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        // The first import's track, named old, must be gone once the second file is imported.
        importKml(panel, "<Placemark><name>old</name><LineString><coordinates>1,2 3,4</coordinates></LineString></Placemark>");
        // KML coordinates are longitude,latitude[,altitude], so the pair 12.48,41.9 is stored as
        // mLat 41.9 and mLon 12.48; the LineString gives three track rows and the Point gives one
        // point row.
        importKml(panel, "<Placemark><name>walk</name><LineString><coordinates>12.49,41.89,20 12.48,41.9,30\n"
                + "12.47,41.91,25</coordinates></LineString></Placemark>"
                + "<Placemark><name>Pantheon</name><Point><coordinates>12.4768,41.8986,0</coordinates></Point></Placemark>");
        double travelId = panel.getTravel().mId;
        List<GhostTrackLocation> track = panel.getDbManager().loadGhostTrackLocations(travelId, 1);
        List<GhostTrackLocation> points = panel.getDbManager().loadGhostTrackLocations(travelId, 0);
        assertEquals(3, track.size());
        assertEquals(41.9, track.get(1).mLat, 0);
        assertEquals(12.48, track.get(1).mLon, 0);
        assertEquals(1, points.size());
        assertEquals("Pantheon", points.get(0).mName);

        // Lets the days map, still in fragmentAnchor after the import, redraw before its polylines
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        DaysMapFragment days = (DaysMapFragment) panel.getFragmentManager().findFragmentById(R.id.fragmentAnchor);
        assertEquals(3, lastPolyline(days.getMap()).getPoints().size());
        assertEquals(1, days.getMap().getPolylines().size()); // the first import's track is gone
        TrackMapFragment map = openDrawerItem(panel, 1);
        ((CheckBox) ((ViewGroup) map.getView()).getChildAt(3)).setChecked(true);
        Host.settle();
        // The third point of the drawn ghost track is the LineString's last coordinate,
        // 12.47,41.91, read as (41.91, 12.47).
        assertEquals(new LatLng(41.91, 12.47), lastPolyline(map.getMap()).getPoints().get(2));
    }

    /**
     * The line added most recently; the map must hold at least one polyline.
     */
    private static Polyline lastPolyline(GoogleMap map) {
        List<Polyline> lines = map.getPolylines();
        return lines.get(lines.size() - 1);
    }

    /** Drawer › import, and the file picker answers with a KML file holding those placemarks. */
    private static void importKml(TravelControlPanel panel, String placemarks) throws Exception {
        // Every call writes the same file under the app folder, so each import replaces the
        // previous file's contents.
        File kml = new File(Utils.getAppDir(), "ghost.kml");
        FileWriter out = new FileWriter(kml);
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + placemarks + "</Document></kml>");
        out.close();
        // Drawer row 3 starts the file picker for a result, which is answered with RESULT_OK and
        // the file's URI before settling so the import has run.
        openDrawerItem(panel, 3);
        ShadowActivity.IntentForResult picker = shadowOf(panel).getNextStartedActivityForResult();
        shadowOf(panel).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kml)));
        Host.settle();
    }

    @Test
    public void trackAndDaysListOpenWithTheirTravelAndShowItsDays() {
        TravelControlPanel panel = Host.newTravel("Rome");
        Intent intent = new Intent().putExtra("travel_id", panel.getTravel().mId);
        int days = panel.getDaysList().size();
        // The Track activity gets one navigation entry per day, and its share menu opens a dialog
        // listing three choices.
        Track track = Robolectric.buildActivity(Track.class, intent).setup().get();
        assertEquals(days, track.getSupportActionBar().getNavigationItemCount());
        shadowOf(track).clickMenuItem(R.id.share);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());

        DaysList daysList = Robolectric.buildActivity(DaysList.class, intent).setup().get();
        // DaysList gets one navigation entry more than the number of days, and its changeView menu
        // item shows the map-type button.
        assertEquals(days + 1, daysList.getSupportActionBar().getNavigationItemCount());
        shadowOf(daysList).clickMenuItem(R.id.changeView);
        assertEquals(android.view.View.VISIBLE, daysList.findViewById(R.id.mapTypeBtn).getVisibility());
    }

    /**
     * Marker titles in the order the map returns the markers.
     */
    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<String>();
        for (Marker marker : markers)
            titles.add(marker.getTitle());
        return titles;
    }

    /**
     * Longitude is fixed at 12.5, so fixes differ only in provider, latitude and time.
     */
    private static Location fix(String provider, double lat, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(12.5);
        location.setTime(time);
        return location;
    }

    /**
     * The GPS alert is the second child of the track map's root view.
     */
    private static TextView gpsAlert(TrackMapFragment map) {
        android.view.ViewGroup root = (android.view.ViewGroup) map.getView();
        return (TextView) root.getChildAt(1);
    }

    /** Starts, as the system would, the service of that class that the app has asked for. */
    private static <T extends android.app.Service> ServiceController<T> startedService(Class<T> c) {
        Intent intent;
        // Skips every other queued service request, comparing null for intents with no component,
        // until it finds one for that class; the queue must hold such a request.
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!c.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        // Creates the service and delivers one start command with flags 0 and start id 1, as the
        // system does on a first start.
        return Robolectric.buildService(c, intent).create().startCommand(0, 1);
    }

    /** Clicks the drawer entry at that position and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    private static <T> T openDrawerItem(TravelControlPanel panel, int position) {
        // Builds the row view from the drawer's adapter and passes the position as both position
        // and id.
        ListView drawer = (ListView) panel.findViewById(R.id.list_view_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        // 300 ms of looper time lets the click's fragment transaction and any delayed drawer work
        // run before the fragment is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The cast is unchecked, so the caller's target type decides the result type; a fragment
        // of another type fails with ClassCastException at the call site.
        return (T) panel.getFragmentManager().findFragmentById(R.id.fragmentAnchor);
    }
}
