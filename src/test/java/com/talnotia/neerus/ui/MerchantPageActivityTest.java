/*
 * Exercises MerchantPageActivity's offers, info, products and updates segments, and the actions
 * they lead to. PageTestCase helpers open a merchant, tap text or views, type into and press
 * dialogs, and read the intents started. Each action test logs in, acts through the same dialogs a
 * user sees, then checks a toast, a saved preference or the newest row in a server table, read
 * with last. The favourites test empties the followers table and restores it in finally. The issue
 * reports are checked against a row count taken beforehand.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.Request;
import com.talnotia.neerus.FacebookAuthActivity;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MerchantPageActivityTest extends PageTestCase {

    @Test
    public void segmentsShowTheBusinessItsOffersProductsAndUpdates() throws Exception {
        // The page opens on its offers as a grid; 302 is also the promotion id carried by the
        // offer tile tapped next.
        MerchantPageActivity merchant = openMerchant(302, "1 Active Offer(s)");
        assertTrue(ScreenText.of(merchant).contains("Members' Preview: Silk Week\nValid till Sat, Jun 30"));
        tap(merchant, R.id.promotion_grid_left_thumbnail, 302);
        Intent offer = started(merchant);
        assertEquals(302, offer.getIntExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", 0));
        // Defaults of 0 and true make these checks fail if the extras are missing rather than pass
        // by chance.
        assertFalse(offer.getBooleanExtra("com.talnotia.neerus.ui.PromotionPageActivity.goToBusiness", true));
        tap(merchant, "List");
        // The list layout adds the validity range and the Members Only tag, which the grid leaves
        // out.
        waitFor(merchant, "Members' Preview: Silk Week\nValid: Mon, Nov 30 - Sat, Jun 30\nMembers Only");

        tap(merchant, "Info");
        String info = waitFor(merchant, "Report Issue");
        assertTrue(info.contains("[Rate]\n[Share]\nOur flagship store\nSample's Boutique\n8-2-293 Road No. 12\n"
                + "Banjara Hills Hyderabad Telangana India 500034 \n[  Add to Favorite]\nContact Information\n[Msg]\n"));
        assertTrue(info.contains("Hours\n10:30 am - 9:30 pm, all days\nParking\nBasement parking\nPayment\nCash, cards, UPI\n"
                + "About This Business\nThree floors of sarees, bridal wear and accessories.\nReport an Issue\n[Report Issue]"));

        tap(merchant, "Products");
        // Product sections load after the tap, so the test polls for all twelve groups before
        // expanding one.
        waitUntil("product sections", () -> merchant.getExpandableListView().getExpandableListAdapter().getGroupCount() == 12);
        merchant.getExpandableListView().expandGroup(1); // the Saree section
        // idle lets the expanded group's children be laid out before the screen is read.
        idle();
        // Here both ends of the price range are Rs 2450.00, followed by the discount off MRP.
        assertTrue(ScreenText.of(merchant).contains("Chanderi Cotton Saree by Weaves of India\nPeach, Teal\nRs 2450.00 - Rs 2450.00 (13% off MRP)\n"));
        click(row(merchant, R.id.merchant_page_product_root_view_id, "Chanderi Cotton Saree"));
        assertEquals(203, started(merchant).getIntExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", 0));
        // The current adapter is kept so the wait below can tell when Grid has put a new one in
        // place.
        Object listed = merchant.getExpandableListView().getExpandableListAdapter();
        tap(merchant, "Grid");
        waitUntil("the grid", () -> merchant.getExpandableListView().getExpandableListAdapter() != listed);
        merchant.getExpandableListView().expandGroup(1);
        idle();
        // The grid drops the colours and the brand and shows two products per row; the right
        // thumbnail of this row, product 204, is tapped next.
        assertTrue(ScreenText.of(merchant).contains("Chanderi Cotton Saree\nRs 2450.00 - Rs 2450.00 (13% off MRP)\nGeorgette Party Saree\nRs 3100.00\n"));
        tap(merchant, R.id.product_grid_right_thumbnail, 204);
        assertEquals(204, started(merchant).getIntExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", 0));

        tap(merchant, "Updates");
        waitFor(merchant, "1 comment(s)");
        // Expanding group 0, the update, shows its comment text and the commenter's name.
        merchant.getExpandableListView().expandGroup(0);
        idle();
        assertTrue(ScreenText.of(merchant).contains("New Kanjeevaram and Mysore silks arrive at the flagship this Friday.\n"
                + "Dec 8, 04:30 AM\n1 comment(s)\nWill there be cotton silks too?\nPriya Sharma\n"));
    }

    @Test
    public void rateTheMerchant() throws Exception {
        logIn();
        MerchantPageActivity merchant = openMerchant(301, "5 Active Offer(s)");
        tap(merchant, "Info");
        // The count before rating is 0, so the "1 reviews" below shows the new rating was stored.
        waitFor(merchant, "0 reviews");
        tap(merchant, "Rate");
        waitFor(merchant, "Rate Your Experience With This Business");
        tap(merchant, "Awesome");
        type(R.id.rating_microreview, "Lovely festive collection.");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(merchant, "1 reviews");
        // Choosing Awesome shows on the page as a 5-star rating.
        assertEquals(5f, ((RatingBar) merchant.findViewById(R.id.page_image_row_review_rate_share_ratingbar)).getRating(), 0);

        tap(merchant, "Rate");
        waitFor(merchant, "Rate Your Experience With This Business");
        // Reopening the rate dialog brings back the earlier choice and text.
        assertTrue(((CheckedTextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_awesome)).isChecked());
        assertEquals("Lovely festive collection.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_microreview)).getText().toString());
    }

    @Test
    public void messageTheMerchant() throws Exception {
        logIn();
        MerchantPageActivity merchant = openMerchant(302, "1 Active Offer(s)");
        tap(merchant, "Info");
        waitFor(merchant, "send in-app message");
        tap(merchant, "Msg");
        // With Custom Subject chosen and nothing typed, OK is refused with a toast.
        choose(4); // Custom Subject
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Subject should not be empty", ShadowToast.getTextOfLatestToast());

        tap(merchant, "Msg");
        assertTrue(ScreenText.of(merchant).contains("Concerns\nCompliments\nReturn/Exchange\nBusiness Hours\nCustom Subject"));
        // Item 1 of the five listed subjects is Compliments, which becomes the stored subject.
        choose(1);
        assertTrue(ScreenText.of(merchant).contains("Send a new message to: Sample's Boutique\nSub: Compliments\n"));
        type(R.id.messages_write_msg_message_et, "The bridal section staff were great.");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the message", () -> server.table("messages").toString().contains("bridal section staff"));
        // last returns the newest row, the message just sent; 101 is the merchant's id, which also
        // appears in the flags, followers and shares checked below.
        JSONObject sent = last(server.table("messages"));
        assertEquals("Compliments", sent.getString("subject"));
        assertEquals(101, sent.getInt("merchant_id"));
        // Messages are stored with type 94 here and comments on updates with 97 below.
        assertEquals(94, sent.getInt("message_type"));
    }

    @Test
    public void commentOnAnUpdate() throws Exception {
        logIn();
        MerchantPageActivity merchant = openMerchant(302, "1 Active Offer(s)");
        tap(merchant, "Updates");
        waitFor(merchant, "1 comment(s)");
        // The long press opens the row's menu and picks Write Comment; OK with no text is refused
        // with a toast.
        longPress(row(merchant, R.id.merchant_page_updates_section_root_relative_layout, "New Kanjeevaram"), "Write Comment");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Please write your comment.", ShadowToast.getTextOfLatestToast());

        longPress(row(merchant, R.id.merchant_page_updates_section_root_relative_layout, "New Kanjeevaram"), "Write Comment");
        assertTrue(ScreenText.of(merchant).contains("Send Comment to: Sample's Boutique"));
        type(R.id.messages_write_msg_message_et, "Cotton silks please!");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the comment", () -> server.table("messages").toString().contains("Cotton silks please!"));
        JSONObject comment = last(server.table("messages"));
        assertEquals(97, comment.getInt("message_type"));
        // 403 is the id of the New Kanjeevaram update that was commented on.
        assertEquals(403, comment.getInt("subjectID"));

        // Leaving Updates and coming back reloads the segment, so the new comment raises the count
        // to two.
        tap(merchant, "Info");
        tap(merchant, "Updates");
        waitFor(merchant, "2 comment(s)");
    }

    @Test
    public void addToFavouritesAndReportAnIssue() throws Exception {
        logIn();
        MerchantPageActivity merchant = openMerchant(302, "1 Active Offer(s)");
        tap(merchant, "Info");
        waitFor(merchant, "Report Issue");
        JSONArray followers = server.table("followers");
        // With the table emptied, the subscription row can only come from this tap.
        server.clear("followers");
        try {
            tap(merchant, "Add to Favorite");
            assertTrue(ScreenText.of(merchant).contains("Add to Favorites\nAdding to favorites enables notifications from this business."));
            press(AlertDialog.BUTTON_POSITIVE);
            waitUntil("the subscription", () -> server.table("followers").toString().contains("\"merchant_id\":101"));
        } finally {
            server.restore("followers", followers);
        }

        // Counting first lets the waits expect exactly one and then two new rows, whatever the
        // table already held.
        int before = server.table("flags").length();
        tap(merchant, "Report Issue");
        // Out of business is filed at once, while Incorrect information first asks for a
        // description.
        choose(0); // Out of business
        waitUntil("the first report", () -> server.table("flags").length() == before + 1);
        // Each reason is stored with its own status code, 134 here and 125 below.
        assertEquals(134, last(server.table("flags")).getInt("status"));
        tap(merchant, "Report Issue");
        choose(1); // Incorrect information
        assertTrue(ScreenText.of(merchant).contains("Briefly describe what is wrong with this business ..."));
        type(R.id.autocomplete_textview, "Closes at 8 pm now");
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil("the second report", () -> server.table("flags").length() == before + 2);
        JSONObject flag = last(server.table("flags"));
        assertEquals(125, flag.getInt("status"));
        assertEquals("Closes at 8 pm now", flag.getString("status_msg"));
        assertEquals(101, flag.getInt("item_id"));
    }

    @Test
    public void shareTheMerchantAndAnOfferAndBookmarkTheOffer() throws Exception {
        logIn();
        MerchantPageActivity merchant = openMerchant(302, "1 Active Offer(s)");
        tap(merchant, "Info");
        waitFor(merchant, "Report Issue");
        tap(merchant, "Share");
        choose(0); // Facebook
        FacebookPostActivity post = next(merchant);
        // Posting asks FacebookAuthActivity for publish permission; the test builds that activity
        // and feeds RESULT_OK back to the post screen.
        Intent auth = shadowOf(post).getNextStartedActivityForResult().intent; // publish permission, granted
        Robolectric.buildActivity(FacebookAuthActivity.class, auth).setup();
        shadowOf(post).receiveResult(auth, Activity.RESULT_OK, null);
        waitFor(post, "Posted successfully");
        press(AlertDialog.BUTTON_NEGATIVE); // Continue
        // The last recorded wall post carries the business name, and social_posts records the
        // share with item_type 44 and the merchant's id.
        List<Bundle> wall = Request.getWallPosts();
        assertEquals("Sample's Boutique", wall.get(wall.size() - 1).getString("name"));
        JSONObject shared = last(server.table("social_posts"));
        assertEquals(44, shared.getInt("item_type"));
        assertEquals(101, shared.getInt("item_id"));

        tap(merchant, "Offers");
        tap(merchant, "List");
        waitFor(merchant, "Members Only");
        longPress(row(merchant, R.id.merchant_page_promotion_root_view_id, "Silk Week"), "Share Offer");
        choose(2); // SMS
        // The SMS body begins with the offer title and its validity range.
        assertTrue(started(merchant).getStringExtra("sms_body").startsWith("Members' Preview: Silk Week (Valid: Mon, Nov 30 - Sat, Jun 30)"));
        longPress(row(merchant, R.id.merchant_page_promotion_root_view_id, "Silk Week"), "Share Offer");
        choose(1); // Twitter: a short tweet still carries the link
        String tweet = started(merchant).getStringExtra("com.talnotia.neerus.TwitterPostActivity.message");
        // The tweet is passed as the failure message, so a wrong ending shows in the report.
        assertTrue(tweet, tweet.endsWith(" http://www.janedoe.example/stores/flagship"));

        longPress(row(merchant, R.id.merchant_page_promotion_root_view_id, "Silk Week"), "Bookmark Offer");
        press(AlertDialog.BUTTON_POSITIVE); // Save offer ?
        assertEquals("Success: offer saved", ShadowToast.getTextOfLatestToast());
        // Bookmarking the same offer a second time is refused, and the stored preference list
        // holds offer 302 only once.
        longPress(row(merchant, R.id.merchant_page_promotion_root_view_id, "Silk Week"), "Bookmark Offer");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Fail: offer is already saved", ShadowToast.getTextOfLatestToast());
        JSONArray saved = new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_bookmarked_promotions", null));
        assertEquals(1, saved.length());
        assertEquals(302, saved.getJSONObject(0).getInt("id"));
    }
}
