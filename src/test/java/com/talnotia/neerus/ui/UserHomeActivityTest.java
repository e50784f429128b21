package com.talnotia.neerus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.talnotia.neerus.AppTestCase;
import com.talnotia.neerus.ScreenText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UserHomeActivityTest extends AppTestCase {

    @Test
    public void startRegistersAndShowsHome() throws Exception {
        ActivityController<UserHomeActivity> controller = Robolectric.buildActivity(UserHomeActivity.class).setup();
        UserHomeActivity home = controller.get();
        waitUntil("registered", () -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_key_registered", false));
        waitUntil("chain stores", () -> ScreenText.of(home).contains("Hi, Guest"));
        System.out.println(ScreenText.of(home));
        assertEquals(1, server.table("installations").length());
    }

    @Test
    public void loggedInHomeGreetsTheUser() throws Exception {
        logIn();
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        waitUntil("greeting", () -> ScreenText.of(home).contains("Hi, Maya"));
        System.out.println(ScreenText.of(home));
    }
}
