/*
 * Robolectric tests of the Start screen on the device that Host prepares. The first checks the
 * activity each of the four buttons starts, and that with the default billing service no product
 * is stored as purchased. The second binds a binder reporting REMOVE_ADS as owned and checks that
 * only that item is stored. Host.prepare comes before the activity is built so that the singletons
 * are reset and billing binds to the chosen binder.
 */
package smart.trial.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;




import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smart.travel.notes.AppInfo;
import smart.travel.notes.NewTravel;
import smart.travel.notes.Options;
import smart.travel.notes.TravelsManager;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.utils.Constants;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void fourButtonsOpenTheirScreensAndPurchasesStayUnpaid() {
        Host.prepare();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        // Runs what the purchase query posted to the main thread, so the database holds its result
        // before the asserts.
        Host.settle();
        int[] buttons = {R.id.newTravelBtn, R.id.travelManBtn, R.id.optionsBtn, R.id.aboutBtn};
        Class<?>[] screens = {NewTravel.class, TravelsManager.class, Options.class, AppInfo.class};
        for (int i = 0; i < buttons.length; i++) {
            start.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass checks only the
            // intent of its own click.
            assertEquals(screens[i].getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        }
        DbManager db = DbManager.getInstance(start);
        assertFalse(db.getPurchasedItemStatusByProductID(Constants.REMOVE_ADS));
        assertFalse(db.getPurchasedItemStatusByProductID(Constants.WORDPRESS_PUBLISH));
        assertFalse(db.getPurchasedItemStatusByProductID(Constants.DRIVE_UPLOAD));
    }

    @Test
    public void purchasesThatGooglePlayReportsAreStored() {
        Host.prepare(Host.paid(Constants.REMOVE_ADS));
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Host.settle();
        DbManager db = DbManager.getInstance(start);
        assertTrue(db.getPurchasedItemStatusByProductID(Constants.REMOVE_ADS));
        assertFalse(db.getPurchasedItemStatusByProductID(Constants.DRIVE_UPLOAD));
    }
}
