/*
 * Tests the detail page of seeded offer 301. One test covers the rendered text and every link or
 * action the page starts. One sends the merchant a canned status question and then a written
 * message with a photo from the gallery. One rates the offer, first as a guest and then logged in.
 * PageTestCase helpers open the offer, wait for given text, tap by label or view id, pick dialog
 * items, press dialog buttons and return the activity or intent started next.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.widget.CheckedTextView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PromotionPageActivityTest extends PageTestCase {

    @Test
    public void offerPageShowsTheOfferAndOpensItsLinks() throws Exception {
        PromotionPageActivity offer = openOffer(301);
        // Waits until the restrictions text has appeared and returns the whole screen as text for
        // the following substring checks.
        String screen = waitFor(offer, "Not valid with other offers.");
        System.out.println(screen);
        assertTrue(screen.contains("Festive Flat 20% Off\nValid: Sat, Oct 31 - Mon, Dec 31\n"));
        assertTrue(screen.contains("[Rate]\n[Share]\nJane Doe\nRoad No. 12\nBanjara Hills Hyderabad Telangana India 500034 \n"
                + "[  5 Active Offer(s)]\nContact Merchant\n[Msg]\nsend in-app message\n[Call]\n+91 40 5550 0100\n[Email]\ncare@janedoe.example\n[Web]\nhttp://www.janedoe.example/offers/fest20\nRestrictions\n"));
        assertTrue(screen.contains("Detailed Description\n20% off on all kurta sets at every store."));

        // The page image opens the pager with the offer's two images, which are served by the test
        // server, and shows "1 / 2".
        tap(offer, R.id.page_image, null);
        PagedImageViewActivity pager = next(offer);
        String[] images = pager.getIntent().getStringArrayExtra(PagedImageViewActivity.EXTRA_IMAGES);
        assertArrayEquals(new String[] { server.baseUrl() + "/images/offer-fest20.png", server.baseUrl() + "/images/offer-fest20-2.png" }, images);
        assertTrue(ScreenText.of(pager).contains("1 / 2"));

        tap(offer, "Jane Doe");
        // The merchant name opens a geo URI at the merchant's coordinates with zoom level 10. The
        // address opens a directions link whose daddr carries the same coordinates.
        assertEquals("geo:17.4126,78.4392?z=10", started(offer).getDataString());
        tap(offer, R.id.promotion_page_merchant_address, null);
        assertTrue(started(offer).getDataString().endsWith("&daddr=17.4126,78.4392"));
        // The first item of the second action bar opens the offer's web link, the same URI as the
        // Web button.
        offer.getActionBar_2().getItem(0).getItemView().performClick();
        assertEquals("http://www.janedoe.example/offers/fest20", started(offer).getDataString());
        tap(offer, "Call");
        assertEquals(Intent.ACTION_DIAL, started(offer).getAction());
        tap(offer, "Email");
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does, so the
        // recipient is read from the inner intent.
        Intent mail = started(offer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "care@janedoe.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        tap(offer, "Web");
        assertEquals("http://www.janedoe.example/offers/fest20", started(offer).getDataString());

        // a short tweet still carries the offer's link
        logIn();
        tap(offer, "Share");
        choose(1); // Twitter
        // The message extra must end with a space followed by the link, whatever text comes before
        // it.
        String tweet = started(offer).getStringExtra("com.talnotia.neerus.TwitterPostActivity.message");
        assertTrue(tweet, tweet.endsWith(" http://www.janedoe.example/offers/fest20"));

        tap(offer, "5 Active Offer(s)");
        MerchantPageActivity merchant = next(offer);
        // The merchant page's text begins with the merchant's name and its tab labels, and the
        // wait ensures this offer is listed on it.
        assertTrue(waitFor(merchant, "Festive Flat 20% Off").startsWith("Jane Doe\nList\nInfo\nOffers\nProducts\nUpdates\n"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void messageTheMerchantFromTheOffer() throws Exception {
        logIn();
        PromotionPageActivity offer = openOffer(301);
        waitFor(offer, "send in-app message");

        tap(offer, "Msg");
        // Option 0 sends a canned question without a form. It names the offer and its posting date
        // and is stored for merchant 61.
        choose(0);
        waitUntil("the offer status message", () -> server.table("messages").toString().contains("Offer Status"));
        JSONObject status = last(server.table("messages"));
        assertEquals("Is the offer [ Festive Flat 20% Off ] posted on Wed, Oct 28 still running?", status.getString("message"));
        assertEquals(61, status.getInt("merchant_id"));

        tap(offer, "Msg");
        choose(1);
        press(AlertDialog.BUTTON_POSITIVE);
        // Sending with an empty subject stops at this toast.
        assertEquals("Subject should not be empty", ShadowToast.getTextOfLatestToast());

        tap(offer, "Msg");
        choose(1);
        AlertDialog write = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Send a new message to: Jane Doe", shadowOf(write).getTitle().toString());
        type(R.id.messages_write_msg_subject_et, "Kurta sizes");
        type(R.id.messages_write_msg_message_et, "Is this one in XL?");
        write.findViewById(R.id.messages_write_msg_thumbnail).performClick();
        // The positive button of the confirmation that the thumbnail opens starts an
        // ACTION_GET_CONTENT request for a result.
        press(AlertDialog.BUTTON_POSITIVE); // "Choose Image From Gallery?"
        Intent pick = shadowOf(offer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 1200x800 red PNG is registered under a content URI so the activity can open it through
        // its resolver when the picked result arrives.
        Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(offer.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(offer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Runs the queued main-looper work so the picked image is loaded into the dialog before
        // Send is clicked.
        idle();
        write.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the message with its photo", () -> server.table("messages").toString().contains("Kurta sizes"));

        JSONObject sent = last(server.table("messages"));
        assertEquals("Is this one in XL?", sent.getString("message"));
        Bitmap image = BitmapFactory.decodeStream(new URL(sent.getString("image_url")).openStream());
        Bitmap thumbnail = BitmapFactory.decodeStream(new URL(sent.getString("thumbnail_url")).openStream());
        // Both files are fetched back from the URLs the server stored. The 1200-pixel photo
        // arrives at 600 wide, half its width, and the thumbnail at 150, an eighth.
        assertEquals(600, image.getWidth());
        assertEquals(150, thumbnail.getWidth());
    }

    @Test
    public void rateTheOffer() throws Exception {
        PromotionPageActivity offer = openOffer(301);
        waitFor(offer, "1 review(s)");
        tap(offer, "Rate");
        // A guest's tap shows the login-required dialog; its positive button opens
        // SettingsActivity.
        assertTrue(ScreenText.of(offer).contains("Login required\nYou are not logged in. Go to settings to login first ..."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class.getName(), started(offer).getComponent().getClassName());
        logIn();

        tap(offer, "Rate");
        waitFor(offer, "Rate Your Experience With This Offer");
        press(AlertDialog.BUTTON_POSITIVE);
        // Submitting the form with no rating selected only shows this toast.
        assertEquals("A rating must be selected.", ShadowToast.getTextOfLatestToast());
        tap(offer, "Rate");
        waitFor(offer, "Rate Your Experience With This Offer");
        tap(offer, "Good");
        type(R.id.rating_microreview, "Worth the queue.");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(offer, "2 review(s)");
        // After the logged-in user's review the count goes from 1 to 2, and the bar shows the new
        // average of exactly 3.5.
        assertEquals(3.5f, ((RatingBar) offer.findViewById(R.id.review_rate_share_ratingbar)).getRating(), 0);

        tap(offer, "Rate");
        waitFor(offer, "Rate Your Experience With This Offer");
        // Reopening the form prefills it with the rating and text just saved.
        assertTrue(((CheckedTextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_good)).isChecked());
        assertEquals("Worth the queue.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_microreview)).getText().toString());

        // a change cancelled is dropped: the form opens again with the review as fetched
        tap(offer, "Poor");
        type(R.id.rating_microreview, "Too crowded.");
        press(AlertDialog.BUTTON_NEGATIVE);
        tap(offer, "Rate");
        waitFor(offer, "Rate Your Experience With This Offer");
        assertEquals("Worth the queue.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.rating_microreview)).getText().toString());
    }
}
