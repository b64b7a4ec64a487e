package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import smart.travel.notes.fragments.TrackMapFragment;
import smart.travel.notes.geo.GpsTrackingService;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.trial.activities.Host;
import smart.trial.activities.R;

@RunWith(RobolectricTestRunner.class)
public class TracksTest {

    @Test
    public void recordsATrackFromTheTrackMap() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TravelControlPanel panel = Host.newTravel("Rome");
        TrackMapFragment map = openDrawerItem(panel, 1);
        map.getView().findViewById(R.id.startBtn).performClick();
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<GpsTrackingService> service = startedService(GpsTrackingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(210));

        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        long day = 24 * 3600 * 1000L;
        long start = System.currentTimeMillis() - 7 * day;
        for (int i = 0; i < 7; i++)
            gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.9 + i * 0.001, start + i * day));
        gps.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 42, start));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.settle();
        assertEquals(android.view.View.VISIBLE, gpsAlert(map).getVisibility());

        map.getView().findViewById(R.id.startBtn).performClick();
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertNotNull(shadowOf(notifications).getNotification(211));

        DbManager db = DbManager.getInstance(app);
        assertEquals(8, db.getTrackLength(panel.getTravel().mId));
        GpsLocation[] saved = db.loadFullTrack(panel.getTravel().mId, 1);
        Calendar cal = Calendar.getInstance();
        for (int i = 0; i < 7; i++) {
            cal.setTimeInMillis(start + i * day);
            assertEquals(41.9 + i * 0.001, saved[i].getLatitude(), 1e-9);
            assertEquals(cal.get(Calendar.DAY_OF_MONTH), saved[i].mDate[0]);
        }
    }

    private static Location fix(String provider, double lat, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(12.5);
        location.setTime(time);
        return location;
    }

    private static TextView gpsAlert(TrackMapFragment map) {
        android.view.ViewGroup root = (android.view.ViewGroup) map.getView();
        return (TextView) root.getChildAt(1);
    }

    /** Starts, as the system would, the service of that class that the app has asked for. */
    private static <T extends android.app.Service> ServiceController<T> startedService(Class<T> c) {
        Intent intent;
        do intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!c.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return Robolectric.buildService(c, intent).create().startCommand(0, 1);
    }

    /** Clicks the drawer entry at that position and returns the fragment it shows. */
    @SuppressWarnings("unchecked")
    private static <T> T openDrawerItem(TravelControlPanel panel, int position) {
        ListView drawer = (ListView) panel.findViewById(R.id.list_view_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return (T) panel.getFragmentManager().findFragmentById(R.id.fragmentAnchor);
    }
}
