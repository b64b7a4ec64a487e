package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Picture;
import smart.travel.notes.model.Place;
import smart.trial.activities.Host;
import smart.trial.activities.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesTest.AddressBook.class)
public class MediaTest {

    @Before
    public void setUp() throws Exception {
        PlacesTest.device();
    }

    @Test
    public void photoGallery() throws Exception {
        PlaceView view = newPlace("Rome", "Forum");
        view.findViewById(R.id.photoIv).performClick();
        PhotoGallery gallery = (PhotoGallery) Host.next(view);
        for (int i = 0; i < 3; i++) {
            gallery.onOptionsItemSelected(new RoboMenuItem(R.id.takePic));
            PlacesTest.camera(gallery);
            Host.settle();
        }
        Place place = DbManager.getInstance(gallery).loadAllPlaces(view.getIntent().getSerializableExtra("place") == null ? 0 : ((Place) view.getIntent().getSerializableExtra("place")).mTravelId, true).get(0);
        System.out.println("PICS " + DbManager.getInstance(gallery).loadPictures(place.mId).size());
        ListView grid = (ListView) gallery.findViewById(R.id.listView1);
        System.out.println("ROWS " + grid.getCount() + " children " + grid.getChildCount());
        View row = grid.getChildAt(1);
        row.findViewById(R.id.leftLayout).performLongClick();
        row.findViewById(R.id.rightLayout).performClick();
        System.out.println("TITLE " + gallery.getTitle());
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        List<Picture> left = DbManager.getInstance(gallery).loadPictures(place.mId);
        System.out.println("LEFT " + left.size() + " " + ShadowToast.getTextOfLatestToast());
        grid = (ListView) gallery.findViewById(R.id.listView1);
        System.out.println("ROWS " + grid.getCount() + " children " + grid.getChildCount());
        grid.getChildAt(0).findViewById(R.id.leftLayout).performClick();
        Slideshow show = (Slideshow) Host.next(gallery);
        show.onOptionsItemSelected(new RoboMenuItem(R.id.actions));
        popupItem(2);
        ((EditText) show.findViewById(R.id.picDescrEt)).setText("The arch");
        show.findViewById(R.id.confirmBtn).performClick();
        System.out.println("DESCR " + DbManager.getInstance(gallery).loadPictures(place.mId).get(0).mDescr);
        show.onOptionsItemSelected(new RoboMenuItem(R.id.actions));
        popupItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        System.out.println("END " + DbManager.getInstance(gallery).loadPictures(place.mId).size());
    }

    @Test
    public void videoGallery() throws Exception {
        PlaceView view = newPlace("Rome", "Forum");
        view.findViewById(R.id.videoIv).performClick();
        VideoGallery gallery = (VideoGallery) Host.next(view);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.shootVid));
        PlacesTest.camera(gallery);
        Host.settle();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) gallery.findViewById(R.id.listView1);
        System.out.println("ROWS " + list.getCount());
        final android.media.MediaPlayer[] player = new android.media.MediaPlayer[1];
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, sp) -> player[0] = p);
        list.performItemClick(null, 0, 0);
        VideoPlayer vp = (VideoPlayer) Host.next(gallery);
        android.view.SurfaceView sv = (android.view.SurfaceView) vp.findViewById(R.id.previewSv);
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback cb : new java.util.ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        sv.performClick();
        System.out.println("PLAYING " + player[0].isPlaying());
        list.getChildAt(0).performLongClick();
        System.out.println("SEL " + gallery.getTitle());
    }

    @Test
    public void audio() throws Exception {
        PlaceView view = newPlace("Rome", "Forum");
        view.findViewById(R.id.speechIv).performClick();
        AudioGallery gallery = (AudioGallery) Host.next(view);
        gallery.onOptionsItemSelected(new RoboMenuItem(R.id.recordAudio));
        org.robolectric.android.controller.ActivityController<? extends Activity> rec = org.robolectric.Robolectric.buildActivity(AudioRecorder.class, shadowOf(gallery).getNextStartedActivity()).setup();
        rec.pause().resume();
        rec.get().findViewById(R.id.startRecorderBtn).performClick();
        rec.get().findViewById(R.id.stopRecorderBtn).performClick();
        System.out.println("TOAST " + ShadowToast.getTextOfLatestToast() + " " + rec.get().isFinishing());
        rec.pause().stop().destroy();
        org.robolectric.android.controller.ActivityController<AudioGallery> c = null;
    }

    @Test
    public void note() throws Exception {
        PlaceView view = newPlace("Rome", "Forum");
        view.findViewById(R.id.noteIv).performClick();
        NoteEditor editor = (NoteEditor) Host.next(view);
        ((EditText) editor.findViewById(R.id.editor)).setText("A sunny day");
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.saveNote));
        System.out.println("NOTE " + ShadowToast.getTextOfLatestToast());
    }

    /** Picks the item at that position of the popup menu shown. */
    private static void popupItem(int position) {
        android.widget.PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        System.out.println("POPUP " + content);
        ListView items = content instanceof ListView ? (ListView) content : (ListView) ((android.view.ViewGroup) content).getChildAt(0);
        items.performItemClick(null, position, items.getItemIdAtPosition(position));
        Host.settle();
    }

    /** A new travel with a place (no position) of today, shown in PlaceView. */
    private static PlaceView newPlace(String travel, String name) {
        TravelControlPanel panel = Host.newTravel(travel);
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.addPlace));
        Activity edit = Host.next(panel);
        ((EditText) edit.findViewById(R.id.nameEt)).setText(name);
        edit.findViewById(R.id.saveBtn).performClick();
        return PlacesTest.openPlace(panel, 0);
    }
}
