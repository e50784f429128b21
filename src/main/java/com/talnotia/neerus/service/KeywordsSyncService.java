/*
 * Runs on the IntentService worker thread to bring the local keyword table up to date. When a
 * keyword id has been saved, it asks the server for keywords after that id and modification time,
 * inserts each one through the content provider, and moves the saved markers forward. When no id
 * is saved, it only queries the provider, which opens the database and, on first creation, starts
 * the full keyword download in KeywordDatabase. Exceptions in either branch are caught and the run
 * ends without further action.
 */
package com.talnotia.neerus.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.provider.KeywordProviderConstants;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the keywords newer than the last saved keyword and inserts them through the
 * keyword provider.
 */
public class KeywordsSyncService extends IntentService {
    private static final String DEBUG_TAG = "KeywordsSyncService";

    public KeywordsSyncService() {
        super("KeywordsSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /* Fetch latest keywords */
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        // Zero or less selects the first-load branch at the bottom instead of the incremental
        // fetch.
        int lastKeyID = prefs.lastSavedKeywordID;
        String lastModifiedTime = prefs.lastModifiedKeywordTime;
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("id", Integer.toString(lastKeyID)));
        nameValuePairs.add(new BasicNameValuePair("modified", lastModifiedTime));
        // Produces a form-encoded string such as id=120&modified=..., where modified is the
        // server's earlier 'message' value.
        String paramStr = URLEncodedUtils.format(nameValuePairs, "UTF-8");
        String requestURL = AppConstant.baseURL + "/keywords/getKeywords.json?" + paramStr;

        if (lastKeyID > 0) {
            try {
                // Check if there is connectivity
                ConnectivityManager connMgr = (ConnectivityManager) 
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                // With no connected network nothing is fetched and the saved markers stay as they
                // were.
                if (networkInfo != null && networkInfo.isConnected()) {
                    String keywordsResult = NetworkHandler.getInstance().getData(this, requestURL);
                    JSONObject result = new JSONObject(keywordsResult);
                    JSONArray dataArray = result.getJSONArray("data");
                    // Stored before any insert, so the new marker is set even if some rows fail to
                    // insert.
                    prefs.lastModifiedKeywordTime = result.optString("message", null);
                    ContentResolver cr = getContentResolver();
                    ContentValues mNewValues;
                    for (int index = 0 ; index < dataArray.length(); index++) {
                        JSONObject tagObject = dataArray.getJSONObject(index);
                        mNewValues = new ContentValues();
                        // Only id, name and type are set; the parent and standard id columns get
                        // no value from this path.
                        mNewValues.put(KeywordProviderConstants.KEYWORD_ID, tagObject.getString("id"));
                        mNewValues.put(KeywordProviderConstants.KEYWORD_NAME, tagObject.getString("name"));
                        mNewValues.put(KeywordProviderConstants.KEYWORD_TYPE, tagObject.getString("type"));
                        // Each insert has its own catch, so a failing row does not stop the rows
                        // after it.
                        try {
                            Uri m = cr.insert(KeywordProviderConstants.CONTENT_URI, mNewValues);
                            if (m != null) {
                                // The marker follows array order, so it ends at the id of the last
                                // row whose insert returned a URI.
                                prefs.lastSavedKeywordID = tagObject.getInt("id");
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Called once after the loop with the in-memory markers updated above.
                    AppPreferences.getInstance().saveLastKeywordID();
                }
            } catch (Exception e) { }
        } else {
            // Querying the provider opens its database, which loads the keywords when first created
            ContentResolver cr = getContentResolver();
            Cursor c = null;
            try {
                // The selection only has to form a valid query; what matters is that the provider
                // opens its database, and the cursor is closed unread.
                c = cr.query(KeywordProviderConstants.CONTENT_URI, 
                        null, 
                        KeywordProviderConstants.KEYWORD_NAME + " = ? AND " + 
                        KeywordProviderConstants.KEYWORD_TYPE + " = ?", 
                        new String[]{"test", "3"}, 
                        null);
            } catch (Exception e) {
            }
            if (c != null) {
                c.close();
            }
        }
    }
}
