/*
 * Robolectric tests that drive the user home screen through clicks on its buttons, action bar
 * items and dialogs. They check what the screen shows, what it writes to default shared
 * preferences and AppPreferences, what lands in the tables of `server`, and which activities or
 * services it starts. Results that arrive later are awaited with waitUntil. Dialog buttons go
 * through press, which idles the main looper so the click's handler has run. Geocoder results come
 * from the static DeviceGeocoder.addresses list, which each test sets before the lookup, and GPS
 * fixes are fed in through simulateFix.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.DeviceGeocoder;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.TwitterPostActivity;
import com.talnotia.neerus.service.KeywordsSyncService;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.Installation;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.app.GDActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import standin.StandInServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * With DeviceGeocoder installed as a shadow, the addresses a lookup returns are whatever list a
 * test last assigned to DeviceGeocoder.addresses.
 */
@Config(shadows = DeviceGeocoder.class)
public class UserHomeActivityTest extends AppTestCase {

    @Test
    public void startRegistersAndShowsHome() throws Exception {
        // No waitUntil comes before these checks, so they need registration and the start's other
        // requests to have finished by the time homeScreen returns.
        UserHomeActivity home = homeScreen();
        // Prints the screen text to the test output for reading; nothing asserts on the printed
        // copy.
        System.out.println(ScreenText.of(home));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_registered", false));
        // Both checks are substring matches on the table's JSON text, so the order of fields in
        // the stored installation row does not matter.
        assertTrue(server.table("installations").toString().contains("\"apptype\":\"android\""));
        assertTrue(server.table("installations").toString().contains(Installation.id(app)));
        // The time zone, the base URL (the server's address plus /user) and chainStores show that
        // the start filled AppConstant's statics and the preferences from the server.
        assertEquals("Asia/Kolkata", AppConstant.serverTimeZone);
        assertEquals(server.baseUrl() + "/user", AppConstant.baseURL);
        assertTrue(AppPreferences.getInstance().getPreferences().chainStores.toString().contains("Sample's Boutique"));
        // getNextStartedService returns the earliest recorded start, so KeywordsSyncService has to
        // be the first service the start launched.
        assertEquals(KeywordsSyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(ScreenText.of(home).startsWith("Hi, Guest\n"));
        assertTrue(ScreenText.of(home).contains("Please log in and your reward will be e-mailed to you!"));
    }

    @Test
    public void loggedInHomeGreetsTheUser() throws Exception {
        // Logging in before homeScreen means the greeting is built for the logged-in user from the
        // first draw.
        logIn();
        UserHomeActivity home = homeScreen();
        System.out.println(ScreenText.of(home));
        assertTrue(ScreenText.of(home).startsWith("Hi, Maya Rao\n"));
        // A logged-in user no longer sees the prompt to log in.
        assertFalse(ScreenText.of(home).contains("Please log in"));
    }

    @Test
    public void serverDownStopsTheStartUntilTryAgain() throws Exception {
        // Binding port 0 lets the system pick a free loopback port, and closing the socket at once
        // leaves a port nobody listens on, so requests to it are refused.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // Committed before the activity is built, so this first start already sends its requests
        // to the closed port.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppConstant.PREF_KEY_SERVER_BASE_URL, "http://127.0.0.1:" + port).commit();
        UserHomeActivity first = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        // On a first start the failure shows as a registration error, and the registered flag
        // stays false.
        waitUntil("registration failed", () -> ScreenText.of(first).contains("Initialization failed, please start again"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_registered", false));

        // With the flag already true, the next start goes past registration, and the same refused
        // connection now shows a Connection error dialog with a Try Again button.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_key_registered", true).commit();
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        waitUntil("connection error", () -> ScreenText.of(home).contains("Connection error ..."));
        System.out.println(ScreenText.of(home));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Try Again", error.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Starting the server on the same port before Try Again is pressed lets the retried
        // request succeed, which the non-null chainStores confirms; finally stops it even when the
        // wait fails.
        StandInServer back = StandInServer.start(port);
        try {
            press(error, AlertDialog.BUTTON_POSITIVE);
            waitUntil("chain stores", () -> AppPreferences.getInstance().getPreferences().chainStores != null);
        } finally {
            back.stop();
        }
    }

    @Test
    public void setMyLocationFromATypedAddressOrTheCurrentFix() throws Exception {
        UserHomeActivity home = homeScreen();
        // address gives two lines, the street and then city and state, so the chosen entry below
        // reads as both lines joined by a space.
        Address flagship = address("8-2-293 Road No. 12", "Hyderabad", "Telangana", 17.4156, 78.4347);
        DeviceGeocoder.addresses = Arrays.asList(flagship);
        // Action bar item 0 opens the dialog where a location is typed.
        home.getActionBar_2().getItem(0).getItemView().performClick();
        AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(enter).getView();
        // The hint names the phrase that, typed in, asks for a GPS fix instead of a geocoder
        // lookup; later steps type it in lower case and still get the fix path.
        assertEquals("Current Location", input.getHint().toString());
        input.setText("Road No. 12, Hyderabad");
        press(enter, AlertDialog.BUTTON_POSITIVE);
        waitUntil("address list", () -> ScreenText.of(home).contains("Select an address"));
        System.out.println(ScreenText.of(home));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The chosen address becomes the lines joined with spaces: "8-2-293 Road No. 12" plus
        // "Hyderabad Telangana".
        assertEquals("8-2-293 Road No. 12 Hyderabad Telangana", bottomBar(home));
        assertEquals("8-2-293 Road No. 12 Hyderabad Telangana", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_curr_location", null));
        // The address carries only the country code IN and no country name, so "India" is worked
        // out from the code.
        assertEquals("India", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_country", null));

        DeviceGeocoder.addresses = Arrays.asList(address("Road No. 36", "Hyderabad", "Telangana", 17.431, 78.407));
        home.getActionBar_2().getItem(0).getItemView().performClick();
        enter = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(enter).getView()).setText("current location");
        press(enter, AlertDialog.BUTTON_POSITIVE);
        // Checked before any fix is simulated, so the progress message must already be on screen
        // once press returns.
        assertTrue(ScreenText.of(home).contains("Getting Current Location"));
        simulateFix(17.431, 78.407);
        waitUntil("fix shown", () -> bottomBar(home).equals("Road No. 36 Hyderabad Telangana"));
        // The fix's latitude is also kept in AppPreferences as gpsLatitude.
        assertEquals(17.431, AppPreferences.getInstance().getPreferences().gpsLatitude, 1e-9);

        // a geocoder that gives the street as the only address line, for a typed address and for a fix
        DeviceGeocoder.addresses = Arrays.asList(oneLine("KPHB Main Road", "Hyderabad", "Telangana", 17.4948, 78.3996));
        home.getActionBar_2().getItem(0).getItemView().performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("KPHB Main Road, Hyderabad");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitUntil("address list", () -> ScreenText.of(home).contains("Select an address"));
        // For a one-line address the list entry reads street, locality, admin area and country
        // code; the stored location on the next check drops the code.
        assertTrue(ScreenText.of(home).contains("KPHB Main Road Hyderabad Telangana IN"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("KPHB Main Road Hyderabad Telangana", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_curr_location", null));
        DeviceGeocoder.addresses = Arrays.asList(oneLine("Road No. 45", "Hyderabad", "Telangana", 17.4295, 78.401));
        home.getActionBar_2().getItem(0).getItemView().performClick();
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("current location");
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        simulateFix(17.4295, 78.401);
        // The bar still shows the earlier KPHB address until the fix is handled, so the wait is
        // for that text to change.
        waitUntil("fix shown", () -> !bottomBar(home).startsWith("KPHB"));
        // A fix geocoded to a one-line address gives street, city and state, in the same form as a
        // typed one.
        assertEquals("Road No. 45 Hyderabad Telangana", bottomBar(home));
        assertEquals("Road No. 45 Hyderabad Telangana", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_curr_location", null));
    }

    @Test
    public void anAddressThatMatchesNothingCannotBeVerified() throws Exception {
        UserHomeActivity home = homeScreen();
        // An empty result list stands for an address the geocoder cannot match.
        DeviceGeocoder.addresses = Collections.<Address>emptyList();
        home.getActionBar_2().getItem(0).getItemView().performClick();
        AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(enter).getView()).setText("Nowhere Street");
        press(enter, AlertDialog.BUTTON_POSITIVE);
        waitUntil("not verified", () -> ScreenText.of(home).contains("Address could not be verified"));
        // The bar keeps its initial "Set location" text, so nothing was stored.
        assertEquals("Set location", bottomBar(home));
    }

    @Test
    public void checkInWhenLoggedOutLeadsToSettings() throws Exception {
        UserHomeActivity home = homeScreen();
        // Check-in on the content view, with no one logged in, asks the user to log in first.
        textView(home.getContentView(), "Check-in").performClick();
        assertTrue(ScreenText.of(home).contains("You are not logged in. Go to settings to login first ..."));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The Settings intent carries the onFinish extra set to true.
        assertTrue(settings.getBooleanExtra("com.talnotia.neerus.ui.SettingsActivity.onFinish", false));
    }

    @Test
    public void checkInWhileTheFirstStartStillRegistersAsksToLogIn() throws Exception {
        // the registration's request is still out when the user taps Check-in
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The activity is built directly rather than through homeScreen.
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        textView(home.getContentView(), "Check-in").performClick();
        assertTrue(ScreenText.of(home).contains("You are not logged in. Go to settings to login first ..."));
    }

    @Test
    public void inviteFriendsHandsOnEachShareChoice() throws Exception {
        UserHomeActivity home = homeScreen();
        String[] targets = new String[5];
        // The share dialog is opened again on each pass and choice i is taken from it, so all five
        // choices are exercised once, in list order.
        for (int i = 0; i < 5; i++) {
            home.getActionBar_2().getItem(1).getItemView().performClick();
            if (i == 0)
                System.out.println(ScreenText.of(home));
            AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
            // Records the choice's name before clicking it, so each target is labelled with the
            // name that dialog showed.
            targets[i] = ((ShareItem) share.getListView().getAdapter().getItem(i)).name;
            shadowOf(share).clickOnItem(i);
            Intent sent = shadowOf(home).getNextStartedActivity();
            // A chooser intent is unwrapped so that the check sees the intent the chooser would
            // hand on.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction()))
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            // In-app targets are shown by class name; outside ones by action, type, package and
            // data, e.g. SMS gives "android.intent.action.VIEW null null sms:".
            String text = sent.getComponent() != null ? sent.getComponent().getClassName() : sent.getAction() + " " + sent.getType()
                    + " " + sent.getPackage() + " " + sent.getData();
            targets[i] += ": " + text;
        }
        assertEquals("[Facebook: " + FacebookPostActivity.class.getName() + ", Twitter: " + TwitterPostActivity.class.getName()
                + ", WhatsApp: android.intent.action.SEND text/plain com.whatsapp null, SMS: android.intent.action.VIEW null null sms:"
                + ", Email: android.intent.action.SEND message/rfc822 null null]", Arrays.toString(targets));
    }

    @Test
    public void homeButtonsOpenEachSection() throws Exception {
        UserHomeActivity home = homeScreen();
        StringBuilder opened = new StringBuilder();
        // Each click's intent is taken out by started before the next click, so the log lists one
        // screen per button, in order.
        for (String button : new String[] { "Offers", "Products", "Updates", "Stores", "Messages", "Settings" }) {
            textView(home.getContentView(), button).performClick();
            opened.append(started(home)).append('\n');
        }
        // A tap on the background picture opens UserTabActivity without a title extra, which
        // started writes as "null".
        home.findViewById(R.id.user_home).performClick();
        opened.append(started(home)).append('\n');
        // Action bar item 2 also opens Settings, with the same title as the Settings button.
        home.getActionBar_2().getItem(2).getItemView().performClick();
        opened.append(started(home));
        // The Updates button opens LocoboardActivity titled "Facebook Updates"; the other buttons
        // match their titles to their labels.
        assertEquals("PromotionsActivity Offers\nProductsActivity Products\nLocoboardActivity Facebook Updates\n"
                + "MerchantsActivity Stores\nMessagesActivity Messages\nSettingsActivity Settings\nUserTabActivity null\n"
                + "SettingsActivity Settings", opened.toString());
    }

    @Test
    public void talnotiaPromotionOffersTheAppInstall() throws Exception {
        UserHomeActivity home = homeScreen();
        textView(home.getContentView(), "Talnotia").performClick();
        assertTrue(ScreenText.of(home).contains("Download the Talnotia app today through the Google Play store."));
        // The dialog's positive button opens the app's store listing through a market: URI.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.talnotia.android.aapp"), shadowOf(home).getNextStartedActivity().getData());
    }

    @Test
    public void loggedInWithoutACardEnrolsAsMemberOnResume() throws Exception {
        logIn();
        // These steps run in this order before homeScreen: the member rows and the stored card
        // number are cleared, the edit is committed, and only then is AppPreferences.init called.
        server.clear("members");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_card_number", 0).commit();
        AppPreferences.getInstance().init(app);
        homeScreen();
        // Enrolment ends once a non-zero card number is stored; the checks below tie it to the
        // single new member row and to the logged-in user's first name.
        waitUntil("card number", () -> PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_key_card_number", 0) != 0);
        int card = PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_key_card_number", 0);
        assertEquals(1, server.table("members").length());
        assertEquals(card, server.table("members").getJSONObject(0).getInt("card_number"));
        assertEquals("Maya", server.table("members").getJSONObject(0).getString("first_name"));
    }

    /** The class and title of the screen the last click started. */
    private static String started(UserHomeActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Keeps only the text after the last dot, e.g. "com.talnotia.neerus.ui.PromotionsActivity"
        // becomes "PromotionsActivity"; a missing title extra prints as "null".
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                + intent.getStringExtra(GDActivity.GD_ACTION_BAR_TITLE);
    }

    private static String bottomBar(UserHomeActivity home) {
        // Reads the text of the bottom bar, where the chosen location is shown.
        return ((TextView) home.findViewById(R.id.bottom_bar_text)).getText().toString();
    }

    private static Address address(String street, String city, String state, double lat, double lng) {
        Address a = oneLine(street, city, state, lat, lng);
        // Adds city and state as a second address line after the street line that oneLine sets.
        a.setAddressLine(1, city + " " + state);
        return a;
    }

    /** An address whose only line is the street. */
    private static Address oneLine(String street, String city, String state, double lat, double lng) {
        // Only the country code is set and no country name, and both helpers build on this.
        Address a = new Address(Locale.US);
        a.setAddressLine(0, street);
        a.setLocality(city);
        a.setAdminArea(state);
        a.setCountryCode("IN");
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    /**
     * Builds a GPS-provider fix stamped with the current time and hands it to the shadow
     * LocationManager, which passes it to listeners registered for that provider.
     */
    private void simulateFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Presses a dialog's button and lets its click run. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // idle runs everything queued on the paused main looper, so work the click posted is done
        // when press returns; background work still has to be awaited with waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
