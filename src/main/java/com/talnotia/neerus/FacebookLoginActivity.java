package com.talnotia.neerus;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.facebook.Session;

import java.util.Arrays;
import java.util.List;

/**
 * Signs the user in to Facebook for SettingsActivity, or out when started with the boolean extra
 * "com.talnotia.neerus.ui.SettingsActivity.logout". Login opens the active session with the read
 * permissions and shows FacebookSelectionFragment, which posts the profile; "Continue" closes.
 * Logout closes the session and clears the cached token at once. The caller reads the outcome from
 * the token cache; the result code is RESULT_OK when the session is open after login, or after a
 * logout, and RESULT_CANCELED otherwise.
 */
public class FacebookLoginActivity extends FragmentActivity {

    private static final String EXTRA_LOGOUT = "com.talnotia.neerus.ui.SettingsActivity.logout";

    /** The profile, plus the e-mail and birthday that FacebookSelectionFragment posts. */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("basic_info", "email", "user_birthday");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = Session.getActiveSession();
        if (getIntent().getBooleanExtra(EXTRA_LOGOUT, false)) {
            if (session == null) {
                session = new Session(this);
                Session.setActiveSession(session);
            }
            session.closeAndClearTokenInformation();
            setResult(RESULT_OK);
            finish();
            return;
        }

        // The session is opened before the fragment is created, so the fragment finds it open and
        // requests the profile once.
        if (session == null || session.isClosed()) {
            session = new Session(this);
            Session.setActiveSession(session);
        }
        if (!session.isOpened()) {
            session.openForRead(new Session.OpenRequest(this).setPermissions(READ_PERMISSIONS));
        }
        setResult(session.isOpened() ? RESULT_OK : RESULT_CANCELED);
        setContentView(R.layout.facebook_main);
    }

    /** android:onClick of facebook_continue_to_setting_btn in facebook_selection. */
    public void onClickContinueButton(View v) {
        Session session = Session.getActiveSession();
        setResult(session != null && session.isOpened() ? RESULT_OK : RESULT_CANCELED);
        finish();
    }
}
