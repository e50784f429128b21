/*
 * Tests the product page, reached from the home screen through PageTestCase's openProduct, which
 * expands a product section, checks its price line and taps the product's thumbnail. The first
 * test reads the details and current offer, checks that Buy Now starts a view of the product's web
 * address, and checks that the image opens the pager with all three image URLs starting at 1 / 3.
 * The second test logs in, rates a product Poor with a short review, checks the row stored in the
 * reviews table, and reopens the rating dialog to find the choice and text filled in again.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ProductPageActivityTest extends PageTestCase {

    @Test
    public void productPageShowsThePriceTheOfferAndTheImages() throws Exception {
        // Section 5 must list the product's name, price range and discount before product 208's
        // thumbnail is tapped.
        ProductPageActivity product = openProduct(5, 208, "Kanjeevaram Silk Saree\nRs 12500.00 - Rs 18900.00 (37% off MRP)");
        String screen = waitFor(product, "Current Offer");
        System.out.println(screen);
        assertTrue(screen.contains("Kanjeevaram Silk Saree\nRs 12500.00 - Rs 18900.00\nMaroon, Gold\n[Reviews]\n[Rate]\n[Share]\n[Buy Now]\n"
                + "Current Offer\nFree Blouse Stitching on Kanjeevaram\n"));

        tap(product, "Buy Now");
        // Buy Now leaves the app: the intent it starts carries the product's web page as its data.
        assertEquals("http://www.janedoe.example/p/208", started(product).getDataString());

        // A null tag matches the page image whatever tag it has.
        tap(product, R.id.page_image, null);
        PagedImageViewActivity pager = next(product);
        // The pager receives all three image URLs in this order and shows the first of them.
        assertArrayEquals(new String[] { server.baseUrl() + "/images/p208.png", server.baseUrl() + "/images/p208-border.png",
                server.baseUrl() + "/images/p208-pallu.png" }, pager.getIntent().getStringArrayExtra(PagedImageViewActivity.EXTRA_IMAGES));
        assertTrue(ScreenText.of(pager).contains("1 / 3"));
    }

    @Test
    public void rateTheProduct() throws Exception {
        logIn();
        ProductPageActivity product = openProduct(0, 201, "Anarkali Kurta Set\nRs 1899.00 - Rs 2299.00 (24% off MRP)");
        waitFor(product, "Buy Now");
        tap(product, "Rate");
        waitFor(product, "Rate Your Experience With This Product");
        tap(product, "Poor");
        type(R.id.rating_microreview, "Colour ran in the first wash.");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the review", () -> server.table("reviews").toString().contains("Colour ran"));
        JSONArray reviews = server.table("reviews");
        JSONObject mine = reviews.getJSONObject(reviews.length() - 1);
        assertEquals(45, mine.getInt("item_type"));
        assertEquals(201, mine.getInt("item_id"));
        // The Poor choice is stored as rating 2 for item 201.
        assertEquals(2, mine.getInt("rating"));

        // Reopening Rate must show the saved choice checked and the saved review text again.
        waitFor(product, "Buy Now");
        tap(product, "Rate");
        waitFor(product, "Rate Your Experience With This Product");
        assertTrue(((CheckedTextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_poor)).isChecked());
        assertEquals("Colour ran in the first wash.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_microreview)).getText().toString());
    }
}
