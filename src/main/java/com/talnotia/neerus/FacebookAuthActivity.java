/*
 * Resolves the session in two tries, the active one and then the cached token, and finishes at
 * once when it stays closed or already holds the permission. Otherwise the permission request
 * opens the SDK's own screen. Its result reaches the session only through onActivityResult, which
 * then fires the status callback that sets the result and finishes.
 */
package com.talnotia.neerus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Asks the open Facebook session for the "publish_actions" permission. It finishes with RESULT_OK
 * once the permission is granted, and with RESULT_CANCELED when no session is open or the
 * permission is not granted.
 */
public class FacebookAuthActivity extends Activity {

    private static final String PUBLISH_PERMISSION = "publish_actions";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            // A null or closed active session falls back to the stored token, so an earlier login
            // still gives an open session without showing any UI.
            session = Session.openActiveSessionFromCache(getApplicationContext());
        }
        if (session == null || !session.isOpened()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (session.getPermissions().contains(PUBLISH_PERMISSION)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, PUBLISH_PERMISSION)
                .setCallback(new Session.StatusCallback() {
                    @Override
                    public void call(Session session, SessionState state, Exception exception) {
                        // Removing the callback first keeps later state changes of the same
                        // session from calling setResult and finish a second time.
                        session.removeCallback(this);
                        boolean granted = session.isOpened() && session.getPermissions().contains(PUBLISH_PERMISSION);
                        setResult(granted ? RESULT_OK : RESULT_CANCELED);
                        finish();
                    }
                }));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
