/*
 * Tests the offers grid opened from the home screen's Offers button. The grid holds current offers
 * two to a row. A thumbnail or row click starts the offer page with its promotion id, and an empty
 * promotions table shows a message instead of the grid. The empty-list test restores the server
 * table in finally so later tests see the seeded offers.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import greendroid.app.GDActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * The tall screen lets every row of the grid be laid out, so text checks and rowShowing see the
 * whole list.
 */
@Config(qualifiers = "h3000dp")
public class PromotionsActivityTest extends AppTestCase {

    private PromotionsActivity openOffers() throws Exception {
        return Robolectric.buildActivity(PromotionsActivity.class, openFromHome("Offers")).setup().get();
    }

    @Test
    public void theGridAndAThumbnailOpensTheOfferPage() throws Exception {
        PromotionsActivity offers = openOffers();
        // Waits for an offer that appears late in the grid, so the rows above it are loaded by
        // then.
        waitUntil("the offers", () -> ScreenText.of(offers).contains("Chai + Samosa Combo"));
        String screen = ScreenText.of(offers);
        System.out.println(screen);
        // the chain's and its stores' current offers, two a row, ending soonest first
        assertTrue(screen.startsWith("Offers\nFree Blouse Stitching on Kanjeevaram\nValid till Wed, Jan 31\n"
                + "Members' Preview: Silk Week\nValid till Sat, Jun 30\nFestive Flat 20% Off\n"));
        assertTrue(screen.contains("\nJayanagar Store Anniversary\n"));
        // This seeded offer must not be shown at all.
        assertFalse(screen.contains("Monsoon Clearance"));

        // The first row's left thumbnail is offer 303, the first shown.
        rowShowing(offers.getListView(), "Free Blouse Stitching").findViewById(R.id.promotion_grid_left_thumbnail).performClick();
        Intent page = shadowOf(offers).getNextStartedActivity();
        assertEquals(PromotionPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(303, page.getIntExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", 0));
        assertEquals("Offer Details", page.getStringExtra(GDActivity.GD_ACTION_BAR_TITLE));

        // a tap on the second row (303 and 302 fill the first) opens that row's left offer
        View row = rowShowing(offers.getListView(), "Festive Flat 20% Off");
        // The id argument is 0, so the offer opened comes from the clicked row itself.
        offers.getListView().performItemClick(row, offers.getListView().getPositionForView(row), 0);
        assertEquals(301, shadowOf(offers).getNextStartedActivity().getIntExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", 0));
    }

    @Test
    public void noCampaignFoundWhenThereAreNoOffers() throws Exception {
        // The table is saved before clearing so that finally can put it back even if the wait
        // times out.
        JSONArray promotions = server.table("promotions");
        server.clear("promotions");
        try {
            PromotionsActivity offers = openOffers();
            waitUntil("the empty list", () -> ScreenText.of(offers).contains("No campaign found"));
        } finally {
            server.restore("promotions", promotions);
        }
    }
}
