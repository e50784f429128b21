/*
 * Drives the Lumara Emporio tab in Robolectric. openEmporio saves a location, goes from the home
 * screen through the tab host, and builds EmporioActivity. Each test then reads the screen as text
 * through ScreenText and clicks views by id. One test checks the blurb and the web intent of the
 * address button. The other waits for the store rows, then checks the distance filter and the
 * directions, call and e-mail intents of the flagship row.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The 3000dp-tall screen lets rows further down the lists exist as views, so ScreenText and
 * rowShowing can find them.
 */
@Config(qualifiers = "h3000dp")
public class EmporioActivityTest extends AppTestCase {

    /** Home (with the location the user saved on it), its background picture, then the "Lumara Emporio" tab. */
    private EmporioActivity openEmporio() throws Exception {
        UserHomeActivity home = homeScreen();
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        prefs.currLatitude = 17.4126;
        prefs.currLongitude = 78.4392;
        prefs.currLocation = "Road No. 12, Banjara Hills, Hyderabad";
        // The three fields are set first and then saved, and the directions link asserted below
        // starts from exactly 17.4126,78.4392.
        AppPreferences.getInstance().saveLocation();
        home.findViewById(R.id.user_home).performClick();
        // Robolectric records started activities instead of launching them, so UserTabActivity is
        // built from the intent the click produced.
        UserTabActivity tabs = Robolectric.buildActivity(UserTabActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        tabs.getTabHost().setCurrentTabByTag("products_tab");
        // The tab's content is an intent, not a running activity, so it is read from the current
        // tab spec and EmporioActivity is built with whatever extras the tab supplies.
        Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(EmporioActivity.class, intent).setup().get();
    }

    @Test
    public void theBlurbAndItsAddressButton() throws Exception {
        EmporioActivity emporio = openEmporio();
        String screen = ScreenText.of(emporio);
        // Screen lines are joined by newlines, and bracketed text belongs to clickable views; the
        // address button clicked below keeps its two-line label inside one pair of brackets.
        assertTrue(screen.startsWith("Lumara's Emporio\nShare\nWeb\n[Maple’s presents its signature store MAPLE’S BOUTIQUE"));
        assertTrue(screen.contains("[Maple's Boutique\n12 Sample Road, Sample City]"));
        assertTrue(screen.contains("the store is a global destination for Indian wear."));
        emporio.findViewById(R.id.stores_header_neerus_address_btn).performClick();
        Intent web = shadowOf(emporio).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.store.example/pages/flagship-store/pgid-336223.aspx", web.getDataString());
    }

    @Test
    public void theStoreListWithDirectionsAndContact() throws Exception {
        EmporioActivity emporio = openEmporio();
        // The store rows arrive after setup, so the test polls until the flagship's row is on
        // screen before reading the text.
        waitUntil("the stores", () -> ScreenText.of(emporio).contains("Sample's Boutique Banjara Hills"));
        String screen = ScreenText.of(emporio);
        System.out.println(screen);
        // nearest first, within the 25 miles searched
        assertTrue(screen.contains("Sample's Boutique Banjara Hills\n8-2-293 Road No. 12, Banjara Hills, Hyderabad, Telangana, 500034\n0.4 mi\n"
                + "[Directions]\n[Contact]\nJane Doe Chai Cafe Jubilee Hills\n"));
        assertTrue(screen.contains("Jane Doe Kukatpally Kukatpally\n"));
        // Jayanagar is listed under Bangalore on the Stores screen, so its absence shows that
        // far-away stores are left out here.
        assertTrue(!screen.contains("Jayanagar"));

        View row = rowShowing(emporio.getListView(), "Sample's Boutique");
        row.findViewById(R.id.store_list_direction).performClick();
        // saddr is the location saved in openEmporio, and daddr is the store's own coordinates.
        assertEquals("http://maps.google.com/maps?saddr=17.4126,78.4392&daddr=17.4156,78.4347",
                shadowOf(emporio).getNextStartedActivity().getDataString());

        row.findViewById(R.id.store_list_contact).performClick();
        // Item 0 of the contact dialog is Call, giving a dial intent; item 1, used below, is
        // Email.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(emporio).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9140 5550 0101", call.getDataString());
        row.findViewById(R.id.store_list_contact).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The e-mail is started through a chooser, so the mail intent itself is read from the
        // started intent's EXTRA_INTENT.
        Intent mail = shadowOf(emporio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "flagship@janedoe.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
