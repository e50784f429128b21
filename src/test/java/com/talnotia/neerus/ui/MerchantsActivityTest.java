/*
 * Checks the Stores screen of MerchantsActivity, which groups stores by city in an expandable
 * list. openStores builds the activity from the home screen's Stores button, waits for the city
 * groups and expands all of them. It then waits until the last central store is laid out and
 * returns the screen text. It also sets the stores and list fields the tests use afterwards. The
 * location saved in AppPreferences before openStores decides which stores appear, and the second
 * test uses it as the start of the directions link.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A tall screen lets every expanded group's rows exist as views for ScreenText and rowShowing.
 */
@Config(qualifiers = "h3000dp")
public class MerchantsActivityTest extends AppTestCase {

    /**
     * Reassigned on each openStores call, so after the second call in a test these refer to the
     * newest activity.
     */
    private MerchantsActivity stores;
    private ExpandableListView list;

    /** Home, its Stores button, then every city section opened. */
    private String openStores() throws Exception {
        stores = Robolectric.buildActivity(MerchantsActivity.class, openFromHome("Stores")).setup().get();
        list = stores.getExpandableListView();
        waitUntil("the cities", () -> list.getExpandableListAdapter() != null);
        // Expanding needs the adapter, so this runs only after the wait above has seen the city
        // groups arrive.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
            list.expandGroup(g);
        // Cochi Central is the last row of the last group, so seeing it means the rows above it
        // are laid out too.
        waitUntil("the stores laid out", () -> ScreenText.of(stores).contains("Cochi Central"));
        return ScreenText.of(stores);
    }

    @Test
    public void storesGroupedByCityWithTheFlagshipFirst() throws Exception {
        String screen = openStores();
        System.out.println(screen);
        // The flagship is Hyderabad's first row, shown with its address and its Directions and
        // Contact buttons.
        assertTrue(screen.startsWith("Stores\nShare\nWeb\nHyderabad\nSample's Boutique Banjara Hills\n"
                + "8-2-293 Road No. 12, Banjara Hills, Hyderabad, Telangana, 500034\n[Directions]\n[Contact]\n"
                + "Jane Doe Chai Cafe Jubilee Hills\n"));
        assertTrue(screen.contains("Jane Doe Kukatpally Kukatpally\n"));
        assertTrue(screen.contains("\nBangalore\nJane Doe Jayanagar Jayanagar\n"));
        assertTrue(screen.contains("\nVizag\nJane Doe Dwaraka Nagar Dwaraka Nagar\n"));
        assertTrue(screen.contains("\nVijayawada\nJane Doe Benz Circle Benz Circle\n"));
        assertTrue(screen.contains("\nMysore\nJane Doe Sayyaji Rao Road Devaraja Mohalla\n"));
        assertTrue(screen.contains("\nCentral - MBO\nHyderabad Central\nBangalore Central\nPune Central\nVizag Central\n"
                + "Mumbai Central\nGurgaon Central\nCochi Central\n"));

        // saved in Indiranagar, Bangalore: no flagship within range, the other stores still show
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        prefs.currLatitude = 12.9784;
        prefs.currLongitude = 77.6408;
        AppPreferences.getInstance().saveLocation();
        // openStores builds a fresh activity that reads the new location, and the Hyderabad header
        // now runs straight into Bangalore's.
        assertTrue(openStores().startsWith("Stores\nShare\nWeb\nHyderabad\nBangalore\nJane Doe Jayanagar Jayanagar\n"));
    }

    @Test
    public void directionsFromTheSavedLocationAndContactByCallOrEmail() throws Exception {
        // the location the user saved on the home screen; stores beyond 25 miles of it are left out
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        prefs.currLatitude = 17.4126;
        prefs.currLongitude = 78.4392;
        AppPreferences.getInstance().saveLocation();
        String screen = openStores();
        // Jayanagar is a Bangalore store, so it falls outside the range around this saved point in
        // Hyderabad.
        assertFalse(screen.contains("Jayanagar"));

        View row = rowShowing(list, "Sample's Boutique");
        row.findViewById(R.id.store_list_direction).performClick();
        Intent directions = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the saved location, and daddr is the flagship's coordinates.
        assertEquals("http://maps.google.com/maps?saddr=17.4126,78.4392&daddr=17.4156,78.4347", directions.getDataString());

        row.findViewById(R.id.store_list_contact).performClick();
        // The contact dialog offers Call and Email; item 0 dials the store number and item 1 opens
        // mail.
        waitUntil("call or e-mail", () -> ScreenText.of(stores).contains("[dialog]\nCall\nEmail\n[Cancel]"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent call = shadowOf(stores).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9140 5550 0101", call.getDataString());

        row.findViewById(R.id.store_list_contact).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The mail intent is started through a chooser and read back from its EXTRA_INTENT.
        Intent mail = shadowOf(stores).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "flagship@janedoe.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }
}
