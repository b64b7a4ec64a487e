package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import smart.travel.notes.fragments.TravelPlannerListFragment;
import smart.travel.notes.fragments.TravelPlannerMapFragment;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.POI;
import smart.trial.activities.Host;
import smart.trial.activities.R;

@RunWith(RobolectricTestRunner.class)
public class PlannerTest {

    @Test
    public void userPoiIsSavedShownListedAndDeleted() {
        TravelControlPanel panel = planner();
        GoogleMap map = map(panel).getMap();
        panel.findViewById(R.id.createPOIIv).performClick();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(41.8902, 12.4922), 15));
        button(map(panel).getView(), panel.getString(R.string.save_label)).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nameEt)).setText("Colosseum");
        ((EditText) dialog.findViewById(R.id.descriptionEt)).setText("Arena");
        dialog.findViewById(R.id.saveBtn).performClick();

        List<POI> pois = DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId);
        assertEquals(1, pois.size());
        assertEquals(1, pois.get(0).mType);
        assertEquals("Arena", pois.get(0).mDescription);
        assertEquals(41.8902, pois.get(0).mLat, 1e-6);
        assertEquals("Colosseum", map.getMarkers().get(0).getTitle());

        panel.findViewById(R.id.plannerSavedIv).performClick();
        Host.settle();
        ListView list = (ListView) ((TravelPlannerListFragment) panel.getFragmentManager()
                .findFragmentByTag("TravelPlannerList")).getView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(DbManager.getInstance(panel).loadPOIs(panel.getTravel().mId).isEmpty());
    }

    /** Start › new travel › control panel › drawer › planner. */
    private static TravelControlPanel planner() {
        TravelControlPanel panel = Host.newTravel("Rome");
        ListView drawer = (ListView) panel.findViewById(R.id.list_view_drawer);
        drawer.performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return panel;
    }

    private static TravelPlannerMapFragment map(TravelControlPanel panel) {
        return (TravelPlannerMapFragment) panel.getFragmentManager().findFragmentByTag("TravelPlannerMap");
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }
}
