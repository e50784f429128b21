/*
 * Drives a Facebook share of offer 301 from start to finish. It logs in, picks row 0 of the share
 * dialog and runs the posting screen through the auth screen it opens. It then checks what the app
 * reports on screen, the newest wall post, and the row the server adds to social_posts.
 */
package com.talnotia.neerus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FacebookPostActivityTest extends AppTestCase {

    @Test
    public void offerSharedOnFacebookIsPostedAndReported() throws Exception {
        logIn();
        Intent share = shareOffer(0);
        // Counted before posting, so the new row is the one at index posts, even if earlier tests
        // in this sandbox left rows in the shared server.
        int posts = server.table("social_posts").length();
        ActivityController<FacebookPostActivity> post = Robolectric.buildActivity(FacebookPostActivity.class, share).setup();
        // The post screen's first step is to start the auth screen for a result.
        Intent authIntent = shadowOf(post.get()).getNextStartedActivityForResult().intent;
        assertEquals(FacebookAuthActivity.class.getName(), authIntent.getComponent().getClassName());
        // Paused as it would be while the auth screen covers it.
        post.pause();
        FacebookAuthActivity auth = Robolectric.buildActivity(FacebookAuthActivity.class, authIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The auth screen's own result code is handed back, and resume lets the post screen act on
        // it.
        shadowOf(post.get()).receiveResult(authIntent, shadowOf(auth).getResultCode(), null);
        post.resume();
        waitUntil("reported", () -> ScreenText.of(post.get()).contains("Posted successfully"));
        System.out.println(ScreenText.of(post.get()));
        assertTrue(ScreenText.of(post.get()).contains("Thanks for sharing with your friends."));
        // The newest entry is this test's post.
        List<Bundle> wall = Request.getWallPosts();
        assertEquals("Festive Flat 20% Off", wall.get(wall.size() - 1).getString("name"));
        assertEquals(posts + 1, server.table("social_posts").length());
        JSONObject reported = server.table("social_posts").getJSONObject(posts);
        assertEquals(301, reported.getInt("item_id"));
        assertEquals(42, reported.getInt("item_type"));
        assertEquals(130, reported.getInt("social_media_type"));
    }
}
