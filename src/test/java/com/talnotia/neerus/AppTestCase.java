package com.talnotia.neerus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.talnotia.neerus.ui.SettingsActivity;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;

import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Runs the app under Robolectric against one stand-in server per sandbox, which the stored server URL
 * setting points at (twitter4j through its system properties).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static StandInServer server;
    protected Application app;

    @Before
    public void pointAtServer() {
        if (server == null) {
            server = StandInServer.start(0);
            for (Map.Entry<Object, Object> e : server.twitterProperties().entrySet())
                System.setProperty((String) e.getKey(), (String) e.getValue());
        }
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppConstant.PREF_KEY_SERVER_BASE_URL, server.baseUrl()).commit();
        AppPreferences.getInstance().init(app);
        AppConstant.baseURL = server.baseUrl() + "/user";
    }

    /**
     * Logs in as the Facebook stand-in's user the way a person does: Settings' login row, the login
     * screen, back to Settings with its result. Returns the Settings screen.
     */
    protected SettingsActivity logIn() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference login = settings.findPreference("pref_key_login_with_facebook");
        login.getOnPreferenceClickListener().onPreferenceClick(login);
        Intent loginIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Robolectric.buildActivity(FacebookLoginActivity.class, loginIntent).setup();
        waitUntil("the user saved", () -> AppPreferences.getInstance().getPreferences().facebookID != null
                && server.table("users").toString().contains(AppPreferences.getInstance().getPreferences().facebookID));
        shadowOf(settings).receiveResult(loginIntent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Runs the main looper until the condition holds, while background work goes on; fails after 15 s. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call()))
                return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
