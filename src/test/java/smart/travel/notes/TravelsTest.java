/*
 * Robolectric tests of creating, listing, opening, deleting, importing and editing travels. A
 * travel is created by walking Start to NewTravel and saving, which must open TravelControlPanel
 * with the travel's id as the double extra travel_id; the results are checked through the
 * DbManager singleton, the travel's folder under the app folder, and toasts for refusals. Dates
 * are chosen through the screens' DatePickerDialogs and compared as {day, zero-based month, year}
 * arrays from date(). controlPanel, openEditor and giveBack replay by hand the panel-to-editor
 * result round trip, driving the panel's lifecycle through its ActivityController.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.GhostTrackLocation;
import smart.travel.notes.model.Travel;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

/**
 * Each test starts with Robolectric's fresh application, with Host.prepare or Host.newTravel
 * setting up the app before the first screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelsTest {

    @Test
    public void newTravelSavesTravelDaysAndFolderThenOpensControlPanel() {
        // Only the end date is picked, two days from today; the start date is expected to default
        // to today, so the length reads 3 days, counting today, today + 1 and today + 2.
        Activity screen = newTravelScreen();
        type(screen, R.id.nameEt, "Lisbon");
        type(screen, R.id.descrEt, "Trams and tiles");
        pickDate(screen, R.id.pickDateEndBtn, 2);
        assertEquals("3 " + screen.getString(R.string.days_label), text(screen, R.id.lengthTv));

        // Host.click returns the activity the click opened, here the new travel's control panel.
        TravelControlPanel panel = (TravelControlPanel) Host.click(screen, R.id.saveBtn);
        double id = panel.getIntent().getDoubleExtra("travel_id", -1);
        Travel travel = DbManager.getInstance(panel).loadTravel(id);
        assertEquals("Lisbon", travel.mName);
        assertEquals("Trams and tiles", travel.mDescr);
        // Start today and end in two days give three day rows, the middle one dated tomorrow.
        assertTrue(Arrays.equals(date(0), travel.mStartDate));
        assertTrue(Arrays.equals(date(2), travel.mEndDate));
        List<Day> days = DbManager.getInstance(panel).loadDays(id);
        assertEquals(3, days.size());
        assertTrue(Arrays.equals(date(1), days.get(1).mDate));
        // Saving also creates a folder named after the travel in the app folder.
        assertTrue(new File(Utils.getAppDir(), "Lisbon").isDirectory());
    }

    @Test
    public void newTravelRefusesEmptyNameExistingFolderAndPastStart() {
        Activity screen = newTravelScreen();
        int travels = DbManager.getInstance(screen).loadAllTravels(true).size();
        // Saving with the name field empty must be refused with a toast.
        screen.findViewById(R.id.saveBtn).performClick();
        assertEquals(screen.getString(R.string.travel_name_not_available_error), ShadowToast.getTextOfLatestToast());

        // A start date of yesterday is refused as soon as it is picked.
        pickDate(screen, R.id.pickDateStartBtn, -1);
        assertEquals(screen.getString(R.string.start_date_not_valid_error), ShadowToast.getTextOfLatestToast());

        // A folder that already exists under the travel's name blocks the save; Host.click then
        // hands back the same screen because nothing opened.
        new File(Utils.getAppDir(), "Prague").mkdir();
        type(screen, R.id.nameEt, "Prague");
        assertTrue(Host.click(screen, R.id.saveBtn) == screen);
        assertEquals(screen.getString(R.string.directory_with_same_name_exists), ShadowToast.getTextOfLatestToast());
        // None of the three refused attempts added a travel row.
        assertEquals(travels, DbManager.getInstance(screen).loadAllTravels(true).size());
    }

    @Test
    public void travelManagerListsNewestFirstOpensDeletesAndImports() {
        Host.newTravel("Oslo");
        double bergen = Host.newTravel("Bergen").getIntent().getDoubleExtra("travel_id", -1);
        // Bergen is created after Oslo, so a newest-first list shows it at row 0.
        TravelsManager manager = (TravelsManager) Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.travelManBtn);
        ListView list = (ListView) manager.findViewById(R.id.listView1);
        assertEquals("Bergen", ((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
        assertEquals("Oslo", ((TextView) list.getChildAt(1).findViewById(R.id.nameTv)).getText().toString());

        // Clicking a row must open the activity carrying that travel's id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(bergen, Host.next(manager).getIntent().getDoubleExtra("travel_id", -1), 0);

        // A new manager is opened from Start for the deletion part.
        manager = (TravelsManager) Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.travelManBtn);
        list = (ListView) manager.findViewById(R.id.listView1);
        int travels = list.getAdapter().getCount();
        // Long-clicking Oslo's row opens a choice dialog whose first item asks for a confirmation;
        // confirming removes the list row, the database row and the travel's folder.
        list.getChildAt(1).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Host.settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(travels - 1, list.getAdapter().getCount());
        assertEquals(travels - 1, DbManager.getInstance(manager).loadAllTravels(true).size());
        assertFalse(new File(Utils.getAppDir(), "Oslo").exists());

        // The import menu item must start TravelImport.
        manager.onOptionsItemSelected(new RoboMenuItem(R.id.importTravel));
        assertEquals(TravelImport.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editTravelSavesDatesAndDescriptionAndControlPanelShowsTheNewDays() {
        ActivityController<TravelControlPanel> panel = controlPanel("Vienna");
        double id = panel.get().getIntent().getDoubleExtra("travel_id", -1);
        DbManager db = DbManager.getInstance(panel.get());
        Day first = db.loadDays(id).get(0);
        // A note on the first day checks that rebuilding the days for new dates keeps content
        // already written on existing days.
        db.createNote(first.mId, -1, first.mDate, "Arrival", System.currentTimeMillis(), 0, "");
        TravelEdit edit = openEditor(panel);
        type(edit, R.id.descrEt, "Coffee houses");
        // Moving the end date to three days from today gives four days, today through today + 3.
        pickDate(edit, R.id.getNewEndDateBtn, 3);
        edit.findViewById(R.id.saveBtn).performClick();
        Host.settle();
        assertTrue(edit.isFinishing());

        Travel travel = DbManager.getInstance(edit).loadTravel(id);
        assertEquals("Coffee houses", travel.mDescr);
        assertTrue(Arrays.equals(date(3), travel.mEndDate));
        assertEquals(4, DbManager.getInstance(edit).loadDays(id).size());
        assertEquals("Arrival", db.loadNoteByDay(db.loadDays(id).get(0).mId).mContent);

        giveBack(panel, edit);
        // The panel's days spinner shows one entry more than the four days.
        assertEquals(5, ((Spinner) panel.get().findViewById(R.id.daysSpinner)).getAdapter().getCount());
    }

    @Test
    public void deleteGhostTrackFromTheTravelEditor() {
        ActivityController<TravelControlPanel> panel = controlPanel("Krakow");
        double id = panel.get().getIntent().getDoubleExtra("travel_id", -1);
        DbManager db = DbManager.getInstance(panel.get());
        // Two track-type ghost points give the travel a ghost track for the editor to delete.
        db.saveGhosTrackLocations(Arrays.asList(
                new GhostTrackLocation(id, "a", 50.06, 19.94, 220, GhostTrackLocation.TYPE_TRACK),
                new GhostTrackLocation(id, "b", 50.07, 19.95, 225, GhostTrackLocation.TYPE_TRACK)));
        TravelEdit edit = openEditor(panel);
        edit.findViewById(R.id.deleteGhostTrackBtn).performClick();
        // The deletion happens only after the confirmation dialog's positive button; the editor
        // then finishes with RESULT_OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertFalse(db.hasTravelGhostTrack(id));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
        giveBack(panel, edit);
    }

    // Faults mended

    @Test
    public void datesPickedBeforeLeavingTheNewTravelScreenAreSaved() {
        // Start is opened directly so the test can build NewTravel with its own controller and put
        // the screen through the lifecycle.
        Host.prepare();
        Activity start = Robolectric.buildActivity(Start.class).setup().get();
        start.findViewById(R.id.newTravelBtn).performClick();
        ActivityController<NewTravel> screen = Robolectric.buildActivity(NewTravel.class, shadowOf(start).getNextStartedActivity()).setup();
        type(screen.get(), R.id.nameEt, "Seville");
        pickDate(screen.get(), R.id.pickDateStartBtn, 1);
        pickDate(screen.get(), R.id.pickDateEndBtn, 3);
        screen.pause().stop().restart().start().resume(); // away and back
        TravelControlPanel panel = (TravelControlPanel) Host.click(screen.get(), R.id.saveBtn);
        double id = panel.getIntent().getDoubleExtra("travel_id", -1);
        assertTrue(Arrays.equals(date(1), DbManager.getInstance(panel).loadTravel(id).mStartDate));
        // A start one day from today and an end three days from today give three days.
        assertEquals(3, DbManager.getInstance(panel).loadDays(id).size());
    }

    @Test
    public void aNameWhoseFolderExistsUnderItsSafeFormIsRefused() {
        // The folder is created first; the test expects the name Rome: 2 to be stored under the
        // folder Rome_ 2, with the colon replaced, so the save is refused.
        new File(Utils.getAppDir(), "Rome_ 2").mkdir();
        Activity screen = newTravelScreen();
        type(screen, R.id.nameEt, "Rome: 2");
        screen.findViewById(R.id.saveBtn).performClick();
        assertEquals(screen.getString(R.string.directory_with_same_name_exists), ShadowToast.getTextOfLatestToast());
        // No control panel may open after the refusal.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Host.prepare sets the app up before Start opens; clicking newTravelBtn yields the NewTravel
     * screen.
     */
    private static Activity newTravelScreen() {
        Host.prepare();
        return Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.newTravelBtn);
    }

    /** A new travel's control panel, kept with its controller so it can be paused and resumed. */
    private static ActivityController<TravelControlPanel> controlPanel(String name) {
        // Saves a travel under that name, then builds the panel from the intent the save started,
        // so the test holds the panel's controller.
        Activity screen = newTravelScreen();
        type(screen, R.id.nameEt, name);
        screen.findViewById(R.id.saveBtn).performClick();
        Host.settle();
        return Robolectric.buildActivity(TravelControlPanel.class, shadowOf(screen).getNextStartedActivity()).setup();
    }

    /** Action bar › edit, as the panel asks for it; the panel is paused while the editor shows. */
    private static TravelEdit openEditor(ActivityController<TravelControlPanel> panel) {
        // The request is only peeked so it stays queued for giveBack, which consumes it; the
        // editor is expected under request code 216.
        panel.get().onOptionsItemSelected(new RoboMenuItem(R.id.edit));
        Intent intent = shadowOf(panel.get()).peekNextStartedActivityForResult().intent;
        assertEquals(216, shadowOf(panel.get()).peekNextStartedActivityForResult().requestCode);
        panel.pause();
        return Robolectric.buildActivity(TravelEdit.class, intent).setup().get();
    }

    /** The editor's result back to the panel, which then comes back to the front. */
    private static void giveBack(ActivityController<TravelControlPanel> panel, TravelEdit edit) {
        // Delivers the editor's result code and intent for the pending request as the system
        // would, then resumes the panel so it reloads.
        Intent request = shadowOf(panel.get()).getNextStartedActivityForResult().intent;
        shadowOf(panel.get()).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        panel.resume();
        Host.settle();
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the date picker by its button and sets the day that is the given number of days from today. */
    private static void pickDate(Activity screen, int button, int daysFromToday) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        int[] d = date(daysFromToday);
        picker.updateDate(d[2], d[1], d[0]);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    /** {day, zero-based month, year} of the day that is the given number of days from today. */
    private static int[] date(int daysFromToday) {
        // Calendar.add rolls over month and year ends, e.g. one day after 31 January gives {1, 1,
        // year}, the 1st of February.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return new int[] {c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR)};
    }
}
