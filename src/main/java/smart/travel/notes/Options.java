/*
 * Shows seven app settings in a list and lets the user change each one through a single-choice
 * dialog. Each setting's labels come from a string array resource, and the row caption is the
 * label at the index that a Utils getter returns. Tapping a row opens a dialog with that index
 * preselected. Choosing an entry saves the new index through the matching Utils setter, rewrites
 * the tapped row's caption in place, and closes the dialog through the shared alert field. An ad
 * view is created only when the remove_ads purchase is not recorded in the database, and it then
 * follows the activity's resume, pause and destroy calls.
 */
package smart.travel.notes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import smart.travel.notes.model.DbManager;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.R;

public class Options extends ActionBarActivity {
    private DbManager mDbManager;
    /**
     * Holds the dialog created most recently; every choice listener cancels the dialog through
     * this field, and each show method assigns it before calling show.
     */
    private AlertDialog alert = null;
    private boolean mItalianLocale;
    /**
     * Label arrays for the seven settings, filled in onCreate; an array position equals the index
     * stored by Utils, so list captions and dialog entries show the same text.
     */
    private CharSequence[] options1;
    private CharSequence[] options2;
    private CharSequence[] options3;
    private CharSequence[] options4;
    private CharSequence[] options5;
    private CharSequence[] options6;
    private CharSequence[] options7;
    private Resources mRes;
    /**
     * Stays null when ads have been removed, which is why every lifecycle method checks it before
     * use.
     */
    private AdView mAdView;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.options_layout);
        // Sets the screen title and turns on the action bar up arrow, which onOptionsItemSelected
        // handles as android.R.id.home.
        getWidgetRefs();

        mDbManager = DbManager.getInstance(getApplicationContext());
        // The database is opened here because the purchase check at the end of onCreate reads from
        // it.
        mDbManager.openDb();

        String languageToUse = Locale.getDefault().getLanguage();
        // The comparison ignores case, so "it" and "IT" both set the flag; any other language
        // leaves it false.
        mItalianLocale = languageToUse.equalsIgnoreCase("it");

        mRes = getResources();
        // Each stored index is used directly as a position in these arrays below, so an index at
        // or past an array's length would throw ArrayIndexOutOfBoundsException while the list is
        // built.
        options1 = mRes.getStringArray(R.array.search_radius);
        options2 = mRes.getStringArray(R.array.search_results);
        options3 = mRes.getStringArray(R.array.proximity_alert);
        options4 = mRes.getStringArray(R.array.proximity_alert_coord_provider);
        options5 = mRes.getStringArray(R.array.proximity_alert_notify);
        options6 = mRes.getStringArray(R.array.place_creation_gps_provider);
        options7 = mRes.getStringArray(R.array.milestone_distance);

        ListView listView = (ListView) findViewById(R.id.option_list);
        // The order of these adds sets row positions 0 to 6, and the switch in mOnClickListener
        // depends on that order.
        List<HashMap<String, ?>> options = new LinkedList<HashMap<String, ?>>();
        // Example: if the stored search radius index is 2, the first row's caption is options1[2].
        options.add(createItem(mRes.getString(R.string.search_radius_options), (String) options1[Utils.getSearchRadiusIndex(getApplicationContext())]));
        options.add(createItem(mRes.getString(R.string.search_results_options), (String) options2[Utils.getSearchResultsIndex(getApplicationContext())]));
        options.add(createItem(mRes.getString(R.string.proximity_alert_options), (String) options3[Utils.getProximityAlertIndex(getApplicationContext())]));
        options.add(createItem(mRes.getString(R.string.proximity_alert_coord_provider_options), (String) options4[Utils.getProximityAlertCoordProviderIndex(getApplicationContext())]));
        options.add(createItem(mRes.getString(R.string.proximity_alert_notification_options), (String) options5[Utils.getProximityAlertNotificationModeIndex(getApplicationContext())]));
        options.add(createItem(mRes.getString(R.string.place_creation_gps_provider_options), (String) options6[Utils.getPlaceCoordsProviderIndex(getApplicationContext())]));
        options.add(createItem(mRes.getString(R.string.milestone_dist_options), (String) options7[Utils.getMilestoneDistIndex(getApplicationContext())]));

        // The keys "title" and "caption" must match the keys createItem puts, because the adapter
        // binds them to the two TextViews of the list_complex row layout.
        SimpleAdapter optionsAdapter = new SimpleAdapter(this, options, R.layout.list_complex, new String[]{"title", "caption"}, new int[]{R.id.list_complex_title, R.id.list_complex_caption});
        listView.setAdapter(optionsAdapter);
        listView.setOnItemClickListener(mOnClickListener);

        // The ad is created only when the purchase status for the "remove_ads" product ID is
        // false.
        boolean purchasedRemoveAds = mDbManager.getPurchasedItemStatusByProductID("remove_ads");
        if (!purchasedRemoveAds) {
            mAdView = Utils.createAdView(this);
        }
    }

    /**
     * Gets the caption TextView from the tapped row so the dialog can update that row's text
     * directly without rebuilding the adapter; a position outside 0 to 6 matches no case and does
     * nothing.
     */
    AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            TextView caption = (TextView) view.findViewById(R.id.list_complex_caption);

            switch (position) {
                case 0: // Search radius
                    showDialogSearchRadius(caption);
                    break;

                case 1: // Search results
                    showDialogSearchResults(caption);
                    break;

                case 2: // Proximity Alert
                    showDialogProximityAlert(caption);
                    break;

                case 3: // Proximity Alert Coord Provider
                    showDialogProximityAlertCoordProvider(caption);
                    break;

                case 4: // Proximity Alert Notify
                    showDialogProximityAlertNotificationMode(caption);
                    break;

                case 5: // Place GPS CoordProvider
                    showPlaceCoordsProvider(caption);
                    break;

                case 6: // Milestone distance
                    showMilestoneDistance(caption);
                    break;

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // mAdView is null when ads were removed, so it is resumed only if it exists.
        if (mAdView != null)
            mAdView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null)
            mAdView.pause();
    }

    @Override
    public void onDestroy() {
        // The ad view is destroyed before the superclass teardown runs.
        if (mAdView != null)
            mAdView.destroy();
        super.onDestroy();
    }

    private void getWidgetRefs() {
        setTitle(getResources().getString(R.string.options));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_actionbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here; any other item's result comes from the
        // superclass.
        boolean itemShown = true;

        switch (item.getItemId()) {
            case R.id.help: { // Help
                // Opens the in-app guide viewer, passing the options help URL from resources under
                // the "url" extra.
                Intent intent = new Intent(this, AppGuideWebView.class);
                intent.putExtra("url", getResources().getString(R.string.help_options_url));
                startActivity(intent);
                break;
            }

            case android.R.id.home: { // App icon home
                // The up arrow just finishes this activity, returning to whatever screen is
                // beneath it on the back stack.
                finish();
                break;
            }

            default:
                itemShown = super.onOptionsItemSelected(item);
                break;
        }

        return itemShown;
    }

    /**
     * Builds one list row as a map with "title" and "caption" keys; the wildcard return type lets
     * it go into the List<HashMap<String, ?>> that SimpleAdapter takes.
     */
    public HashMap<String, ?> createItem(String title, String caption) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("title", title);
        item.put("caption", caption);

        return item;
    }

    /**
     * Preselects the stored search radius index; on a tap the new index is saved first, then the
     * row caption is set from the same array and the dialog is closed.
     */
    private void showDialogSearchRadius(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.search_radius_options));
        alt_bld.setSingleChoiceItems(options1,
                Utils.getSearchRadiusIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Utils.setSearchRadiusIndex(getApplicationContext(), index);
                        tv.setText(options1[index]);
                        // Closes the dialog through the shared field rather than the dialog
                        // argument, which refers to the same dialog because it was assigned just
                        // before show.
                        alert.cancel();
                    }
                });

        // Assigned before show so the listener above finds this dialog in the field when an entry
        // is tapped.
        alert = alt_bld.create();
        alert.show();
    }

    /**
     * Same flow as the search radius dialog, applied to the search results setting and the
     * options2 labels.
     */
    private void showDialogSearchResults(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.search_results_options));
        alt_bld.setSingleChoiceItems(options2,
                Utils.getSearchResultsIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Utils.setSearchResultsIndex(getApplicationContext(), index);
                        tv.setText(options2[index]);
                        alert.cancel();
                    }
                });

        alert = alt_bld.create();
        alert.show();
    }

    /**
     * Same flow for the proximity alert setting: save the chosen index, set the caption from
     * options3, then close.
     */
    private void showDialogProximityAlert(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.proximity_alert_options));
        alt_bld.setSingleChoiceItems(options3,
                Utils.getProximityAlertIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Utils.setProximityAlertIndex(getApplicationContext(), index);

                        tv.setText(options3[index]);
                        alert.cancel();
                    }
                });

        alert = alt_bld.create();
        alert.show();
    }

    /**
     * Same flow for the coordinate provider used by proximity alerts, with labels from options4.
     */
    private void showDialogProximityAlertCoordProvider(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.proximity_alert_coord_provider_options));
        alt_bld.setSingleChoiceItems(options4,
                Utils.getProximityAlertCoordProviderIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Utils.setProximityAlertCoordProviderIndex(getApplicationContext(), index);
                        tv.setText(options4[index]);
                        alert.cancel();
                    }
                });

        alert = alt_bld.create();
        alert.show();
    }

    /**
     * Same flow for the proximity alert notification mode, with labels from options5.
     */
    private void showDialogProximityAlertNotificationMode(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.proximity_alert_notification_options));
        alt_bld.setSingleChoiceItems(options5,
                Utils.getProximityAlertNotificationModeIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Utils.setProximityAlertNotificationModeIndex(getApplicationContext(), index);
                        tv.setText(options5[index]);
                        alert.cancel();
                    }
                });

        alert = alt_bld.create();
        alert.show();
    }

    /**
     * Same flow for the coordinate provider used when creating a place, with labels from options6.
     */
    private void showPlaceCoordsProvider(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.place_creation_gps_provider_options));
        alt_bld.setSingleChoiceItems(options6,
                Utils.getPlaceCoordsProviderIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        Utils.setPlaceCoordsProviderIndex(getApplicationContext(), index);
                        tv.setText(options6[index]);
                        alert.cancel();
                    }
                });

        alert = alt_bld.create();
        alert.show();
    }

    /**
     * Same flow for the milestone distance setting, with labels from options7; this is the row at
     * position 6.
     */
    private void showMilestoneDistance(final TextView tv) {
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setTitle(getResources().getString(R.string.milestone_dist_options));
        alt_bld.setSingleChoiceItems(options7,
                Utils.getMilestoneDistIndex(getApplicationContext()), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // The index is saved before the caption changes, so the row always shows
                        // the value that was just stored.
                        Utils.setMilestoneDistIndex(getApplicationContext(), index);
                        tv.setText(options7[index]);
                        alert.cancel();
                    }
                });

        alert = alt_bld.create();
        alert.show();
    }
}
