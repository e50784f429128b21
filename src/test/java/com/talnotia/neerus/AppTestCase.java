package com.talnotia.neerus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.talnotia.neerus.ui.PromotionPageActivity;
import com.talnotia.neerus.ui.SettingsActivity;
import com.talnotia.neerus.ui.UserHomeActivity;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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
        if (server == null)
            server = StandInServer.start(0);
        // each sandbox has its own server and twitter4j, which reads these when a test first uses it
        for (Map.Entry<Object, Object> e : server.twitterProperties().entrySet())
            System.setProperty((String) e.getKey(), (String) e.getValue());
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppConstant.PREF_KEY_SERVER_BASE_URL, server.baseUrl()).commit();
        AppPreferences.getInstance().init(app);
        AppConstant.baseURL = server.baseUrl() + "/user";
    }

    private static final AtomicInteger tasksRunning = new AtomicInteger();
    private static final ExecutorService taskThreads = Executors.newCachedThreadPool();

    /** AsyncTasks run on real threads, counted so that finishBackgroundWork() can wait for them. */
    @Before
    public void countBackgroundTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasksRunning.incrementAndGet();
            taskThreads.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasksRunning.decrementAndGet();
                }
            });
        });
    }

    /** Runs the main looper until no AsyncTask is running and nothing more is posted. */
    protected static void finishBackgroundWork() throws Exception {
        waitUntil("background tasks done", () -> tasksRunning.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** The Facebook stand-in's active session is a static that outlives each test's app: start with none. */
    @Before
    public void forgetFacebookSession() {
        com.facebook.Session.setActiveSession(null);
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

    /** The home screen once its start is done (server settings and chain stores loaded). */
    protected UserHomeActivity homeScreen() throws Exception {
        UserHomeActivity home = Robolectric.buildActivity(UserHomeActivity.class).setup().get();
        waitUntil("the home screen's start", () -> AppPreferences.getInstance().getPreferences().chainStores != null);
        return home;
    }

    /** Taps the home screen's button showing label; returns the intent the tap started. */
    protected Intent openFromHome(String label) throws Exception {
        UserHomeActivity home = homeScreen();
        textView(home.getWindow().getDecorView(), label).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The first shown TextView (or Button) under root whose text contains text; null if none. */
    protected static TextView textView(View root, String text) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) root).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The shown row of the list that contains text; null if none. */
    protected static View rowShowing(ViewGroup list, String text) {
        View v = textView(list, text);
        while (v != null && v.getParent() != list)
            v = (View) v.getParent();
        return v;
    }

    /**
     * After the home screen's start, offer 301's page as the offers list opens it, its Share button, then the
     * share dialog's row (0 Facebook, 1 Twitter): the intent that the row started.
     */
    protected Intent shareOffer(int row) throws Exception {
        homeScreen();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PromotionPageActivity.class);
        open.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Offer Details");
        open.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", 301);
        PromotionPageActivity page = Robolectric.buildActivity(PromotionPageActivity.class, open).setup().get();
        waitUntil("the Share button", () -> {
            shadowOf(page.getListView()).populateItems();
            return ScreenText.of(page).contains("[Share]");
        });
        page.findViewById(R.id.review_rate_share_share).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        return shadowOf(page).getNextStartedActivity();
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
