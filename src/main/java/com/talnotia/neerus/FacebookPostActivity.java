/*
 * Builds the Graph request from the launch extras once in onCreate, then post() works through a
 * chain: it takes the active or cached session and starts FacebookLoginActivity if the session
 * isn't open, starts FacebookAuthActivity if publishing isn't allowed, and otherwise sends me/feed
 * asynchronously. Each screen's result comes back through onActivityResult, which calls post()
 * again, so the chain re-checks the session rather than trusting the result code. The loginTried
 * and authTried flags let each screen be tried at most once. The static current field lets the
 * Graph callback and the backend task reach whichever instance is alive when they complete.
 */
package com.talnotia.neerus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.NetworkHandler;

import org.json.JSONObject;

/**
 * Posts to the user's Facebook wall (me/feed) what the extras "com.talnotia.neerus.FacebookPostActivity.*"
 * hold: a share (name, caption, description, link, picture) or, when "place" is given, a check-in
 * (place, placeDescription as the message, link, picture). Empty values are left out. Without an
 * open session it first runs FacebookLoginActivity, without "publish_actions" FacebookAuthActivity.
 * After the post, the optional "postShareSendObj" JSON is reported to the backend, as
 * TwitterPostActivity does for tweets. Every outcome ends in a dialog whose button finishes.
 */
public class FacebookPostActivity extends Activity {

    private static final String EXTRA_PREFIX = "com.talnotia.neerus.FacebookPostActivity.";
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static final int LOGIN_ACTIVITY_CODE = 100;
    private static final int AUTH_ACTIVITY_CODE = 300;

    /**
     * Filled only in onCreate and sent unchanged by every post() attempt.
     */
    private final Bundle postParams = new Bundle();
    private JSONObject postShareSendObj = null;
    /**
     * Once set, a second failed check in post() shows a failure dialog instead of relaunching the
     * same screen.
     */
    private boolean loginTried = false;
    private boolean authTried = false;
    // The instance on screen; a recreated activity takes over the reply to an earlier request.
    private static FacebookPostActivity current = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // hasExtra decides, so a place extra present even with an empty value switches to the
        // check-in form, and name, caption and description are then never read.
        if (intent.hasExtra(EXTRA_PREFIX + "place")) {
            putParam("place", intent.getStringExtra(EXTRA_PREFIX + "place"));
            putParam("message", intent.getStringExtra(EXTRA_PREFIX + "placeDescription"));
        } else {
            putParam("name", intent.getStringExtra(EXTRA_PREFIX + "name"));
            putParam("caption", intent.getStringExtra(EXTRA_PREFIX + "caption"));
            putParam("description", intent.getStringExtra(EXTRA_PREFIX + "description"));
        }
        putParam("link", intent.getStringExtra(EXTRA_PREFIX + "link"));
        putParam("picture", intent.getStringExtra(EXTRA_PREFIX + "picture"));

        // Malformed JSON is swallowed and leaves postShareSendObj null, so a successful post ends
        // with the plain success dialog and no backend report.
        try {
            String str = intent.getStringExtra(EXTRA_PREFIX + "postShareSendObj");
            if (str != null && str.length() > 0) {
                postShareSendObj = new JSONObject(str);
            }
        } catch (Exception e) {
        }

        current = this;
        // A recreated activity is already waiting for a result or a reply.
        if (savedInstanceState == null) {
            post();
        }
    }

    private void putParam(String key, String value) {
        // An empty caption, for example, adds no caption key at all rather than an empty one.
        if (value != null && value.length() > 0) {
            postParams.putString(key, value);
        }
    }

    private void post() {
        Session session = Session.getActiveSession();
        if (session == null || !session.isOpened()) {
            // Falls back to a token saved by an earlier login, which avoids showing the login
            // screen again.
            session = Session.openActiveSessionFromCache(getApplicationContext());
        }
        if (session == null || !session.isOpened()) {
            if (!loginTried) {
                loginTried = true;
                startActivityForResult(new Intent(getApplicationContext(), FacebookLoginActivity.class),
                        LOGIN_ACTIVITY_CODE);
            } else {
                // Reached when login was already tried and the session is still not open, whatever
                // result the login screen returned.
                showDialogMessage("FAIL", "Login failed");
            }
            return;
        }
        if (!session.getPermissions().contains(PUBLISH_PERMISSION)) {
            if (!authTried) {
                authTried = true;
                startActivityForResult(new Intent(getApplicationContext(), FacebookAuthActivity.class),
                        AUTH_ACTIVITY_CODE);
            } else {
                showDialogMessage("FAIL", "Facebook sharing is not authorised");
            }
            return;
        }

        new Request(session, "me/feed", postParams, HttpMethod.POST, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // Reads current instead of the enclosing instance, so a reply that arrives after
                // recreation goes to the new instance; if the activity is finishing or gone,
                // nothing is shown.
                FacebookPostActivity activity = current;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (response.getError() != null) {
                    activity.showDialogMessage("ERROR", "Post failed: " + response.getError().getErrorMessage());
                } else if (activity.postShareSendObj != null) {
                    // Created on the instance that will show the result, since the inner task
                    // reads that instance's postShareSendObj and context.
                    activity.new NotifyBackendTask().execute(AppConstant.baseURL + "/social_posts/updateSocialPostInfo.json");
                } else {
                    activity.showDialogMessage("SUCCESS", "Posted successfully");
                }
            }
        }).executeAsync();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked here; post() judges success by the session's state and
        // permissions.
        if (requestCode == LOGIN_ACTIVITY_CODE || requestCode == AUTH_ACTIVITY_CODE) {
            post();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only when still this instance, so an old instance destroyed after its
        // replacement's onCreate does not wipe the replacement's reference.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private void showDialogMessage(String title, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Not cancelable, so the Continue button is the only way the dialog closes and the
        // activity finishes.
        builder.setCancelable(false);
        builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * Reports the post to the backend. It returns the reply's "data" unless the code is "FAIL";
     * null when offline or on any error.
     */
    private class NotifyBackendTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String status = null;
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // When offline no request is made and status stays null.
                if (networkInfo != null && networkInfo.isConnected()) {
                    postShareSendObj.putOpt("RewardProgram", "78");
                    String buffer = NetworkHandler.getInstance().postData(FacebookPostActivity.this,
                            urls[0], postShareSendObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
                    JSONObject jObj = new JSONObject(buffer);
                    // A reply without "code", or one that isn't JSON, throws and is caught, giving
                    // null. For example, {"code":"OK","data":"Saved"} gives "Saved", while
                    // {"code":"fail"} gives null because the match ignores case.
                    if (!jObj.getString("code").equalsIgnoreCase("FAIL")) {
                        status = jObj.optString("data");
                    }
                }
            } catch (Exception e) {
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            // Uses the same lookup of the live instance as the Graph callback, for a task that
            // outlives a recreation.
            FacebookPostActivity activity = current;
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // The post is on the wall already, so both branches report success.
            if (status != null && status.length() > 0) {
                activity.showDialogMessage("SUCCESS", "Posted successfully" + "\n\n" + status);
            } else {
                activity.showDialogMessage("SUCCESS", "Posted successfully");
            }
        }
    }
}
