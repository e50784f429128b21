/*
 * Provides a base list screen that gives its subclasses shared helpers: progress and alert
 * dialogs, reformatting of server timestamps into the user's time zone, a common set of HTTP
 * request parameters, and share, check-in and invite flows. A caller sets shareObj, shareObjType
 * and optionally postShareSendObj, then shows the share or check-in dialog. The chosen row either
 * leads to a login prompt, picked through the static gotoSettingsOption, or builds text from
 * type-specific JSON fields and hands it to another activity or app through an Intent. The
 * Facebook and Twitter paths check connectivity first and, when postShareSendObj is given, add
 * account keys to it and pass it on as a JSON string. isResumed, kept by onResume and onPause,
 * stops worker threads from posting alerts while the screen is paused.
 */
package com.talnotia.neerus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.app.GDListActivity;
import greendroid.widget.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Every non-private member is protected, and the create* methods return dialogs keyed by the ids
 * below instead of showing them.
 */
public class UserListActivity extends GDListActivity {

	/**
	 * Holds the dialog from the latest showProgressDialog call; dismissProgressDialog checks it
	 * for null and visibility, so dismissing when nothing is shown does nothing.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Static, so one value is shared by every instance of this class and its subclasses. It must
	 * be set before showDialog(DIALOG_GO_TO_SETTINGS_ID), because createGoToSettingsDialog reads
	 * it while building the dialog; both of that dialog's buttons reset it to 0.
	 */
	protected static int gotoSettingsOption = 0;
	/**
	 * True only between onResume and onPause; showDialogOnUIThread drops its alert while this is
	 * false.
	 */
	protected boolean isResumed = false;
	/**
	 * The item being shared or checked in, read by the dialog click handlers; shareObjType picks
	 * which JSON fields the share methods read (merchant, promotion, product, update, checkin).
	 */
	protected JSONObject shareObj = null;
	protected String shareObjType = null;
    /**
     * Optional request object that the Facebook paths extend with account keys and forward as a
     * string; when it is null, those paths leave it out.
     */
    protected JSONObject postShareSendObj = null;
    
	/**
	 * Ids for showDialog and removeDialog; the check-in and settings dialogs remove themselves by
	 * these ids.
	 */
	protected static final int DIALOG_GO_TO_SETTINGS_ID = 0;
	protected static final int DIALOG_SHARE_ID = 1;
	protected static final int DIALOG_CHECKIN_ID = 2;
	
	public UserListActivity() {
	}
	
	/**
	 * Passes the bar type to the GreenDroid list activity; the no-argument constructor keeps that
	 * class's default.
	 */
	public UserListActivity(ActionBar.Type actionBarType) {
		super(actionBarType);
	}
	
	/**
	 * Each call stores the new indeterminate dialog, so dismissProgressDialog acts only on the
	 * most recent one.
	 */
	protected void showProgressDialog(Context c, String title, String msg, boolean cancelable) {
	    mProgressDialog = ProgressDialog.show(c, title, msg, true);
	    if (cancelable) {
	    	mProgressDialog.setCancelable(true);
	    }
	    else {
	    	mProgressDialog.setCancelable(false);
	    }
	}
	
	protected void dismissProgressDialog() {
	    if (mProgressDialog != null && mProgressDialog.isShowing()) {
	      mProgressDialog.dismiss();  
	    }
	}
	
	/**
	 * Dismisses any progress dialog first. A null or empty title marks msg as tagged: a message
	 * starting with SUCCESS returns with no dialog shown, and one starting with FAIL drops its
	 * first 7 characters and gets the title Request Failed. Any other message, or any message that
	 * comes with a title, is shown as given in an alert whose single OK button cancels it.
	 */
	protected void showResponseDialog(Context c, String title, String msg, boolean cancelable) {

		dismissProgressDialog();
		
		// check if "success message" or "error message"
		if (title == null || title.length() == 0) {
			if (msg.startsWith("SUCCESS")) {
				msg = msg.substring(Math.min(10, msg.length()));
				return;
			}
			else if (msg.startsWith("FAIL")) {
				msg = msg.substring(7);
				title = "Request Failed";
			}
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title)
		.setMessage(msg)
		.setCancelable(cancelable)
		.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
	
		AlertDialog alert = builder.create();
		alert.show();
		
	}
	
	/**
	 * Meant for worker threads: dismissProgressDialog runs on the calling thread, but the alert is
	 * posted to a's UI thread only while this screen is resumed. When the screen is paused, the
	 * message is dropped, not queued.
	 */
	protected void showDialogOnUIThread(final Activity a, final String title, 
			final String msg, final boolean cancelable) {
		
		dismissProgressDialog();
		if (isResumed) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					showResponseDialog(a, title, msg, cancelable);
				}
			});
		}
	}
	
	/**
	 * Fixed, non-cancelable network error, routed through showDialogOnUIThread, so it is also
	 * dropped while paused.
	 */
	protected void showNetworkErrorDialogOnUIThread(Activity a) {
		showDialogOnUIThread(a, "ERROR: network unavailable", 
				"Please make sure that data network (WiFi or mobile data) is available, and try again", 
				false);
	}
	
	/**
	 * Shows a modal alert, not a toast. Its OK button cancels it and then opens the managed dialog
	 * nextdialogid, which chains one dialog to the next.
	 */
	protected void showMyToast(Context c, String title, String msg, final int nextdialogid) {

		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setTitle(title)
		.setMessage(msg)
		.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						showDialog(nextdialogid);
					}
				});
	
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Maps a stored preference code to a time zone id by case-insensitive string match. Example:
	 * "109" returns America/Los_Angeles, while "111" and any unknown code such as "999" both
	 * return Etc/Universal.
	 */
	protected String getTimeZone(String tz) {
		String timeZone;
		
		if (tz.equalsIgnoreCase("111")) {
			timeZone = "Etc/Universal";
		}
		else if (tz.equalsIgnoreCase("110")) {
			timeZone = "Asia/Kolkata";
		}
		else if (tz.equalsIgnoreCase("106")) {
			timeZone = "America/New_York";
		}
		else if (tz.equalsIgnoreCase("107")) {
			timeZone = "America/Chicago";
		}
		else if (tz.equalsIgnoreCase("108")) {
			timeZone = "America/Denver";
		}
		else if (tz.equalsIgnoreCase("109")) {
			timeZone = "America/Los_Angeles";
		}
		else {
			timeZone = "Etc/Universal";
		}
		
		return timeZone;
	}
	
	/**
	 * Short form: the input is read in the server zone and the output is written in the user's
	 * preferred zone.
	 */
	protected String convertDateTime(String inputText, 
			String format) {
		
		return convertDateTime(inputText, format, null, null);
	}
	
	/**
	 * Parses inputText with the fixed pattern yyyy-MM-dd HH:mm:ss in inTimeZone, which defaults to
	 * AppConstant.serverTimeZone. It then formats the same instant in outTimeZone, which defaults
	 * to the zone that getTimeZone derives from the user's timeZone preference. Both formatters
	 * are built fresh on each call.
	 */
	protected String convertDateTime(String inputText, 
			String format,
			String inTimeZone, 
			String outTimeZone) {
		
		if (inTimeZone == null) {
			inTimeZone = AppConstant.serverTimeZone;
		}
		
		if (outTimeZone == null) {
			AppPreferences.AppPrefs prefs = 
					AppPreferences.getInstance().getPreferences();
			
			outTimeZone = getTimeZone(prefs.timeZone);
		}
		
		try {
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    sdf.setTimeZone(TimeZone.getTimeZone(inTimeZone));
		    
		    SimpleDateFormat sdf1 = null;
		    // Codes match case-insensitively; MDHM is the only one that includes a time, on a
		    // 12-hour clock with an AM/PM marker. A null format falls back to the EMD pattern.
		    if ( format != null ) {
			    if (format.equalsIgnoreCase("EMD")) {
				    sdf1 = new SimpleDateFormat("EEE, MMM d");
				    sdf1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			    }
			    else if (format.equalsIgnoreCase("MD")) {
				    sdf1 = new SimpleDateFormat("MMM d");
				    sdf1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			    }
			    else if (format.equalsIgnoreCase("MDY")) {
				    sdf1 = new SimpleDateFormat("MMM d, yyyy");
				    sdf1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			    }
			    else if (format.equalsIgnoreCase("MDHM")) {
				    sdf1 = new SimpleDateFormat("MMM d, hh:mm a");
				    sdf1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			    }
		    }
		    else {
			    sdf1 = new SimpleDateFormat("EEE, MMM d");
			    sdf1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
		    }

		    // The parsed Date is an instant, so only sdf1's zone decides the printed day. A
		    // late-evening server time can print as the next day for a user in a zone ahead of the
		    // server's.
		    Date d = sdf.parse(inputText);
	        return sdf1.format(d);

	    } catch (Exception e) {
			// A parse failure, null input, or a format code outside the four known ones (which
			// leaves sdf1 null) ends here. Callers then get an empty string and keep building text
			// around it, e.g. "Valid:  - ".
			return "";
	    }
	}

	/**
	 * Builds the common request parameters from the preference singleton as eleven pairs in a
	 * fixed order. A new list is returned on each call, so a caller can append its own pairs.
	 */
	protected List<NameValuePair> populateBasicHTTPParams() {
		
		AppPreferences.AppPrefs prefs = 
				AppPreferences.getInstance().getPreferences();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", 
				prefs.appid));
		// retail_chain_id and role are fixed constants, not preference values.
		String retail_chain_id = "61";
		if (retail_chain_id != null)
			params.add(new BasicNameValuePair("retail_chain_id", retail_chain_id));

		params.add(new BasicNameValuePair("facebook_id", 
				prefs.facebookID));
		
		params.add(new BasicNameValuePair("twitter_id", 
				prefs.twitterID));
		
		String userRole = "12";
		params.add(new BasicNameValuePair("role", 
				userRole));

		// gpslat/gpslng carry prefs.gpsLatitude/gpsLongitude, and latitude/longitude carry
		// prefs.currLatitude/currLongitude. Each is a double rendered by Double.toString, e.g.
		// 12.5 becomes "12.5".
		params.add(new BasicNameValuePair("gpslat", 
				Double.toString(prefs.gpsLatitude)));
		params.add(new BasicNameValuePair("gpslng", 
				Double.toString(prefs.gpsLongitude)));

		params.add(new BasicNameValuePair("latitude", 
				Double.toString(prefs.currLatitude)));
		params.add(new BasicNameValuePair("longitude", 
				Double.toString(prefs.currLongitude)));

		params.add(new BasicNameValuePair("distance_unit", 
				prefs.distanceUnit));
		// searchLimit is an int, sent as its decimal string.
		params.add(new BasicNameValuePair("limit", 
				Integer.toString(prefs.searchLimit)));
		
		return params;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Set after super.onResume, so the flag turns true only once the activity is resumed.
		isResumed = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Cleared on pause so that showDialogOnUIThread stops posting alerts to a screen that is
		// not in front.
		isResumed = false;
	}
	
	/**
	 * Builds the check-in chooser from shareObj, which must be non-null here, and returns it
	 * without showing it. The list has two rows (Facebook, Scan QR Code), or three (Facebook,
	 * Foursquare, Scan QR Code) when shareObj has a foursquare_venueID key. The same has() test is
	 * repeated below to fill positions 1 and 2.
	 */
	protected Dialog createCheckinDialog() {

		int listSize = 2;
		
		if (shareObj.has("foursquare_venueID"))
			listSize = 3;
		
		ShareItem[] items = new ShareItem[listSize];

		items[0] = new ShareItem();
		items[0].name = "Facebook";
		items[0].drawableId = R.drawable.facebook;
		if (shareObj.has("foursquare_venueID")) {
			items[1] = new ShareItem();
			items[1].name = "Foursquare";
			items[1].drawableId = R.drawable.foursquare;
			items[2] = new ShareItem();
			items[2].name = "Scan QR Code";
			items[2].drawableId = R.drawable.qrcode;
		}
		else {
			items[1] = new ShareItem();
			items[1].name = "Scan QR Code";
			items[1].drawableId = R.drawable.qrcode;
		}
		
		// Wraps the items in PromotionPageActivity's ShareListAdapter; the array order here is the
		// position that onClick receives.
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Checkin using ...");
		// -1 leaves no row checked, so a tap fires onClick at once with the row position.
		builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// removeDialog, unlike dismiss, discards the managed dialog, so the next
		    	// showDialog with this id builds it again and the row count can follow a different
		    	// shareObj.
		    	removeDialog(DIALOG_CHECKIN_ID);
				AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		        // Every row requires prefs.loggedIn; when that is false, option 0 selects the
		        // login message and the go-to-settings dialog is shown instead.
		        switch (item) {
		        case 0:
		        	if (!prefs.loggedIn) {
						gotoSettingsOption = 0;
						showDialog(DIALOG_GO_TO_SETTINGS_ID);
		        	}
		        	else {
		        		checkinUsingFacebook(shareObjType, shareObj, postShareSendObj);
		        	}
		            break;
		        case 1:
		        	if (!prefs.loggedIn) {
						gotoSettingsOption = 0;
						showDialog(DIALOG_GO_TO_SETTINGS_ID);
		        	}
		        	else {
		        		// Position 1 is Foursquare only in the three-row list; in the two-row list
		        		// it is the QR row, so the same foursquare_venueID test that built the
		        		// list decides the target.
		        		if (shareObj.has("foursquare_venueID"))
		        			checkinUsingFoursquare(shareObjType, shareObj, postShareSendObj);
		        		else
		        			checkinUsingQRCode(shareObjType, shareObj, postShareSendObj);
		        	}
		            break;
		        // Position 2 exists only in the three-row list.
		        case 2:
		        	if (!prefs.loggedIn) {
						gotoSettingsOption = 0;
						showDialog(DIALOG_GO_TO_SETTINGS_ID);
		        	}
		        	else {
		        		checkinUsingQRCode(shareObjType, shareObj, postShareSendObj);
		        	}
		            break;
		        }
		    }
		});

		// Cancel also removes the managed dialog, so it is rebuilt on the next showing.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_CHECKIN_ID);
					}
				});

	    AlertDialog alert = builder.create();
	    
	    return alert;
	}
	
	/**
	 * Returns a fixed five-row share chooser. The Facebook and Twitter rows require a login and
	 * pass postShareSendObj; the WhatsApp, SMS and Email rows need no login and send only the type
	 * and the object.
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
		
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share With Friends Using");
		builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // dismiss keeps the managed instance, so a later showDialog reuses it; the rows
		        // here never change between showings.
		        dialog.dismiss();
				AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		        switch (item) {
		        case 0:
		        	if (!prefs.loggedIn) {
						gotoSettingsOption = 0;
						showDialog(DIALOG_GO_TO_SETTINGS_ID);
		        	}
		        	else {
		        		shareWithFacebook(shareObjType, shareObj, postShareSendObj);
		        	}
		            break;
		        case 1:
		        	if (!prefs.loggedIn) {
						gotoSettingsOption = 0;
						showDialog(DIALOG_GO_TO_SETTINGS_ID);
		        	}
		        	else {
		        		shareWithTwitter(shareObjType, shareObj, postShareSendObj);
		        	}
		            break;
		        case 2:
		        	shareWithWhatsApp(shareObjType, shareObj);
		            break;
		        case 3:
		        	shareWithSMS(shareObjType, shareObj);
		            break;
		        case 4:
		        	shareWithEmail(shareObjType, shareObj);
		            break;
		        }
		    }
		});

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
	 * Builds and shows at once an invite chooser with the same five rows. It is not tied to a
	 * dialog id, and each row calls a private no-argument overload that sends fixed invite text,
	 * with no login check and no shareObj.
	 */
	protected void inviteFriendsDialog() {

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
		
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Invite Your Friends");
		builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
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
		        }
		    }
		});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

	    AlertDialog alert = builder.create();
	    
	    alert.show();
	}
	
	/**
	 * Picks the title and message from gotoSettingsOption: 0 asks for a login; 1 to 4 ask for the
	 * Facebook sharing, Twitter posting, Facebook check-in and Foursquare check-in authorizations,
	 * in that order.
	 */
	protected Dialog createGoToSettingsDialog() {
		
		// first create a dialog to ask users to go the Settings page
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		if (gotoSettingsOption == 0) {
			builder
			.setTitle("Login required")
			.setMessage("You are not logged in. Go to settings to login first ...");
		}
		else if (gotoSettingsOption == 1) {
			builder
			.setTitle("Authorization required")
			.setMessage("Facebook sharing is disabled. Go to settings to enable Facebook sharing ...");
		}
		else if (gotoSettingsOption == 2) {
			builder
			.setTitle("Authorization required")
			.setMessage("Twitter posting is disabled. Go to settings to enable Twitter posting ...");
		}
		else if (gotoSettingsOption == 3) {
			builder
			.setTitle("Authorization required")
			.setMessage("Facebook checkin is disabled. Go to settings, and enable share with Facebook ...");
		}
		else if (gotoSettingsOption == 4) {
			builder
			.setTitle("Authorization required")
			.setMessage("Foursquare checkin is disabled. Go to settings to enable Foursquare checkin ...");
		}
		// Both buttons reset the static option to 0 and remove the managed dialog, so the next
		// showing reads the option again.
		builder.setPositiveButton("Go to Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						gotoSettingsOption = 0;
						removeDialog(DIALOG_GO_TO_SETTINGS_ID);
						// Opens SettingsActivity with the GreenDroid action-bar title extra set to
						// Settings and a boolean onFinish extra set to true.
						Intent intent = new Intent(getApplicationContext(), 
								com.talnotia.neerus.ui.SettingsActivity.class);
						intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", 
								"Settings");
						intent.putExtra("com.talnotia.neerus.ui.SettingsActivity.onFinish", 
								true);
						startActivity(intent);
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						gotoSettingsOption = 0;
						removeDialog(DIALOG_GO_TO_SETTINGS_ID);
					}
				});

		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Checks for a connected active network first; if there is none, it shows the network error
	 * through showDialogOnUIThread. Name, caption and description come from type-specific JSON
	 * fields, and an unknown type leaves them empty while link and picture are still filled. All
	 * five go to FacebookPostActivity as string extras.
	 */
	protected void shareWithFacebook(String shareObjType, JSONObject shareObj, 
	            JSONObject postShareSendObj) {

		AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
			
	    	String name = "";
	    	String caption = "";
	    	String description = "";
	    	String link = "";
	    	String picture = "";
			
			if (shareObjType.equalsIgnoreCase("merchant")) {
				
				name = shareObj.optString("name");

 				// Each address part is added only when its key is present, each followed by a
 				// space except state. Example: street "S" and city "C" alone give "S C ".
 				caption = 			shareObj.has("street") ? shareObj.optString("street") + " " : "";
				caption +=			shareObj.has("area") ? shareObj.optString("area") + " " : "";
 				caption +=			shareObj.has("city") ? shareObj.optString("city") + " " : "";
				caption +=			shareObj.has("state") ? shareObj.optString("state") : "";
				
				description = shareObj.optString("brief_info");

			}
			else if (shareObjType.equalsIgnoreCase("promotion")) {

				name = shareObj.optString("promotion_title");

				// Both dates use the default EMD pattern in the user's zone; a date that fails to
				// parse becomes an empty string inside the caption.
				caption = "Valid: " + 
				convertDateTime(shareObj.optString("valid_from"), null) + 
				" - " +
				convertDateTime(shareObj.optString("valid_to"), null);
				
				caption += ", " + shareObj.optString("address");

				description = shareObj.optString("description");

			}
			else if (shareObjType.equalsIgnoreCase("product")) {
				
				name = shareObj.optString("title");
 				// The brand suffix is added only for a non-empty brand; optString returns an empty
 				// string for a missing key.
 				name += shareObj.optString("brand").length() > 0 ? " by "+shareObj.optString("brand") : "";

				caption = shareObj.optString("address");
				
				description = shareObj.optString("description");
			}
			else if (shareObjType.equalsIgnoreCase("update")) {
				
				name = shareObj.optString("message");
 				// The MDHM pattern puts the time of day in the caption, not just the date.
 				caption = "at " + convertDateTime(shareObj.optString("created"), "MDHM") + 
 						" from " + shareObj.optString("address");

			}
	
			// A missing or empty url falls back to a fixed site link; unlike the Twitter path, no
			// scheme is added here.
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			// picture stays empty when there is no thumbnail_url.
			if (shareObj.optString("thumbnail_url").length() > 0)
				picture = shareObj.optString("thumbnail_url");
			
		    Intent intent = new Intent(getApplicationContext(), 
		    		com.talnotia.neerus.FacebookPostActivity.class);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name", name);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.caption", caption);		        
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.description", description);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);

	        // postShareSendObj is changed in place, so the added keys stay on the caller's object.
	        // putOpt skips null values, and any JSON error is swallowed, which leaves the extra
	        // off the intent.
	        if (postShareSendObj != null)
	        {
		        try {
		        	postShareSendObj.putOpt("facebook_userid", prefs.facebookID);
		        	postShareSendObj.putOpt("facebook_token", prefs.facebookToken);
		        	postShareSendObj.putOpt("social_media_type", "130");
		        	intent.putExtra("com.talnotia.neerus.FacebookPostActivity.postShareSendObj", 
		        			postShareSendObj.toString());
		        } catch (Exception e) {}
	        }

		    startActivity(intent);
	    }
	    else {
	    	showNetworkErrorDialogOnUIThread(this);
	    }
		
	}
	
	protected void shareWithTwitter(String shareObjType, JSONObject shareObj, 
            JSONObject postShareSendObj) {

		AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
			
	    	String message = "";
	    	String link = "";
	    	
			if (shareObjType.equalsIgnoreCase("merchant")) {
				
				message = shareObj.optString("name");
				// When area is empty, the city follows the comma instead, even if city is empty
				// too, which leaves a trailing ", ".
				message += shareObj.optString("area").length() > 0 ? ", "+shareObj.optString("area") : ", "+shareObj.optString("city");

				message += ": " + shareObj.optString("brief_info");
	
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				if (!link.startsWith("http://") && !link.startsWith("https://"))
					link = "http://" + link;
				
				if ((twitter4j.util.CharacterUtil.count(message) + 
						twitter4j.util.CharacterUtil.count(link)) >= 140) {
					// Once message plus link reach 140 characters by twitter4j's count, the
					// message is cut so that it, a space and the link fit; the link is always
					// appended. Example: with a link
					// counting 30, the message keeps 107 characters and the result counts 138.
					message = message.substring(0, Math.max(0, 140 - 
							twitter4j.util.CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			}
			else if (shareObjType.equalsIgnoreCase("promotion")) {

				message = shareObj.optString("promotion_title");
				
				message += " (Valid: " + 
				convertDateTime(shareObj.optString("valid_from"), null) + 
				" - " +
				convertDateTime(shareObj.optString("valid_to"), null) + ")";

				message += ", " + shareObj.optString("address");

				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				if (!link.startsWith("http://") && !link.startsWith("https://"))
					link = "http://" + link;
				
				// Same cut as the merchant branch; for a link counting 25, the message keeps at
				// most 112 characters and the result counts 138.
				if ((twitter4j.util.CharacterUtil.count(message) + 
						twitter4j.util.CharacterUtil.count(link)) >= 140) {
					message = message.substring(0, Math.max(0, 140 - 
							twitter4j.util.CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			}
			else if (shareObjType.equalsIgnoreCase("product")) {

				message = shareObj.optString("title");
 				message += shareObj.optString("brand").length() > 0 ? " by "+shareObj.optString("brand") : "";
				
				message += ", " + shareObj.optString("address");
				
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				if (!link.startsWith("http://") && !link.startsWith("https://"))
					link = "http://" + link;
				
				if ((twitter4j.util.CharacterUtil.count(message) + 
						twitter4j.util.CharacterUtil.count(link)) >= 140) {
					message = message.substring(0, Math.max(0, 140 - 
							twitter4j.util.CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			}
			else if (shareObjType.equalsIgnoreCase("update")) {

				message = shareObj.optString("message");
				
				message += ", at " + convertDateTime(shareObj.optString("created"), "MDHM") + 
						" from " + shareObj.optString("address");
				
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				if (!link.startsWith("http://") && !link.startsWith("https://"))
					link = "http://" + link;
				
				// Same cut again, applied after the date and address have been added to the update
				// message.
				if ((twitter4j.util.CharacterUtil.count(message) + 
						twitter4j.util.CharacterUtil.count(link)) >= 140) {
					message = message.substring(0, Math.max(0, 140 - 
							twitter4j.util.CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			}
			
		    Intent intent = new Intent(getApplicationContext(), 
		    		com.talnotia.neerus.TwitterPostActivity.class);
	        intent.putExtra("com.talnotia.neerus.TwitterPostActivity.message", message);	        

	        // Adds the same facebook_userid and facebook_token keys as the Facebook path, with a
	        // different social_media_type value.
	        if (postShareSendObj != null)
	        {
		        try {
		        	postShareSendObj.putOpt("facebook_userid", prefs.facebookID);
		        	postShareSendObj.putOpt("facebook_token", prefs.facebookToken);
		        	postShareSendObj.putOpt("social_media_type", "131");
		        	intent.putExtra("com.talnotia.neerus.TwitterPostActivity.postShareSendObj", 
		        			postShareSendObj.toString());
		        } catch (Exception e) {}
	        }

		    startActivity(intent);
	    }
	    else {
	    	showNetworkErrorDialogOnUIThread(this);
	    }
		
	}
	
	/**
	 * Only shareObjType "checkin" fills place, placeDescription, link and picture; any other type
	 * starts FacebookPostActivity with all four empty. place is the facebook_pageID, and the
	 * description puts prefs.currLocation after "near".
	 */
	protected void checkinUsingFacebook(String shareObjType, JSONObject shareObj, 
            JSONObject postShareSendObj) {

		AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
			
	    	String place = "";
	    	String placeDescription = "";
	    	String link = "";
	    	String picture = "";
			
			if (shareObjType.equalsIgnoreCase("checkin")) {
				
				place = shareObj.optString("facebook_pageID");

				placeDescription = "was at " + shareObj.optString("name") + 
						" near " + prefs.currLocation;
				
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				
				if (shareObj.optString("thumbnail_url").length() > 0)
					picture = shareObj.optString("thumbnail_url");
			}
	
		    Intent intent = new Intent(getApplicationContext(), 
		    		com.talnotia.neerus.FacebookPostActivity.class);
		    intent.putExtra("com.talnotia.neerus.FacebookPostActivity.place", place);
		    intent.putExtra("com.talnotia.neerus.FacebookPostActivity.placeDescription", placeDescription);		        
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);

	        // Same in-place extension of postShareSendObj as in shareWithFacebook.
	        if (postShareSendObj != null)
	        {
		        try {
		        	postShareSendObj.putOpt("facebook_userid", prefs.facebookID);
		        	postShareSendObj.putOpt("facebook_token", prefs.facebookToken);
		        	postShareSendObj.putOpt("social_media_type", "130");
		        	intent.putExtra("com.talnotia.neerus.FacebookPostActivity.postShareSendObj", 
		        			postShareSendObj.toString());
		        } catch (Exception e) {}
	        }

		    startActivity(intent);
	    }
	    else {
	    	showNetworkErrorDialogOnUIThread(this);
	    }
		
	}
	
	protected void checkinUsingFoursquare(String shareObjType, JSONObject shareObj, 
			JSONObject postShareSendObj) {
			
			
	}

	protected void checkinUsingQRCode(String shareObjType, JSONObject shareObj, 
			JSONObject postShareSendObj) {
			
			
	}
	
	/**
	 * Builds the same message layout as the Twitter path, without scheme fixing or a length cut.
	 * It then opens the messaging app on a bare sms: URI with no number, so the user picks the
	 * recipients, and passes the text in the sms_body extra.
	 */
	protected void shareWithSMS(String shareObjType, JSONObject shareObj) {
		
		String message = "";
		String link = "";
		
		if (shareObjType.equalsIgnoreCase("merchant")) {
			
			message = shareObj.optString("name");
			message += shareObj.optString("area").length() > 0 ? ", "+shareObj.optString("area") : ", "+shareObj.optString("city");

			message += ": " + shareObj.optString("brief_info");

			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		else if (shareObjType.equalsIgnoreCase("promotion")) {

			message = shareObj.optString("promotion_title");
			
			message += " (Valid: " + 
			convertDateTime(shareObj.optString("valid_from"), null) + 
			" - " +
			convertDateTime(shareObj.optString("valid_to"), null) + ")";

			message += ", " + shareObj.optString("address");

			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		else if (shareObjType.equalsIgnoreCase("product")) {

			message = shareObj.optString("title");
			message += shareObj.optString("brand").length() > 0 ? " by "+shareObj.optString("brand") : "";
			
			message += ", " + shareObj.optString("address");
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		else if (shareObjType.equalsIgnoreCase("update")) {

			message = shareObj.optString("message");
			
			message += ", at " + convertDateTime(shareObj.optString("created"), "MDHM") + 
					" from " + shareObj.optString("address");
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message); 
		startActivity(sendIntent);
		
	}
	
	/**
	 * Same message text as shareWithSMS; setPackage restricts ACTION_SEND to that one package
	 * before the chooser is shown.
	 */
	protected void shareWithWhatsApp(String shareObjType, JSONObject shareObj) {

		String message = "";
		String link = "";
		
		if (shareObjType.equalsIgnoreCase("merchant")) {
			
			message = shareObj.optString("name");
			message += shareObj.optString("area").length() > 0 ? ", "+shareObj.optString("area") : ", "+shareObj.optString("city");

			message += ": " + shareObj.optString("brief_info");

			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		else if (shareObjType.equalsIgnoreCase("promotion")) {

			message = shareObj.optString("promotion_title");
			
			message += " (Valid: " + 
			convertDateTime(shareObj.optString("valid_from"), null) + 
			" - " +
			convertDateTime(shareObj.optString("valid_to"), null) + ")";

			message += ", " + shareObj.optString("address");

			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		else if (shareObjType.equalsIgnoreCase("product")) {

			message = shareObj.optString("title");
			message += shareObj.optString("brand").length() > 0 ? " by "+shareObj.optString("brand") : "";
			
			message += ", " + shareObj.optString("address");
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}
		else if (shareObjType.equalsIgnoreCase("update")) {

			message = shareObj.optString("message");
			
			message += ", at " + convertDateTime(shareObj.optString("created"), "MDHM") + 
					" from " + shareObj.optString("address");
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			message += " " + link;
		}

		Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		waIntent.setPackage("com.whatsapp");
		waIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(waIntent, "Share with"));
		
	}
	
	/**
	 * Builds a mail subject and body for each type. For merchant, addr starts with street (empty
	 * if missing) and appends area, city and state with leading spaces when those keys exist.
	 * Other types put the address field into the subject; e.g. a promotion at address A gives
	 * "Offer from A".
	 */
	protected void shareWithEmail(String shareObjType, JSONObject shareObj) {

		String addr = "";
		String subject = "";
		String body = "";
		String link = "";
		
		if (shareObjType.equalsIgnoreCase("merchant")) {

			addr = shareObj.optString("street");
			addr += shareObj.has("area") ? " "+shareObj.optString("area") : "";
			addr += shareObj.has("city") ? " "+shareObj.optString("city") : "";
			addr += shareObj.has("state") ? " "+shareObj.optString("state") : "";

			subject = shareObj.optString("name");
			
			body = shareObj.optString("brief_info");

			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			// Merchant body layout: the address, a blank line, brief_info, a blank line, then the
			// link.
			body = addr + "\n\n" +
					body + "\n\n" +
					link;
		}
		else if (shareObjType.equalsIgnoreCase("promotion")) {

			subject = shareObj.optString("address");
			
			subject = "Offer from "+subject;
			
			body = shareObj.optString("promotion_title");
			
			body += "\n\n Valid: " + 
					convertDateTime(shareObj.optString("valid_from"), null) + 
					" - " + 
					convertDateTime(shareObj.optString("valid_to"), null);
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			// Promotion body: the title, the Valid range, the link, then the description,
			// separated by blank lines; the Valid line starts with a space after its break.
			body += "\n\n" + link + "\n\n" + shareObj.optString("description");
		}
		else if (shareObjType.equalsIgnoreCase("product")) {

			subject = shareObj.optString("address");
			
			subject = "Product from "+subject;
			
			body = shareObj.optString("title");
			body += shareObj.optString("brand").length() > 0 ? " by "+shareObj.optString("brand") : "";
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			body += "\n\n" + link + "\n\n" + shareObj.optString("description");
		}
		else if (shareObjType.equalsIgnoreCase("update")) {

			subject = shareObj.optString("address");
			
			subject = "Update from "+subject + " at " + 
					convertDateTime(shareObj.optString("created"), "MDHM");
			
			body = shareObj.optString("message");
			
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";				
			
			body += "\n\n" + link;
		}
		
		// message/rfc822 narrows the chooser to mail apps, and EXTRA_EMAIL holds one empty address
		// so the user fills in the recipient. If no handler exists, ActivityNotFoundException is
		// caught and reported with a short toast.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT   , body);

		try {
		    startActivity(Intent.createChooser(intent, "Send mail..."));
		}
		catch (android.content.ActivityNotFoundException e) {
		    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
	 */
	protected void makeCall(String phoneNo) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + phoneNo));
		startActivity(callIntent);
	}

	/**
	 * Same intent as the share email, but with a recipient, subject and body supplied by the
	 * caller.
	 */
	protected void sendEmail(String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{to});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT   , body);

		try {
		    startActivity(Intent.createChooser(intent, "Send mail..."));
		}
		catch (android.content.ActivityNotFoundException e) {
		    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The number goes into the sms: URI and the text into sms_body, so the messaging app opens
	 * with both prefilled.
	 */
	protected void sendSMS(String phoneNo, String message) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+phoneNo));
		sendIntent.putExtra("sms_body", message); 
		startActivity(sendIntent);
	}
	
	protected void openURL(String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(browserIntent);
	}

	/**
	 * Views whatever URI the caller passes, so the handling app is chosen by its scheme;
	 * openDirectionView below does the same.
	 */
	protected void openMapView(String uri) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                Uri.parse(uri));
		startActivity(intent);
	}

	protected void openDirectionView(String uri) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(uri));
		startActivity(intent);
	}

	/**
	 * Invite version: fixed name, description and link, an empty caption and picture, and no
	 * postShareSendObj extra; it still checks connectivity first.
	 */
	private void shareWithFacebook() {

		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
			
	    	String name = "Hey, Have you heard about the Bellmart app? Download it today to browse through the world of Bellmart";
	    	String caption = "";
	    	String description = 
	    			"http://appstore.com/sampleapp, http://goo.gl/AbCdEf";
	    	String link = "http://www.storebrand.example/";
	    	String picture = "";
	
		    Intent intent = new Intent(getApplicationContext(), 
		    		com.talnotia.neerus.FacebookPostActivity.class);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name", name);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.caption", caption);		        
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.description", description);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
	        intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
		    startActivity(intent);
		    
		}
		else {
		    	showNetworkErrorDialogOnUIThread(this);
		}
	}

	/**
	 * Fixed invite message sent as is, with no scheme fixing and no length cut, unlike the
	 * per-item Twitter share.
	 */
	private void shareWithTwitter() {
	
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
			
	    	String message = 
	    			"Download Bellmart app from the App Store (http://appstore.com/sampleapp) and Play Store (http://goo.gl/AbCdEf)";
	
		    Intent intent = new Intent(getApplicationContext(), 
		    		com.talnotia.neerus.TwitterPostActivity.class);
	        intent.putExtra("com.talnotia.neerus.TwitterPostActivity.message", message);	        
		    startActivity(intent);
		    
	    }
	    else {
	    	showNetworkErrorDialogOnUIThread(this);
	    }
	}

	/**
	 * Fixed invite text on a bare sms: URI, so the user chooses the recipients.
	 */
	private void shareWithSMS() {
		
		String message = "Hey, Have you heard about the Bellmart app? Download it today to browse through the world of Bellmart"+
				"\n\n"+
				"It's available on the App store (http://appstore.com/sampleapp) and the Google Play store (http://goo.gl/AbCdEf)"+
				"\n\n";

		Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message); 
		startActivity(sendIntent);
		
	}
	
	/**
	 * Same fixed text as the SMS invite, sent only to the WhatsApp package through a chooser.
	 */
	private void shareWithWhatsApp() {

		String message = "Hey, Have you heard about the Bellmart app? Download it today to browse through the world of Bellmart"+
				"\n\n"+
				"It's available on the App store (http://appstore.com/sampleapp) and the Google Play store (http://goo.gl/AbCdEf)"+
				"\n\n";

		Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		waIntent.setPackage("com.whatsapp");
		waIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(waIntent, "Share with"));
		
	}
	
	/**
	 * Fixed subject and body with an empty recipient; if no mail client is found, the toast uses
	 * the long duration here.
	 */
	private void shareWithEmail() {

		String body = "Hey, Have you heard about the Bellmart app? Download it today to browse through the world of Bellmart"+
				"\n\n"+
				"It's available on the App store (http://appstore.com/sampleapp) and the Google Play store (http://goo.gl/AbCdEf)"+
				"\n\n";

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
		intent.putExtra(Intent.EXTRA_SUBJECT, "Check out the Bellmart app");
		intent.putExtra(Intent.EXTRA_TEXT   , body);

		try {
		    startActivity(Intent.createChooser(intent, "Bellmart App"));
		}
		catch (android.content.ActivityNotFoundException e) {
		    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
		}
		
	}

	
}
