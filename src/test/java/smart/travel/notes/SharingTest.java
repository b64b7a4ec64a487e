package smart.travel.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.facebook.LoginActivity;
import com.facebook.Session;

import replacement.Facebook;
import replacement.Twitter;
import smart.travel.notes.share.FacebookManager;
import smart.travel.notes.share.FlickrManager;
import smart.travel.notes.share.TwitterManager;
import smart.travel.notes.share.YouTubeManager;
import smart.trial.activities.Host;
import smart.trial.activities.R;
import smart.trial.activities.Start;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Before
    public void startReplacements() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Facebook.start();
        Twitter.start();
    }

    /** Each test as in a fresh process: no Facebook session, no share manager left from another test. */
    @After
    public void endProcess() {
        Session.setActiveSession(null);
        for (Class<?> manager : new Class<?>[] {FacebookManager.class, TwitterManager.class, FlickrManager.class, YouTubeManager.class}) {
            for (java.lang.reflect.Field field : manager.getDeclaredFields()) {
                if (field.getType() == manager) ReflectionHelpers.setStaticField(manager, field.getName(), null);
            }
        }
    }

    @Test
    public void suggestTheAppOnTwitterThenAgainWithTheStoredSignIn() throws Exception {
        Activity info = aboutScreen();
        suggest(info, 1);
        signIn(info);
        String message = info.getString(R.string.suggest_message_social);
        assertEquals(message + "\r\n", last(Twitter.TWEETS));
        int tweets = Twitter.TWEETS.size();
        suggest(info, 1);
        assertEquals(tweets + 1, Twitter.TWEETS.size());
        assertEquals(info.getString(R.string.updated_status_label), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void suggestTheAppOnFacebookThenAgainWithTheStoredSignIn() throws Exception {
        Activity info = aboutScreen();
        suggest(info, 0);
        Intent asked = shadowOf(info).peekNextStartedActivityForResult().intent;
        Activity login = Host.next(info);
        grantFacebook(login);
        shadowOf(info).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        grantFacebook(info); // the publish permissions
        Host.settle();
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

    private static Activity aboutScreen() {
        Host.prepare();
        namedNetworks();
        return Host.click(Robolectric.buildActivity(Start.class).setup().get(), R.id.aboutBtn);
    }

    /** As on a phone: the app holds the INTERNET permission it declares, the networks have their type names. */
    private static void namedNetworks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : connectivity.getAllNetworkInfo())
            ReflectionHelpers.setField(info, "mTypeName", info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    private static void suggest(Activity info, int choice) {
        info.findViewById(R.id.suggestBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        Host.settle();
    }

    /** Plays the sign-in page that the activity asked for (TwitterLogin, FlickrLogin): the user grants, the page calls back. */
    private static void signIn(Activity asker) throws Exception {
        Intent asked = shadowOf(asker).peekNextStartedActivityForResult().intent;
        Activity login = Host.next(asker);
        WebView page = (WebView) login.findViewById(R.id.webView1);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String callback = connection.getHeaderField("Location");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, callback);
        shadowOf(asker).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.settle();
    }

    /** Plays Facebook's login dialog that the activity asked for: the user grants the permissions it asks. */
    private static void grantFacebook(Activity asker) {
        Intent asked = shadowOf(asker).getNextStartedActivityForResult().intent;
        ActivityController<LoginActivity> started = Robolectric.buildActivity(LoginActivity.class, asked);
        shadowOf(started.get()).setCallingPackage(asker.getPackageName());
        Activity login = started.setup().get();
        Host.settle();
        WebView page = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null && page == null)
                page = find(dialog.getWindow().getDecorView());
        }
        String scope = Uri.parse(shadowOf(page).getLastLoadedUrl()).getQueryParameter("scope");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "fbconnect://success#access_token=" + Facebook.grant(scope) + "&expires_in=5184000");
        Host.settle();
        shadowOf(asker).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        Host.settle();
    }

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

    private static <T> T last(java.util.List<T> list) {
        return list.get(list.size() - 1);
    }
}
