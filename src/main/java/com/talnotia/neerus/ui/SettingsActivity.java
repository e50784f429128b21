/*
 * Runs the settings screen, which is built from an XML preference resource, and handles Facebook
 * login and logout, Facebook and Twitter sharing, push notifications, feedback mail, the legal
 * pages and a dialog for inviting friends. Clicks are handled by listeners set in onCreate.
 * Preference changes arrive through onSharedPreferenceChanged, which is registered only between
 * onResume and onPause. Many handlers start a login or auth activity, and onActivityResult then
 * writes the outcome to both the default SharedPreferences and the in-memory
 * AppPreferences.AppPrefs object in prefs. When launched with the onFinish extra, the screen
 * closes after each activity result; a logout also clears stored credentials and sends a sign-out
 * request in the background.
 */
package com.talnotia.neerus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.facebook.Session;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gcm.GCMRegistrar;
import com.talnotia.neerus.FacebookAuthActivity;
import com.talnotia.neerus.FacebookLoginActivity;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.TwitterLoginActivity;
import com.talnotia.neerus.TwitterPostActivity;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ShareItem;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;

/**
 * Registered as a SharedPreferences listener so that toggling a preference on screen triggers the
 * login, auth or notification flows below.
 */
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/** DEBUG STRING */
	private static final String DEBUG_TAG = "SettingsActivity";
	/** Login Activity Request Code */
	private static final int FACEBOOK_LOGIN_ACTIVITY_CODE = 100;
	/**
	 * Request codes tell onActivityResult which launched activity a result came from, so all of
	 * them must stay distinct.
	 */
	private static final int FACEBOOK_LOGOUT_ACTIVITY_CODE = 200;
	private static final int FACEBOOK_REAUTH_ACTIVITY_CODE = 300;
	private static final int TWITTER_LOGIN_ACTIVITY_CODE = 400;
	
	/** Dialog types */
    static final int DIALOG_REWARD_SETTINGS_ID = 6;
    /**
     * Dialog ids passed to showDialog and resolved in onCreateDialog; the reward id produces no
     * dialog there.
     */
    static final int DIALOG_SHARE_ID = 7;
	
	/**
	 * Kept so dismissProgressDialog can close the spinner before showResponseDialog shows its
	 * alert.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * In-memory copy of the login, sharing and notification state, taken from the AppPreferences
	 * singleton; handlers update it beside the disk values so both agree.
	 */
	private AppPreferences.AppPrefs prefs = null;

	/** Facebook Authentication */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");
	
	/**
	 * Status text that each handler overwrites to describe the latest login, sharing or
	 * notification outcome.
	 */
	private String returnMsg = "Settings updated ...";
	/**
	 * Read from the launching intent; when true, the activity finishes after any activity result,
	 * and also once Twitter sharing is enabled with tokens already stored.
	 */
	private boolean finishAfterResult = false;
	
	/**
	 * The deprecation warning is suppressed because addPreferencesFromResource belongs to the
	 * older PreferenceActivity API.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.user_preferences);
		setTitle("Settings");
		
		// On a restore the singleton is re-initialized every time. On a fresh start the existing
		// preferences are reused and initialized only when getPreferences returns null, so prefs
		// is non-null before any handler dereferences it.
		if (savedInstanceState != null) {
			// Re-initialize the singleton
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();
		} else {
			// Get backup of the settings first
			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {
				// Reinitialize the application preferences
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
			}
		}
		
		// Defaults to false, so a plain launch keeps the screen open after results.
		finishAfterResult = getIntent().getBooleanExtra("com.talnotia.neerus.ui.SettingsActivity.onFinish", false);
		
		// Reads the login flag from disk on each click. If it is false, the login activity starts.
		// If it is true, the cached session is reopened and the same activity starts with the
		// logout extra under the logout request code. Returning true marks the click as handled.
		Preference loginPref = (Preference) findPreference("pref_key_login_with_facebook");
		loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				boolean loggedIn = PreferenceManager
						.getDefaultSharedPreferences(SettingsActivity.this)
						.getBoolean("pref_key_login_with_facebook", false);
				if (!loggedIn) {
					returnMsg = "Logged in successfully ...";
					Intent intent = new Intent(getApplicationContext(),
							FacebookLoginActivity.class);
					startActivityForResult(intent, FACEBOOK_LOGIN_ACTIVITY_CODE);
				} else {
					returnMsg = "Logged out successfully ...";
					Session.openActiveSessionFromCache(getApplicationContext());
					Intent intent = new Intent(getApplicationContext(),
							FacebookLoginActivity.class);
					intent.putExtra(
							"com.talnotia.neerus.ui.SettingsActivity.logout",
							true);
					startActivityForResult(intent,
							FACEBOOK_LOGOUT_ACTIVITY_CODE);
				}
				return true;
			}
		});

		// The share dialog is a managed dialog: showDialog builds it once through onCreateDialog
		// and reuses it on later clicks.
		Preference sharePref = (Preference) findPreference("pref_key_share_with_friends");
		sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
			    showDialog(DIALOG_SHARE_ID);
				return true;
			}
		});
		
		Preference contactPref = (Preference) findPreference("pref_key_contact_us");
		contactPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The message/rfc822 type limits the chooser to mail-capable apps. The recipient
				// and subject are prefilled, and the body starts empty.
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] { "marketing@aurels.example" });
				intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback/Concerns");
				intent.putExtra(Intent.EXTRA_TEXT, "");

				// If no activity can take the intent, the exception is caught and a toast is shown
				// instead of crashing.
				try {
					startActivity(Intent.createChooser(intent,
							"Send Feedback/Concerns"));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(SettingsActivity.this,
							"There are no email clients installed.",
							Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		
		Preference privacyPref = (Preference) findPreference("pref_key_privacy_policy");
		privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the policy page in whatever app handles the URL; there is no catch here,
				// so a device without a handler would throw.
				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aurels.example/pages/Privacy-Policy/pgid-31915.aspx"));
		        startActivity(intent);
				return true;
			}
		});
		
		Preference termsPref = (Preference) findPreference("pref_key_terms_of_use");
		termsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Same pattern as the privacy page, for the terms page.
				Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.aurels.example/pages/Terms-and-Conditions/pgid-31894.aspx"));
		        startActivity(intent);
				return true;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Asks GCM to register this device if it has no registration yet. Registration finishes
	 * asynchronously outside this method.
	 */
	private void registerForNotification() {

		// checkDevice and checkManifest throw when the device or the manifest lacks GCM support.
		// Every exception is caught and only logged, so the toggle stays on even when registration
		// fails.
		try {
			// Check that the device supports GCM
			GCMRegistrar.checkDevice(this);

			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);

			// An empty registration id means the device is not registered, so register is called;
			// any other id is left as it is.
			if (regId.equals("")) {
				// Register with GCM using the sender id
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				// Device is already registered on GCM

				Log.v(DEBUG_TAG, "Already registered");

			}

		} catch (Exception e) {
			Log.v(DEBUG_TAG,
					"Device doesn't support GCM or error with registration");
		}
	}

	/**
	 * Mirror of registerForNotification: it unregisters only when a registration id exists and
	 * logs all failures without rethrowing.
	 */
	private void unregisterForNotification() {

		try {
			// Check that the device supports GCM
			GCMRegistrar.checkDevice(this);

			// Make sure the manifest was properly set
			GCMRegistrar.checkManifest(this);

			final String regId = GCMRegistrar.getRegistrationId(this);

			if (regId.equals("")) {
				Log.v(DEBUG_TAG, "Already unregistered");
			} else {
				// Try to unregister
				GCMRegistrar.unregister(this);
			}

		} catch (Exception e) {
			Log.v(DEBUG_TAG,
					"Device doesn't support GCM or error with registration");
		}
	}

	// This method syncs the settings in the memory with the ones on disk
	// NOTE: At present, the settings on disk take a higher precedence
	private void syncSettings() {
		
		// Sync Facebook Auth Info
		boolean facebookAuth = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean("pref_key_share_with_facebook",
						false);
		// A stored sharing flag is kept only if the cached Facebook session is open and holds the
		// publish permission; otherwise the flag is turned off on disk.
		if (facebookAuth) {	
			// See if session is open
			boolean status = checkFacebookAuth();
			if (!status) {
				// open session failed so disable facebook sharing
				PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("pref_key_share_with_facebook",	false).commit();
			}
		}
		
		// Sync Twitter Auth Info
		
		SharedPreferences mPrefs = getSharedPreferences("twitterPrefs", MODE_PRIVATE);
		// Twitter sharing survives only if both the access token and its secret are in the
		// twitterPrefs file; if either is missing, the flag is turned off.
		if (mPrefs.contains("pref_key_twitter_access_token") && mPrefs.contains("pref_key_twitter_access_token_secret")) {
			// Do nothing   
		}
		else {
			// Twitter auth failed so disable it
			PreferenceManager.getDefaultSharedPreferences(this).edit()
			.putBoolean("pref_key_share_with_twitter",	false).commit();
		}
	
	}
	
	/**
	 * Checks whether the cached Facebook session is open and has the publish permissions
	 */
	private boolean checkFacebookAuth() {

		// Stays false unless a cached session exists, is open, and grants every entry in
		// PERMISSIONS.
		boolean authorized = false;
		
		// openActiveSessionFromCache may return null when nothing is cached, which is why the null
		// check comes before isOpened.
		Session session = Session.openActiveSessionFromCache(getApplicationContext());
		if (session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			// For example, granted permissions [basic_info, publish_actions] give true, while
			// [basic_info] alone gives false.
			if (isSubsetOf(PERMISSIONS, permissions)) {
				authorized = true;
			}
		}
			
		return authorized;
	}
	
	/**
	 * Runs for each committed change while registered, including commits made inside this method.
	 * Writing a flag back to false here therefore calls this method again with that key, and that
	 * second call takes the disabled branch. Changes committed in onActivityResult land while the
	 * listener is unregistered, because onResume runs after the result, so they do not trigger it.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// prefs.loggedIn is set right away from the new value, and onActivityResult later
		// overwrites it with the real session state. True starts login; false reopens the cached
		// session and starts the logout flow.
		if (key.equals("pref_key_login_with_facebook")) {
			boolean val = sharedPreferences.getBoolean(key, false);
			prefs.loggedIn = val;
			if (val) {
				returnMsg = "Logged in successfully ...";
				Intent intent = new Intent(getApplicationContext(),
						FacebookLoginActivity.class);
				startActivityForResult(intent, FACEBOOK_LOGIN_ACTIVITY_CODE);
			} else {
				returnMsg = "Logged out successfully ...";
				Session.openActiveSessionFromCache(getApplicationContext());
				Intent intent = new Intent(getApplicationContext(),
						FacebookLoginActivity.class);
				intent.putExtra(
						"com.talnotia.neerus.ui.SettingsActivity.logout", true);
				startActivityForResult(intent, FACEBOOK_LOGOUT_ACTIVITY_CODE);
			}
		} else if (key.equals("pref_key_share_with_facebook")) {
			// Enabling Facebook sharing needs the login flag on disk. Without it, the flag is
			// reverted on disk and in memory, which calls back here with false.
			boolean val = sharedPreferences.getBoolean(key, false);
			prefs.facebookSharing = val;
			if (val) {
				returnMsg = "Facebook sharing enabled ...";
				
				// Check if user is logged in, else do not try to enable facebook sharing
				boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("pref_key_login_with_facebook", false);
				if (!loggedIn) {
					PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("pref_key_share_with_facebook",	false).commit();
					
					prefs.facebookSharing = false;
					returnMsg = "Facebook sharing disabled ...";
				}
				else {
					// With login present, FacebookAuthActivity asks for publish permission, and
					// onActivityResult keeps or clears the flag depending on the result and the
					// session.
					Intent intent = new Intent(getApplicationContext(),
							FacebookAuthActivity.class);
					startActivityForResult(intent, FACEBOOK_REAUTH_ACTIVITY_CODE);
				}
				
			} else {
				returnMsg = "Facebook sharing disabled ...";
			}
		} else if (key.equals("pref_key_share_with_twitter")) {
			// Twitter sharing is gated on the same Facebook login flag as Facebook sharing, then
			// on stored Twitter tokens.
			boolean val = sharedPreferences.getBoolean(key, false);
			prefs.twitterSharing = val;
			if (val) {
				returnMsg = "Twitter sharing enabled ...";
				
				// Check if user is logged in, else do not try to enable twitter sharing
				boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("pref_key_login_with_facebook", false);
				if (!loggedIn) {
					PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("pref_key_share_with_twitter",	false).commit();
					
					prefs.twitterSharing = false;
					returnMsg = "Twitter sharing disabled ...";
				}
				else {
					// Check if tokens exist, else fire a separate activity for authenticating with Twitter
					SharedPreferences mPrefs = getSharedPreferences("twitterPrefs", MODE_PRIVATE);
					// With both tokens stored the flag stays on, and the screen closes at once if
					// finishAfterResult was requested.
					if (mPrefs.contains("pref_key_twitter_access_token") && mPrefs.contains("pref_key_twitter_access_token_secret")) {
						if (finishAfterResult) {
							finish();
						}
					}
					else {
						// Twitter auth failed so disable it
						PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("pref_key_share_with_twitter",	false).commit();
						
						// Without tokens, the flag is reverted first and the Twitter login is
						// started with startActivity, so no result comes back here. The user must
						// toggle sharing again after logging in.
						prefs.twitterSharing = false;
						returnMsg = "Twitter sharing disabled ...";
						
						// Initiate Twitter Authentication
						Intent intent = new Intent(getApplicationContext(), TwitterLoginActivity.class);
						startActivity(intent);
					}
				}
			} else {
				returnMsg = "Twitter sharing disabled ...";
			}
		} else if (key.equals("pref_key_notification")) {
			// The login gate uses the in-memory prefs.loggedIn rather than the disk flag.
			boolean val = sharedPreferences.getBoolean(key, false);
			if (val) {
				// Enable push notification
				if (prefs.loggedIn) {
					returnMsg = "Notification enabled ...";
					registerForNotification();
				} else {
					// Reverting the flag calls this method again with false, which sets the
					// disabled message and calls unregisterForNotification. That call only logs
					// when the device has no registration id.
					PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean("pref_key_notification", false).commit();
					showResponseDialog(this, "Login required ...",
							"login using facebook to enable push notification",
							true);
				}

			} else {
				// Disable push notification
				returnMsg = "Notification disabled ...";
				unregisterForNotification();
			}
		} else if (key.equals("pref_key_share_with_friends")) {

		} else if (key.equals("pref_key_contact_us")) {

		} else if (key.equals("pref_key_privacy_policy")) {

		} else if (key.equals("pref_key_terms_of_use")) {

		}

	}

	/**
	 * Returns true as soon as every element of subset is found in superset, so an empty subset
	 * always yields true. For example, [publish_actions] against [email, publish_actions] is true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For the reauth result, RESULT_OK still has to pass checkFacebookAuth before sharing
		// stays on. Any other result code, such as a cancel, turns sharing off on disk and in
		// memory.
		if (requestCode == FACEBOOK_REAUTH_ACTIVITY_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// See if session is open
				boolean status = checkFacebookAuth();
				if (!status) {
					// open session failed so disable facebook sharing
					PreferenceManager.getDefaultSharedPreferences(this).edit()
							.putBoolean("pref_key_share_with_facebook", false)
							.commit();

					prefs.facebookSharing = false;
					returnMsg = "Facebook sharing disabled ...";
				}
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("pref_key_share_with_facebook", false)
				.commit();

				prefs.facebookSharing = false;
				returnMsg = "Facebook sharing disabled ...";
			}
		}
		else if (requestCode == TWITTER_LOGIN_ACTIVITY_CODE) {
			// Nothing to handle for the Twitter login result
		}
		else if (requestCode == FACEBOOK_LOGIN_ACTIVITY_CODE) {
			// Capture the response from Facebook Login Activity
			Session session = Session
					.openActiveSessionFromCache(getApplicationContext());
			// Login success is judged by the cached session state, not by resultCode, so a login
			// that was cancelled but left an open session still counts as logged in.
			if (session != null && session.isOpened()) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("pref_key_login_with_facebook", true)
						.commit();
				prefs.loggedIn = true;

				returnMsg = "Logged in successfully ...";
			} else {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("pref_key_login_with_facebook", false)
						.commit();
				prefs.loggedIn = false;

				returnMsg = "Not logged in ...";
			}
		} else if (requestCode == FACEBOOK_LOGOUT_ACTIVITY_CODE) {
			// Capture the response from Facebook Login Activity
			Session session = Session
					.openActiveSessionFromCache(getApplicationContext());
			// If the session is still open after the logout flow, the logout is treated as not
			// having happened and the login flag is set back to true.
			if (session != null && session.isOpened()) {
				PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putBoolean("pref_key_login_with_facebook", true)
						.commit();
				prefs.loggedIn = true;

				returnMsg = "Still logged in ...";
			} else {
				// The login flag and both sharing flags are cleared in one commit, so the disk
				// never shows sharing enabled without a login.
				PreferenceManager
						.getDefaultSharedPreferences(this)
						.edit()
						.putBoolean("pref_key_login_with_facebook", false)
						.putBoolean("pref_key_share_with_facebook", false)
						.putBoolean("pref_key_share_with_twitter", false)
						.commit();

				// Clear the user credentials
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.clearUserCredentials();

				prefs.loggedIn = false;
				prefs.facebookSharing = false;
				prefs.twitterSharing = false;

				returnMsg = "Logged out successfully ...";

				// The server sign-out runs on a background thread after the local state is already
				// cleared; its outcome does not change anything here.
				String urlString = AppConstant.baseURL + "/users/logout";
				new SignoutTask().execute(new String[] { urlString });

			}
		}
		
		// Applies to every request code, including ones with no branch above.
		if (finishAfterResult) {
			finish();
		}
	}

	/**
	 * Returns null for the reward id and for unknown ids, and showDialog then shows nothing.
	 */
	protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case DIALOG_REWARD_SETTINGS_ID:
            break;
        case DIALOG_SHARE_ID:
        	dialog = createShareDialog();
            break;
        default:
            dialog = null;
        }
        return dialog;
    }
	
    /**
     * Creates an indeterminate spinner; cancelable decides whether Back can dismiss it.
     */
    protected void showProgressDialog(Context context, String title, String msg, boolean cancelable) {
    	mProgressDialog = ProgressDialog.show(context, title, msg, true);
    	if(cancelable)
            mProgressDialog.setCancelable(true);
        else
            mProgressDialog.setCancelable(false);
	}
	
	protected void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Closes any open progress dialog first so the alert is not left under a spinner; the single
	 * OK button cancels the alert.
	 */
	protected void showResponseDialog(Context context, String title,
			String msg, boolean cancelable) {
		dismissProgressDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(msg)
				.setCancelable(cancelable)
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Posts the alert to the UI thread so background threads can call it. When the window lacks
	 * focus, nothing is shown and the message is dropped.
	 */
	private void showDialogOnUIThread(final String title, final String msg,
			final boolean cancelable) {

		if (this.hasWindowFocus()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showResponseDialog(SettingsActivity.this, title, msg,
							cancelable);
				}
			});
		}
	}
	
	/**
	 * The order of the array must match the cases in the click listener below: index 0 is
	 * Facebook, 1 Twitter, 2 WhatsApp, 3 SMS and 4 Email.
	 */
	protected Dialog createShareDialog() {
		ShareItem[] items = new ShareItem[5];

		items[0] = new ShareItem();
		items[0].name = "Facebook";
		items[0].drawableId = R.drawable.facebook;
		items[1] = new ShareItem();
		items[1].name = "Twitter";
		items[1].drawableId = R.drawable.twitter;
		items[2] = new ShareItem();
		items[2].name = "WhatsApp";
		items[2].drawableId = R.drawable.whatsapp;
		items[3] = new ShareItem();
		items[3].name = "SMS";
		items[3].drawableId = R.drawable.sms;
		items[4] = new ShareItem();
		items[4].name = "Email";
		items[4].drawableId = R.drawable.email;

		// The list adapter is borrowed from PromotionPageActivity so each row shows its item's
		// name and icon.
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invite Your Friends");

		// Passing -1 leaves no row preselected; tapping a row closes the dialog and then calls the
		// matching share method.
		builder.setSingleChoiceItems(itemAdapter, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();

						AppPreferences.getInstance().getPreferences();

						switch (item) {
						case 0:
							shareWithFacebook();
							break;
						case 1:
							shareWithTwitter();
							break;
						case 2:
							shareWithWhatsApp();
							break;
						case 3:
							shareWithSMS();
							break;
						case 4:
							shareWithEmail();
							break;
						default:
							break;
						}
					}
				});
		// Cancel closes the dialog without sharing; because the dialog is managed, it is reused on
		// the next showDialog.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * Shares only when an active network is connected; otherwise it shows a non-cancelable error
	 * alert.
	 */
	private void shareWithFacebook() {
		
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	        // Post message to facebook
	    	String name = "Hey, Have you heard about the Aurel's app? Download it today to browse through the world of Aurels";
			String caption = "";
			String description = "http://appstore.com/sampleapp, http://goo.gl/AbCdEf";
			String link = "http://www.aurels.example/";
			String picture = "";
			
			// The post fields go to FacebookPostActivity as extras under its own key names;
			// caption and picture are sent as empty strings.
			Intent intent = new Intent(getApplicationContext(), FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name", name);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.caption", caption);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.description", description);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
			startActivity(intent);
	    }
	    else {
			// Handle error
        	showNetworkErrorDialogOnUIThread(this);
	    }		
	}
	
	/**
	 * Same connectivity gate as shareWithFacebook, passing one prefilled message to
	 * TwitterPostActivity.
	 */
	private void shareWithTwitter() {
		
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
	        // Post message to twitter
	    	
	    	String message = "Download Aurel's app from the App Store (http://appstore.com/sampleapp) and Play Store (http://goo.gl/AbCdEf)";

			Intent intent = new Intent(getApplicationContext(), TwitterPostActivity.class);
			intent.putExtra("com.talnotia.neerus.TwitterPostActivity.message", message);
			startActivity(intent);
	    }
	    else {
			// Handle error
        	showNetworkErrorDialogOnUIThread(this);
	    }		
	}
	
	private void shareWithSMS() {
		// Post SMS message via default SMS client
		String message = "Hey, Have you heard about the Aurel's app? Download it today to browse through the world of Aurels\n\nIt's available on the App store (http://appstore.com/sampleapp) and the Google Play store (http://goo.gl/AbCdEf)\n\n";

		// An sms: URI with no number opens a composer, and sms_body prefills the text; there is no
		// catch, so a device without an SMS app would throw.
		Intent intent  = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		intent.putExtra("sms_body", message);
		startActivity(intent);
	}

	private void shareWithWhatsApp() {
		// Post WhatsApp message via default WhatsApp client
		String message = "Hey, Have you heard about the Aurel's app? Download it today to browse through the world of Aurels\n\nIt's available on the App store (http://appstore.com/sampleapp) and the Google Play store (http://goo.gl/AbCdEf)\n\n";

		Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		// setPackage limits the intent to that one app, so the chooser offers only it.
		waIntent.setPackage("com.whatsapp");
		waIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(waIntent, "Share with"));
	}

	/**
	 * Prefills the subject and body and leaves the recipient for the user to fill in.
	 */
	private void shareWithEmail() {
		// Post Email message via default Email client
		String message = "Hey, Have you heard about the Aurel's app? Download it today to browse through the world of Aurels\n\nIt's available on the App store (http://appstore.com/sampleapp) and the Google Play store (http://goo.gl/AbCdEf)\n\n";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out the Aurel's app");
		intent.putExtra(Intent.EXTRA_TEXT, message);

		// As with the feedback mail, a missing mail client produces a toast instead of an
		// exception.
		try {
			startActivity(Intent.createChooser(intent, "Aurel's App"));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(this, "There are no email clients installed.", 
                    Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows a non-cancelable alert through showDialogOnUIThread, so it appears only while the
	 * window has focus.
	 */
	protected void showNetworkErrorDialogOnUIThread(Activity activity) {
        showDialogOnUIThread("ERROR: network unavailable", 
                        "Please make sure that data network (WiFi or mobile data) is available, and try again", 
                        false);
    }
		
	/**
	 * The listener is registered here and removed in onPause, so preference changes are handled
	 * only while the screen is in the foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		
		// Enable/Disable login item
		boolean loggedIn = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("pref_key_login_with_facebook", false);
		// The login item reads from the disk flag: logged in shows the logout title with no
		// summary; otherwise the login title and summary are restored.
		if (loggedIn) {
			Preference loginPref = findPreference("pref_key_login_with_facebook");
			loginPref.setTitle(R.string.logout);
			loginPref.setSummary("");
		}
		else {
			Preference loginPref = findPreference("pref_key_login_with_facebook");
			loginPref.setTitle(R.string.user_pref_title_login_with_facebook);
			loginPref.setSummary(R.string.user_pref_summary_login_with_facebook);
		}
		
		// Google Analytics
		Tracker globalTracker = ((TalnotiaApplication) getApplication())
				.getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);
		Tracker appTracker = ((TalnotiaApplication) getApplication())
				.getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);
		globalTracker.send(MapBuilder.createAppView().set("&cd",
				"SettingsActivity").build());
		appTracker.send(MapBuilder.createAppView().set("&cd",
				"SettingsActivity").build());
	}

	/**
	 * Unregistering here pairs with the registration in onResume; skipping it would leave the
	 * activity receiving callbacks while paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	/**
	 * Sends the sign-out request started by the logout branch of onActivityResult.
	 */
	private class SignoutTask extends AsyncTask<String, Void, String> {

		private SignoutTask() {
		}

		@Override
		protected String doInBackground(String... urls) {

			// Stays null when there is no connected network or when the request throws, because
			// exceptions are swallowed; the caller ignores the result either way.
			String buffer = null;

			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {

					buffer = NetworkHandler.getInstance().getData(
							SettingsActivity.this, urls[0]);
				}
			} catch (Exception e) {

			}

			return buffer;
		}

		@Override
		protected void onPostExecute(String buffer) {

		}
	}
	
	/**
	 * Expects urls[0] to be the endpoint and urls[1] to be a JSON string holding the body to post.
	 */
	private class EditSettingTask extends AsyncTask<String, Void, String> {

		private EditSettingTask() {
		}

		@Override
		protected String doInBackground(String... urls) {
			
			String result = "";
			
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					
					JSONObject jsonObject = new JSONObject(urls[1]);
					
					// The progress dialog has to be shown on the UI thread because doInBackground
					// runs on a worker thread.
					SettingsActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							showProgressDialog(SettingsActivity.this,
									"Saving ionformation",
									"Please wait ...", true);
						}
					});

					String buffer = NetworkHandler.getInstance().postData(SettingsActivity.this, 
							urls[0], jsonObject, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					// The response must be JSON with code and message fields; for example, code
					// 200 and message OK give "200 - OK". A parse failure falls into the catch
					// instead.
					JSONObject resObj = new JSONObject(buffer);
					result = resObj.getString("code") + " - " + resObj.getString("message");
					
				} else {
					// Handle error
					result = "Error: Network Unavailable";
				}
			} catch (Exception e) {
				// Any failure becomes the exception's localized message.
				result = e.getLocalizedMessage();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String status) {
			
			// Shows the result in an alert; showResponseDialog first dismisses the progress dialog
			// opened in doInBackground.
			showResponseDialog(SettingsActivity.this, "", status, true);
		}
	}
	
}
