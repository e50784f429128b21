/*
 * Base activity that adds shared dialog, date-formatting, request-parameter and check-in helpers
 * on top of the GreenDroid activity. One field tracks the progress dialog so that response and
 * error dialogs can close it first. Work running off the UI thread reports through
 * showDialogOnUIThread, which drops the dialog unless the activity is resumed. Check-in reads the
 * shareObj, shareObjType and postShareSendObj fields, which must be set before the check-in dialog
 * is built. The static gotoSettingsOption chooses the text of the settings prompt, and
 * AppPreferences supplies the time zone, request parameters and Facebook post data.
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
import android.widget.ListAdapter;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

public class UserActivity extends GDActivity {
	   
	/**
	 * Holds only the latest progress dialog; a second showProgressDialog overwrites the reference,
	 * so dismissProgressDialog can no longer reach the earlier one.
	 */
	private ProgressDialog mProgressDialog=null; 
	
	/**
	 * True between onResume and onPause; showDialogOnUIThread skips its dialog while this is
	 * false.
	 */
	protected boolean isResumed = false;

	/**
	 * Dialog ids passed to showDialog and removeDialog.
	 */
	protected static final int DIALOG_GO_TO_SETTINGS_ID = 0;
	protected static final int DIALOG_SHARE_ID = 1;
	protected static final int DIALOG_CHECKIN_ID = 2;
	
	public UserActivity() {
	}
	
	public UserActivity(ActionBar.Type actionBarType) {
		super(actionBarType);
	}
	
	protected void showProgressDialog (Context context, String title, String msg, boolean cancelable) {
		// The dialog is indeterminate; whether it can be cancelled is set right after it is shown.
		mProgressDialog = ProgressDialog.show(context, title, msg, true);
		if (cancelable)
			mProgressDialog.setCancelable(true);
		else
			mProgressDialog.setCancelable(false);
	}
	
	/**
	 * Does nothing when no progress dialog was shown or it is already gone, so every response path
	 * can call it unconditionally.
	 */
	protected void dismissProgressDialog () {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * An empty title means the message carries a status prefix: a message starting with "SUCCESS"
	 * shows nothing, and one starting with "FAIL" loses its first seven characters and gets the
	 * title "Request Failed", e.g. "FAIL : timeout" shows "timeout".
	 */
	protected void showResponseDialog (Context context, String title, String msg, boolean cancelable) {
		dismissProgressDialog();
		
		if (title == null || title.length() == 0) {
			if (msg.startsWith("SUCCESS")) {
				// success responses are not shown in a dialog
				msg.substring(Math.min(10, msg.length()));
				return;
			}
			else if (msg.startsWith("FAIL")) {
				msg = msg.substring(7);
				title = "Request Failed";
			}
		}
		
		// Every other message, including a prefix-less one with an empty title, appears as an
		// alert with a single OK button that cancels it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
		       .setMessage(msg)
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
	 * Meant for callbacks off the UI thread: the progress dialog is dismissed at once, and the
	 * response dialog is posted to the UI thread only while the activity is resumed, so a result
	 * that arrives after onPause is dropped without notice.
	 */
	protected void showDialogOnUIThread (final Activity activity, final String title, final String msg, final boolean cancelable) {
		dismissProgressDialog();
		if (isResumed) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showResponseDialog (activity, title, msg, cancelable);
				}
			});
		}
	}
	
	/**
	 * Not cancellable, so the user has to press OK to close it.
	 */
	protected void showNetworkErrorDialogOnUIThread (final Activity activity) {
		showDialogOnUIThread (activity, "ERROR: network unavailable", "Please make sure that data network (WiFi or mobile data) is available, and try again", false);		
	}

	/**
	 * Shows an alert whose OK button cancels it and then opens the managed dialog nextdialogid,
	 * chaining one message into the next dialog.
	 */
	protected void showMyToast (Context context, String title, String msg, final int nextdialogid) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title)
			.setMessage(msg)
	        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	dialog.cancel();
	            	showDialog(nextdialogid);
	            }
	        });
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Maps the numeric time-zone code stored in preferences to a tz id, ignoring case; any code
	 * not listed falls back to "Etc/Universal".
	 */
	protected String getTimeZone(String tz) {
        if (tz.equalsIgnoreCase("111")) return "Etc/Universal";
        else if (tz.equalsIgnoreCase("110")) return "Asia/Kolkata";
        else if (tz.equalsIgnoreCase("106")) return "America/New_York";
        else if (tz.equalsIgnoreCase("107")) return "America/Chicago";
        else if (tz.equalsIgnoreCase("108")) return "America/Denver";
        else if (tz.equalsIgnoreCase("109")) return "America/Los_Angeles";
        else return "Etc/Universal";
	}
	
	/**
	 * Converts from the server zone to the zone chosen in preferences.
	 */
	protected String convertDateTime(String inputText, String format) {
		return convertDateTime(inputText, format, null, null);
	}
	
	/**
	 * Parses inputText as "yyyy-MM-dd HH:mm:ss" in inTimeZone and formats it in outTimeZone. A
	 * null format or "EMD" gives "EEE, MMM d", and "MD", "MDY" and "MDHM" pick the patterns below.
	 * Any other code leaves format1 null, and that case, like input that does not parse, ends in
	 * the catch and returns an empty string.
	 */
	protected String convertDateTime(String inputText, String format, String inTimeZone, String outTimeZone) {

		if (inTimeZone == null) {
			inTimeZone = AppConstant.serverTimeZone;
		}
		if (outTimeZone == null) {
			AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
			outTimeZone = getTimeZone(prefs.timeZone);
		}
		try {
			// SimpleDateFormat is not thread-safe, so fresh instances are made on each call
			// instead of being shared.
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			inputFormat.setTimeZone(TimeZone.getTimeZone(inTimeZone));
			SimpleDateFormat format1 = null;

			if (format == null || format.equalsIgnoreCase("EMD")) {
				format1 = new SimpleDateFormat("EEE, MMM d");
				format1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			} else if (format.equalsIgnoreCase("MD")) {
				format1 = new SimpleDateFormat("MMM d");
				format1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			} else if (format.equalsIgnoreCase("MDY")) {
				format1 = new SimpleDateFormat("MMM d, yyyy");
				format1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			} else if (format.equalsIgnoreCase("MDHM")) {
				format1 = new SimpleDateFormat("MMM d, hh:mm a");
				format1.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			}
			
			Date date1 = inputFormat.parse(inputText);
			return format1.format(date1);
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * Builds the common form fields sent with requests: ids from preferences, fixed
	 * "retail_chain_id" and "role" values, GPS and current coordinates as decimal strings, the
	 * distance unit and the result limit. Each call returns a new list, so callers can append
	 * request-specific pairs.
	 */
	protected List<NameValuePair> populateBasicHTTPParams() {
		AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", prefs.appid));
		params.add(new BasicNameValuePair("retail_chain_id", "61"));
		params.add(new BasicNameValuePair("facebook_id", prefs.facebookID));
		params.add(new BasicNameValuePair("twitter_id", prefs.twitterID));
		params.add(new BasicNameValuePair("role", "12"));
		params.add(new BasicNameValuePair("gpslat", Double.toString(prefs.gpsLatitude)));
		params.add(new BasicNameValuePair("gpslng", Double.toString(prefs.gpsLongitude)));
		params.add(new BasicNameValuePair("latitude", Double.toString(prefs.currLatitude)));
		params.add(new BasicNameValuePair("longitude", Double.toString(prefs.currLongitude)));
		params.add(new BasicNameValuePair("distance_unit", prefs.distanceUnit));
		params.add(new BasicNameValuePair("limit", Integer.toString(prefs.searchLimit)));
		return params;
	}

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once this is false, showDialogOnUIThread drops results that arrive while the activity is
        // in the background.
        isResumed = false;
    }
    
	/**
	 * Static, so every instance shares it: 0 shows the login prompt, 3 the Facebook prompt and 4
	 * the Foursquare prompt. Both buttons of the prompt reset it to 0.
	 */
	protected static int gotoSettingsOption = 0;
    
    /**
     * Check-in context: shareObj must be non-null before createCheckinDialog runs, because the
     * dialog reads it when built and again when an item is chosen.
     */
    protected JSONObject shareObj = null;
    protected String shareObjType = null;
    protected JSONObject postShareSendObj = null;

    /**
     * Lists Facebook first, then Foursquare only when shareObj has "foursquare_venueID", then QR
     * code, so the list has three or two entries.
     */
    protected Dialog createCheckinDialog() {
    	final int size = (shareObj.has("foursquare_venueID")) ? 3 : 2;
    	ShareItem[] checkinListItems = new ShareItem[size];
    	int count = 0;
    	checkinListItems[count] = new ShareItem();
    	checkinListItems[count].name = "Facebook";
    	checkinListItems[count].drawableId = R.drawable.facebook;
    	count++;
    	if (shareObj.has("foursquare_venueID")) {
        	checkinListItems[count] = new ShareItem();
        	checkinListItems[count].name = "Foursquare";
        	checkinListItems[count].drawableId = R.drawable.foursquare;
    		count++;
        	checkinListItems[count] = new ShareItem();
        	checkinListItems[count].name = "Scan QR Code";
        	checkinListItems[count].drawableId = R.drawable.qrcode;
    		count++;
    	}
    	else {
        	checkinListItems[count] = new ShareItem();
        	checkinListItems[count].name = "Scan QR Code";
        	checkinListItems[count].drawableId = R.drawable.qrcode;
    		count++;    		
    	}
    	ListAdapter arrayAdapter = new PromotionPageActivity.ShareListAdapter(this, checkinListItems);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Checkin using ...");
        builder.setSingleChoiceItems(arrayAdapter, -1, 
           new DialogInterface.OnClickListener() {
        	     
        	@Override
        	public void onClick(DialogInterface dialog, int item) {
        		// Removing the managed dialog makes the next showDialog build it anew, so the
        		// options follow the current shareObj.
        		removeDialog(DIALOG_CHECKIN_ID);
            	AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();

        		// The index depends on the layout: with a venue id, 1 is Foursquare and 2 is QR
        		// code; without one, 1 is QR code and 2 does not occur. Each option needs
        		// prefs.loggedIn, otherwise the login prompt is shown.
        		switch (item) {
        			case 0: {
        				if (!prefs.loggedIn) {
        					gotoSettingsOption = 0;
        					showDialog(DIALOG_GO_TO_SETTINGS_ID);
        				}
        				else {
        					checkinUsingFacebook(shareObjType, shareObj, postShareSendObj);
        				}
        				break;
        			}

        			case 1: {
        				if (!prefs.loggedIn) {
        					gotoSettingsOption = 0;
        					showDialog(DIALOG_GO_TO_SETTINGS_ID);
        				}
        				else {
        					if (shareObj.has("foursquare_venueID")) {
        						checkinUsingFoursquare(shareObjType, shareObj, postShareSendObj);
        					}
        					else {
        						checkinUsingQRCode(shareObjType, shareObj, postShareSendObj);
        					}
        				}
        				break;
        			}
        			
        			case 2: {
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
        	}
        });
        
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	removeDialog(DIALOG_CHECKIN_ID);
            }
        });

        AlertDialog alert = builder.create();
    	return alert;
	}
    
    /**
     * Both buttons reset gotoSettingsOption and remove the dialog, so the next showing is rebuilt
     * with the current option; any value other than 0, 3 or 4 leaves the title and message unset.
     */
    protected Dialog createGoToSettingsDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	if (gotoSettingsOption == 0) {
    		builder.setTitle("Login required");
    		builder.setMessage("You are not logged in. Go to settings to login first ...");
    	}
    	else if (gotoSettingsOption == 3) {
    		builder.setTitle("Authorization required");
    		builder.setMessage("Facebook checkin is disabled. Go to settings to enable Facebook checkin ...");
    	}
    	else if (gotoSettingsOption == 4) {
    		builder.setTitle("Authorization required");
    		builder.setMessage("Foursquare checkin is disabled. Go to settings to enable Foursquare checkin ...");
    	}
    	builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    	gotoSettingsOption = 0;
    	    	removeDialog(DIALOG_GO_TO_SETTINGS_ID);
    			// The extras set the action-bar title and a flag for SettingsActivity.
    			Intent intent = new Intent (getApplicationContext(), SettingsActivity.class);
    			intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Settings");
    			intent.putExtra("com.talnotia.neerus.ui.SettingsActivity.onFinish", true);
    			startActivity(intent);    	         
    	    }
    	});
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int id) {
    	    	gotoSettingsOption = 0;
    	    	removeDialog(DIALOG_GO_TO_SETTINGS_ID);
    	    }
    	});

    	AlertDialog dialog = builder.create();
    	return dialog;
	}
    
    /**
     * Opens FacebookPostActivity only when an active network is connected, otherwise shows the
     * network error dialog. For the "checkin" type it passes the page id, a "was at ... near ..."
     * description, the object's url or a default link, and its thumbnail; other types send empty
     * strings.
     */
    protected void checkinUsingFacebook(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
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
				placeDescription = "was at " + shareObj.optString("name") + " near " + prefs.currLocation;
				if (shareObj.optString("url").length() > 0) {
					link = shareObj.optString("url");
				}
				else {
					link = "http://www.brandsite.example";
				}
				if (shareObj.optString("thumbnail_url").length() > 0) {
					picture = shareObj.optString("thumbnail_url");
				}
			}
			Intent intent = new Intent(getApplicationContext(), com.talnotia.neerus.FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.place", place);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.placeDescription", placeDescription);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
			// The Facebook id, token and media type are added to the caller's object itself, which
			// then travels as a JSON string extra; if that step throws, only the extra is skipped
			// and the post still starts.
			if (postShareSendObj != null) {
				try {
					postShareSendObj.putOpt("facebook_userid", prefs.facebookID);
					postShareSendObj.putOpt("facebook_token", prefs.facebookToken);
					postShareSendObj.putOpt("social_media_type", "130");
					intent.putExtra("com.talnotia.neerus.FacebookPostActivity.postShareSendObj", postShareSendObj.toString());
				} catch (Exception ex) {}
			}
			startActivity(intent);
        } 
        else {
            showNetworkErrorDialogOnUIThread (this);
        }
    }

    protected void checkinUsingFoursquare(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
    }

    protected void checkinUsingQRCode(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
    }

}
