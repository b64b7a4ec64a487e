/*
 * Tests adding, viewing, editing and deleting places, and the place screen's take button, under
 * Robolectric with the device replaced by fakes. device installs those fakes: a Geocoder shadow
 * that returns a fixed address list, a content provider under the media authority, a camera app
 * that resolves for photo and video capture, 5000 ms media info for every player, and the start of
 * replacement.Elevation. Static helpers play the user and the other apps. addPlace drives
 * PlaceEdit with a simulated GPS fix, pickOnMap types coordinates on the map screen and passes its
 * result back, and camera writes a JPEG where the capture intent asked and answers OK. MediaTest
 * reuses device and these helpers, and device resets their static state before each test.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import smart.travel.notes.fragments.MapManualPositionFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Video;
import smart.trial.activities.Host;
import smart.trial.activities.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesTest.AddressBook.class)
public class PlacesTest {

    /** The device's geocoder: every lookup finds the addresses given. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        /**
         * Replaced as a whole by device and by some tests. Every lookup returns this same list.
         */
        static List<Address> sAddresses = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so that code checking isPresent goes on to look up
            // addresses.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // The same list for any coordinates, whatever max is; an empty list means no address
            // was found.
            return sAddresses;
        }
    }

    /** The device's media store: a new picture row names a file in DCIM, which the camera app writes. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Files named by inserted rows. A row's id is its index in this list, which lets query map
         * an id back to a path. device clears it.
         */
        static final List<File> sFiles = new ArrayList<File>();

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            // The name uses the count before adding, so the first insert gives IMG_0.jpg with id 0
            // and the second IMG_1.jpg with id 1. The file itself is not created here; the camera
            // fake or the test writes it.
            sFiles.add(new File(Environment.getExternalStorageDirectory(), "DCIM/IMG_" + sFiles.size() + ".jpg"));
            return ContentUris.withAppendedId(uri, sFiles.size() - 1);
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            long id = ContentUris.parseId(uri);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // DATA gives the file path, _ID gives the id, and any other column gives 0. For
                // example, querying the first inserted uri for DATA yields the path ending
                // DCIM/IMG_0.jpg.
                row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? sFiles.get((int) id).getPath()
                        : projection[i].equals(MediaStore.MediaColumns._ID) ? (Object) id : 0;
            }
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(row);
            return c;
        }

        public String getType(Uri uri) {
            // Every uri reads as a JPEG.
            return "image/jpeg";
        }

        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        device();
    }

    /** The device as these jobs use it: its geocoder, media store, camera and its app, media player, Elevation. */
    static void device() throws Exception {
        // The list is static and kept across tests, so clearing it makes ids restart at 0 for each
        // test.
        MediaStoreProvider.sFiles.clear();
        // Registered under the media authority, so the app's MediaStore uris reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Both capture actions resolve to a camera activity, so the app finds a handler for each.
        for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE}) {
            ResolveInfo camera = new ResolveInfo();
            camera.activityInfo = new ActivityInfo();
            camera.activityInfo.packageName = "com.android.camera";
            camera.activityInfo.name = "Camera";
            shadowOf(pm).addResolveInfoForIntent(new Intent(action), camera);
        }
        // Every data source reports 5000 ms, the length the video tests expect.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        Address address = new Address(Locale.ITALY);
        address.setAddressLine(0, "Piazza Venezia");
        address.setAddressLine(1, "00186 Roma");
        AddressBook.sAddresses = Arrays.asList(address);
        replacement.Elevation.start();
    }

    @Test
    public void addPlaceFromAFreshFixThenFromTheRecentOne() {
        TravelControlPanel panel = Host.newTravel("Rome");
        Place forum = addPlace(panel, "Forum", 41.8925, 12.4853);
        assertEquals("Forum", forum.mName);
        assertEquals(41.8925, forum.mLat, 0);
        assertEquals(12.4853, forum.mLon, 0);
        assertEquals(21, forum.mAltitude, 0); // elevation.csv: Rome
        assertEquals("Piazza Venezia", forum.mAddress);
        assertEquals("00186 Roma", forum.mLocality);

        // Moves the main looper clock ten seconds past the fix that addPlace used.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        PlaceEdit edit = placeEdit(panel); // under 40 s later: the last fix, and no name typed
        Host.click(edit, R.id.saveBtn);
        Place second = places(panel).get(0);
        // With no name typed, the place is named from the time: fields of two digits, a four-digit
        // year, joined by underscores.
        assertTrue(second.mName.matches("\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d"));
        assertEquals(41.8925, second.mLat, 0);
        assertEquals("Piazza Venezia", second.mAddress);
    }

    @Test
    public void addPlaceFromTheMapByTypedCoordinates() {
        TravelControlPanel panel = Host.newTravel("Milan");
        addPlace(panel, "Castello", 45.4705, 9.1793); // a fix of 5 m, then the map under 40 s later
        AddressBook.sAddresses = new ArrayList<Address>(); // no address: looked up again at save
        PlaceEdit edit = placeEdit(panel);
        ((EditText) edit.findViewById(R.id.nameEt)).setText("Duomo");
        // Typed map coordinates replace the fix, and accuracy becomes 0, as checked below.
        pickOnMap(edit, "45.4642", "9.19");
        // The altitude is fetched for the typed point, which gives Milan's height.
        Host.click(edit, R.id.getAltitudeBtn);
        Host.click(edit, R.id.saveBtn);
        Place duomo = places(panel).get(0);
        assertEquals(45.4642, duomo.mLat, 0);
        assertEquals(9.19, duomo.mLon, 0);
        assertEquals(122, duomo.mAltitude, 0); // elevation.csv: Milan
        assertEquals(0, duomo.mAccuracy, 0);
        // The emptied address book leaves the stored address empty.
        assertEquals("", duomo.mAddress);
    }

    @Test
    public void viewEditAndDeleteAPlace() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        addPlace(panel, "Forum", 41.8925, 12.4853);
        addPlace(panel, "Pantheon", 41.8986, 12.4769);
        PlaceView view = openPlace(panel, 1); // newest first: the Forum
        // Two places, two pages.
        assertEquals(2, ((android.support.v4.view.ViewPager) view.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Forum", text(view, R.id.nameTv));
        // Address and locality are shown joined by a comma and a space.
        assertEquals("Piazza Venezia, 00186 Roma", text(view, R.id.addressTv));
        assertTrue(text(view, R.id.gpsTv).contains("41.892"));
        // The take button starts on photo, so one picture is stored for the Forum.
        view.findViewById(R.id.takeIv).performClick();
        camera(view);
        Host.settle();

        view.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        // Peeked, not taken, so the request stays queued for Host.next and its intent can still be
        // answered below.
        Intent asked = shadowOf(view).peekNextStartedActivityForResult().intent;
        PlaceEdit edit = (PlaceEdit) Host.next(view);
        ((EditText) edit.findViewById(R.id.nameEt)).setText("Roman Forum");
        Host.click(edit, R.id.saveBtn);
        // The edit screen's result is delivered by hand, so the view acts as it would on returning
        // from the editor.
        shadowOf(view).receiveResult(asked, Activity.RESULT_OK, null);
        assertEquals("Roman Forum", text(view, R.id.nameTv));
        Place forum = places(panel).get(1);
        assertEquals("Roman Forum", forum.mName);
        Picture picture = DbManager.getInstance(view).loadPictures(forum.mId).get(0);
        // Renaming moves the picture into a folder named after the new name, space included.
        assertTrue(picture.getPicPath().contains("/Roman Forum/pictures/"));
        assertTrue(new File(picture.getPicPath()).exists());

        view.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ok();
        assertEquals(1, places(panel).size());
        // Deleting the place removes its folder, two levels above the picture: the picture's
        // folder is the pictures folder, and its parent is the place folder.
        assertFalse(new File(picture.getPicPath()).getParentFile().getParentFile().exists());
    }

    @Test
    public void takeButtonPhotoAndImport() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        addPlace(panel, "Forum", 41.8925, 12.4853);
        PlaceView view = openPlace(panel, 0);
        view.findViewById(R.id.takeIv).performClick(); // the first action: photo
        camera(view);
        Host.settle();
        File shot = MediaStoreProvider.sFiles.get(0);
        // The shot written to DCIM is not left there once the place has stored it.
        assertFalse(shot.exists());

        takeAction(view, 1); // import
        // Position 1 of the spinner stores action code 102.
        assertEquals(102, smart.travel.notes.utils.Utils.getTakeBtnAction(view));
        view.findViewById(R.id.takeIv).performClick();
        Intent asked = asked(view).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // A second media store row stands for the picture the user picks from the gallery, with id
        // 1.
        Uri picked = view.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        File gallery = MediaStoreProvider.sFiles.get(1);
        writePicture(gallery);
        shadowOf(view).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        ok();
        // An imported file stays where it was, unlike the camera shot.
        assertTrue(gallery.exists());

        List<Picture> pictures = DbManager.getInstance(view).loadPictures(places(panel).get(0).mId);
        assertEquals(2, pictures.size());
        // Stored in order, the camera shot first and the import second, and each keeps its file
        // name.
        assertEquals(shot.getName(), pictures.get(0).mFilename);
        assertEquals(gallery.getName(), pictures.get(1).mFilename);
        for (Picture p : pictures) {
            assertTrue(p.getPicPath().contains("/Forum/pictures/"));
            assertTrue(new File(p.getPicPath()).length() > 0);
        }
    }

    @Test
    public void takeButtonVideoAudioAndNote() throws Exception {
        TravelControlPanel panel = Host.newTravel("Rome");
        addPlace(panel, "Forum", 41.8925, 12.4853);
        PlaceView view = openPlace(panel, 0);
        takeAction(view, 2); // video
        view.findViewById(R.id.takeIv).performClick();
        assertEquals(202, shadowOf(view).peekNextStartedActivityForResult().requestCode);
        camera(view);
        Video video = DbManager.getInstance(view).loadVideos(places(panel).get(0).mId).get(0);
        // Length and size come from the metadata that the camera fake gave the retriever.
        assertEquals(5000, video.mLengthMillis);
        assertEquals("640x480", video.mResolution);
        assertTrue(new File(video.getVideoPath()).length() > 0);

        takeAction(view, 3); // audio
        view.findViewById(R.id.takeIv).performClick();
        assertTrue(Host.next(view) instanceof AudioRecorder);
        takeAction(view, 4); // note
        view.findViewById(R.id.takeIv).performClick();
        assertTrue(Host.next(view) instanceof NoteEditor);
    }

    // Faults mended

    @Test
    public void mapPickerShowsTheDaysOtherPlacesAndChangesItsMapType() {
        TravelControlPanel panel = Host.newTravel("Rome");
        addPlace(panel, "Forum", 41.9, 12.49);
        PlaceEdit edit = placeEdit(panel);
        ((EditText) edit.findViewById(R.id.nameEt)).setText("Trajan");
        pickOnMap(edit, "41.9", "12.48"); // the Forum's latitude
        Host.click(edit, R.id.saveBtn);

        PlaceView view = openPlace(panel, 0);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        edit = (PlaceEdit) Host.next(view);
        // The coordinates button on the second place's edit screen, then item 1, opens the map
        // again.
        edit.findViewById(R.id.getCoordsBtn).performClick();
        contextItem(1);
        MapManualPosition map = (MapManualPosition) Host.next(edit);
        GoogleMap googleMap = ((MapManualPositionFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMap();
        List<Double> longitudes = new ArrayList<Double>();
        for (Marker m : googleMap.getMarkers()) longitudes.add(m.getPosition().longitude);
        // Both places get a marker in order of addition: the Forum first, then the edited place.
        assertEquals(Arrays.asList(12.49, 12.48), longitudes);

        map.findViewById(R.id.mapTypeBtn).performClick();
        // One press of the type button gives the satellite map.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, googleMap.getMapType());
    }

    // The device and the user

    /** Add a place with a fix from the GPS, a minute after anything before. */
    static Place addPlace(TravelControlPanel panel, String name, double lat, double lon) {
        // A minute of idle time passes so that no earlier fix counts as recent.
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        PlaceEdit edit = placeEdit(panel);
        ((EditText) edit.findViewById(R.id.nameEt)).setText(name);
        edit.findViewById(R.id.getCoordsBtn).performClick();
        // Item 0 of the coordinates menu asks for a GPS fix.
        contextItem(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis()); // no extras, as a fix may come
        LocationManager gps = (LocationManager) edit.getSystemService(Context.LOCATION_SERVICE);
        // Hands the fix to the listeners registered on the shadow location manager.
        shadowOf(gps).simulateLocation(fix);
        Host.settle();
        Host.click(edit, R.id.saveBtn);
        // Saving closes the editor, and the new place is first in the newest-first list.
        assertTrue(edit.isFinishing());
        return places(panel).get(0);
    }

    static PlaceEdit placeEdit(TravelControlPanel panel) {
        // The panel's add-place menu item opens PlaceEdit.
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.addPlace));
        return (PlaceEdit) Host.next(panel);
    }

    /** Coordinates button › map › typed latitude and longitude › save. */
    private static void pickOnMap(PlaceEdit edit, String lat, String lon) {
        edit.findViewById(R.id.getCoordsBtn).performClick();
        contextItem(1);
        // Peeked before Host.next so that its intent is still at hand to answer the edit screen.
        ShadowActivity.IntentForResult asked = shadowOf(edit).peekNextStartedActivityForResult();
        MapManualPosition map = (MapManualPosition) Host.next(edit);
        map.findViewById(R.id.downArrowIv).performClick();
        ((EditText) map.findViewById(R.id.inputLatEt)).setText(lat);
        EditText lonEt = (EditText) map.findViewById(R.id.inputLonEt);
        lonEt.setText(lon);
        // Enter on the longitude field, as a user finishing the typed pair would press it.
        lonEt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.click(map, R.id.saveBtn);
        // The map's own result code and intent are passed back to the edit screen.
        shadowOf(edit).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        Host.settle();
    }

    static PlaceView openPlace(TravelControlPanel panel, int position) {
        // The details button shows the place list.
        panel.findViewById(R.id.detailsIv).performClick();
        Host.settle();
        ListView list = (ListView) panel.findViewById(R.id.listView);
        // A null view is enough, because the click is given the position and the adapter's id.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        return (PlaceView) Host.next(panel);
    }

    static List<Place> places(TravelControlPanel panel) {
        // Places of the panel's travel; the tests index them newest first.
        return DbManager.getInstance(panel).loadAllPlaces(panel.getTravel().mId, true);
    }

    /** Chooses in the take button's spinner. */
    private static void takeAction(PlaceView view, int position) {
        ((Spinner) view.findViewById(R.id.actionChooserSpin)).setSelection(position);
        // Lets the spinner's selection callback run before the take button is pressed.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The camera app: writes a picture (or a video) where the app asked, and answers OK. */
    static void camera(Activity screen) throws Exception {
        // The capture request that the screen has just started.
        ShadowActivity.IntentForResult asked = asked(screen);
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(out.getPath());
        // A content uri names a media store row, and its DATA column gives the real file, so the
        // picture is written there.
        if ("content".equals(out.getScheme())) {
            Cursor c = screen.getContentResolver().query(out, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
            c.moveToFirst();
            file = new File(c.getString(0));
        }
        writePicture(file);
        if (MediaStore.ACTION_VIDEO_CAPTURE.equals(asked.intent.getAction())) {
            // For a video, the retriever is given metadata for the same uri: 5000 ms, 640 by 480.
            DataSource video = DataSource.toDataSource(screen.getApplicationContext(), out);
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        }
        // Answers OK with an empty intent, as the file is already where the app asked.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        Host.settle();
    }

    /** The activity the screen has just asked for a result, as the other app receives it. */
    static ShadowActivity.IntentForResult asked(Activity screen) {
        // Also takes the request from the started-activity queue, so it is not read again later as
        // a newly started activity.
        shadowOf(screen).getNextStartedActivity();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    private static void writePicture(File file) throws Exception {
        // Parent folders are made first. A 64 by 48 JPEG gives a file of non-zero length, which
        // the tests check for.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Picks the item at that position of the context menu shown. */
    static void contextItem(int position) {
        // The app's menus here appear as alert dialogs, so the latest one is clicked at that item.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        Host.settle();
    }

    /** OK on the dialog shown. */
    static void ok() {
        // Presses the positive button of the latest alert dialog, then Host.settle runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
