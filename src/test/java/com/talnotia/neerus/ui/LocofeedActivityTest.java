/*
 * Runs one check-in and feedback flow through UserHomeActivity and LocofeedActivity.
 * DeviceGeocoder supplies the address for a simulated GPS fix, and the home screen offers the
 * nearby store. The chosen store's intent opens the feedback screen, where ratings, a comment and
 * a purchase are entered and submitted. The feedbacks table is cleared before each submit so the
 * one stored row can be checked field by field, while the started intent shows the Facebook share.
 * The same intent then opens a recreated activity with a typed item that matches no product.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.DeviceGeocoder;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import greendroid.app.GDActivity;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;

/**
 * DeviceGeocoder is registered as a shadow, and its static addresses list is filled before
 * check-in so the simulated fix can be matched to the flagship's address.
 */
@Config(shadows = DeviceGeocoder.class)
public class LocofeedActivityTest extends AppTestCase {

    @Test
    public void checkInAtANearbyStoreAndPostFeedback() throws Exception {
        logIn();
        UserHomeActivity home = homeScreen();

        // check-in: the location prompt, a fix at the flagship, the nearby stores
        Address flagship = new Address(Locale.US);
        flagship.setAddressLine(0, "8-2-293 Road No. 12");
        flagship.setAddressLine(1, "Banjara Hills");
        flagship.setLocality("Hyderabad");
        flagship.setAdminArea("Telangana");
        flagship.setLatitude(17.4156);
        flagship.setLongitude(78.4347);
        DeviceGeocoder.addresses = Arrays.asList(flagship);
        textView(home.getContentView(), "Check-in").performClick();
        // The location prompt is accepted before the fix is simulated, so the fix arrives after
        // the screen has asked for one.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(17.4157);
        fix.setLongitude(78.4348);
        fix.setTime(System.currentTimeMillis());
        // The fix lies 0.0001 degree from the flagship's coordinates on each axis, and the store
        // list that follows holds just that one store.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitUntil("nearby stores", () -> ScreenText.of(home).contains("Choose a Store or Select Another Store..."));
        System.out.println(ScreenText.of(home));
        AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, stores.getListView().getAdapter().getCount());
        shadowOf(stores).clickOnItem(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The title extra names the chosen store and area; this same intent is reused for the
        // second run below.
        assertEquals("Feedback for Sample's Boutique, Banjara Hills", intent.getStringExtra(GDActivity.GD_ACTION_BAR_TITLE));

        // the feedback screen
        LocofeedActivity feed = Robolectric.buildActivity(LocofeedActivity.class, intent).setup().get();
        assertTrue(ScreenText.of(feed).startsWith("Feedback for Sample's Boutique, Banjara Hills\nService\nCollection\nBang-4-Buck\n"));
        // The private products field is read by reflection and polled until set, so the product
        // data has arrived before Submit and Add are used.
        waitUntil("products", () -> ReflectionHelpers.getField(feed, "products") != null);
        textView(feed.getContentView(), "Submit").performClick();
        // Submitting with no rating shows this prompt in a dialog, which the negative button then
        // dismisses.
        assertTrue(ScreenText.of(feed).contains("Please select the appropriate rating."));
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);

        ((RatingBar) feed.findViewById(R.id.locofeed_rate_feature1_ratingbar)).setRating(4);
        ((RatingBar) feed.findViewById(R.id.locofeed_rate_feature3_ratingbar)).setRating(5);
        ((EditText) feed.findViewById(R.id.locofeed_comment_et)).setText("Helpful staff");
        // Add opens a dialog with a product field that suggests names as text is typed.
        textView(feed.getContentView(), "Add").performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        AutoCompleteTextView product = (AutoCompleteTextView) add.findViewById(R.id.autocomplete_textview);
        product.requestFocus();
        product.setText("kanj");
        // Suggestions for "kanj" are filtered asynchronously, so the adapter is polled before the
        // dropdown is shown and its first row clicked.
        waitUntil("suggestions", () -> product.getAdapter().getCount() > 0);
        product.showDropDown();
        ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Clicking row 0 fills the field with the full name, brand included.
        suggestions.performItemClick(product.getAdapter().getView(0, null, suggestions), 0, 0);
        assertEquals("Kanjeevaram Silk Saree by Weaves of India", product.getText().toString());
        press(add, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Kanjeevaram Silk Saree by Weaves of India", ((TextView) feed.findViewById(R.id.locofeed_purchases_tv)).getText().toString());
        // The Facebook box is checked at this point, which is why Submit below starts
        // FacebookPostActivity.
        assertTrue(((CheckBox) feed.findViewById(R.id.locofeed_share_facebook_cb)).isChecked());
        System.out.println(ScreenText.of(feed));

        // Clearing the table makes the feedback about to be submitted row 0.
        server.clear("feedbacks");
        textView(feed.getContentView(), "Submit").performClick();
        Intent post = shadowOf(feed).getNextStartedActivity();
        assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
        // The post names only "Kanjeevaram Silk Saree", without the " by Weaves of India" shown in
        // the purchases line.
        assertEquals("I just bagged \"Kanjeevaram Silk Saree\"", post.getStringExtra("com.talnotia.neerus.FacebookPostActivity.name"));
        waitUntil("result", () -> ScreenText.of(feed).contains("Thank you for your feedback on Sample's Boutique"));
        JSONObject stored = server.table("feedbacks").getJSONObject(0);
        assertEquals("Helpful staff", stored.getString("comment"));
        // Feature 1 rated 4 and feature 3 rated 5 are stored as two keyed entries; feature 2 was
        // left unrated and is absent.
        assertEquals("{\"146\":\"4\",\"150\":\"5\"}", stored.get("ratings").toString());
        // A suggestion chosen from the list is stored by its product_id, 208 here, while a typed
        // name that matches nothing is stored as item text in the second run.
        assertEquals("[{\"product_id\":208}]", stored.get("purchases").toString());
        // The negative button of the thank-you dialog finishes the activity.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(feed.isFinishing());

        // again, turned (recreated) before a typed item that is no product: the feedback and the share still go
        ActivityController<LocofeedActivity> again = Robolectric.buildActivity(LocofeedActivity.class, intent).setup();
        // recreate destroys and rebuilds the activity as a configuration change would, so the
        // rating and item are entered on the new instance returned by get.
        again.recreate();
        LocofeedActivity turned = again.get();
        ((RatingBar) turned.findViewById(R.id.locofeed_rate_feature2_ratingbar)).setRating(3);
        textView(turned.getContentView(), "Add").performClick();
        add = ShadowAlertDialog.getLatestAlertDialog();
        ((AutoCompleteTextView) add.findViewById(R.id.autocomplete_textview)).setText("Cotton Dupatta");
        press(add, AlertDialog.BUTTON_POSITIVE);
        server.clear("feedbacks");
        textView(turned.getContentView(), "Submit").performClick();
        // The stored feedback arrives asynchronously, so the table length is polled instead of
        // reading it at once.
        waitUntil("the feedback", () -> server.table("feedbacks").length() == 1);
        assertEquals("[{\"item\":\"Cotton Dupatta\"}]", server.table("feedbacks").getJSONObject(0).get("purchases").toString());
        post = shadowOf(turned).getNextStartedActivity();
        // With no matching product the share still goes ahead, using the typed text as the name.
        assertEquals("I just bagged \"Cotton Dupatta\"", post.getStringExtra("com.talnotia.neerus.FacebookPostActivity.name"));
    }

    /** Presses a dialog's button and lets its click run. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // AlertDialog delivers button clicks through a message on the main looper, so without
        // idling the listener would not have run when the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
