/*
 * Posts the message it was started with as a tweet, then reports the share to the backend.
 * onResume tweets at once if "twitterPrefs" holds an access token; otherwise it opens
 * TwitterLoginActivity, and onActivityResult checks the preferences again before tweeting or
 * showing a failure. TweetTask runs updateStatus in the background, and on success
 * NotifyBackendTask posts postShareSendObj. Each ending is a dialog whose button closes the
 * activity. mProgressDialog holds whichever progress dialog is showing between those steps.
 */
package com.talnotia.neerus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.NetworkHandler;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

public class TwitterPostActivity extends Activity{

	private static final String DEBUG_TAG = "TwitterPostActivity";

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Both request codes lead to the same token check in onActivityResult; only
	 * TWITTER_LOGIN_ACTIVITY_CODE is passed to startActivityForResult here.
	 */
	private static final int LOGIN_ACTIVITY_CODE = 200;
	private static final int TWITTER_LOGIN_ACTIVITY_CODE = 400;

	private SharedPreferences mPrefs;
	private Twitter mTwitter;
	private ProgressDialog mProgressDialog = null;

	private String message = null;
	/**
	 * Stays null when the extra is missing, empty or not valid JSON.
	 */
	private JSONObject postShareSendObj = null;
	/**
	 * The first resume without credentials starts the login. From then on onActivityResult alone
	 * tweets or reports the failed login, so the resume that follows it does nothing.
	 */
	private boolean waitingForLogin = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		message = intent.getStringExtra("com.talnotia.neerus.TwitterPostActivity.message");

		try{
			String str = intent.getStringExtra("com.talnotia.neerus.TwitterPostActivity.postShareSendObj");
			// A null or empty string skips parsing, and a parse error is swallowed, so
			// postShareSendObj keeps its null value.
			if((str != null)&&(str.length() > 0)){
				postShareSendObj = new JSONObject(str);
			}
		}catch(Exception e){
		}

		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	@Override
	public void onResume(){
		super.onResume();
		if(waitingForLogin) return;
		mPrefs = getSharedPreferences("twitterPrefs", 0);
		// Both the token and the secret keys must be present before the stored login is used.
		if(mPrefs.contains("pref_key_twitter_access_token") && mPrefs.contains("pref_key_twitter_access_token_secret")){
			String token = mPrefs.getString("pref_key_twitter_access_token", null);
			String secret = mPrefs.getString("pref_key_twitter_access_token_secret", null);
			if((token == null) || (secret == null)){
				// Do nothing
			}else{
				// we have all the info. Now we can tweet ! 
				AccessToken at = new AccessToken(token, secret);
				mTwitter.setOAuthAccessToken(at);		
				tweet(message);
			}		
		}else{
			if(waitingForLogin == false){ 
				waitingForLogin = true;
				Intent twitterIntent = new Intent(getApplicationContext(), TwitterLoginActivity.class);
				startActivityForResult(twitterIntent, TWITTER_LOGIN_ACTIVITY_CODE);
			}else{
				showDialogMessage("Login failed", null);
			}
		}	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == LOGIN_ACTIVITY_CODE){
			mPrefs = getSharedPreferences("twitterPrefs", 0);
			String token = mPrefs.getString("pref_key_twitter_access_token", null);
			String secret = mPrefs.getString("pref_key_twitter_access_token_secret", null);
			if((token == null) || (secret == null)){
				showDialogMessage("FAIL", "Login failed"); 
			}else{
				// we have all the info. Now we can tweet ! 
				AccessToken at = new AccessToken(token, secret);
				mTwitter.setOAuthAccessToken(at);		
				tweet(message);
			}	
		}else if(requestCode == TWITTER_LOGIN_ACTIVITY_CODE){
			mPrefs = getSharedPreferences("twitterPrefs", 0);
			String token = mPrefs.getString("pref_key_twitter_access_token", null);
			String secret = mPrefs.getString("pref_key_twitter_access_token_secret", null);
			if((token == null) || (secret == null)){
				showDialogMessage("FAIL", "Login failed"); 
			}else{
				// we have all the info. Now we can tweet ! 
				AccessToken at = new AccessToken(token, secret);
				mTwitter.setOAuthAccessToken(at);		
				tweet(message);
			}	
		}else{
			showDialogMessage("FAIL", "Login failed"); 
		}
	}

	/**
	 * Tweet an update to the linked account.
	 * @param msgStr text of the tweet
	 */
	public void tweet(String msgStr) {    	 
		// updateStatus blocks the calling thread until Twitter answers, so TweetTask runs it off
		// the UI thread.
		showProgressDialog(this, "", "Tweeting ...", true);
		// The progress dialog is shown before the task starts and TweetTask dismisses it when the
		// call ends.
		new TweetTask().execute(msgStr);
	}

	/**
	 * Returns the TwitterException that updateStatus threw, or null once the tweet is posted.
	 */
	private class TweetTask extends AsyncTask<String, Void, TwitterException> {

		@Override
		protected TwitterException doInBackground(String... msgs) {
			try{
				mTwitter.updateStatus(msgs[0]);
				return null;
			}catch(TwitterException e){
				return e;
			}
		}

		@Override
		protected void onPostExecute(TwitterException e) {
			// The tweeting dialog closes first; on success a new progress dialog replaces it in
			// mProgressDialog for the backend call.
			dismissProgressDialog();
			if(e == null){
				String urlStr = AppConstant.baseURL + "/social_posts/updateSocialPostInfo.json" ;
				showProgressDialog(TwitterPostActivity.this, "", "Updating information ...", true);

				new NotifyBackendTask().execute(urlStr);
			}else{
				showDialogMessage("ERROR", "Tweet failed: " + e.getLocalizedMessage()); 
			}
		}
	}

	private void showDialogMessage(String title, String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Every dialog built here ends the activity when its button is pressed.
				finish();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void showProgressDialog(Context c, String title, String msg, boolean cancelable){
		// The fourth argument makes the progress indeterminate; cancelability is then set from the
		// flag.
		mProgressDialog = ProgressDialog.show(c, title, msg, true);
		if(cancelable == true){
			mProgressDialog.setCancelable(true);
		}else{
			mProgressDialog.setCancelable(false);
		} 

	}

	protected void dismissProgressDialog(){
		// The null check covers a dismiss that runs before any dialog was shown.
		if (mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}


	private class NotifyBackendTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			String status = null;

			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {		

					// Adds a fixed RewardProgram field to the body. If postShareSendObj is null,
					// the NullPointerException is caught like any other error and status stays
					// null.
					postShareSendObj.putOpt("RewardProgram", "78");
					
					String buffer = NetworkHandler.getInstance().postData(TwitterPostActivity.this, 
							urls[0], 
							postShareSendObj, 
							NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);

					JSONObject jObj = new JSONObject(buffer);

					String statusStr = jObj.getString("code");

					// A "FAIL" code in any letter case leaves status null; otherwise the "data"
					// text is kept, or "" if that key is absent.
					if(statusStr.equalsIgnoreCase("FAIL") == false){
						status =  jObj.optString("data");
					}

				}

			} catch (Exception e) { 
			} 
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			dismissProgressDialog();
			// Both branches report success because the tweet is already posted; the backend result
			// only adds extra text.
			if((status != null)&&(status.length() > 0)){
				showDialogMessage("SUCCESS", "Tweeted successfully"+ "\n\n" + status); 
			}else{
				showDialogMessage("SUCCESS", "Tweeted successfully"); 
			} 
		}
	}

}
