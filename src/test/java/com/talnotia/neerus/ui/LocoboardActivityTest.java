/*
 * Tests the updates list of LocoboardActivity, opened from the home screen's Updates button. The
 * first test limits a page to one update, so the list must fetch a second page, and then checks
 * that a tapped thumbnail opens a dialog whose image loads. The second gives a second update a
 * picture on the server and checks that each thumbnail shows its own bitmap. The third empties the
 * table. Tests that change the shared messages table restore it in finally, so later tests see the
 * original rows.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.util.AppPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A tall screen keeps both update rows laid out as views for rowShowing and ScreenText.
 */
@Config(qualifiers = "h3000dp")
public class LocoboardActivityTest extends AppTestCase {

    private LocoboardActivity openUpdates() throws Exception {
        return Robolectric.buildActivity(LocoboardActivity.class, openFromHome("Updates")).setup().get();
    }

    @Test
    public void pagesOfUpdatesAndAnImageEnlargedOnTap() throws Exception {
        // one update a page
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_search_limit", 1).commit();
        // The limit is written straight to shared preferences, so init reloads AppPreferences
        // before the activity reads the page size.
        AppPreferences.getInstance().init(app);
        LocoboardActivity updates = openUpdates();
        // the first page fits on the screen, so its end is reached at once and the next page follows
        waitUntil("the second page", () -> ScreenText.of(updates).contains("Warm pashmina"));
        String screen = ScreenText.of(updates);
        System.out.println(screen);
        assertTrue(screen.startsWith("Facebook Updates\nShare\nWeb\n"
                + "Sample's Boutique Banjara Hills\nNew Kanjeevaram and Mysore silks arrive at the flagship this Friday.\nDec 8, 04:30 AM\n"
                + "Jane Doe Banjara Hills\nWarm pashmina shawls and velvet kurtas are now in all our stores.\nDec 1, 05:30 AM\n"));
        // The first and last index are equal only if the second page's update is listed once, not
        // appended twice.
        assertEquals(screen.indexOf("Warm pashmina"), screen.lastIndexOf("Warm pashmina"));

        rowShowing(updates.getListView(), "Warm pashmina").findViewById(R.id.locoboard_row_thumbnail).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView enlarged = (ImageView) dialog.findViewById(R.id.enlarged_image);
        // The dialog shows at once but its image loads later, so the test polls until the
        // ImageView has a drawable.
        waitUntil("the enlarged image", () -> enlarged.getDrawable() != null);
    }

    @Test
    public void anotherThumbnailAfterTheBackKeyShowsItsOwnImage() throws Exception {
        // the Silk Week update has a picture too
        JSONArray messages = server.table("messages");
        // The table is read twice: messages is kept for the finally block, and withImages is the
        // one edited.
        JSONArray withImages = server.table("messages");
        // Row id 403 is the update shown as "New Kanjeevaram", whose thumbnail is tapped second
        // below.
        for (int i = 0; i < withImages.length(); i++)
            if (withImages.getJSONObject(i).getInt("id") == 403)
                withImages.getJSONObject(i).put("image_url", "/images/update-silkweek.png");
        server.restore("messages", withImages);
        try {
            LocoboardActivity updates = openUpdates();
            waitUntil("the updates", () -> ScreenText.of(updates).contains("Warm pashmina"));
            rowShowing(updates.getListView(), "Warm pashmina").findViewById(R.id.locoboard_row_thumbnail).performClick();
            ImageView winter = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.enlarged_image);
            waitUntil("the enlarged image", () -> winter.getDrawable() != null);
            // Backing out closes the first dialog, so the next getLatestDialog returns the one
            // opened for the second thumbnail.
            ShadowDialog.getLatestDialog().onBackPressed();
            rowShowing(updates.getListView(), "New Kanjeevaram").findViewById(R.id.locoboard_row_thumbnail).performClick();
            ImageView silkWeek = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.enlarged_image);
            waitUntil("the enlarged image", () -> silkWeek.getDrawable() != null);
            // The two Bitmap objects are compared by reference, so a dialog that reused the first
            // image would fail.
            assertNotSame("the tapped update's image", ((BitmapDrawable) winter.getDrawable()).getBitmap(), ((BitmapDrawable) silkWeek.getDrawable()).getBitmap());
        } finally {
            server.restore("messages", messages);
        }
    }

    @Test
    public void noUpdatesFound() throws Exception {
        JSONArray messages = server.table("messages");
        // With no rows the list has nothing to show, and the test waits for the empty-list text
        // instead.
        server.clear("messages");
        try {
            LocoboardActivity updates = openUpdates();
            waitUntil("the empty list", () -> ScreenText.of(updates).contains("No updates found"));
        } finally {
            server.restore("messages", messages);
        }
    }
}
