/*
 * Tests the Messages screen under Robolectric against the test server. Each test logs in, seeds
 * threads through post, opens the screen the way the home screen does, and compares three things:
 * the rendered text, the expandable list's groups and the server's messages table. A thread is a
 * group whose MessagesSectionItem holds its first message, with MessagesItemItem children for the
 * replies; shown, groupOf and section read them back. Seeded texts carry System.nanoTime so
 * assertions can tell this run's rows from rows already in the table. After any click that starts
 * a request, settle or waitUntil must run before the screen is read.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.widget.item.MessagesItemItem;
import com.talnotia.neerus.widget.item.MessagesSectionItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MessagesActivityTest extends AppTestCase {

    /**
     * Subject names in the order the filter dialog lists them after its first item, so a subject's
     * dialog index is one more than its index here: Business Hours, at index 5, is item 6.
     */
    private static final String[] SUBJECTS = { "Concerns", "Return/Exchange", "Compliments", "Offer Status",
            "Product Availability", "Business Hours" };

    @Test
    public void threadsShowNewMarksAndRefreshBringsStoreReplies() throws Exception {
        logIn();
        // Sender type 99 makes this the user's own thread with merchant 101. A subjectID of 0
        // leaves subjectID out of the request, so the message starts a new thread.
        JSONObject own = post(101, "Business Hours", "Open on Sunday? " + System.nanoTime(), 99, 0);
        // A thread started by store 102 (sender 98) and posted after own, so it is the newest and
        // must head the list.
        JSONObject fromStore = post(102, "Offer Status", "Your saree is ready " + System.nanoTime(), 98, 0);
        MessagesActivity messages = openMessages();
        System.out.println(ScreenText.of(messages));
        // The text opens with the title and the action bar's Refresh, Sort and Add, then the
        // newest thread's subject, store line, first message and its sender label Store.
        assertTrue(ScreenText.of(messages).startsWith("Messages\nRefresh\nSort\nAdd\nSub: Offer Status\nJane Doe Kukatpally Kukatpally\n"
                + fromStore.getString("message") + "\nStore\n"));
        // The thread holding the store's message is flagged new; the thread holding only the
        // user's own message is not.
        assertTrue(section(messages, fromStore).hasNewMsg);
        assertFalse(section(messages, own).hasNewMsg);

        String reply = "Yes, till 9:30 pm " + System.nanoTime();
        // The store answers own's thread, passing own's id as subjectID so the reply is filed
        // under that thread.
        post(101, "Business Hours", reply, 98, own.getInt("id"));
        // Action bar item 0 is Refresh; settle waits for the reload before the list is read.
        messages.getActionBar_2().getItem(0).getItemView().performClick();
        settle();
        ExpandableListView list = messages.getExpandableListView();
        // After the reply, own's thread moves to group 0 ahead of fromStore's newer thread, so
        // threads are ordered by their latest message.
        assertEquals(own.getString("message"), ((MessagesSectionItem) list.getExpandableListAdapter().getGroup(0)).message);
        // Replies are children of the group, so the group must be expanded to put them on screen.
        list.expandGroup(0);
        settle();
        System.out.println(ScreenText.of(messages));
        // Expanded, the thread shows its first message labelled Me, and later the store's reply
        // labelled Store.
        assertTrue(ScreenText.of(messages).contains("Sub: Business Hours\nSample's Boutique Banjara Hills\n" + own.getString("message")
                + "\nMe\n"));
        assertTrue(ScreenText.of(messages).contains(reply + "\nStore\n"));
    }

    @Test
    public void scrollingLoadsTheNextPagesBelowTheFirst() throws Exception {
        logIn();
        // After the loop, head is the last of the three threads posted, which is the newest.
        JSONObject head = null;
        for (int i = 0; i < 3; i++)
            head = post(104, "Concerns", "Page test " + i + " " + System.nanoTime(), 99, 0);
        // the latest thread, of three messages, is cut by the first page of two
        for (int i = 0; i < 2; i++)
            post(104, "Concerns", "Page test reply " + i + " " + System.nanoTime(), 98, head.getInt("id"));
        // A page size of two forces this user's messages onto several pages. AppPreferences is
        // re-initialised so the screen reads the new limit, and both steps must happen before
        // openMessages.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_key_search_limit", 2).commit();
        AppPreferences.getInstance().init(app);
        MessagesActivity messages = openMessages();
        ExpandableListView list = messages.getExpandableListView();
        // Selecting the last row makes the list load its next page. The loop ends on the first
        // pass whose settle adds no rows; counts of 2, 4, 5 and then 5 again, for example, stop it
        // at 5.
        for (int count = 0; count != list.getCount();) {
            count = list.getCount();
            list.setSelection(count - 1);
            settle();
        }
        System.out.println(ScreenText.of(messages));
        List<String> expected = new ArrayList<String>(), shown = new ArrayList<String>();
        Set<Integer> threads = new HashSet<Integer>();
        // Every message in the table with this user's id and message_type 94 is expected on
        // screen, including rows from other tests. Each distinct subjectID is one thread, since
        // replies carry their thread head's id there.
        JSONArray stored = server.table("messages");
        for (int i = 0; i < stored.length(); i++)
            if (stored.getJSONObject(i).optInt("orderby_user") == userId() && stored.getJSONObject(i).optInt("message_type") == 94) {
                expected.add(stored.getJSONObject(i).getString("message"));
                threads.add(stored.getJSONObject(i).getInt("subjectID"));
            }
        // The list must hold exactly one group per distinct thread.
        assertEquals(threads.size(), list.getExpandableListAdapter().getGroupCount());
        shown.addAll(shown(messages));
        // Sorting both lists compares their contents whatever order the screen lists them in.
        Collections.sort(expected);
        Collections.sort(shown);
        // With pages of two, more than two expected messages means the equality below can only
        // hold if later pages were loaded.
        assertTrue(expected.size() > 2);
        assertEquals(expected, shown);
    }

    @Test
    public void filterBySubjectAndNoMessagesFound() throws Exception {
        logIn();
        post(101, "Business Hours", "Filter test " + System.nanoTime(), 99, 0);
        MessagesActivity messages = openMessages();
        // Action bar item 1, shown as Sort, opens the subject filter dialog.
        messages.getActionBar_2().getItem(1).getItemView().performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Filter Messages by Subject ...", shadowOf(filter).getTitle().toString());
        shadowOf(filter).clickOnItem(6); // Business Hours
        settle();
        System.out.println(ScreenText.of(messages));
        ExpandableListAdapter adapter = messages.getExpandableListView().getExpandableListAdapter();
        // A Business Hours thread was just posted, so at least one group must show, and every
        // group must carry that subject.
        assertTrue(adapter.getGroupCount() > 0);
        for (int g = 0; g < adapter.getGroupCount(); g++)
            assertEquals("Business Hours", ((MessagesSectionItem) adapter.getGroup(g)).subject);

        // Collects the subjects this user has never posted under, by removing each subject found
        // in the user's rows; get(0) below needs at least one to remain.
        List<String> unused = new ArrayList<String>(Arrays.asList(SUBJECTS));
        JSONArray stored = server.table("messages");
        for (int i = 0; i < stored.length(); i++)
            if (stored.getJSONObject(i).optInt("orderby_user") == userId())
                unused.remove(stored.getJSONObject(i).optString("subject"));
        messages.getActionBar_2().getItem(1).getItemView().performClick();
        // Filtering by an unused subject must leave the list empty. The dialog index is the
        // subject's position in SUBJECTS plus one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1 + Arrays.asList(SUBJECTS).indexOf(unused.get(0)));
        settle();
        System.out.println(unused.get(0) + "\n" + ScreenText.of(messages));
        // With no match, the screen ends with the action bar's Add followed by the empty-list
        // text.
        assertTrue(ScreenText.of(messages).endsWith("Add\nNo messages found\n"));
    }

    @Test
    public void replyToAThread() throws Exception {
        logIn();
        JSONObject own = post(105, "Business Hours", "Reply test " + System.nanoTime(), 99, 0);
        MessagesActivity messages = openMessages();
        ExpandableListView list = messages.getExpandableListView();
        // The thread is found by its first message, because threads from other tests may come
        // before it.
        int group = groupOf(messages, own);
        list.setSelectedGroup(group);
        settle();
        // getChildAt counts only visible rows, so the group's flat list position is shifted by the
        // first visible position to reach its row view.
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)) - list.getFirstVisiblePosition());
        // A long press opens a list dialog of actions for the thread.
        row.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Reply
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(ScreenText.of(messages));
        assertEquals("Send Response to: Jane Doe Benz Circle", shadowOf(write).getTitle().toString());
        assertTrue(ScreenText.of(messages).contains("[dialog]\nSend Response to: Jane Doe Benz Circle\nSub: Business Hours\nMessage\n[Send]\n[Cancel]\n"));

        // Sending while the message field is empty must be refused with an Input Error dialog.
        click(write, AlertDialog.BUTTON_POSITIVE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Input Error", shadowOf(error).getTitle().toString());
        assertEquals("Both subject and message should be filled", shadowOf(error).getMessage().toString());
        // Dismissing the error returns to the write dialog, which must still be showing so the
        // message can be typed into it.
        click(error, AlertDialog.BUTTON_NEGATIVE);
        write = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(write.isShowing());
        ((EditText) write.findViewById(R.id.messages_write_msg_message_et)).setText("Thank you");
        click(write, AlertDialog.BUTTON_POSITIVE);
        // The send runs in the background: waitUntil polls until the reloaded list shows the
        // reply, and settle then lets any remaining requests finish.
        waitUntil("the reply in the reloaded list", () -> shown(messages).contains("Thank you"));
        settle();
        // The newest row is the reply. It must be filed under own's id, sent as the user (99) and
        // carry the user's name rather than Store.
        JSONObject stored = last(server.table("messages"));
        assertEquals("Thank you", stored.getString("message"));
        assertEquals(own.getInt("id"), stored.getInt("subjectID"));
        assertEquals(99, stored.getInt("sender_type"));
        assertEquals(94, stored.getInt("message_type"));
        assertEquals("Maya Rao", stored.getString("user_name"));
        // The replied thread is now the latest, so it is group 0.
        list.expandGroup(0);
        settle();
        System.out.println(ScreenText.of(messages));
        assertTrue(ScreenText.of(messages).contains(own.getString("message") + "\nMe\n"));
        assertTrue(ScreenText.of(messages).contains("Thank you\nMe\n"));
    }

    @Test
    public void newMessageToAChosenStoreWithAPhotoFromTheGallery() throws Exception {
        logIn();
        MessagesActivity messages = openMessages();
        // Action bar item 2 is Add. The store list comes from the server, so the test waits for
        // its dialog to show.
        messages.getActionBar_2().getItem(2).getItemView().performClick();
        waitUntil("the store list", () -> ScreenText.of(messages).contains("[dialog]\nSelect Store\n"));
        AlertDialog stores = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Store", shadowOf(stores).getTitle().toString());
        List<String> names = new ArrayList<String>();
        for (CharSequence s : shadowOf(stores).getItems())
            names.add(s.toString());
        // The store is picked by its label, since its position depends on the list the server
        // returns.
        shadowOf(stores).clickOnItem(names.indexOf("Jane Doe Jayanagar, Jayanagar, Bangalore"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Compliments
        AlertDialog write = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send New Message to: Jane Doe Jayanagar", shadowOf(write).getTitle().toString());

        // Tapping the thumbnail asks whether to pick from the gallery; the positive button starts
        // an activity for a result.
        write.findViewById(R.id.messages_write_msg_thumbnail).performClick();
        AlertDialog gallery = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Choose Image From Gallery?", shadowOf(gallery).getMessage().toString());
        click(gallery, AlertDialog.BUTTON_POSITIVE);
        // Earlier starts may still be queued, so the loop skips them until it reaches the
        // GET_CONTENT request.
        Intent pick = shadowOf(messages).getNextStartedActivityForResult().intent;
        while (!Intent.ACTION_GET_CONTENT.equals(pick.getAction()))
            pick = shadowOf(messages).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        // An 800 by 600 PNG is written to the cache directory, and its file URI is handed back as
        // the picked image's data.
        File photo = new File(app.getCacheDir(), "gallery-photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(messages).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The text contains an en dash and a rupee sign, so the exact comparison with the stored
        // row checks that they survive encoding.
        String text = "Lovely service at the anniversary sale, Kurta – ₹500 " + System.nanoTime();
        ((EditText) write.findViewById(R.id.messages_write_msg_message_et)).setText(text);
        click(write, AlertDialog.BUTTON_POSITIVE);
        // The wait polls on the ASCII prefix so it ends once the row exists; the exact comparison
        // after it then reports any altered characters.
        waitUntil("the message stored", () -> last(server.table("messages")).getString("message").startsWith("Lovely service"));
        assertEquals(text, last(server.table("messages")).getString("message"));
        waitUntil("the message in the reloaded list", () -> shown(messages).contains(text));
        settle();
        JSONObject stored = last(server.table("messages"));
        assertEquals(text, stored.getString("message"));
        assertEquals("Compliments", stored.getString("subject"));
        // The chosen store's merchant_id is 103, and a new thread's subjectID equals its own id.
        assertEquals(103, stored.getInt("merchant_id"));
        assertEquals(stored.getInt("id"), stored.getInt("subjectID"));
        // Both images are stored under /uploads/ and named by the message id; a row with id 57,
        // for example, gets 57-image.jpeg and 57-thumbnail.jpeg.
        assertTrue(stored.getString("image_url").endsWith("/uploads/" + stored.getInt("id") + "-image.jpeg"));
        assertTrue(stored.getString("thumbnail_url").endsWith("/uploads/" + stored.getInt("id") + "-thumbnail.jpeg"));
        System.out.println(ScreenText.of(messages));
        // The new thread is the newest, so it heads the list as group 0.
        assertEquals(text, ((MessagesSectionItem) messages.getExpandableListView().getExpandableListAdapter().getGroup(0)).message);
        assertTrue(ScreenText.of(messages).contains("Sub: Compliments\nJane Doe Jayanagar Jayanagar\n" + text + "\n"));
    }

    /** Opens Messages the way the home screen's Messages button does. */
    private MessagesActivity openMessages() throws Exception {
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class, openFromHome("Messages")).setup().get();
        settle();
        return messages;
    }

    /** Waits until the screen's requests are done (the next page may start while the list is laid out). */
    private static void settle() throws Exception {
        finishBackgroundWork();
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the listed messages: each thread's first message, then its replies. */
    private static List<String> shown(MessagesActivity messages) {
        // A null adapter, before the first load, yields an empty list. Rows of any other item type
        // are skipped.
        List<String> shown = new ArrayList<String>();
        ExpandableListAdapter adapter = messages.getExpandableListView().getExpandableListAdapter();
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            if (adapter.getGroup(g) instanceof MessagesSectionItem)
                shown.add(((MessagesSectionItem) adapter.getGroup(g)).message);
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (adapter.getChild(g, c) instanceof MessagesItemItem)
                    shown.add(((MessagesItemItem) adapter.getChild(g, c)).message);
        }
        return shown;
    }

    /**
     * Returns the index of the group whose first message equals first's message text; throws an
     * AssertionError naming the thread when the list does not show it.
     */
    private static int groupOf(MessagesActivity messages, JSONObject first) throws Exception {
        ExpandableListAdapter adapter = messages.getExpandableListView().getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            if (((MessagesSectionItem) adapter.getGroup(g)).message.equals(first.getString("message")))
                return g;
        throw new AssertionError("thread not shown: " + first);
    }

    /**
     * Returns the group item for the thread that first started, located through groupOf.
     */
    private static MessagesSectionItem section(MessagesActivity messages, JSONObject first) throws Exception {
        return (MessagesSectionItem) messages.getExpandableListView().getExpandableListAdapter().getGroup(groupOf(messages, first));
    }

    /**
     * Returns the final row of the array, which the tests read as the row their last request
     * added.
     */
    private static JSONObject last(JSONArray rows) throws Exception {
        return rows.getJSONObject(rows.length() - 1);
    }

    /**
     * Finds the user's server id by matching facebook_userid in the users table against the id in
     * AppPreferences. Messages refer to their user by this id in orderby_user.
     */
    private int userId() throws Exception {
        JSONArray users = server.table("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).optString("facebook_userid").equals(AppPreferences.getInstance().getPreferences().facebookID))
                return users.getJSONObject(i).getInt("id");
        throw new AssertionError("no user");
    }

    /** A message the way the stores' side posts it to the server: 98 from the store, 99 from the user. */
    private JSONObject post(int merchantId, String subject, String message, int senderType, int subjectID) throws Exception {
        // Subject and message are URL-encoded, so Business Hours becomes Business+Hours. subjectID
        // is sent only when positive, so 0 starts a thread. A store's message (98) carries
        // user_name Store.
        String q = "facebook_userid=" + AppPreferences.getInstance().getPreferences().facebookID + "&merchant_id=" + merchantId
                + "&sender_type=" + senderType + "&message_type=94&subject=" + URLEncoder.encode(subject, "UTF-8")
                + "&message=" + URLEncoder.encode(message, "UTF-8") + (subjectID > 0 ? "&subjectID=" + subjectID : "")
                + (senderType == 98 ? "&user_name=Store" : "");
        // The response's data object is the stored row, including its id, which callers pass back
        // as a later subjectID.
        try (InputStream in = new URL(server.baseUrl() + "/user/messages/addMessage.json?" + q).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("data");
        }
    }
}
