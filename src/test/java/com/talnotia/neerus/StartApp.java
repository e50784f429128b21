package com.talnotia.neerus;

import com.talnotia.neerus.ui.UserHomeActivity;

import org.junit.Test;

/**
 * The README's start command (left out of the test run; -Dtest=StartApp runs it): starts the stand-in
 * server, launches the app's launcher screen in Robolectric and prints what it shows once the start
 * (registration, server settings, chain stores) is done.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        UserHomeActivity home = homeScreen();
        System.out.println("Neerus is running against the stand-in server at " + server.baseUrl() + "; the screen shows:\n");
        System.out.println(ScreenText.of(home));
    }
}
