/*
 * Drives the place media screens end to end under Robolectric: the photo gallery and slideshow,
 * the video gallery and player, the audio recorder and player, and the note editor for a place or
 * a day. Most tests build a travel with one place through newPlace, which stores the panel and
 * place id in fields that the pictures and note helpers then use to query the database. newPlace
 * or open must therefore run before those helpers. setUp installs the device fakes from PlacesTest
 * and collects every MediaPlayer that is created, so last returns the player a screen has just
 * made. tearDown restores the default time zone after a test changes it.
 */
package smart.travel.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import smart.travel.notes.model.AudioRec;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Note;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Video;
import smart.trial.activities.Host;
import smart.trial.activities.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesTest.AddressBook.class)
public class MediaTest {

    /**
     * Set by newPlace and used by pictures and note to reach the database, so those helpers need
     * newPlace to run first.
     */
    private TravelControlPanel mPanel;
    /**
     * Id of the place newPlace saved; every database query in these tests filters by it.
     */
    private double mPlaceId;
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the listener
     * registered in setUp.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
    /**
     * Captured when JUnit makes the test object, which it does once per test, so tearDown can put
     * back the zone a test overrides.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // Fresh fakes for each test, shared with PlacesTest: media store, camera app, geocoder,
        // player media info and elevation.
        PlacesTest.device();
        // The listener sees each player a screen creates, so tests can check the one a button just
        // started.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    @After
    public void tearDown() {
        // Undoes the zone set in videoGalleryAndPlayer so that later tests see the default again.
        TimeZone.setDefault(mZone);
    }

    @Test
    public void photoGalleryAndSlideshow() throws Exception {
        PhotoGallery gallery = (PhotoGallery) open(R.id.photoIv);
        // Three shots through the menu; each runs the fake camera, which writes a JPEG where asked
        // and answers OK.
        for (int i = 0; i < 3; i++) {
            gallery.onOptionsItemSelected(new RoboMenuItem(R.id.takePic));
            PlacesTest.camera(gallery);
        }
        assertEquals(3, pictures().size());
        gallery = Robolectric.buildActivity(PhotoGallery.class, gallery.getIntent()).setup().recreate().get(); // a turned screen
        View row = ((ListView) gallery.findViewById(R.id.listView1)).getChildAt(1); // rows: [0] [1, 2]
        // The long click on the left cell of row 1 starts a selection with the second picture, and
        // the plain click on the right cell adds the third, so deleting leaves one of the three.
        row.findViewById(R.id.leftLayout).performLongClick();
        row.findViewById(R.id.rightLayout).performClick();
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        PlacesTest.ok();
        assertEquals(1, pictures().size());
        // Kept so that its file path can be checked once the slideshow has deleted it.
        Picture left = pictures().get(0);

        ((ListView) gallery.findViewById(R.id.listView1)).getChildAt(0).findViewById(R.id.leftLayout).performClick();
        // A plain click on a gallery cell opens the slideshow on that picture.
        Slideshow show = (Slideshow) Host.next(gallery);
        show.onOptionsItemSelected(new RoboMenuItem(R.id.actions));
        popupItem(2); // description
        ((EditText) show.findViewById(R.id.picDescrEt)).setText("The arch");
        show.findViewById(R.id.confirmBtn).performClick();
        // Confirm writes the typed description back to the picture's database row.
        assertEquals("The arch", pictures().get(0).mDescr);
        show.onOptionsItemSelected(new RoboMenuItem(R.id.actions));
        popupItem(0); // delete
        PlacesTest.ok();
        assertEquals(0, pictures().size());
        // Deleting the only picture closes the slideshow, and its JPEG on disk is removed along
        // with the row.
        assertTrue(show.isFinishing());
        assertFalse(new File(left.getPicPath()).exists());
    }

    @Test
    public void videoGalleryAndPlayer() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome")); // a length reads the same in any zone
        VideoGallery gallery = (VideoGallery) open(R.id.videoIv);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.shootVid));
        PlacesTest.camera(gallery);
        List<Video> videos = DbManager.getInstance(gallery).loadVideos(mPlaceId);
        assertEquals(1, videos.size());
        ListView list = (ListView) gallery.findViewById(R.id.listView1);
        assertEquals(1, list.getCount());
        // The fake camera gave this video 5000 ms of metadata, so the row's length ends in
        // 00:00:05.
        assertTrue(PlacesTest.text(gallery, R.id.lengthTv).endsWith(" 00:00:05"));

        // Clicking the only row opens the video player.
        list.performItemClick(list.getChildAt(0), 0, 0);
        VideoPlayer player = (VideoPlayer) Host.next(gallery);
        SurfaceView surface = (SurfaceView) player.findViewById(R.id.previewSv);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's surface holder calls its callbacks only when asked; looping over a copy
        // keeps a callback that adds or removes callbacks from disturbing the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder); // the display gives the player its surface
        }
        // A tap on the surface starts playback, and Host.settle runs before the player is checked.
        surface.performClick();
        Host.settle();
        assertTrue(last(mPlayers).isPlaying());
        // Every player reports 5000 ms from the media info set in PlacesTest.device, so with
        // nothing played yet the time left reads -00:00:05.
        assertEquals("-00:00:05", PlacesTest.text(player, R.id.remainingTimeTv));

        // The long click selects the video in the gallery that is still live; delete then removes
        // both the row and the file.
        list.getChildAt(0).performLongClick();
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        PlacesTest.ok();
        assertEquals(0, DbManager.getInstance(gallery).loadVideos(mPlaceId).size());
        assertFalse(new File(videos.get(0).getVideoPath()).exists());
    }

    @Test
    public void audioRecordPlayAndDelete() throws Exception {
        AudioGallery gallery = (AudioGallery) open(R.id.speechIv);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.recordAudio));
        // Start then stop saves exactly one recording, and the recorder finishes.
        Activity recorder = Host.next(gallery);
        Host.click(recorder, R.id.startRecorderBtn);
        Host.click(recorder, R.id.stopRecorderBtn);
        assertTrue(recorder.isFinishing());
        List<AudioRec> recordings = DbManager.getInstance(gallery).loadAudioRecList(mPlaceId);
        assertEquals(1, recordings.size());
        // The recording's file is made from its directory and file name.
        File file = new File(recordings.get(0).mPath, recordings.get(0).mFilename);
        assertTrue(file.exists());

        // A new gallery built from the same intent reads the list from the database again, and it
        // now includes the recording.
        ActivityController<AudioGallery> back = Robolectric.buildActivity(AudioGallery.class, gallery.getIntent()).setup();
        gallery = back.get();
        ListView list = (ListView) gallery.findViewById(R.id.listView1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity player = Host.next(gallery);
        Host.click(player, R.id.startPlayerBtn);
        // The start button plays through the newest MediaPlayer.
        assertTrue(last(mPlayers).isPlaying());

        list.getChildAt(0).performLongClick();
        PlacesTest.contextItem(0); // delete
        PlacesTest.ok();
        assertEquals(0, DbManager.getInstance(gallery).loadAudioRecList(mPlaceId).size());
        assertFalse(file.exists());
    }

    @Test
    public void placeNoteCreateEditDelete() throws Exception {
        PlaceView view = newPlace();
        view.findViewById(R.id.noteIv).performClick();
        // The view's next started intent carries the place to the editor. The controller is kept
        // so that the editor can be torn down later.
        ActivityController<NoteEditor> controller = Robolectric.buildActivity(NoteEditor.class, shadowOf(view).getNextStartedActivity()).setup();
        NoteEditor editor = controller.get();
        EditText text = (EditText) editor.findViewById(R.id.editor);
        text.setText("A sunny day");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.saveNote));
        assertEquals("A sunny day", note().mContent);
        text.setText("A sunny day at the Forum");
        // The second save must replace the stored content, not leave the first text.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.saveNote));
        assertEquals("A sunny day at the Forum", note().mContent);
        // The editor is destroyed before a fresh PlaceView reads the note from the database.
        controller.pause().stop().destroy();
        PlaceView again = Robolectric.buildActivity(PlaceView.class, view.getIntent()).setup().get();
        assertEquals("A sunny day at the Forum", PlacesTest.text(again, R.id.noteTv));

        // The same intent again: the new editor loads the saved text.
        editor = Robolectric.buildActivity(NoteEditor.class, editor.getIntent()).setup().get();
        assertEquals("A sunny day at the Forum", ((EditText) editor.findViewById(R.id.editor)).getText().toString());
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.deleteNote));
        PlacesTest.ok();
        // Once the note is deleted, the lookup by place finds none.
        assertEquals(null, note());
    }

    // Faults mended

    @Test
    public void aDayDiaryNoteIsSavedWithItsDay() {
        TravelControlPanel panel = Host.newTravel("Rome");
        Day day = panel.getDaysList().get(0);
        // Only a day id is passed, so the note is stored against that day and not a place.
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, new Intent(panel, NoteEditor.class).putExtra("day_id", day.mId)).setup().get();
        ((EditText) editor.findViewById(R.id.editor)).setText("Arrival");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.saveNote));
        Note note = DbManager.getInstance(panel).loadNoteByDay(day.mId);
        assertEquals("Arrival", note.mContent);
        // The note takes the date array of its day.
        assertArrayEquals(day.mDate, note.mDate);
    }

    @Test
    public void recordAndPlayAgainAfterLeavingTheScreen() throws Exception {
        AudioGallery gallery = (AudioGallery) open(R.id.speechIv);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.recordAudio));
        // Built with a controller so that the lifecycle can be driven by hand.
        ActivityController<AudioRecorder> recorder = Robolectric.buildActivity(AudioRecorder.class, shadowOf(gallery).getNextStartedActivity()).setup();
        recorder.pause().stop().restart().start().resume(); // away and back
        Host.click(recorder.get(), R.id.startRecorderBtn);
        Host.click(recorder.get(), R.id.stopRecorderBtn);
        List<AudioRec> recordings = DbManager.getInstance(gallery).loadAudioRecList(mPlaceId);
        assertEquals(1, recordings.size());
        // A second recorder from the same intent. Pausing it while recording must still store a
        // recording, which makes two.
        ActivityController<AudioRecorder> paused = Robolectric.buildActivity(AudioRecorder.class, recorder.get().getIntent()).setup();
        Host.click(paused.get(), R.id.startRecorderBtn);
        paused.pause(); // the screen turns off while recording
        assertEquals(2, DbManager.getInstance(gallery).loadAudioRecList(mPlaceId).size());

        // The player is given the first recording and its place directly as extras.
        Intent play = new Intent(gallery, AudioPlayer.class).putExtra("audio_rec", recordings.get(0)).putExtra("place", DbManager.getInstance(gallery).loadPlace(mPlaceId));
        ActivityController<AudioPlayer> player = Robolectric.buildActivity(AudioPlayer.class, play).setup();
        player.pause().stop().restart().start().resume(); // away and back
        Host.click(player.get(), R.id.startPlayerBtn);
        assertTrue(last(mPlayers).isPlaying());
    }

    /** A new travel with a place, shown in PlaceView. */
    private PlaceView newPlace() {
        mPanel = Host.newTravel("Rome");
        PlaceEdit edit = PlacesTest.placeEdit(mPanel);
        ((EditText) edit.findViewById(R.id.nameEt)).setText("Roman Forum"); // a space, as a file URI writes %20
        Host.click(edit, R.id.saveBtn);
        // The travel has just this one place, so index 0 is the one that was saved.
        mPlaceId = PlacesTest.places(mPanel).get(0).mId;
        // Position 0 of the place list opens the place just saved.
        return PlacesTest.openPlace(mPanel, 0);
    }

    /** The place's gallery or editor behind that icon. */
    private Activity open(int icon) {
        PlaceView view = newPlace();
        view.findViewById(icon).performClick();
        return Host.next(view);
    }

    /**
     * Pictures stored for the current place, read through the panel's database.
     */
    private List<Picture> pictures() {
        return DbManager.getInstance(mPanel).loadPictures(mPlaceId);
    }

    private Note note() {
        // Null once the place's note has been deleted.
        return DbManager.getInstance(mPanel).loadNoteByPlace(mPlaceId);
    }

    private static MediaPlayer last(List<MediaPlayer> players) {
        // The player created most recently; this throws if no player has been made yet.
        return players.get(players.size() - 1);
    }

    /** Picks the item at that position of the popup menu shown. */
    private static void popupItem(int position) {
        // The popup's content is a list view. The click is sent with the adapter's id for that
        // row, and then Host.settle runs.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        Host.settle();
    }
}
