package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Place;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesTest.AddressBook.class)
public class PlacesTest {

    /** The device's geocoder: answers every lookup with the addresses given. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        static List<Address> sAddresses = Collections.emptyList();

        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) { return sAddresses; }
    }

    @Before
    public void setUp() throws Exception {
        device();
    }

    /** The device as the jobs need it: a geocoder, a media store, a camera app. */
    static void device() throws Exception {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        org.robolectric.Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA, true);
        for (String action : new String[] {android.provider.MediaStore.ACTION_IMAGE_CAPTURE, android.provider.MediaStore.ACTION_VIDEO_CAPTURE}) {
            android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
            camera.activityInfo = new android.content.pm.ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(pm).addResolveInfoForIntent(new android.content.Intent(action), camera);
        }
        replacement.Elevation.start();
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Piazza Venezia");
        address.setAddressLine(1, "00186 Roma");
        AddressBook.sAddresses = Arrays.asList(address);
    }

    @Test
    public void addPlaceWithFreshFix() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        Place place = addPlace(panel, "Forum", 41.9, 12.49);
        System.out.println("PLACE " + place.mName + " " + place.mLat + " " + place.mLon + " " + place.mAltitude + " " + place.mAddress + " / " + place.mLocality + " " + place.mGpsProvider);
    }

    @Test
    public void viewEditDelete() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        addPlace(panel, "Forum", 41.9, 12.49);
        PlaceView view = openPlace(panel, 0);
        System.out.println("NAME " + ((TextView) view.findViewById(R.id.nameTv)).getText());
        System.out.println("ADDR " + ((TextView) view.findViewById(R.id.addressTv)).getText());
        System.out.println("GPS " + ((TextView) view.findViewById(R.id.gpsTv)).getText());
        view.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        PlaceEdit edit = (PlaceEdit) Host.next(view);
        ((EditText) edit.findViewById(R.id.nameEt)).setText("Colosseum");
        edit.findViewById(R.id.saveBtn).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " fin " + edit.isFinishing());
        Place p = DbManager.getInstance(edit).loadAllPlaces(panel.getTravel().mId, true).get(0);
        System.out.println("RENAMED " + p.mName + " dir " + new File(Utils.getAppDir()).list().length);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("DIALOG " + shadowOf(d).getMessage() + " " + d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        System.out.println("LEFT " + DbManager.getInstance(edit).loadAllPlaces(panel.getTravel().mId, true).size());
    }

    @Test
    public void takePhoto() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        addPlace(panel, "Forum", 41.9, 12.49);
        PlaceView view = openPlace(panel, 0);
        view.findViewById(R.id.takeIv).performClick();
        camera(view);
        Host.settle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        Place p = DbManager.getInstance(view).loadAllPlaces(panel.getTravel().mId, true).get(0);
        for (smart.travel.notes.model.Picture pic : DbManager.getInstance(view).loadPictures(p.mId))
            System.out.println("PIC " + pic.getPicPath() + " " + new File(pic.getPicPath()).exists());
    }

    /** The device's media store: a new picture row names a file in DCIM, which the camera app writes. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        static final List<File> sFiles = new java.util.ArrayList<File>();

        public boolean onCreate() { return true; }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            sFiles.add(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/IMG_" + sFiles.size() + ".jpg"));
            return android.content.ContentUris.withAppendedId(uri, sFiles.size() - 1);
        }

        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(projection);
            long id = android.content.ContentUris.parseId(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals("_data") ? sFiles.get((int) id).getPath() : projection[i].equals("_id") ? (Object) id : 0;
            }
            c.addRow(row);
            return c;
        }

        public String getType(android.net.Uri uri) { return "image/jpeg"; }
        public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The camera app: writes a picture where the app asked and answers OK. */
    static void camera(Activity screen) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        android.net.Uri out = asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        File file = new File(out.getPath());
        if ("content".equals(out.getScheme())) {
            android.database.Cursor c = screen.getContentResolver().query(out, new String[] {"_data"}, null, null, null);
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        file.getParentFile().mkdirs();
        java.io.OutputStream os = new java.io.FileOutputStream(file);
        picture.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, os);
        os.close();
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new android.content.Intent());
    }

    private static Place addPlace(TravelControlPanel panel, String name, double lat, double lon) {
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.addPlace));
        PlaceEdit edit = (PlaceEdit) Host.next(panel);
        ((EditText) edit.findViewById(R.id.nameEt)).setText(name);
        edit.findViewById(R.id.getCoordsBtn).performClick();
        edit.onContextItemSelected(new RoboMenuItem(0));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        Host.settle();
        edit.findViewById(R.id.saveBtn).performClick();
        Host.settle();
        assertTrue(edit.isFinishing());
        return DbManager.getInstance(edit).loadAllPlaces(panel.getTravel().mId, true).get(0);
    }

    static PlaceView openPlace(TravelControlPanel panel, int position) {
        panel.findViewById(R.id.detailsIv).performClick();
        Host.settle();
        ListView list = (ListView) panel.findViewById(R.id.listView);
        System.out.println("LIST " + list.getCount());
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return (PlaceView) Host.next(panel);
    }
}
