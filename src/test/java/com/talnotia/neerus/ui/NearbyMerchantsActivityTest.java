/*
 * Tests the stores screen against the test server after logIn. Favourites are added through
 * follow, the screen is opened by either a search intent or a suggestion's view intent, and open
 * waits until no progress dialog is showing before the list is read. rowOf finds a store's row by
 * its MerchantListItem label; tapping that row must start the merchant page with the store's id,
 * category class and title as extras. The Share button's invite dialog must offer five channels,
 * and its first must start the Facebook post screen with the invite text.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.widget.item.MerchantListItem;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The searchable "Stores" screen as this chain's build runs it ("61" is the chain, so the chain branch of
 * onCreate): the user's favourite stores, with Share and eStore in the action bar.
 */
public class NearbyMerchantsActivityTest extends AppTestCase {

    @Test
    public void aTypedSearchOrAChosenSuggestionOpensTheStoresScreen() throws Exception {
        logIn();
        follow(101);
        follow(107);
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, NearbyMerchantsActivity.class)
                .putExtra(SearchManager.QUERY, "Jayanagar");
        NearbyMerchantsActivity stores = open(search);
        System.out.println(ScreenText.of(stores));
        // The screen text starts with the title, followed by the action bar's Share and eStore
        // buttons.
        assertTrue(ScreenText.of(stores).startsWith("Stores\nShare\neStore\n"));
        // the favourites, whatever was searched for
        rowOf(stores, "Jane Doe Chai Cafe, Jubilee Hills");
        rowOf(stores, "Sample's Boutique, Banjara Hills");

        // A chosen suggestion arrives as ACTION_VIEW with a keyword content URI instead of a query
        // extra, and must show the same list.
        Intent suggestion = new Intent(Intent.ACTION_VIEW, Uri.parse("content://com.talnotia.neerus.provider.KeywordSuggestionProvider/keywords/3"))
                .setClass(app, NearbyMerchantsActivity.class);
        stores = open(suggestion);
        System.out.println(ScreenText.of(stores));
        int row = rowOf(stores, "Sample's Boutique, Banjara Hills");
        // The row is found by label because its position depends on the favourites. Clicking it
        // must start the merchant page with id 101, category class 141 and the row's label as the
        // action bar title.
        shadowOf(stores.getListView()).performItemClick(row);
        Intent page = shadowOf(stores).getNextStartedActivity();
        assertEquals(MerchantPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(101, page.getIntExtra("com.talnotia.neerus.ui.MerchantPageActivity.merchantID", 0));
        assertEquals("141", page.getStringExtra("com.talnotia.neerus.ui.MerchantPageActivity.categoryClass"));
        assertEquals("Sample's Boutique, Banjara Hills", page.getStringExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE"));
    }

    @Test
    public void shareInvitesFriends() throws Exception {
        logIn();
        NearbyMerchantsActivity stores = open(new Intent(Intent.ACTION_SEARCH).setClass(app, NearbyMerchantsActivity.class)
                .putExtra(SearchManager.QUERY, "Kukatpally"));
        // Action bar item 0 is Share.
        stores.getActionBar_2().getItem(0).getItemView().performClick();
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(ScreenText.of(stores));
        assertTrue(ScreenText.of(stores).contains("[dialog]\nInvite Your Friends\n"));
        assertEquals(5, shadowOf(share).getAdapter().getCount()); // Facebook, Twitter, WhatsApp, SMS, Email
        // Item 0 must start the Facebook post screen with the invite text in its name extra.
        shadowOf(share).clickOnItem(0);
        Intent post = shadowOf(stores).getNextStartedActivity();
        assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
        assertTrue(post.getStringExtra("com.talnotia.neerus.FacebookPostActivity.name").startsWith("Hey, Have you heard about the Bellmart app?"));
    }

    private NearbyMerchantsActivity open(Intent intent) throws Exception {
        NearbyMerchantsActivity stores = Robolectric.buildActivity(NearbyMerchantsActivity.class, intent).setup().get();
        // The screen loads its list behind a progress dialog, so the list is ready once no
        // progress dialog is showing.
        waitUntil("the list", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing())
                    return false;
            return true;
        });
        return stores;
    }

    private static int rowOf(NearbyMerchantsActivity stores, String label) {
        // Skips rows that are not MerchantListItem and returns the first row whose merchant label
        // equals label; when none matches, it throws.
        for (int i = 0; i < stores.getListView().getCount(); i++)
            if (stores.getListView().getItemAtPosition(i) instanceof MerchantListItem
                    && label.equals(((MerchantListItem) stores.getListView().getItemAtPosition(i)).merchant))
                return i;
        throw new AssertionError("no row " + label);
    }

    /** Adds a favourite the way the merchant page's "Add to Favorites" posts it (already there is fine). */
    private void follow(int merchantId) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + "/user/merchant_followers/subscribe.json?facebook_userid="
                + AppPreferences.getInstance().getPreferences().facebookID + "&merchant_id=" + merchantId).openStream()) {
            // The body is parsed only so that an answer that is not JSON fails the test.
            new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
