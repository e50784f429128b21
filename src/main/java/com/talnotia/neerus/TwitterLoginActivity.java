/*
 * Signs the user into Twitter through OAuth and tells the caller whether Twitter sharing is now
 * enabled. A login click either reuses an access token stored in the "twitterPrefs" preferences,
 * or starts the browser flow. In that flow, RequestTokenTask fetches a request token and shows its
 * sign-in page in a WebView. When an intent carrying the callback URI reaches onNewIntent,
 * AuthoriseTask trades the verifier for an access token and reads the account. saveAccessToken
 * then stores the result and, if a cached Facebook session is open, sends it to the backend and
 * into AppPreferences. mReqToken must be set by RequestTokenTask before AuthoriseTask runs, and
 * onClickContinueButton hands resultStatus back.
 */
package com.talnotia.neerus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterLoginActivity extends Activity {

	private static final String DEBUG_TAG = "TwitterLoginActivity";

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Passed with the request-token call so Twitter redirects here after sign-in;
	 * dealWithTwitterResponse accepts only intents whose URI starts with this string.
	 */
	private static final String CALLBACK_URL =  "twitter-login-android:///";

	private SharedPreferences mPrefs;
	private Twitter mTwitter;
	/**
	 * Written on a background thread by RequestTokenTask and read later by AuthoriseTask, because
	 * the verifier can only be traded against this same request token.
	 */
	private RequestToken mReqToken;

	private Button mLoginButton; 
	private Button mTweetButton;
	/**
	 * Stays "disabled" until a stored or new login succeeds, then becomes "enabled";
	 * onClickContinueButton returns it as is.
	 */
	private String resultStatus = "disabled";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		// Mode 0 is MODE_PRIVATE; TwitterPostActivity reads tokens from the same file name, so the
		// keys used here must match there.
		mPrefs = getSharedPreferences("twitterPrefs", 0);
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		mLoginButton = (Button) findViewById(R.id.twitter_login_button);
	}

	public void onClickLoginButton(View v){
		// Only the token key is checked; the secret and screen name are read later without a
		// presence test.
		if(mPrefs.contains("pref_key_twitter_access_token")){
			loginAuthorisedUser();
		}else{
			loginNewUser();	
		}
	}

	public void onClickContinueButton(View v){
		Intent resultData = new Intent();
		// The caller reads this extra key to learn the result.
		resultData.putExtra("com.talnotia.neerus.TwitterLoginActivity.result", resultStatus);
		setResult(RESULT_OK, resultData);
		finish();
	}

	public void buttonTweet(View v) {
		tweetMessage();
	}

	private void loginNewUser(){
		// getOAuthRequestToken is a network call, so RequestTokenTask makes it off the UI thread
		// and then shows the sign-in page.
		new RequestTokenTask().execute();
	}

	/**
	 * Returns the TwitterException that getOAuthRequestToken threw, or null once the token is kept.
	 */
	private class RequestTokenTask extends AsyncTask<Void, Void, TwitterException> {

		@Override
		protected TwitterException doInBackground(Void... params) {
			try{
				mReqToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
				return null;
			}catch(TwitterException e){
				return e;
			}
		}

		@Override
		protected void onPostExecute(TwitterException e) {
			if(e == null){
				// The WebView is built in code and replaces the whole layout, so the welcome views
				// are gone until AuthoriseTask sets the layout again.
				WebView twitterSite = new WebView(TwitterLoginActivity.this);	 
				twitterSite.requestFocus(View.FOCUS_DOWN);
				// Gives the WebView focus on each press and release if it lacks it; returning
				// false leaves the touch to the WebView's own handling.
				twitterSite.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
						}
						return false;
					}
				});
				twitterSite.loadUrl(mReqToken.getAuthenticationURL());
				setContentView(twitterSite);
			}else{
				Toast.makeText(TwitterLoginActivity.this, "Twitter Login error, try again later", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void loginAuthorisedUser(){
		// getString falls back to null for any key that is missing.
		String token = mPrefs.getString("pref_key_twitter_access_token", null);
		String secret = mPrefs.getString("pref_key_twitter_access_token_secret", null);
		String screenName = mPrefs.getString("pref_key_twitter_screen_name",	null);

		AccessToken at = new AccessToken(token, secret);
		mTwitter.setOAuthAccessToken(at);

		TextView welcome = (TextView)findViewById(R.id.twitter_login_welcome);
		welcome.setText(getResources().getString(R.string.twitter_login_welcome));
		TextView name = (TextView)findViewById(R.id.twitter_login_name);
		name.setText(screenName);
		// Marks sharing enabled from the stored values alone, with no network call to Twitter.
		resultStatus = "enabled";
	}

	@Override
	protected void onNewIntent (Intent intent){
		super.onNewIntent(intent);
		this.dealWithTwitterResponse(intent);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	private void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			authoriseNewUser(oauthVerifier);
		}
	}

	private void authoriseNewUser(String oauthVerifier){
		// Trading the token and reading the account are network calls, so AuthoriseTask makes them
		// off the UI thread.
		new AuthoriseTask().execute(oauthVerifier);
	}

	/**
	 * Returns the TwitterException that a Twitter call threw, or null once the account is read.
	 */
	private class AuthoriseTask extends AsyncTask<String, Void, TwitterException> {

		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask runs the second after the
		 * first returns, so the values are in place.
		 */
		private AccessToken at;
		private String screenName;
		private String userid;

		@Override
		protected TwitterException doInBackground(String... oauthVerifier) {
			try {
				at = mTwitter.getOAuthAccessToken(mReqToken, oauthVerifier[0]);
				// Must come before getScreenName and getId, since those calls are answered for the
				// account the access token belongs to.
				mTwitter.setOAuthAccessToken(at);
				screenName = mTwitter.getScreenName();
				// The numeric id is stored as decimal text, e.g. 12345 becomes "12345".
				userid = Long.toString(mTwitter.getId());
				return null;
			} catch (TwitterException e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(TwitterException e) {
			if (e == null) {
				saveAccessToken(at, screenName, userid);
				// Restores the layout the WebView replaced; the findViewById lookups below need
				// it.
				setContentView(R.layout.twitter_login);
				TextView welcome = (TextView)findViewById(R.id.twitter_login_welcome);
				welcome.setText(getResources().getString(R.string.twitter_login_welcome));
				TextView name = (TextView)findViewById(R.id.twitter_login_name);
				name.setText(screenName);
				resultStatus = "enabled";
			} else {
				Toast.makeText(TwitterLoginActivity.this, "Twitter auth error x01, try again later", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void enableTweetButton() {
		mLoginButton.setEnabled(false);
		mTweetButton.setEnabled(true);
	}

	private void tweetMessage() {
		String msgStr = "Testing - Tweeting for twitter4j client";
		try{    	
			mTwitter.updateStatus(msgStr);
			Toast.makeText(this, "Tweet Successful!", Toast.LENGTH_SHORT).show();
		}catch(TwitterException e){
			Toast.makeText(this, "Tweet error, try again later", Toast.LENGTH_SHORT).show();
		}
	}

	private void saveAccessToken(AccessToken at, String screenName, String userid){
		String token = at.getToken();
		String secret = at.getTokenSecret();
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("pref_key_twitter_access_token", token);
		editor.putString("pref_key_twitter_access_token_secret", secret);
		editor.putString("pref_key_twitter_screen_name", screenName);
		editor.putString("pref_key_twitter_user_id", userid);
		// commit writes synchronously, so the keys are on disk before the Facebook step and before
		// the caller reads them.
		editor.commit();

		// Without an open cached Facebook session, only the local twitterPrefs are written; the
		// backend and AppPreferences stay unchanged.
		final Session session = Session.openActiveSessionFromCache(getApplicationContext());
		if((session != null) && session.isOpened()){
			
			// Copied into finals so the anonymous callback can capture them.
			final String twitterUserID = userid;
			final String twitterToken = token;
			final String twitterSecret = secret;
			final String twitterScreenName = screenName;
			
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback(){
				@Override
				public void onCompleted(GraphUser user, Response response) {

					// Skips the update if the active Facebook session changed while the request
					// was in flight.
					if (session == Session.getActiveSession()) {
						if (user != null) {
							try{
								JSONObject jObj = new JSONObject();
								jObj.putOpt("facebook_userid", user.getId());
								jObj.putOpt("facebook_token", session.getAccessToken());
								jObj.putOpt("twitter_userid", twitterUserID); 
								jObj.putOpt("token_key", twitterToken); 
								jObj.putOpt("token_secret", twitterSecret);
								jObj.putOpt("twitter_username", twitterScreenName); 
								 
								String urlStr = AppConstant.baseURL + "/user_settings/editTwitterSettings.json" ;
								// The body goes as JSON text; AddTwitterAccountTask parses it back
								// into an object.
								new AddTwitterAccountTask().execute(urlStr, jObj.toString()); 
								
								// save twitter id to app prefs
								AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
								prefs.twitterID = twitterUserID;
								prefs.twitterScreenname = twitterScreenName;
								prefs.twitterTokenKey = twitterToken;
								prefs.twitterTokenSecret = twitterSecret;
								AppPreferences.getInstance().saveUserCredentials();
								
								// save prefs with sharedPref
								PreferenceManager.getDefaultSharedPreferences(TwitterLoginActivity.this).edit()
								.putBoolean("pref_key_share_with_twitter", true).commit();
								prefs.twitterSharing = true;
							}catch (Exception e) { 
							}
						}
					}
				}
			});
			Request.executeBatchAsync(request);
		}
	}

	/**
	 * Posts the Twitter account to the backend and builds a status string, which onPostExecute
	 * does not use.
	 */
	private class AddTwitterAccountTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... urls) {
			String status;
			try{

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {		

					// urls[0] is the endpoint and urls[1] the JSON body text.
					JSONObject sendObj = new JSONObject(urls[1]);

					String buffer = NetworkHandler.getInstance().postData(TwitterLoginActivity.this, 
							urls[0], 
							sendObj, 
							NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);

					JSONObject jObj;

					jObj = new JSONObject(buffer);
					// For example, {"code":"OK","message":"saved"} gives "OK - saved"; a missing
					// key throws, and the catch below turns the exception message into the status.
					status = new StringBuilder().append(jObj.getString("code")).append(" - ").append(jObj.getString("message")).toString();
				}else{
					status = "Error: Network Unavailable";
				}

			}catch(Exception e){
				status = e.getLocalizedMessage();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) { 
		} 
	}
}
