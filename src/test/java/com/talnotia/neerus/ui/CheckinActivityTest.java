/*
 * Checks in at a nearby store through Facebook. A logged-in user whose location fix is beside the
 * store sees one row, taps it and accepts the dialog. The Facebook post screen then puts the place
 * and message on the wall, and the server gets a social_posts row for merchant 101.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;
import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.FacebookAuthActivity;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.util.AppPreferences;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CheckinActivityTest extends AppTestCase {

    @Test
    public void checkInAtANearbyStoreThroughFacebook() throws Exception {
        logIn();
        // the home screen's location fix: a few metres from the flagship store
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        // GPS and current coordinates are set to the same point beside the store, and the list's
        // distance shows as 0.0 mi.
        prefs.gpsLatitude = prefs.currLatitude = 17.4152;
        prefs.gpsLongitude = prefs.currLongitude = 78.4349;
        // Supplies the "near ..." part of the description checked below.
        prefs.currLocation = "Road No. 12, Banjara Hills";
        // nothing on screen starts the check-in list; it is started as the home screen's check-in menu does
        Intent intent = new Intent(app, CheckinActivity.class).putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Checkin");
        CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, intent).setup().get();
        // Waits for both an adapter and at least one row, because the list fills after background
        // work.
        waitUntil("nearby stores", () -> checkin.getListView().getAdapter() != null && checkin.getListView().getCount() > 0);
        System.out.println(ScreenText.of(checkin));
        // Matched as a whole string, so any extra visible text on the screen fails the test.
        assertEquals("Checkin\nSample's Boutique\nFor members: 10 points /checkin/day\n0.0 mi\n", ScreenText.of(checkin));

        shadowOf(checkin.getListView()).performItemClick(0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checkin Using Facebook?", shadowOf(ask).getTitle().toString());
        // The positive button accepts, and idling the main looper lets the click start the post
        // screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent post = shadowOf(checkin).getNextStartedActivity();
        assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
        // The place id passed to the post screen is the one that reaches the wall post below.
        assertEquals("100200300400501", post.getStringExtra("com.talnotia.neerus.FacebookPostActivity.place"));
        assertEquals("was at Sample's Boutique near Road No. 12, Banjara Hills",
                post.getStringExtra("com.talnotia.neerus.FacebookPostActivity.placeDescription"));

        // the post: Facebook asks for the publish permission once, then the place goes on the wall
        FacebookPostActivity posting = Robolectric.buildActivity(FacebookPostActivity.class, post).setup().get();
        // Other screens may be started for a result first, so the loop skips them until
        // FacebookAuthActivity comes up.
        Intent auth = shadowOf(posting).getNextStartedActivityForResult().intent;
        while (!FacebookAuthActivity.class.getName().equals(auth.getComponent().getClassName()))
            auth = shadowOf(posting).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(FacebookAuthActivity.class, auth).setup();
        // RESULT_OK is handed back directly, not read from the auth screen.
        shadowOf(posting).receiveResult(auth, Activity.RESULT_OK, null);
        waitUntil("the post's result", () -> ScreenText.of(posting).contains("SUCCESS"));
        System.out.println(ScreenText.of(posting));
        List<Bundle> wall = Request.getWallPosts();
        Bundle last = wall.get(wall.size() - 1);
        assertEquals("100200300400501", last.getString("place"));
        assertEquals("was at Sample's Boutique near Road No. 12, Banjara Hills", last.getString("message"));
        JSONArray shared = server.table("social_posts");
        // The newest social_posts row is this check-in, with merchant_id 101 and social_media_type
        // 130.
        JSONObject row = shared.getJSONObject(shared.length() - 1);
        assertEquals(101, row.getInt("merchant_id"));
        assertEquals(130, row.getInt("social_media_type"));
    }
}
