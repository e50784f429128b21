/*
 * Robolectric tests of the tabbed screen that a tap on the home screen's background picture opens.
 * openTabs builds UserTabActivity from the intent that tap produced. tabScreen selects a tab and
 * builds the activity named in that tab's content intent, as the tab host would. Each row of TABS
 * gives, for the tab with the same index, the expected tag, indicator label, activity class,
 * action bar title and the address the Web item opens, and both tests walk the rows in order.
 */
package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.R;
import com.talnotia.neerus.ScreenText;

import greendroid.app.GDActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

public class UserTabActivityTest extends AppTestCase {

    /**
     * Tags and labels do not name the same thing, e.g. stores_tab is labelled Products, so the
     * values are matched by index, not by name.
     */
    private static final String[][] TABS = {
            { "stores_tab", "Products", ProductsActivity.class.getName(), "World of Lumara", "http://www.shop.example" },
            { "products_tab", "Lumara Emporio", EmporioActivity.class.getName(), "Lumara's Emporio", "http://www.store.example" },
            { "updates_tab", "Social", LocoboardActivity.class.getName(), "Facebook Updates", "http://www.shop.example" },
            { "messages_tab", "Stores", MerchantsActivity.class.getName(), "Lumara's Stores", "http://www.store.example" } };

    /** Home, then a tap on its background picture. */
    private TabHost openTabs() throws Exception {
        UserHomeActivity home = homeScreen();
        home.findViewById(R.id.user_home).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(UserTabActivity.class, intent).setup().get().getTabHost();
    }

    /** The screen that the tab's intent starts, the way the tab host starts it. */
    private Activity tabScreen(TabHost host, int tab) throws Exception {
        host.setCurrentTab(tab);
        // The spec's content intent must name the class in the row before it is used to build that
        // activity.
        Intent content = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
        assertEquals(TABS[tab][2], content.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(TABS[tab][2]).asSubclass(Activity.class), content).setup().get();
    }

    @Test
    public void switchTabsOpensEachScreenWithItsTitle() throws Exception {
        TabHost host = openTabs();
        for (int i = 0; i < TABS.length; i++) {
            Activity screen = tabScreen(host, i);
            ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getCurrentTabSpec());
            assertEquals(TABS[i][0], host.getCurrentTabTag());
            assertEquals(TABS[i][1], ((TextView) spec.getIndicatorAsView()).getText().toString());
            assertEquals(TABS[i][3], screen.getIntent().getStringExtra(GDActivity.GD_ACTION_BAR_TITLE));
            // Each screen's text begins with its title followed by its two action bar items, Share
            // and Web.
            assertTrue(ScreenText.of(screen), ScreenText.of(screen).startsWith(TABS[i][3] + "\nShare\nWeb\n"));
        }
    }

    @Test
    public void inviteFriendsAndTheEstoreWebsiteFromEachScreensActionBar() throws Exception {
        TabHost host = openTabs();
        for (int i = 0; i < TABS.length; i++) {
            GDActivity screen = (GDActivity) tabScreen(host, i);
            // Item 0 on each tab screen opens the invite choices; the wait ends once the last
            // choice, Email, is listed.
            screen.getActionBar_2().getItem(0).getItemView().performClick();
            waitUntil("the invite choices", () -> ScreenText.of(screen).contains("Email"));
            String invite = ScreenText.of(screen);
            assertTrue(invite, invite.contains("[dialog]\nInvite Your Friends\nFacebook\nTwitter\nWhatsApp\nSMS\nEmail\n[Cancel]"));
            // Choice 3 is SMS, which starts an sms: intent with the invite text in sms_body.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            Intent sms = shadowOf(screen).getNextStartedActivity();
            assertEquals("sms:", sms.getDataString());
            assertTrue(sms.getStringExtra("sms_body").contains("app? Download it today to browse through the world of"));

            // Item 1 opens the row's web address through ACTION_VIEW.
            screen.getActionBar_2().getItem(1).getItemView().performClick();
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
            assertEquals(TABS[i][4], web.getDataString());
        }
    }
}
