/*
 * Tests the Twitter share in two ways. A first share signs in through the login screen's web page,
 * the server's redirect and the callback intent, and then tweets once. A login screen left without
 * signing in ends in a failure dialog. Swapping the default ProxySelector makes connections opened
 * on the main thread fail as on a device, and the plain selector is put back after each test.
 */
package com.talnotia.neerus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.talnotia.neerus.ui.SettingsActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class TwitterPostActivityTest extends AppTestCase {

    /**
     * The JVM's default selector, kept so it can be restored.
     */
    private static final ProxySelector plain = ProxySelector.getDefault();
    /**
     * HttpURLConnection asks the default selector for a proxy when it connects. This selector
     * throws on the main looper's thread and gives background threads a direct connection.
     */
    private static final ProxySelector device = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new NetworkOnMainThreadException();
            return List.of(Proxy.NO_PROXY);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    };

    /**
     * Restores the plain selector even after a failed test, so the next test can connect from the
     * main thread.
     */
    @After
    public void asOnADevice() {
        asOnADevice(false);
    }

    /** While on, a connection opened on the main thread throws NetworkOnMainThreadException, as on a device. */
    private static void asOnADevice(boolean on) {
        ProxySelector.setDefault(on ? device : plain);
    }

    @Test
    public void firstShareLogsInToTwitterThenTweetsOnce() throws Exception {
        logIn();
        Intent share = shareOffer(1);
        // Turned on only while the app's own screens run.
        asOnADevice(true);
        ActivityController<TwitterPostActivity> post = Robolectric.buildActivity(TwitterPostActivity.class, share).setup();
        Intent loginIntent = shadowOf(post.get()).getNextStartedActivityForResult().intent;
        post.pause();

        // The login screen's button loads the sign-in page into a WebView that becomes its content
        // view.
        ActivityController<TwitterLoginActivity> login = Robolectric.buildActivity(TwitterLoginActivity.class, loginIntent).setup();
        login.get().findViewById(R.id.twitter_login_button).performClick();
        waitUntil("the sign-in page", () -> shadowOf(login.get()).getContentView() instanceof WebView);
        WebView page = (WebView) shadowOf(login.get()).getContentView();
        // Turned off because the test itself fetches the sign-in URL from the main thread.
        asOnADevice(false);
        HttpURLConnection authorize = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302's Location header, the app's callback URI, can be
        // read.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        String callback = authorize.getHeaderField("Location");
        assertTrue(callback, callback.startsWith("twitter-login-android:///"));
        // Back on before the app handles the callback.
        asOnADevice(true);
        // The callback reaches the login screen as a new VIEW intent, the way a browser redirect
        // would on a device.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        waitUntil("signed in", () -> ScreenText.of(login.get()).contains("janedoe_shopper"));
        // The stored access token is read here, and the next wait checks that it reached the
        // server's users table.
        SharedPreferences tokens = app.getSharedPreferences("twitterPrefs", 0);
        String token = tokens.getString("pref_key_twitter_access_token", null);
        assertTrue(ScreenText.of(login.get()).contains("Signed in to Twitter as\njanedoe_shopper"));
        waitUntil("the server told", () -> server.table("users").toString().contains(token));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_share_with_twitter", false));

        // Both tables are counted before Continue, so the new rows are at indexes tweets and
        // posts.
        int tweets = server.table("tweets").length(), posts = server.table("social_posts").length();
        textView(login.get().getWindow().getDecorView(), "Continue").performClick();
        // The login screen's result code and result intent are handed back as they are.
        shadowOf(post.get()).receiveResult(loginIntent, shadowOf(login.get()).getResultCode(), shadowOf(login.get()).getResultIntent());
        post.resume();
        waitUntil("reported", () -> ScreenText.of(post.get()).contains("Tweeted successfully"));
        System.out.println(ScreenText.of(post.get()));
        assertTrue(ScreenText.of(post.get()).contains("Thanks for sharing with your friends."));
        JSONArray tweeted = server.table("tweets");
        assertEquals(tweets + 1, tweeted.length());
        // The tweet's text must equal the message extra that the share dialog put in the intent.
        assertEquals(share.getStringExtra("com.talnotia.neerus.TwitterPostActivity.message"),
                tweeted.getJSONObject(tweets).getString("text"));
        assertEquals(posts + 1, server.table("social_posts").length());
        JSONObject reported = server.table("social_posts").getJSONObject(posts);
        assertEquals(301, reported.getInt("item_id"));
        assertEquals(42, reported.getInt("item_type"));
        // The item_id and item_type match the Facebook test, and social_media_type is 131 where
        // that test expects 130.
        assertEquals(131, reported.getInt("social_media_type"));
    }

    @Test
    public void twitterLoginLeftWithoutSigningInSaysLoginFailed() throws Exception {
        // No login here: the Twitter share is reached from Settings' share-with-friends row,
        // dialog item 1.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference invite = settings.findPreference("pref_key_share_with_friends");
        invite.getOnPreferenceClickListener().onPreferenceClick(invite);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ActivityController<TwitterPostActivity> post = Robolectric.buildActivity(TwitterPostActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        Intent loginIntent = shadowOf(post.get()).getNextStartedActivityForResult().intent;
        post.pause();
        TwitterLoginActivity login = Robolectric.buildActivity(TwitterLoginActivity.class, loginIntent).setup().get();
        // Continue is pressed without signing in, and that result is passed back to the post
        // screen.
        textView(login.getWindow().getDecorView(), "Continue").performClick();
        shadowOf(post.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        post.resume();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(ScreenText.of(post.get()));
        // The expected text follows ScreenText's layout: the dialog marker, the dialog's texts,
        // then its bracketed button.
        assertTrue(ScreenText.of(post.get()).contains("[dialog]\nFAIL\nLogin failed\n[Continue]"));
    }
}
