/*
 * Tests the Settings screen: logging in and out with Facebook, Facebook and Twitter sharing
 * switches, push-notification registration, and the invite, contact, privacy and terms rows. Rows
 * are tapped through the preference list as a user would, and activities that settings starts for
 * a result are built by hand. Their result codes are then fed back with receiveResult. Checks read
 * the default SharedPreferences, the AppPreferences singleton and the test server's tables. Guest
 * screens are built directly, and logged-in ones come from logIn with the intents it started
 * cleared.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.facebook.Session;
import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.FacebookAuthActivity;
import com.talnotia.neerus.FacebookLoginActivity;
import com.talnotia.neerus.GCMIntentService;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.TwitterLoginActivity;
import com.talnotia.neerus.util.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends AppTestCase {

    /** Taps the row of the preference with this key in the settings list, as a person does. */
    private static void tap(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        // Robolectric's ListView has no rows until populateItems builds them; without this call
        // the adapter lookup below can miss the row.
        shadowOf(list).populateItems();
        Preference pref = settings.findPreference(key);
        // Matches by identity with the Preference object from findPreference and clicks that row's
        // position. Idling the main looper then runs any dialog, toast or started activity the
        // click queued.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == pref) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        // A key with no row in the list fails the test instead of tapping nothing.
        throw new AssertionError("no row " + key);
    }

    private static String shown(SettingsActivity settings) {
        // Rows are populated before reading so the text reflects the current preference titles.
        shadowOf(settings.getListView()).populateItems();
        return ScreenText.of(settings);
    }

    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Settings as home's action bar Settings item opens it. */
    private ActivityController<SettingsActivity> settingsFromHome() throws Exception {
        UserHomeActivity home = homeScreen();
        // Item 2 of home's second action bar is the Settings item; the intent it started builds
        // the screen.
        home.getActionBar_2().getItem(2).getItemView().performClick();
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    /** The logged-in Settings screen that logIn() returns, with the login screens it started taken off. */
    private SettingsActivity loggedIn() throws Exception {
        SettingsActivity settings = logIn();
        // Drops the intents logIn started so that getNextStartedActivity in the test returns only
        // what the test's own taps start.
        shadowOf(settings).clearNextStartedActivities();
        return settings;
    }

    @Test
    public void logInWithFacebookAndLogOut() throws Exception {
        ActivityController<SettingsActivity> c = settingsFromHome();
        SettingsActivity settings = c.get();
        tap(settings, "pref_key_login_with_facebook");
        // Pausing settings before the login activity runs, and resuming it after the result,
        // follows the order an activity goes through when another one covers it.
        c.pause();
        Intent loginIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        FacebookLoginActivity login = Robolectric.buildActivity(FacebookLoginActivity.class, loginIntent).setup().get();
        // The card number is stored once the login has completed against the server, so a value
        // above 0 marks the end of login.
        waitUntil("card number", () -> defaults().getInt("pref_key_card_number", 0) > 0);
        System.out.println(ScreenText.of(login));
        assertTrue(ScreenText.of(login).contains("Maya Rao"));
        JSONObject user = row("users", "facebook_userid", "100004217735642");
        assertEquals("maya.rao@mail.example", user.getString("username"));
        // The user row's values are compared as the strings the server stored.
        assertEquals("118", user.getString("sex"));
        assertEquals("1990-03-15", user.getString("dob"));
        // The card number saved locally must equal the one on the member row linked to the new
        // user.
        assertEquals(row("members", "user_id", user.get("id")).getInt("card_number"), defaults().getInt("pref_key_card_number", 0));
        assertEquals("Maya", defaults().getString("pref_key_first_name", null));

        login.findViewById(R.id.facebook_continue_to_setting_btn).performClick();
        assertTrue(login.isFinishing());
        // The login activity finishes itself on Continue, and its result code is handed back to
        // settings as the system would.
        shadowOf(settings).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
        c.resume();
        assertTrue(defaults().getBoolean("pref_key_login_with_facebook", false));
        assertTrue(shown(settings).contains("Logout"));

        // The count of logouts is taken before logging out, so the wait can look for exactly one
        // new entry.
        int logouts = server.table("logouts").length();
        tap(settings, "pref_key_login_with_facebook");
        c.pause();
        // Both sharing switches are turned on while the logout runs, so the checks below prove
        // that logout turns them off.
        defaults().edit().putBoolean("pref_key_share_with_facebook", true).putBoolean("pref_key_share_with_twitter", true).commit();
        Intent logoutIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        FacebookLoginActivity logout = Robolectric.buildActivity(FacebookLoginActivity.class, logoutIntent).setup().get();
        assertTrue(logout.isFinishing());
        shadowOf(settings).receiveResult(logoutIntent, shadowOf(logout).getResultCode(), null);
        c.resume();
        waitUntil("/users/logout", () -> server.table("logouts").length() == logouts + 1);
        assertTrue(shown(settings).contains("Login with Facebook"));
        assertFalse(defaults().getBoolean("pref_key_login_with_facebook", true));
        assertFalse(defaults().getBoolean("pref_key_share_with_facebook", true));
        assertFalse(defaults().getBoolean("pref_key_share_with_twitter", true));
        assertNull(defaults().getString("pref_key_facebook_id", null));
        // The default of -1 separates a stored 0 from a missing key, so this shows logout wrote 0.
        assertEquals(0, defaults().getInt("pref_key_card_number", -1));
    }

    @Test
    public void facebookSharingAsksPublishPermissionAndTurnsOff() throws Exception {
        ActivityController<SettingsActivity> guest = Robolectric.buildActivity(SettingsActivity.class).setup();
        // As a guest the switch stays off and no activity starts.
        tap(guest.get(), "pref_key_share_with_facebook");
        assertFalse(defaults().getBoolean("pref_key_share_with_facebook", true));
        assertNull(shadowOf(guest.get()).getNextStartedActivity());
        // The guest screen is torn down before the logged-in one is built.
        guest.pause().stop().destroy();

        SettingsActivity settings = loggedIn();
        tap(settings, "pref_key_share_with_facebook");
        Intent authIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(FacebookAuthActivity.class.getName(), authIntent.getComponent().getClassName());
        FacebookAuthActivity auth = Robolectric.buildActivity(FacebookAuthActivity.class, authIntent).setup().get();
        // Runs the auth activity's queued work so it finishes and sets its result before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(auth.isFinishing());
        shadowOf(settings).receiveResult(authIntent, shadowOf(auth).getResultCode(), null);
        // The cached session must now hold the publish permission. Both the stored preference and
        // the AppPreferences copy must read true.
        assertTrue(Session.openActiveSessionFromCache(app).getPermissions().contains("publish_actions"));
        assertTrue(defaults().getBoolean("pref_key_share_with_facebook", false));
        assertTrue(AppPreferences.getInstance().getPreferences().facebookSharing);

        tap(settings, "pref_key_share_with_facebook");
        assertFalse(defaults().getBoolean("pref_key_share_with_facebook", true));
        assertFalse(AppPreferences.getInstance().getPreferences().facebookSharing);
    }

    @Test
    public void twitterSharingWithoutTokensStartsTwitterLogin() throws Exception {
        SettingsActivity settings = loggedIn();
        tap(settings, "pref_key_share_with_twitter");
        // Without Twitter tokens the switch stays off and TwitterLoginActivity starts.
        assertFalse(defaults().getBoolean("pref_key_share_with_twitter", true));
        assertEquals(TwitterLoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushNotificationsRegisterAndUnregister() throws Exception {
        ActivityController<SettingsActivity> guest = Robolectric.buildActivity(SettingsActivity.class).setup();
        tap(guest.get(), "pref_key_notification");
        // For a guest the switch stays off, a prompt to log in is shown and no service starts.
        assertTrue(ScreenText.of(guest.get()).contains("login using facebook to enable push notification"));
        assertFalse(defaults().getBoolean("pref_key_notification", true));
        assertNull(shadowOf(app).getNextStartedService());
        guest.pause().stop().destroy();

        SettingsActivity settings = loggedIn();
        tap(settings, "pref_key_notification");
        Intent registration = shadowOf(app).getNextStartedService();
        // The service is built and its onHandleIntent is called directly with the started intent,
        // so the registration runs on the test thread.
        GCMIntentService service = Robolectric.buildService(GCMIntentService.class, registration).create().get();
        service.onHandleIntent(registration);
        // The id is read from the registration intent after it is handled. It must reach the
        // server's table on a row linked to the logged-in user.
        String regId = registration.getStringExtra("registration_id");
        waitUntil("registration stored", () -> server.table("gcm_registrations").toString().contains(regId));
        JSONObject stored = row("gcm_registrations", "regID", regId);
        assertEquals(row("users", "facebook_userid", "100004217735642").get("id"), stored.get("user_id"));
        assertTrue(defaults().getBoolean("pref_key_notification", false));

        tap(settings, "pref_key_notification");
        Intent unregistration = shadowOf(app).getNextStartedService();
        // The same service instance handles the unregistration intent; the wait ends once the id
        // is gone from the table.
        service.onHandleIntent(unregistration);
        waitUntil("registration removed", () -> !server.table("gcm_registrations").toString().contains(regId));
        assertFalse(defaults().getBoolean("pref_key_notification", true));
    }

    @Test
    public void inviteContactPrivacyAndTerms() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "pref_key_share_with_friends");
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ScreenText.of(settings).contains("Invite Your Friends"));
        // Item 3 of the invite dialog starts an SMS intent with empty sms: data and the invite
        // text as its body.
        shadowOf(invite).clickOnItem(3);
        Intent sms = shadowOf(settings).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("Aurel's app"));

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // installed activity handles. The contact row must then show its no-email-client toast.
        // Checking is switched off again for the rows after it.
        shadowOf(app).checkActivities(true);
        tap(settings, "pref_key_contact_us");
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        tap(settings, "pref_key_privacy_policy");
        assertEquals("http://www.aurels.example/pages/Privacy-Policy/pgid-31915.aspx",
                shadowOf(settings).getNextStartedActivity().getDataString());
        tap(settings, "pref_key_terms_of_use");
        assertEquals("http://www.aurels.example/pages/Terms-and-Conditions/pgid-31894.aspx",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /**
     * Returns the first row of the given table whose value for the key has the same string form as
     * value. Comparing strings lets a numeric id match a value of another type. Rows that lack the
     * key are skipped, and a missing match fails with the table, key and value in the message.
     */
    private static JSONObject row(String kind, String key, Object value) throws Exception {
        for (int i = 0; i < server.table(kind).length(); i++) {
            JSONObject r = server.table(kind).getJSONObject(i);
            if (r.opt(key) != null && r.get(key).toString().equals(value.toString()))
                return r;
        }
        throw new AssertionError("no " + kind + " with " + key + "=" + value);
    }
}
