/*
 * Tests the reviews list reached from a merchant's Info tab and from a product page. It sets the
 * page size to 2 and re-initialises AppPreferences so the list loads two reviews at a time. It
 * then posts, pages and re-sorts, checking the server's reviews table and the rendered order.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class ReviewsActivityTest extends PageTestCase {

    @Test
    public void readSortAndAddReviewsOfTheMerchant() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_search_limit", 2).commit(); // 2 rows a page
        // AppPreferences is re-initialised after the write so it reads the new limit.
        AppPreferences.getInstance().init(app);
        logIn();
        // Opens merchant 302 and waits until its active-offer label is shown.
        MerchantPageActivity merchant = openMerchant(302, "1 Active Offer(s)");
        tap(merchant, "Info");
        waitFor(merchant, "2 reviews");
        tap(merchant, "2 reviews");
        ReviewsActivity reviews = next(merchant);
        String page = waitFor(reviews, "Priya Sharma");
        assertTrue(page.contains("Sample's Boutique\nSort\nEdit\nPriya Sharma\nSat, Nov 21\nBest bridal section in town.\n"));
        assertTrue(page.contains("Ravi Kumar\nMon, Nov 2\nHuge collection, helpful staff.\n[More reviews]"));

        tap(reviews, "Edit");
        waitFor(reviews, "Rate Your Experience With This Business");
        tap(reviews, "Average");
        type(R.id.rating_microreview, "Crowded on weekends.");
        press(AlertDialog.BUTTON_POSITIVE);
        page = waitFor(reviews, "Maya Rao");
        JSONObject mine = last(server.table("reviews"));
        // Tapping "Average" stores rating 3. The review is saved under item 101 in the server's
        // table.
        assertEquals(3, mine.getInt("rating"));
        assertEquals(101, mine.getInt("item_id"));
        // The user's own review is shown first and fills one of the two slots, so only one other
        // review fits on the page.
        assertTrue(page.contains("Crowded on weekends.\nPriya Sharma\nSat, Nov 21\nBest bridal section in town.\n[More reviews]"));
        assertFalse(page.contains("Ravi Kumar"));

        tap(reviews, "More reviews");
        page = waitFor(reviews, "Ravi Kumar");
        // With no reviews left to load, the More reviews button is gone.
        assertFalse(page.contains("[More reviews]"));

        tap(reviews, "Sort");
        assertTrue(ScreenText.of(reviews).contains("Sort Reviews By ...\nPost Date\nRating"));
        // Option 1 sorts by rating and reloads from the first page.
        choose(1);
        page = waitFor(reviews, "[More reviews]");
        assertTrue(page.contains("Edit\nPriya Sharma\nSat, Nov 21\nBest bridal section in town.\nRavi Kumar\nMon, Nov 2\n"
                + "Huge collection, helpful staff.\n[More reviews]"));

        // a post after "More reviews" reloads the first page, not the next one appended
        tap(reviews, "More reviews");
        waitFor(reviews, "Maya Rao");
        tap(reviews, "Edit");
        waitFor(reviews, "Rate Your Experience With This Business");
        // Posts the form again without changes.
        press(AlertDialog.BUTTON_POSITIVE);
        page = waitFor(reviews, "[More reviews]");
        // After the reload the first page by rating is shown again with two rows, and the user's
        // own review is not on it.
        assertFalse(page.contains("Maya Rao"));
    }

    @Test
    public void aProductWithoutReviews() throws Exception {
        // Opens product 208 and waits until its title is shown.
        ProductPageActivity product = openProduct(5, 208, "Kanjeevaram Silk Saree");
        waitFor(product, "Buy Now");
        tap(product, "Reviews");
        ReviewsActivity reviews = next(product);
        // With no reviews the list shows only the empty message under the title and the Sort and
        // Edit buttons.
        assertTrue(waitFor(reviews, "No reviews found").contains("Kanjeevaram Silk Saree\nSort\nEdit\nNo reviews found"));
    }
}
