/*
 * Robolectric tests for sharing: suggesting the app from the about screen, posting the current
 * position from a travel's control panel, and sending pictures or a video from a place's gallery.
 * The targets are Facebook, Twitter and TwitPic, Flickr, email and the YouTube app. Before each
 * test the Elevation, Facebook, Twitter and FlickrUpload replacements are started, and the tests
 * read what those received from their static lists (TWEETS, FEED, PHOTOS, TWITPIC). Helpers build
 * a travel named Milan with a place, picture or video files and database rows, open the gallery,
 * pick a share choice, and play the sign-in screens the app starts for a result. Each login's
 * result is forwarded back to the asking activity. After each test the Facebook session and the
 * share managers' static instances are cleared, so one test's sign-in does not carry into the
 * next.
 */
package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.facebook.LoginActivity;
import com.facebook.Session;

import replacement.Elevation;
import replacement.Facebook;
import replacement.FlickrUpload;
import replacement.LocalServer;
import replacement.Twitter;
import smart.travel.notes.model.DbManager;
import smart.travel.notes.model.Day;
import smart.travel.notes.model.Travel;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.FlickrManager;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.share.YouTubeManager;
import smart.travel.notes.utils.Utils;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /**
     * Each test begins with all four replacements started; the failing-elevation test calls
     * Elevation.start again itself after changing the elevation route.
     */
    @Before
    public void startReplacements() throws Exception {
        Elevation.start();
        Facebook.start();
        Twitter.start();
        FlickrUpload.start();
    }

    /** Each test as in a fresh install: no Facebook session or stored token, no share manager left from another test. */
    @After
    public void endProcess() {
        // Closing the active session also clears its stored token, so the next test has to sign in
        // again.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        Session.setActiveSession(null);
        // Every declared field whose type is the manager class itself is set to null through
        // ReflectionHelpers, dropping any instance an earlier test created.
        for (Class<?> manager : new Class<?>[] {FacebookManager.class, TwitterManager.class, FlickrManager.class, YouTubeManager.class}) {
            for (Field field : manager.getDeclaredFields()) {
                if (field.getType() == manager) ReflectionHelpers.setStaticField(manager, field.getName(), null);
            }
        }
    }

    /**
     * Suggest choice 1 is Twitter. The first suggestion needs a sign-in; the second must post
     * straight away, using the sign-in kept from the first.
     */
    @Test
    public void suggestTheAppOnTwitterThenAgainWithTheStoredSignIn() throws Exception {
        Activity info = aboutScreen();
        suggest(info, 1);
        signIn(info);
        String message = info.getString(R.string.suggest_message_social);
        // The tweet is the suggest message followed by CRLF.
        assertEquals(message + "\r\n", last(Twitter.TWEETS));
        int tweets = Twitter.TWEETS.size();
        suggest(info, 1);
        // Exactly one more tweet, with no sign-in in between.
        assertEquals(tweets + 1, Twitter.TWEETS.size());
        assertEquals(info.getString(R.string.updated_status_label), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Choice 0 is Facebook: the first post needs login and publish permission, and the second
     * reuses them.
     */
    @Test
    public void suggestTheAppOnFacebookThenAgainWithTheStoredSignIn() throws Exception {
        Activity info = aboutScreen();
        suggest(info, 0);
        signInFacebook(info);
        // Only the start of the message is checked; the post may carry more text after it.
        assertTrue(((String) last(Facebook.FEED).get("message")).startsWith(info.getString(R.string.suggest_message_social)));
        int posts = Facebook.FEED.size();
        suggest(info, 0);
        Host.settle();
        assertEquals(posts + 1, Facebook.FEED.size());
        assertEquals(info.getString(R.string.updated_status_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestTheAppByEmail() {
        Activity info = aboutScreen();
        suggest(info, 2);
        Intent mail = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(info.getString(R.string.suggest_message_social), mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * The fix is simulated at 130 m, yet the post reports 122 m, so the altitude shown comes from
     * the elevation lookup and not from the fix. Latitude 45.4642 appears as 45.464, and 9.19
     * stays 9.19.
     */
    @Test
    public void shareMyPositionOnFacebookWithTheAltitudeOfTheFix() throws Exception {
        TravelControlPanel panel = controlPanel();
        sharePosition(panel, 0, "In Milan");
        signInFacebook(panel);
        Map<String, Object> post = last(Facebook.FEED);
        // The message is followed by a hyphen and further text, which is not checked.
        assertTrue(((String) post.get("message")).startsWith("In Milan-"));
        assertEquals("Gps: 45.464\u00b0 lat, 9.19\u00b0 lon\r\nAltitude: 122 m asl", post.get("description"));
        assertEquals(panel.getString(R.string.updated_status_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareMyPositionOnTwitterWithTheAltitudeOfTheFix() throws Exception {
        TravelControlPanel panel = controlPanel();
        sharePosition(panel, 1, "In Milan");
        signIn(panel);
        // On Twitter the message, the position and the altitude go in one tweet, joined by CRLF.
        assertEquals("In Milan\r\nGps: 45.464\u00b0 lat, 9.19\u00b0 lon\r\nAltitude: 122 m asl", last(Twitter.TWEETS));
    }

    @Test
    public void whenTheAltitudeLookupFailsTheDialogShowsTheAltitudeOfTheFix() throws Exception {
        TravelControlPanel panel = controlPanel();
        // Elevation requests to that host and path now get a 500 reply.
        LocalServer.route("maps.googleapis.com", "/maps/api/elevation/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                LocalServer.reply(ex, 500, "text/plain", "unavailable".getBytes("UTF-8"));
            }
        });
        try {
            sharePosition(panel, 1, "In Milan");
        } finally {
            // Runs even if sharePosition throws, so Elevation is started again before the sign-in
            // below.
            Elevation.start();
        }
        signIn(panel);
        // With the lookup failed, the tweet carries the fix's own 130 m instead of 122.
        assertEquals("In Milan\r\nGps: 45.464\u00b0 lat, 9.19\u00b0 lon\r\nAltitude: 130 m asl", last(Twitter.TWEETS));
    }

    @Test
    public void shareSelectedPicturesOnFlickrWithTitleAndDescription() throws Exception {
        Activity gallery = gallery(2);
        share(gallery, 2);
        signIn(gallery);
        assertEquals(gallery.getString(R.string.ouath_flickr_done_toast), ShadowToast.getTextOfLatestToast());
        share(gallery, 2);
        assertEquals("2/2 " + gallery.getString(R.string.pictures_uploaded_toast), ShadowToast.getTextOfLatestToast());
        Map<String, Object> photo = last(FlickrUpload.PHOTOS);
        assertEquals(gallery.getString(R.string.sent_from_label) + " " + gallery.getString(R.string.app_name), photo.get("title"));
        assertEquals("https://play.google.com/store/apps/details?id=" + gallery.getPackageName(), photo.get("description"));
        // The check is only that some JPEG bytes arrived, not what they contain.
        assertTrue(((byte[]) photo.get("photo")).length > 0);
    }

    @Test
    public void shareSelectedPicturesOnFacebook() throws Exception {
        Activity gallery = gallery(3);
        int photos = Facebook.PHOTOS.size();
        share(gallery, 0);
        signInFacebookToUpload(gallery);
        assertEquals(photos + 3, Facebook.PHOTOS.size());
        assertEquals(gallery.getString(R.string.sent_from_label) + " " + gallery.getString(R.string.app_name)
                + ": https://play.google.com/store/apps/details?id=" + gallery.getPackageName(), last(Facebook.PHOTOS).get("name"));
        assertTrue(((byte[]) last(Facebook.PHOTOS).get("picture")).length > 0);
        assertEquals("3/3 " + gallery.getString(R.string.pictures_uploaded_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSelectedPicturesOnTwitPicAndTwitter() throws Exception {
        Activity gallery = gallery(2);
        share(gallery, 1);
        signIn(gallery);
        int pictures = Twitter.TWITPIC.size();
        share(gallery, 1);
        assertEquals(pictures + 2, Twitter.TWITPIC.size());
        assertEquals("http://twitpic.com/" + Twitter.TWITPIC.size() + " ", last(Twitter.TWEETS));
        assertEquals("2/2 " + gallery.getString(R.string.pictures_uploaded_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendSelectedPicturesByEmail() throws Exception {
        Activity gallery = gallery(2);
        share(gallery, 3);
        Intent mail = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, attached.size());
        for (Uri file : attached) {
            // Each attachment is a non-empty file in Utils.getTempDir().
            assertEquals(Utils.getTempDir(), new File(file.getPath()).getParent());
            assertTrue(new File(file.getPath()).length() > 0);
        }
    }

    @Test
    public void shareOnePictureOfTheSlideshowOnFacebook() throws Exception {
        Activity slideshow = gallery(1);
        int photos = Facebook.PHOTOS.size();
        share(slideshow, 0);
        signInFacebookToUpload(slideshow);
        assertEquals(photos + 1, Facebook.PHOTOS.size());
        // A single picture uses picture_uploaded_toast; the multi-picture tests use
        // pictures_uploaded_toast.
        assertEquals("1/1 " + slideshow.getString(R.string.picture_uploaded_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendOnePictureOfTheSlideshowByEmail() throws Exception {
        Activity slideshow = gallery(1);
        // recreate() destroys and rebuilds the slideshow as on a configuration change, and sharing
        // must still work on the rebuilt activity.
        slideshow = Robolectric.buildActivity(Slideshow.class, slideshow.getIntent()).setup().recreate().get(); // a turned screen
        share(slideshow, 3);
        Intent mail = shadowOf(slideshow).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File attached = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The shown picture is pic0.jpg, placed in the temp dir for the mail.
        assertEquals(new File(Utils.getTempDir(), "pic0.jpg"), attached);
        assertTrue(attached.length() > 0);
    }

    @Test
    public void shareAVideoWithTheYouTubeApp() throws Exception {
        PackageInfo youTube = new PackageInfo();
        youTube.packageName = "com.google.android.youtube";
        // Installing a package named com.google.android.youtube makes that app visible to the
        // package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youTube);
        VideoGallery gallery = videoGallery();
        share(gallery, 0);
        Intent send = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The intent targets that package, and the video uri is both its data and its
        // EXTRA_STREAM.
        assertEquals("com.google.android.youtube", send.getPackage());
        Uri video = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(video, send.getData());
        // 4096 is the length of the clip that videoGallery writes.
        assertEquals(4096, gallery.getContentResolver().openAssetFileDescriptor(video, "r").getLength()); // the video's bytes
    }

    @Test
    public void withoutTheYouTubeAppItsStorePageOpens() throws Exception {
        Intent storePage = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.youtube"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(storePage, store);
        VideoGallery gallery = videoGallery();
        share(gallery, 0);
        Intent opened = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(storePage.getData(), opened.getData());
    }

    /**
     * A new travel with a place in Milan holding that many pictures (1600x1200 JPEGs), shown in PhotoGallery with all
     * selected; one picture is opened in the Slideshow.
     */
    private static Activity gallery(int pictures) throws IOException {
        TravelControlPanel panel = controlPanel();
        // The travel's first day supplies the date stored with each picture.
        Day day = ReflectionHelpers.<List<Day>>getField(panel, "mDaysList").get(0);
        DbManager db = DbManager.getInstance(panel);
        double place = newPlace(panel);
        // Files go under the travel folder for Milan, in Duomo/pictures, matching the place name
        // that newPlace stores.
        File folder = new File(Utils.getTravelDir("Milan"), "Duomo/pictures");
        folder.mkdirs();
        for (int i = 0; i < pictures; i++) {
            Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            // Each picture gets its own colour with green at 40*i, so picture 0 is rgb(200,0,90)
            // and picture 1 is rgb(200,40,90).
            bitmap.eraseColor(Color.rgb(200, 40 * i, 90));
            // The same bitmap is written as both picture and thumbnail, as JPEG at quality 90.
            for (String name : new String[] {"pic" + i + ".jpg", "thumb" + i + ".jpg"}) {
                FileOutputStream out = new FileOutputStream(new File(folder, name));
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
            }
            // The row names both files with their folder and carries the place's coordinates
            // 45.4642, 9.19.
            db.createPicture(place, "pic" + i + ".jpg", folder.getPath(), "thumb" + i + ".jpg", folder.getPath(), day.mDate,
                    System.currentTimeMillis(), 45.4642, 9.19, 122, 5, "");
        }
        PhotoGallery gallery = Robolectric.buildActivity(PhotoGallery.class,
                new Intent(panel, PhotoGallery.class).putExtra("place_id", place)).setup().get();
        Host.settle();
        ListView grid = (ListView) gallery.findViewById(R.id.listView1);
        // Row 0 holds picture 0 on its left.
        if (pictures == 1) { // one picture: shown in the slideshow
            grid.getChildAt(0).findViewById(R.id.leftLayout).performClick();
            return Host.next(gallery);
        }
        // Picture 0 is long-clicked and the others plainly clicked, so that all end up selected as
        // the callers expect.
        grid.getChildAt(0).findViewById(R.id.leftLayout).performLongClick();
        for (int i = 1; i < pictures; i++) {
            // rows: [0] [1,2] [3,4] ...
            grid.getChildAt((i + 1) / 2).findViewById(i % 2 == 1 ? R.id.leftLayout : R.id.rightLayout).performClick();
        }
        return gallery;
    }

    /** The control panel's travel gets a place in Milan (as PlaceEdit saves it); returns its id. */
    private static double newPlace(TravelControlPanel panel) {
        Travel travel = ReflectionHelpers.getField(panel, "mTravel");
        Day day = ReflectionHelpers.<List<Day>>getField(panel, "mDaysList").get(0);
        // Returns the id createPlace gives; the place name Duomo is the folder name the helpers
        // use.
        return DbManager.getInstance(panel).createPlace(day.mId, travel.mId, "Duomo", day.mDate, travel.mName, "gps", 45.4642, 9.19, 5, 122, "", "");
    }

    /** A new travel with a place in Milan holding one video, shown in VideoGallery and selected. */
    private static VideoGallery videoGallery() throws IOException {
        TravelControlPanel panel = controlPanel();
        Day day = ReflectionHelpers.<List<Day>>getField(panel, "mDaysList").get(0);
        double place = newPlace(panel);
        File folder = new File(Utils.getTravelDir("Milan"), "Duomo/videos");
        folder.mkdirs();
        // The clip is 4096 zero bytes, the length the YouTube test checks.
        FileOutputStream out = new FileOutputStream(new File(folder, "clip.mp4"));
        out.write(new byte[4096]);
        out.close();
        DbManager.getInstance(panel).createVideo(place, "clip.mp4", folder.getPath(), "clip.jpg", folder.getPath(), day.mDate,
                System.currentTimeMillis(), 45.4642, 9.19, 122, 5, "", 10000, 4096, "640x480");
        VideoGallery gallery = Robolectric.buildActivity(VideoGallery.class,
                new Intent(panel, VideoGallery.class).putExtra("place_id", place)).setup().get();
        Host.settle();
        ListView list = (ListView) gallery.findViewById(R.id.listView1);
        // The long-click listener is called directly on the first row to select the video.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        return gallery;
    }

    /**
     * Opens the share menu, picks the dialog entry at choice, then settles.
     */
    private static void share(Activity screen, int choice) {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Host.settle();
    }

    private static TravelControlPanel controlPanel() {
        // Every sharing test uses a travel named Milan, the name the file helpers pass to
        // Utils.getTravelDir.
        TravelControlPanel panel = Host.newTravel("Milan");
        return panel;
    }

    /** Control panel › share › the network at choice; a new GPS fix in Milan (130 m by GPS); the message typed, sent. */
    private static void sharePosition(TravelControlPanel panel, int choice, String message) {
        panel.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The network is chosen before the fix arrives.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        fix.setAltitude(130);
        fix.setTime(System.currentTimeMillis()); // no extras, as a fix may come
        // The fix is delivered through the location manager's shadow as a GPS fix.
        shadowOf((LocationManager) panel.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.settle();
        // After settling, the latest dialog is the message dialog holding msgEt and updateBtn.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.msgEt)).setText(message);
        dialog.findViewById(R.id.updateBtn).performClick();
        Host.settle();
    }

    /** FacebookLogin, which the activity started, signs in; then the publish permissions the activity asks are granted. */
    private static void signInFacebook(Activity asker) {
        // Login first, then the publish permissions, asked in a second Facebook login dialog.
        signInFacebookToUpload(asker);
        grantFacebook(asker);
    }

    /** FacebookLogin, which the activity started, signs in (the upload asks no more permissions). */
    private static void signInFacebookToUpload(Activity asker) {
        // peek leaves the intent queued for Host.next; it is kept so the result can be sent back
        // to the asker as the answer to it.
        Intent asked = shadowOf(asker).peekNextStartedActivityForResult().intent;
        Activity login = Host.next(asker);
        // The app's login screen starts Facebook's LoginActivity, which grantFacebook plays.
        grantFacebook(login);
        // The login's result code and intent reach the asker as the answer to the intent it
        // started.
        shadowOf(asker).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.settle();
    }

    private static Activity aboutScreen() {
        Host.prepare();
        return Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.aboutBtn);
    }

    private static void suggest(Activity info, int choice) {
        info.findViewById(R.id.suggestBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Host.settle();
    }

    /** Plays the sign-in page that the activity asked for (TwitterLogin, FlickrLogin): the user grants, the page calls back. */
    private static void signIn(Activity asker) throws Exception {
        // Kept so the login's result can be delivered back as the answer to this intent.
        Intent asked = shadowOf(asker).peekNextStartedActivityForResult().intent;
        Activity login = Host.next(asker);
        WebView page = (WebView) login.findViewById(R.id.webView1);
        // Redirects are turned off so the response keeps its Location header, the callback url the
        // browser would be sent to.
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        // The callback is handed to the page's WebViewClient as if the WebView were loading it, so
        // the login screen reads the answer and sets its result.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        shadowOf(asker).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.settle();
    }

    /** Plays Facebook's login dialog that the activity asked for: the user grants the permissions it asks. */
    private static void grantFacebook(Activity asker) {
        // get, not peek: the intent is taken off the queue because this helper plays LoginActivity
        // itself.
        Intent asked = shadowOf(asker).getNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> started = Robolectric.buildActivity(LoginActivity.class, asked);
        // The calling package is set before setup, so it is in place when LoginActivity is
        // created.
        shadowOf(started.get()).setCallingPackage(asker.getPackageName());
        Activity login = started.setup().get();
        Host.settle();
        WebView page = null;
        // Takes the WebView from the first showing dialog that has a window; the test needs one,
        // or page stays null.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null && page == null)
                page = find(dialog.getWindow().getDecorView());
        }
        // The permissions asked are read from the scope parameter of the dialog's url and passed
        // to Facebook.grant, whose returned token goes into the success callback.
        String scope = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("scope");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=" + Facebook.grant(scope) + "&expires_in=5184000");
        Host.settle();
        // Forwards LoginActivity's result to the asker, as the other logins do.
        shadowOf(asker).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.settle();
    }

    /**
     * Depth-first search of the view tree: returns the first WebView in child order, or null when
     * there is none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the last element; the list must not be empty, or get(-1) throws.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}
