/*
 * Feeds one GCM service a push of each notification type and checks the title and text it shows
 * and the screen its tap opens. It also checks the count text that a repeated push of the same
 * type shows instead. Each type is looked up under its own notification id: 22 under 1, 100 under
 * 2, 84 under 3, 23 under 4 and 129 under 5.
 */
package com.talnotia.neerus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.talnotia.neerus.ui.MessagesActivity;
import com.talnotia.neerus.ui.PromotionsActivity;
import com.talnotia.neerus.ui.UserHomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GCMIntentServiceTest extends AppTestCase {

    /**
     * Set inside the test method, so push() only works after that assignment.
     */
    private GCMIntentService service;

    /** A push as the GCM receiver hands it to the service; returns the notification it shows under id. */
    private Notification push(String type, String from, String message, int id) throws Exception {
        // The three fields travel as one JSON string in the intent's "message" extra.
        JSONObject data = new JSONObject().put("notification_type", type).put("notification_from", from)
                .put("notification_message", message);
        // onHandleIntent is called directly on the built service, with no intent delivery through
        // the system.
        service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", data.toString()));
        // Looked up by id, so a later push shown under the same id replaces what this one
        // returned.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The screen that tapping the notification opens. */
    private Intent opened(Notification n) throws Exception {
        // send() fires the notification's PendingIntent, and the started screen is read from the
        // application's shadow because no activity is running.
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachPushTypeShowsItsNotificationAndOpensItsScreen() throws Exception {
        service = Robolectric.buildService(GCMIntentService.class).create().get();

        Notification message = push("22", "Sample's Boutique", "Your order is ready", 1);
        assertEquals("New message from Sample's Boutique", shadowOf(message).getContentTitle());
        assertEquals("Your order is ready", shadowOf(message).getContentText());
        Intent screen = opened(message);
        assertEquals(MessagesActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(0, screen.getIntExtra("com.talnotia.neerus.ui.MessagesActivity.segmentIndex", -1));
        // A second push of type 22 under id 1 shows a count in place of the message: one push
        // after the first gives "1 more private messages".
        assertEquals("1 more private messages", shadowOf(push("22", "Sample's Boutique", "Another", 1)).getContentText());

        Notification update = push("100", "Jayanagar Store", "New arrivals", 2);
        assertEquals("New update from Jayanagar Store", shadowOf(update).getContentTitle());
        assertEquals("New arrivals", shadowOf(update).getContentText());
        screen = opened(update);
        assertEquals(MessagesActivity.class.getName(), screen.getComponent().getClassName());
        // Updates open the messages screen at segment 1, and messages open it at segment 0.
        assertEquals(1, screen.getIntExtra("com.talnotia.neerus.ui.MessagesActivity.segmentIndex", -1));
        // the message notification, still shown after the update came, keeps opening the messages
        screen = opened(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
        // After the update, tapping notification 1 must still give segment 0, so each
        // notification's intent keeps its own extra.
        assertEquals(0, screen.getIntExtra("com.talnotia.neerus.ui.MessagesActivity.segmentIndex", -1));
        assertEquals("1 more store news/updates", shadowOf(push("100", "Jayanagar Store", "More", 2)).getContentText());

        Notification promotion = push("84", "Sample's Boutique", "Festive Flat 20% Off", 3);
        assertEquals("New promotion from Sample's Boutique", shadowOf(promotion).getContentTitle());
        assertEquals(PromotionsActivity.class.getName(), opened(promotion).getComponent().getClassName());
        push("84", "Sample's Boutique", "Silk Week", 3);
        // Three pushes of type 84: the third shows "2 more from favorite stores", counting the two
        // that followed the first.
        assertEquals("2 more from favorite stores", shadowOf(push("84", "Sample's Boutique", "Clearance", 3)).getContentText());

        Notification reward = push("23", "Sample's Boutique", "50 points added", 4);
        assertEquals("New reward transaction from Sample's Boutique", shadowOf(reward).getContentTitle());
        // Type 23, reward transactions, opens the home screen.
        assertEquals(UserHomeActivity.class.getName(), opened(reward).getComponent().getClassName());
        Notification special = push("129", "Sample's Boutique", "Members' preview", 5);
        assertEquals("New member-special from Sample's Boutique", shadowOf(special).getContentTitle());
        // Type 129 opens the home screen too.
        assertEquals(UserHomeActivity.class.getName(), opened(special).getComponent().getClassName());
    }
}
