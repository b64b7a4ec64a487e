/*
 * Exports a filled travel from TravelControlPanel's drawer in each format, then imports the file
 * back through Start's travel manager and compares the database before and after. fill stores one
 * place with an address, photo, audio, video and note, plus a POI and a three-point track. forget
 * then deletes the travel, so the import has to rebuild it. dump and gpxValues turn a travel into
 * text lines, so a whole travel compares in one assertEquals. Uploads to Dropbox and Drive are
 * checked against the bytes of the exported file.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import smart.travel.notes.model.AudioRec;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.GpsLocation;
import smart.travel.notes.model.Note;
import smart.travel.notes.model.POI;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.travel.notes.model.Travel;
import smart.travel.notes.model.Video;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

import replacement.Dropbox;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Positions of the formats in the format list, as passed to clickOnItem.
     */
    private static final int XML = 0, KMZ = 1, GPX = 2, CSV = 3;

    @Test
    public void exportWritesEachFormatAndAsksBeforeOverwriting() throws IOException {
        TravelControlPanel panel = Host.newTravel("Rome");
        fill(panel);
        NotificationManager notifications = (NotificationManager) panel.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each format is exported once. Every export must show the exported toast and post one
        // notification, so four in all.
        for (int format : new int[] {XML, KMZ, GPX, CSV}) {
            export(panel, format);
            assertEquals(panel.getString(R.string.travel_exported_label), ShadowToast.getTextOfLatestToast());
        }
        assertEquals(4, shadowOf(notifications).getAllNotifications().size());
        // Names are the travel name, the format and "backup". XML and CSV come as zip archives,
        // KMZ and GPX as single files; exported returns them sorted.
        assertEquals(Arrays.asList("Rome_csv_backup.zip", "Rome_gpx_backup.gpx", "Rome_kmz_backup.kmz", "Rome_xml_backup.zip"),
                exported());

        // Exporting XML again finds its file and asks before overwriting. OK exports anyway and
        // posts a fifth notification.
        export(panel, XML);
        AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(panel.getString(R.string.alert_overwrite_file), shadowOf(overwrite).getMessage().toString());
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(5, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void xmlZipImportGivesBackTheTravel() throws IOException {
        TravelControlPanel panel = Host.newTravel("St. Peter");
        fill(panel);
        // All four media boxes are ticked, so the archive must carry the photo, video, audio and
        // note. dump reads each media file's content, so a file not restored shows up as
        // "missing".
        export(panel, XML, R.id.imagesCheckBox, R.id.videoCheckBox, R.id.audioCheckBox, R.id.notesCheckBox);
        String before = dump(panel.getTravel().mId);
        // Rows and folder are both removed, so the import must recreate the records and the files.
        forget(panel.getTravel());
        // Line-for-line equality covers the unique id, the timestamps, every record and each media
        // file's content.
        assertEquals(before, dump(importFile("St. Peter_xml_backup.zip")));
    }

    @Test
    public void csvZipImportGivesBackTheTravel() throws IOException {
        TravelControlPanel panel = Host.newTravel("St. Peter");
        fill(panel);
        DbManager db = DbManager.getInstance(panel);
        Note note = db.loadNoteByPlace(db.loadAllPlaces(panel.getTravel().mId, false).get(0).mId);
        // The note gets a line break and an ampersand, and both must survive the CSV round trip.
        db.updateNote(note.mId, "Bread\n& circuses");
        export(panel, CSV, R.id.imagesCheckBox, R.id.videoCheckBox, R.id.audioCheckBox);
        String before = dump(panel.getTravel().mId);
        forget(panel.getTravel());
        assertEquals(before, dump(importFile("St. Peter_csv_backup.zip")));
    }

    @Test
    public void gpxImportGivesBackTheTravelItsPlacesAndTrackInUtc() throws IOException {
        // A zone away from UTC makes local and UTC times differ. The old default is put back in
        // finally, so later cases keep theirs.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        try {
            TravelControlPanel panel = Host.newTravel("Rome");
            fill(panel);
            DbManager db = DbManager.getInstance(panel);
            Travel travel = panel.getTravel();
            // The non-ASCII description checks that the text keeps its characters through the
            // file.
            db.updateTravelRecord(travel.mId, travel.mStartDate, travel.mEndDate, travel.mName, "Perché sì");
            Day day = db.loadDays(travel.mId).get(0);
            // A place with no note: gpxValues writes "no note" for it, and the import must not
            // invent one.
            db.createPlace(day.mId, travel.mId, "Città", day.mDate, travel.mName, "gps", 41.9, 12.5, 5, 20, "", ""); // no note
            export(panel, GPX);
            // The first track point's time, in milliseconds.
            long fixTime = db.loadTrack(panel.getTravel().mId, 0, 1)[0].getTime();
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            String gpx = content(Utils.getExportDir(), "Rome_gpx_backup.gpx");
            // The point's time must appear as that instant in UTC, to the second with a Z suffix,
            // whatever the default zone.
            assertTrue(gpx.contains("<time>" + utc.format(new Date(fixTime)) + "</time>"));
            // Only what GPX carries is compared, with times cut to whole seconds.
            String before = gpxValues(panel.getTravel().mId);
            forget(panel.getTravel());
            assertEquals(before, gpxValues(importFile("Rome_gpx_backup.gpx")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void gpxWaypointWithoutElevationIsImported() throws IOException {
        // The lazy match cannot cross a closing wpt tag, so the regex drops the first ele element
        // of each waypoint only. Track point elevations stay.
        TravelControlPanel panel = exportedGpx(gpx -> gpx.replaceAll("(?s)(<wpt[^>]*>(?:(?!</wpt>).)*?)<ele>[^<]*</ele>", "$1"));
        forget(panel.getTravel());
        // The imported place then has altitude 0.
        assertEquals(0, DbManager.getInstance(null).loadAllPlaces(importFile("Rome_gpx_backup.gpx"), false).get(0).mAltitude, 0);
    }

    @Test
    public void unreadableImportsFailAndLeaveNoTravel() throws IOException {
        // The first track point's time becomes "noon", which no timestamp parser accepts.
        TravelControlPanel panel = exportedGpx(gpx -> gpx.replaceFirst("(?s)(<trkpt[^>]*>(?:(?!</trkpt>).)*?<time>)[^<]*", "$1noon"));
        // A zip whose XML stops after the name, with no closing travel tag.
        File zip = new File(Utils.getExportDir(), "Broken_xml_backup.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("Broken_xml_backup/Broken.xml"));
            out.write("<travel><name>Broken</name>".getBytes("UTF-8"));
        }
        forget(panel.getTravel());
        // Each unreadable file must show the import error and leave the travel count unchanged, so
        // no partly imported travel remains.
        int travels = DbManager.getInstance(null).loadAllTravels(true).size();
        for (String name : new String[] {"Rome_gpx_backup.gpx", zip.getName()}) {
            assertEquals(panel.getString(R.string.travel_imported_error_label), importMessage(name));
            assertEquals(travels, DbManager.getInstance(null).loadAllTravels(true).size());
        }
    }

    @Test
    public void dropboxKeepsTheExportedFileAndTheStoredTokenIsReused() throws Exception {
        Dropbox.start();
        TravelControlPanel panel = Host.newTravel("Rome");
        fill(panel);
        // The first upload stores no token yet, so it goes through the sign-in first.
        export(panel, XML, R.id.uploadDropboxCheckBox);
        // The sign-in stand-in grants at once; the upload starts when the app is back.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(panel);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(panel);
        Host.settle();
        assertEquals(panel.getString(R.string.upload_success_label), ShadowToast.getTextOfLatestToast());
        // Dropbox.FILES maps each uploaded path to the bytes received. The upload must sit at the
        // root and match the local export byte for byte.
        assertTrue(Arrays.equals(bytes("Rome_xml_backup.zip"), Dropbox.FILES.get("/Rome_xml_backup.zip")));

        // This upload succeeds with no pause and resume, so the token stored by the first sign-in
        // is used again.
        export(panel, CSV, R.id.uploadDropboxCheckBox);
        assertEquals(panel.getString(R.string.upload_success_label), ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.equals(bytes("Rome_csv_backup.zip"), Dropbox.FILES.get("/Rome_csv_backup.zip")));
    }

    @Test
    public void driveUploadIsOfferedForPurchaseWhileUnpaid() {
        TravelControlPanel panel = Host.newTravel("Rome");
        Dialog dialog = exportDialog(panel, CSV);
        // Without the drive_upload purchase, ticking the Drive box closes the export dialog and
        // shows the purchase offer instead.
        dialog.findViewById(R.id.uploadGoogledriveCheckBox).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(panel.getString(R.string.generic_purchase_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void paidDriveUploadKeepsEachExportedFile() throws IOException {
        File drive = new File(RuntimeEnvironment.getApplication().getCacheDir(), "drive");
        // drive.dir names the folder the Drive uploads are compared in. It is cleared in finally,
        // so later cases don't see it.
        System.setProperty("drive.dir", drive.getPath());
        try {
            // Prepared with drive_upload bought; the travel is then made through Start's
            // new-travel screen.
            Host.prepare(Host.paid("drive_upload"));
            Activity screen = Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.newTravelBtn);
            ((EditText) screen.findViewById(R.id.nameEt)).setText("Rome");
            TravelControlPanel panel = (TravelControlPanel) Host.click(screen, R.id.saveBtn);
            fill(panel);
            for (int format : new int[] {XML, KMZ, GPX, CSV}) {
                export(panel, format, R.id.uploadGoogledriveCheckBox);
                assertEquals(panel.getString(R.string.upload_success_label), ShadowToast.getTextOfLatestToast());
            }
            // Every exported file must have a byte-identical copy of the same name in the drive
            // folder.
            for (String name : exported())
                assertTrue(name, Arrays.equals(bytes(name), Files.readAllBytes(new File(drive, name).toPath())));

            // The upload runs at once here: back goes to the progress dialog it showed, which opens no other dialog.
            ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The latest alert after back must still be the uploading message, so back opened no
            // dialog of its own.
            assertEquals(panel.getString(R.string.googledrive_uploading_label),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            System.clearProperty("drive.dir");
            // The purchase is cleared again, since the same database serves later cases.
            DbManager.getInstance(null).updatePurchasedItemStatus("drive_upload", false); // the database outlives the test
        }
    }

    /** A place (with an address, a photo, an audio recording, a video and a note), a POI and a recorded track, as the app stores them. */
    private static void fill(TravelControlPanel panel) throws IOException {
        DbManager db = DbManager.getInstance(panel);
        Travel travel = panel.getTravel();
        Day day = db.loadDays(travel.mId).get(0);
        db.updateTravelRecord(travel.mId, travel.mStartDate, travel.mEndDate, travel.mName, "Ancient Rome: forum & arena");
        // The place starts with an empty address and locality; updatePlaceAddress sets them next.
        double placeId = db.createPlace(day.mId, travel.mId, "Colosseum", day.mDate, travel.mName, "gps",
                41.8902, 12.4922, 6, 21, "", "");
        // Each record below is timestamped one millisecond after the last, so creation times never
        // tie.
        long now = System.currentTimeMillis();
        db.updatePlaceAddress(placeId, "Piazza del Colosseo, 1", "Roma", now);
        Calendar nextDay = Calendar.getInstance(); // the take button dates a photo by the day it is taken
        nextDay.add(Calendar.DATE, 1);
        // The taken date is ordered day, month, year.
        int[] taken = {nextDay.get(Calendar.DATE), nextDay.get(Calendar.MONTH), nextDay.get(Calendar.YEAR)};
        // file writes the name as the file's content and returns the folder. Each record's path
        // therefore points at a real file whose content dump can compare.
        db.createPicture(placeId, "IMG_1.jpg", file(Utils.getPhotoPlaceDir(travel.mName, day.mDate, "Colosseum"), "IMG_1.jpg"),
                "", "", taken, now, 0, 0, 0, 0, "the arena");
        db.createAudioRec(placeId, "REC_1.3gp", file(Utils.getAudioRecPlaceDir(travel.mName, day.mDate, "Colosseum"), "REC_1.3gp"),
                day.mDate, now + 1, 0.0, 0.0, 0.0, 0.0, "the guide");
        db.createVideo(placeId, "VID_1.mp4", file(Utils.getVideoPlaceDir(travel.mName, day.mDate, "Colosseum"), "VID_1.mp4"),
                "", "", day.mDate, now + 2, 0, 0, 0, 0, "the walls", 5000, 1.5, "640x480");
        db.createNote(-1, placeId, day.mDate, "Bread & circuses", now + 3, 0, "");
        POI poi = new POI(travel.mId, 1, now + 4, travel.mName, "Trevi", 41.9009, 12.4833);
        poi.mDescription = "Throw a coin";
        db.savePOI(poi);
        GpsLocation[] track = new GpsLocation[3];
        for (int i = 0; i < track.length; i++) {
            Location fix = new Location("gps");
            // Each point moves 0.001 degrees north and east and one metre up from the last.
            fix.setLatitude(41.89 + i / 1000.0);
            fix.setLongitude(12.49 + i / 1000.0);
            fix.setAccuracy(4);
            fix.setAltitude(30 + i);
            fix.setSpeed(1.5f);
            // Times are whole seconds, one apart, so formats that keep only seconds give back the
            // same values.
            fix.setTime((now / 1000 + i) * 1000);
            track[i] = new GpsLocation(travel.mId, day.mDate, fix, 7, "", "");
        }
        db.saveGpsLocationsBuffer(track);
    }

    /** A filled travel "Rome" exported as GPX, the file then changed by edit; returns its control panel. */
    private static TravelControlPanel exportedGpx(UnaryOperator<String> edit) throws IOException {
        TravelControlPanel panel = Host.newTravel("Rome");
        fill(panel);
        export(panel, GPX);
        File gpx = new File(Utils.getExportDir(), "Rome_gpx_backup.gpx");
        // Rewrites the exported GPX in place with the edited text, UTF-8 encoded.
        Files.write(gpx.toPath(), edit.apply(content(Utils.getExportDir(), gpx.getName())).getBytes("UTF-8"));
        return panel;
    }

    private static String file(String dir, String name) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(name.getBytes("UTF-8"));
        }
        return dir;
    }

    /** Drawer › export › the format: its dialog. */
    private static Dialog exportDialog(TravelControlPanel panel, int format) {
        ((ListView) panel.findViewById(R.id.list_view_drawer)).performItemClick(null, 4, 4);
        // Drawer position 4 is export. Idling lets the format list appear before it is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Picking a format opens its own dialog, returned as the latest dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(format);
        return ShadowDialog.getLatestDialog();
    }

    /** The format's export dialog: ticks the boxes and exports. */
    private static void export(TravelControlPanel panel, int format, int... boxes) {
        Dialog dialog = exportDialog(panel, format);
        // Each click toggles its box, so a box listed twice ends unticked.
        for (int box : boxes) dialog.findViewById(box).performClick();
        dialog.findViewById(R.id.exportBtn).performClick();
        Host.settle();
    }

    private static byte[] bytes(String exportedFile) throws IOException {
        return Files.readAllBytes(new File(Utils.getExportDir(), exportedFile).toPath());
    }

    private static List<String> exported() {
        // File.list gives no fixed order, so the names are sorted for a stable comparison.
        List<String> names = new ArrayList<String>(Arrays.asList(new File(Utils.getExportDir()).list()));
        Collections.sort(names);
        return names;
    }

    /** Removes the travel, its rows and its folder, as the travel manager's delete does. */
    private static void forget(Travel travel) {
        DbManager.getInstance(null).deleteTravel(travel.mId);
        // Deletes the travel's folder too, so an import cannot reuse files left on disk.
        Utils.deleteDirRecursively(new File(Utils.getTravelDir(travel.mName)));
    }

    /** Imports the file, as importMessage does; returns the id of the travel it makes. */
    private static double importFile(String name) {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.travel_imported_label), importMessage(name));
        double id = -1;
        // The newest travel is taken to be the one with the largest id; -1 if there is none.
        for (Travel t : DbManager.getInstance(null).loadAllTravels(true)) id = Math.max(id, t.mId);
        return id;
    }

    /** Start › travel manager › import › the file › OK; returns the message shown. */
    private static String importMessage(String name) {
        Activity manager = Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.travelManBtn);
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.importTravel));
        Activity importer = Host.next(manager);
        List<File> files = Arrays.asList(new File(Utils.getExportDir()).listFiles());
        // The row is the file's index in listFiles of the export folder, which must match the
        // importer's list order. An absent file gives -1.
        int position = files.indexOf(new File(Utils.getExportDir(), name));
        ((ListView) importer.findViewById(R.id.listView1)).performItemClick(null, position, position);
        // OK on the import confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The travel's values that an export carries, one per line; blank text reads as "". */
    private static String dump(double travelId) {
        DbManager db = DbManager.getInstance(null);
        StringBuilder s = new StringBuilder();
        Travel t = db.loadTravel(travelId);
        // Arrays are turned into text, so their contents, not their references, are compared.
        line(s, "travel", t.mName, t.mDescr, t.mUniqueIdStr, Arrays.toString(t.mStartDate), Arrays.toString(t.mEndDate),
                t.mCreationTs, t.mLastChangeTs);
        for (Day d : db.loadDays(travelId)) line(s, "day", Arrays.toString(d.mDate));
        for (Place p : db.loadAllPlaces(travelId, false)) {
            line(s, "place", p.mName, Arrays.toString(p.mDate), p.mCreationTs, p.mLastChangeTs, p.mLat, p.mLon, p.mAltitude,
                    p.mAccuracy, p.mGpsProvider, p.mAddress, p.mLocality, p.mTravelName);
            for (Picture m : db.loadPictures(p.mId))
                line(s, "picture", m.mFilename, m.mPath, content(m.mPath, m.mFilename), Arrays.toString(m.mDate), m.mShotTs, m.mDescr);
            for (Video m : db.loadVideos(p.mId))
                line(s, "video", m.mFilename, m.mPath, content(m.mPath, m.mFilename), Arrays.toString(m.mDate), m.mShotTs, m.mDescr,
                        m.mLengthMillis, m.mMbSize, m.mResolution);
            for (AudioRec m : db.loadAudioRecList(p.mId))
                line(s, "audio", m.mFilename, m.mPath, content(m.mPath, m.mFilename), Arrays.toString(m.mDate), m.mShotTs, m.mDescr,
                        m.mLat, m.mLon, m.mAltitude, m.mAcc);
            Note n = db.loadNoteByPlace(p.mId);
            if (n != null) line(s, "note", n.mContent, Arrays.toString(n.mDate), n.mCreationTs);
        }
        for (POI p : db.loadPOIs(travelId))
            line(s, "poi", p.mType, p.mTitle, p.mDescription, p.mLat, p.mLon, p.mAltitude, p.mCreationTs, p.mLastChangeTs,
                    p.mWikiUrl, p.mImageUrl, p.mThumbUrl, p.mImageName, p.mThumbName, p.mAddress, p.mLocality);
        // Up to 4096 track points; a null track counts as empty.
        GpsLocation[] track = db.loadTrack(travelId, 0, 4096);
        for (GpsLocation g : track == null ? new GpsLocation[0] : track)
            line(s, "fix", Arrays.toString(g.mDate), g.getProvider(), g.getLatitude(), g.getLongitude(), g.getAccuracy(),
                    g.getAltitude(), g.getSpeed(), g.getTime(), g.mSatsNum);
        return s.toString();
    }

    /** The values a GPX file carries: the travel's name, description and creation time; places and notes; the track (times in seconds). */
    private static String gpxValues(double travelId) {
        DbManager db = DbManager.getInstance(null);
        StringBuilder s = new StringBuilder();
        Travel t = db.loadTravel(travelId);
        line(s, "travel", t.mName, t.mDescr, t.mCreationTs, Arrays.toString(t.mStartDate), Arrays.toString(t.mEndDate));
        for (Day d : db.loadDays(travelId)) line(s, "day", Arrays.toString(d.mDate));
        for (Place p : db.loadAllPlaces(travelId, false)) {
            Note n = db.loadNoteByPlace(p.mId);
            // GPX keeps times to the second, so creation times are cut to seconds. Track altitudes
            // are cut to whole numbers below.
            line(s, "place", p.mName, Arrays.toString(p.mDate), p.mCreationTs / 1000, p.mLat, p.mLon, p.mAltitude,
                    n == null ? "no note" : n.mContent);
        }
        for (GpsLocation g : db.loadTrack(travelId, 0, 4096))
            line(s, "fix", Arrays.toString(g.mDate), g.getLatitude(), g.getLongitude(), (int) g.getAltitude(), g.getTime() / 1000);
        return s.toString();
    }

    private static void line(StringBuilder s, Object... values) {
        // Values are trimmed and null is written as empty, so null and blank text compare equal.
        // Each value ends with " | ".
        for (Object v : values) s.append(v == null ? "" : String.valueOf(v).trim()).append(" | ");
        s.append('\n');
    }

    private static String content(String dir, String name) {
        try {
            return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
        } catch (IOException e) {
            // An unreadable file yields "missing" instead of throwing, so dump can mark a lost
            // media file.
            return "missing";
        }
    }
}
