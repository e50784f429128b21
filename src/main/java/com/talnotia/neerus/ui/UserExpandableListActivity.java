/*
 * Base expandable-list activity that gives its subclasses shared helpers: progress and message
 * dialogs, date and time-zone formatting, the common HTTP parameter list, and share, check-in and
 * invite flows that hand text to other activities through intents. Subclasses set shareObjType,
 * shareObj and postShareSendObj, then show the share or check-in dialog. A tap there routes by
 * list position to a builder method, which reads type-specific JSON keys, forms the text and
 * starts a posting, SMS, email or chooser activity. In those two dialogs the Facebook, Twitter and
 * Foursquare choices first require the stored login flag; without it they set the static
 * gotoSettingsOption and show the settings prompt, whose text depends on that value. isResumed,
 * kept by onResume and onPause, gates dialogs posted from worker threads.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.TwitterPostActivity;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.AppPreferences.AppPrefs;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.app.GDExpandableListActivity;
import greendroid.widget.ActionBar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import twitter4j.util.CharacterUtil;

/**
 * Extends GreenDroid's expandable list activity, so the action bar and list handling come from
 * that base; the shown code adds no list logic of its own.
 */
public class UserExpandableListActivity extends GDExpandableListActivity {
	/**
	 * Holds the most recently shown progress dialog; it stays null until showProgressDialog runs,
	 * which is why dismissProgressDialog checks for null.
	 */
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Dialog ids for showDialog; DIALOG_GO_TO_SETTINGS_ID is shown by the share and check-in
	 * dialogs and removed again by the settings prompt's buttons.
	 */
	protected static final int DIALOG_GO_TO_SETTINGS_ID = 0;
	protected static final int DIALOG_SHARE_ID = 1;
	protected static final int DIALOG_CHECKIN_ID = 2;
	
	/**
	 * True only between onResume and onPause; while false, showDialogOnUIThread drops its dialog
	 * instead of posting it.
	 */
	protected boolean isResumed = false;
	
	/**
	 * Static, so one value is shared by every instance of this class and its subclasses; it picks
	 * the title and message in createGoToSettingsDialog (0 for login, 1 to 4 for the authorization
	 * texts), and both of that dialog's buttons reset it to 0.
	 */
	protected static int gotoSettingsOption = 0; 
	
	/**
	 * Current item to share or check in and its kind ("merchant", "promotion", "product", "update"
	 * or "checkin"); the dialog click handlers read these fields at tap time, not when the dialog
	 * is built.
	 */
	protected JSONObject shareObj = null;
	protected String shareObjType = null;
	/**
	 * Optional object that the Facebook and Twitter builders extend with user id, token and a
	 * media type, then pass on as a string extra; when null, no such extra is sent. The keys are
	 * added to this same object, so they remain after the call.
	 */
	protected JSONObject postShareSendObj = null;
	
	public UserExpandableListActivity() {
        super();
    }
	
	/**
	 * Passes the requested action bar type straight to the GreenDroid base; the no-argument form
	 * uses the base's default.
	 */
	public UserExpandableListActivity(ActionBar.Type actionBarType) {
        super(actionBarType);
    }
	
    //some useful functions applicable to all expandable list activity subclasses
    
    protected void showProgressDialog(Context c, String title, String msg, boolean cancelable) {
    	// Shows an indeterminate spinner and stores it in mProgressDialog, replacing any earlier
    	// reference, so dismissProgressDialog closes only the latest one; the cancelable flag
    	// decides whether back can close it.
    	mProgressDialog = ProgressDialog.show(c, title, msg, true);
    	if (cancelable)
    		mProgressDialog.setCancelable(true);
    	else
    		mProgressDialog.setCancelable(false);
    }
    
    /**
     * Does nothing before the first showProgressDialog or when the dialog is already closed, so
     * callers invoke it unconditionally before showing other dialogs.
     */
    protected void dismissProgressDialog() {
    	if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
    		mProgressDialog.dismiss();
    	}
    	
    }
    
    /**
     * Closes any progress spinner first, then shows a one-button alert. With no title, the message
     * is checked for a status prefix: "SUCCESS" replies return before any dialog is built, and
     * "FAIL" replies lose their first seven characters and get the title "Request Failed".
     * Messages that have a title, or carry neither prefix, are shown as given.
     */
    protected void showResponseDialog(Context c, String title, String msg, boolean cancelable) {
		dismissProgressDialog();
		
    	if ((title == null) || (title.length() == 0)) {
			//no title determined yet
			if (msg.startsWith("SUCCESS")) {
				msg = msg.substring(Math.min(10, msg.length()));
				//success responses are not shown
				return;
			} else if (msg.startsWith("FAIL")) {
				msg = msg.substring(7);
				title = "Request Failed";
			}
		}
	
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		// OK only cancels the dialog; the cancelable flag controls whether back can also close it.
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
	 * Meant for worker threads: the spinner is dismissed at once on the calling thread, but the
	 * alert is posted to a's UI thread only while this activity is resumed; otherwise the message
	 * is discarded.
	 */
	protected void showDialogOnUIThread(final Activity a, final String title, final String msg, final boolean cancelable) {
			dismissProgressDialog();
			
			if (isResumed){
				a.runOnUiThread(new Runnable() {
		        	public void run() {
		        		showResponseDialog(a, title, msg, cancelable);
		        	}
				});
			}
    }
    
	/**
	 * Fixed, non-cancelable network error text sent through the same resumed-only path; the
	 * Facebook and Twitter builders below use it when no connected network is found.
	 */
	protected void showNetworkErrorDialogOnUIThread(final Activity a) {
		showDialogOnUIThread(a, "ERROR: network unavailable", 
			"Please make sure that data network (WiFi or mobile data) is available, and try again", false);
    }
	
	/**
	 * Builds an alert whose OK button closes it and then calls showDialog with nextdialogid,
	 * chaining one message into another managed dialog.
	 */
	protected void showMyToast(Context c, String title, String msg, final int nextdialogid) {	
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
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
     * Maps a stored zone code to a zone ID by case-insensitive exact match; "111" and any unlisted
     * code both give "Etc/Universal". Example: "110" gives "Asia/Kolkata".
     */
    protected String getTimeZone(String tz) {
		return (tz.equalsIgnoreCase("111") ? "Etc/Universal" :
				tz.equalsIgnoreCase("110") ? "Asia/Kolkata" :
				tz.equalsIgnoreCase("106") ? "America/New_York" :
				tz.equalsIgnoreCase("107") ? "America/Chicago" :
				tz.equalsIgnoreCase("108") ? "America/Denver" :
				tz.equalsIgnoreCase("109") ? "America/Los_Angeles" :
					"Etc/Universal");
    }
    
    /**
     * Shorthand that uses the server zone for input and the zone from the user's preference code
     * for output.
     */
    protected String convertDateTime(String inputText, String format) {
		return convertDateTime(inputText, format, null, null);
    }
	
    /**
     * Parses inputText as "yyyy-MM-dd HH:mm:ss" in inTimeZone and reformats it in outTimeZone;
     * null zones default to AppConstant.serverTimeZone and to the zone mapped from the
     * preferences. Format codes: null or "EMD" use "EEE, MMM d", "MD" uses "MMM d", "MDY" uses
     * "MMM d, yyyy" and "MDHM" uses "MMM d, hh:mm a".
     */
    protected String convertDateTime(String inputText, String format, String inTimeZone, String outTimeZone) {
		// Stays empty unless both parsing and formatting succeed; callers embed the result
		// directly, so a failed conversion shows up as an empty string in the shared text.
		String dateText = "";
		if (inTimeZone == null)
			inTimeZone = AppConstant.serverTimeZone;
		if (outTimeZone == null) {
			AppPrefs p = AppPreferences.getInstance().getPreferences();	
			outTimeZone = getTimeZone(p.timeZone);
		}
		
		try {
			// Formats are created per call; SimpleDateFormat keeps internal state, so fresh
			// instances mean no instance is shared between threads.
			SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			originalFormat.setTimeZone(TimeZone.getTimeZone(inTimeZone));

			SimpleDateFormat targetFormat = null;
			// Any other code leaves targetFormat null, so the format call below fails inside the
			// try and the method returns the empty string.
			if ((format == null) || format.equalsIgnoreCase("EMD")) {
				targetFormat = new SimpleDateFormat("EEE, MMM d");
				targetFormat.setTimeZone(TimeZone.getTimeZone(outTimeZone));
			} else {
				if (format.equalsIgnoreCase("MD")) {
					targetFormat = new SimpleDateFormat("MMM d");
					targetFormat.setTimeZone(TimeZone.getTimeZone(outTimeZone));
				} else if (format.equalsIgnoreCase("MDY")) {
					targetFormat = new SimpleDateFormat("MMM d, yyyy");
					targetFormat.setTimeZone(TimeZone.getTimeZone(outTimeZone));
				} else if (format.equalsIgnoreCase("MDHM")) {
					targetFormat = new SimpleDateFormat("MMM d, hh:mm a");
					targetFormat.setTimeZone(TimeZone.getTimeZone(outTimeZone));
				}				
			}
			// A missing or malformed inputText throws here and also ends with the empty string.
			Date date = originalFormat.parse(inputText);
			dateText = targetFormat.format(date);
		} catch (Exception e) {
		}
		return dateText;
    }
	
	/**
	 * Builds a fresh list of common request fields from the current preferences: app id, a fixed
	 * retail chain and role value, social ids, GPS and current coordinates, distance unit and
	 * result limit. Callers can append their own fields to the returned list.
	 */
	protected List<NameValuePair> populateBasicHTTPParams() {
		AppPrefs p = AppPreferences.getInstance().getPreferences();	
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Adding all the basic parameters
		params.add(new BasicNameValuePair("appid", p.appid));
		
		String retailChainID = "61";
		if (retailChainID != null) {
			params.add(new BasicNameValuePair("retail_chain_id", retailChainID));
		}
		params.add(new BasicNameValuePair("facebook_id", p.facebookID));
		params.add(new BasicNameValuePair("twitter_id", p.twitterID));
		
		params.add(new BasicNameValuePair("role", "12"));
		// Coordinates go out in Double.toString form; for example 18.5 becomes "18.5" and a stored
		// 0 becomes "0.0".
		params.add(new BasicNameValuePair("gpslat", Double.toString(p.gpsLatitude)));
		params.add(new BasicNameValuePair("gpslng", Double.toString(p.gpsLongitude)));
		
        params.add(new BasicNameValuePair("latitude", Double.toString(p.currLatitude)));
		params.add(new BasicNameValuePair("longitude", Double.toString(p.currLongitude)));
		
        params.add(new BasicNameValuePair("distance_unit", p.distanceUnit));
        params.add(new BasicNameValuePair("limit", Integer.toString(p.searchLimit)));

		return params;
	}
	
    @Override
    protected void onResume() {
    	// The flag is set after the base class finishes resuming.
    	super.onResume();
    	
    	isResumed = true;
    }
    
    @Override
    protected void onPause() {
    	// The flag is cleared right after the base pause, so later worker-thread dialogs are
    	// dropped.
    	super.onPause();
    	
    	isResumed = false;
    }
    
    /**
     * Builds, without showing, a two-choice check-in dialog for showDialog management. The click
     * position indexes the items array, so the switch cases must stay in the same order as the
     * array.
     */
    protected Dialog createCheckinDialog() {
    	ShareItem[] items = new ShareItem[2];
		items[0] = new ShareItem();
		items[0].name = "Facebook";
		items[0].drawableId = R.drawable.facebook;
		items[1] = new ShareItem();
		items[1].name = "Foursquare";
		items[1].drawableId = R.drawable.foursquare;
    
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Checkin using");
        // -1 preselects nothing; the dialog is dismissed before any branch runs.
        builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                
                // Preferences are read at tap time, so a login made after the dialog was built
                // counts.
                AppPrefs p = AppPreferences.getInstance().getPreferences();	
                      
    			switch (item) {
    			case 0: //checkin through facebook
    				// Both choices require a logged-in user; otherwise option 0 selects the login
    				// text and the settings prompt opens instead.
    				if (p.loggedIn == false) {
    					//User is first asked to login
    					gotoSettingsOption = 0;
    					showDialog(DIALOG_GO_TO_SETTINGS_ID);	
    				} else { 
    					// Passes the fields as they are at tap time.
    					checkinUsingFacebook(shareObjType, shareObj, postShareSendObj);
    				}	
    				break;
    			case 1: //checkin through foursquare
    				if (p.loggedIn == false) {
    					//User is first asked to login
    					gotoSettingsOption = 0;
    					showDialog(DIALOG_GO_TO_SETTINGS_ID);	
    				} else { 
    					checkinUsingFoursquare(shareObjType, shareObj, postShareSendObj);
    				}	   		
					break;
    			}
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
		return alert;    	
    }
    
	/**
	 * Same pattern as the check-in dialog with four choices; only Facebook and Twitter are gated
	 * on login, while SMS and email build their text and launch at once.
	 */
	protected Dialog createShareDialog() {
        ShareItem[] items = new ShareItem[4];
		items[0] = new ShareItem();
		items[0].name = "Facebook";
		items[0].drawableId = R.drawable.facebook;
		items[1] = new ShareItem();
		items[1].name = "Twitter";
		items[1].drawableId = R.drawable.twitter;
		items[2] = new ShareItem();
		items[2].name = "SMS";
		items[2].drawableId = R.drawable.sms;
		items[3] = new ShareItem();
		items[3].name = "Email";
		items[3].drawableId = R.drawable.email;
        
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Share With Friends Using");
        builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                
                AppPrefs p = AppPreferences.getInstance().getPreferences();	
                      
    			switch (item) {
    			case 0: //share with facebook
    				if (p.loggedIn == false) {
    					//User is first asked to login
    					gotoSettingsOption = 0;
    					showDialog(DIALOG_GO_TO_SETTINGS_ID);	
    				} else { 
    					shareWithFacebook(shareObjType, shareObj, postShareSendObj);
    				}
    				break;
    			case 1: //share with twitter  				
    				if (p.loggedIn == false) {
    					//User is first asked to login
    					gotoSettingsOption = 0;
    					showDialog(DIALOG_GO_TO_SETTINGS_ID);	
    				} else { 
    					shareWithTwitter(shareObjType, shareObj, postShareSendObj);
    				}        				
    				break;
    			case 2: //share with sms   				
    				// SMS and email take no postShareSendObj, so nothing extra is sent for them.
    				shareWithSMS(shareObjType, shareObj);
					break;
    			case 3: //share with email   				
    				shareWithEmail(shareObjType, shareObj);
    				break;
    			}
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
		return alert;    	
	}
	
	/**
	 * Unlike the other two dialogs, this one is built and shown at once rather than returned for
	 * showDialog; every choice uses the fixed invite text of the private no-argument methods, with
	 * no login check.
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
    			case 0: //share with facebook
    				// Resolves to the private no-argument overload, not the protected item-sharing
    				// method.
    				shareWithFacebook();
    				break;
    			case 1: //share with twitter  				
    				shareWithTwitter();
    				break;
    			case 2: //share with WhatsApp   				
    				shareWithWhatsApp();
					break;
    			case 3: //share with sms   				
    				shareWithSMS();
					break;
    			case 4: //share with email   				
    				shareWithEmail();
    				break;
    			}
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        	}
        });
        AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Text is chosen from gotoSettingsOption when the dialog is built, and values outside 0 to 4
	 * leave title and message unset. Because showDialog reuses a dialog it has built, both buttons
	 * call removeDialog, so the next showDialog builds it again with the then-current option.
	 */
	protected Dialog createGoToSettingsDialog() {
        // do the work to define the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        if (gotoSettingsOption == 0) {
        	builder.setTitle("Login required");
        	builder.setMessage("You are not logged in. Go to settings to login first ...");
        } else if (gotoSettingsOption == 1) {
        	builder.setTitle("Authorization required");
        	builder.setMessage("Facebook sharing is disabled. Go to settings to enable facebook sharing ...");
        } else if (gotoSettingsOption == 2) {
        	builder.setTitle("Authorization required");
        	builder.setMessage("Twitter posting is disabled. Go to settings to enable twitter posting ...");
        } else if (gotoSettingsOption == 3) {
        	builder.setTitle("Authorization required");
        	builder.setMessage("Facebook checkin is disabled. Go to settings to enable Facebook checkin ...");
        } else if (gotoSettingsOption == 4) {
        	builder.setTitle("Authorization required");
        	builder.setMessage("Foursquare checkin is disabled. Go to settings to enable Foursquare checkin ...");
        }
         
      
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   gotoSettingsOption = 0;
                       removeDialog(DIALOG_GO_TO_SETTINGS_ID);
                       // User clicked yes button
                       Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                       // The first extra carries the action bar title "Settings"; the second
                       // passes true under SettingsActivity's onFinish key.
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
        // create the alert dialog and return it
        AlertDialog dialog = builder.create();
		return dialog;
    }	
	
	/**
	 * Runs only with a connected active network, otherwise shows the network error. It builds
	 * name, caption and description for shareObjType and starts FacebookPostActivity with them as
	 * extras; an unknown type leaves those three empty but still sends link and picture.
	 */
	protected void shareWithFacebook(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
		AppPrefs p = AppPreferences.getInstance().getPreferences();	
		
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//connected to a network - can proceed
			
			String name = "";
			String caption = "";
			String description = "";
			String link = "";
			String picture = "";
			
			if (shareObjType.equalsIgnoreCase("merchant")) {
				name = shareObj.optString("name");
				// Each present address part is added with a trailing space, and has() tests only
				// that the key exists. Example: with only street "12 Hill Rd" and city
				// "Springfield" the caption is "12 Hill Rd Springfield ", final space kept.
				caption = (shareObj.has("street") ? (shareObj.optString("street") + " ") : "");
				caption += (shareObj.has("area") ? (shareObj.optString("area") + " ") : "");
				caption += (shareObj.has("city") ? (shareObj.optString("city") + " ") : "");
				caption += (shareObj.has("state") ? shareObj.optString("state") : "");
				description = shareObj.optString("brief_info");
			} else if (shareObjType.equalsIgnoreCase("promotion")) {
				name = shareObj.optString("promotion_title");
				// Both dates use the default "EEE, MMM d" pattern in the user's zone; a value that
				// fails to parse appears as an empty string.
				caption = "Valid: " + convertDateTime(shareObj.optString("valid_from"), null) + " - " + convertDateTime(shareObj.optString("valid_to"), null);
				caption += ", " + shareObj.optString("address");
				description = shareObj.optString("description");
			} else if (shareObjType.equalsIgnoreCase("product")) {
				name = shareObj.optString("title");
				// " by " and the brand are added only when the brand is non-empty; optString
				// returns an empty string for a missing key.
				name += (shareObj.optString("brand").length() > 0 ? " by " + shareObj.optString("brand") : "");
				caption = shareObj.optString("address");
				description = shareObj.optString("description");
			} else if (shareObjType.equalsIgnoreCase("update")) {
				name = shareObj.optString("message");
				caption = "at " + convertDateTime(shareObj.optString("created"), "MDHM") + " from " + shareObj.optString("address");
			}
			
			// A missing or empty url falls back to the fixed site link; picture stays empty when
			// there is no thumbnail.
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			if (shareObj.optString("thumbnail_url").length() > 0)
				picture = shareObj.optString("thumbnail_url");

			Intent intent = new Intent(getApplicationContext(), FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name", name);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.caption", caption);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.description", description);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
			
        	// Adds user id, token and media type "130" to the caller's object and sends it as a
        	// JSON string; if putOpt throws, the extra is skipped and the post still starts.
        	if (postShareSendObj != null) {
        		try {
        			postShareSendObj.putOpt("facebook_userid", p.facebookID);
        			postShareSendObj.putOpt("facebook_token", p.facebookToken);
        			postShareSendObj.putOpt("social_media_type", "130");
        			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.postShareSendObj", postShareSendObj.toString());
        		} catch (Exception e2) {
	    		}
        	}
			
			startActivity(intent);				
		} else {
			//no network connectivity
			showNetworkErrorDialogOnUIThread(this);							        				
		}				   
	}
	
	/**
	 * Same network gate as the Facebook builder, but builds one message whose link gets an http
	 * scheme when it has none and is fitted by the 140-count rule below; an unknown type sends an
	 * empty message.
	 */
	protected void shareWithTwitter(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
		AppPrefs p = AppPreferences.getInstance().getPreferences();			
			
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//connected to a network - can proceed
			
			String message = "";

			if (shareObjType.equalsIgnoreCase("merchant")) {
				message = shareObj.optString("name");
				// With a non-empty area, the area follows the name; otherwise city is used even
				// when empty, so the comma is always added.
				message += (shareObj.optString("area").length() > 0 ? ", " + shareObj.optString("area") : ", " + shareObj.optString("city"));
				message += ": " + shareObj.optString("brief_info");
				
				String link = "";
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				
				if (!(link.startsWith("http://") || link.startsWith("https://")))
					link = "http://" + link;
				
				// Only when the counted length reaches 140 is the message cut; the link is always
				// appended. Example: a 30-character
				// link cuts the message to 140 - 30 - 3 = 107 characters, and adding " " and the
				// link gives 138.
				if ((CharacterUtil.count(message) + CharacterUtil.count(link)) >= 140) {
					//message too large
					message = message.substring(0, Math.max(0, 140 - CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			} else if (shareObjType.equalsIgnoreCase("promotion")) {
				// The same pieces as the Facebook caption, joined into one line: title, the valid
				// range in parentheses, then the address.
				message = shareObj.optString("promotion_title") + 
						" (Valid: " + convertDateTime(shareObj.optString("valid_from"), null) + " - " + convertDateTime(shareObj.optString("valid_to"), null) + ")";
				message += ", " + shareObj.optString("address");
				
				String link = "";
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				
				if (!(link.startsWith("http://") || link.startsWith("https://")))
					link = "http://" + link;
				
				// Same 140-count rule as the merchant branch: the link is always appended.
				if ((CharacterUtil.count(message) + CharacterUtil.count(link)) >= 140) {
					//message too large
					message = message.substring(0, Math.max(0, 140 - CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			} else if (shareObjType.equalsIgnoreCase("product")) {
				message = shareObj.optString("title");
				message += (shareObj.optString("brand").length() > 0 ? " by " + shareObj.optString("brand") : "");
				message += ", " + shareObj.optString("address");
				
				String link = "";
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				
				if (!(link.startsWith("http://") || link.startsWith("https://")))
					link = "http://" + link;
				
				// Same 140-count rule as the merchant branch: the link is always appended.
				if ((CharacterUtil.count(message) + CharacterUtil.count(link)) >= 140) {
					//message too large
					message = message.substring(0, Math.max(0, 140 - CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			} else if (shareObjType.equalsIgnoreCase("update")) {
				message = shareObj.optString("message");
				// The time uses the "MMM d, hh:mm a" pattern in the user's zone.
				message += ", at " + convertDateTime(shareObj.optString("created"), "MDHM") + " from " + shareObj.optString("address");
					
				String link = "";
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				
				if (!(link.startsWith("http://") || link.startsWith("https://")))
					link = "http://" + link;
				
				// Same 140-count rule as the merchant branch: the link is always appended.
				if ((CharacterUtil.count(message) + CharacterUtil.count(link)) >= 140) {
					//message too large
					message = message.substring(0, Math.max(0, 140 - CharacterUtil.count(link) - 3));
				}
				message += " " + link;
			}
			
			Intent intent = new Intent(getApplicationContext(), TwitterPostActivity.class);
			intent.putExtra("com.talnotia.neerus.TwitterPostActivity.message", message);
			
        	// Sends the same object shape with media type "131"; failures in putOpt are swallowed
        	// as in the Facebook builder.
        	if (postShareSendObj != null) {
        		try {
        			postShareSendObj.putOpt("facebook_userid", p.facebookID);
        			postShareSendObj.putOpt("facebook_token", p.facebookToken);
        			postShareSendObj.putOpt("social_media_type", "131");
        			intent.putExtra("com.talnotia.neerus.TwitterPostActivity.postShareSendObj", postShareSendObj.toString());
        		} catch (Exception e2) {
	    		}
        	}
			
			startActivity(intent);	
		} else {
			//no network connectivity
			showNetworkErrorDialogOnUIThread(this);							        				
		}				   
	}
	
	/**
	 * Same network gate and extras flow as shareWithFacebook, but only shareObjType "checkin"
	 * fills place, description, link and picture; any other type starts the post with all four
	 * empty.
	 */
	protected void checkinUsingFacebook(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
		AppPrefs p = AppPreferences.getInstance().getPreferences();	
		
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//connected to a network - can proceed
			
			String place = "";
			String placeDescription = "";
			String link = "";
			String picture = "";
			
			if (shareObjType.equalsIgnoreCase("checkin")) {
				place = shareObj.optString("facebook_pageID");
				// The description joins the item's name with the current location stored in
				// preferences.
				placeDescription = "was at " + shareObj.optString("name") + " near " + p.currLocation;
				
				if (shareObj.optString("url").length() > 0)
					link = shareObj.optString("url");
				else
					link = "http://www.shopapp.example";
				
				if (shareObj.optString("thumbnail_url").length() > 0)
					picture = shareObj.optString("thumbnail_url");
			} 
			
			Intent intent = new Intent(getApplicationContext(), FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.place", place);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.placeDescription", placeDescription);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
			
        	if (postShareSendObj != null) {
        		try {
        			postShareSendObj.putOpt("facebook_userid", p.facebookID);
        			postShareSendObj.putOpt("facebook_token", p.facebookToken);
        			postShareSendObj.putOpt("social_media_type", "130");
        			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.postShareSendObj", postShareSendObj.toString());
        		} catch (Exception e2) {
	    		}
        	}
			
			startActivity(intent);				
		} else {
			//no network connectivity
			showNetworkErrorDialogOnUIThread(this);							        				
		}				   
	}
	
	protected void checkinUsingFoursquare(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
	}
	
	protected void checkinUsingQRCode(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj) {
	}
	
	/**
	 * No network check, login check or length limit: the text is built per type and handed to the
	 * app that handles "sms:" with no recipient, so the user picks one. Links here keep their
	 * original form, with no scheme added.
	 */
	protected void shareWithSMS(String shareObjType, JSONObject shareObj) {
		String message = "";
		
		if (shareObjType.equalsIgnoreCase("merchant")) {
			message = shareObj.optString("name");
			message += (shareObj.optString("area").length() > 0 ? ", " + shareObj.optString("area") : ", " + shareObj.optString("city"));
			message += ": " + shareObj.optString("brief_info");
			
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			message += " " + link;
		} else if (shareObjType.equalsIgnoreCase("promotion")) {
			message = shareObj.optString("promotion_title") + 
					" (Valid: " + convertDateTime(shareObj.optString("valid_from"), null) + " - " + convertDateTime(shareObj.optString("valid_to"), null) + ")";
			message += ", " + shareObj.optString("address");
			
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			message += " " + link;
		} else if (shareObjType.equalsIgnoreCase("product")) {
			message = shareObj.optString("title");
			message += (shareObj.optString("brand").length() > 0 ? " by " + shareObj.optString("brand") : "");
			message += ", " + shareObj.optString("address");
			
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			message += " " + link;
		} else if (shareObjType.equalsIgnoreCase("update")) {
			message = shareObj.optString("message");
			message += ", at " + convertDateTime(shareObj.optString("created"), "MDHM") + " from " + shareObj.optString("address");
				
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			message += " " + link;
		}
		
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message);
		startActivity(sendIntent);  
	}
	
	/**
	 * Builds subject and body per type and offers them through a chooser of apps that accept
	 * "message/rfc822"; when no app can take it, a short toast is shown instead.
	 */
	protected void shareWithEmail(String shareObjType, JSONObject shareObj) {
		String subject = "";
        String body = "";
		
		if (shareObjType.equalsIgnoreCase("merchant")) {
			subject = shareObj.optString("name");
			// street is always read, so a merchant without one gets an address starting with a
			// space; the other parts are added only when their key exists.
			String address = shareObj.optString("street");
			address += (shareObj.has("area") ? " " + shareObj.optString("area") : "");
			address += (shareObj.has("city") ? " " + shareObj.optString("city") : "");
			address += (shareObj.has("state") ? " " + shareObj.optString("state") : "");
			String message = shareObj.optString("brief_info");
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
    		body = address + "\n\n" + message + "\n\n" + link;
		} else if (shareObjType.equalsIgnoreCase("promotion")) {
			subject = "Offer from " + shareObj.optString("address");
			String message = shareObj.optString("promotion_title");
			message += "\n\n Valid: " + convertDateTime(shareObj.optString("valid_from"), null) + " - " + convertDateTime(shareObj.optString("valid_to"), null);
			
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			// For promotions and products the body is the title line, the link, then the
			// description, separated by blank lines.
			body = message + "\n\n" + link + "\n\n" + shareObj.optString("description");
		} else if (shareObjType.equalsIgnoreCase("product")) 	{
			subject = "Product from " + shareObj.optString("address");
			String message = shareObj.optString("title");
			if (shareObj.optString("brand").length() > 0)
				message += " by " + shareObj.optString("brand");
			
			String link = "";
			if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
			
			body = message + "\n\n" + link + "\n\n" + shareObj.optString("description");
		} else if (shareObjType.equalsIgnoreCase("update")) {
	   		// The subject carries the address and the "MMM d, hh:mm a" time; the body is the
	   		// message followed by the link.
	   		subject = "Update from " + shareObj.optString("address") + " at " + convertDateTime(shareObj.optString("created"), "MDHM");
	   		String message = shareObj.optString("message");
	   		
	   		String link = "";
	   		if (shareObj.optString("url").length() > 0)
				link = shareObj.optString("url");
			else
				link = "http://www.shopapp.example";
	   		
	   		body = message + "\n\n" + link;
		}		
		
        Intent deIntent = new Intent(Intent.ACTION_SEND);
        deIntent.setType("message/rfc822");

        // The recipient list holds a single empty string, leaving the To field for the user to
        // fill.
        deIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
        deIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        deIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        try {
            startActivity(Intent.createChooser(deIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
        	Toast.makeText(this, "There are no email clients installed.", 
                     Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in; the user must place the call.
	 */
	protected void makeCall(String phoneNo) {
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + phoneNo));
		startActivity(callIntent);
	}
	
	/**
	 * Same chooser and toast flow as shareWithEmail, but with the given recipient, subject and
	 * body.
	 */
	protected void sendEmail(String to, String subject, String body) {
		Intent deIntent = new Intent(Intent.ACTION_SEND);
        deIntent.setType("message/rfc822");

        deIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
        deIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        deIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);

        try {
            startActivity(Intent.createChooser(deIntent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
        	Toast.makeText(this, "There are no email clients installed.", 
                     Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Opens the messaging app with phoneNo and message prefilled; nothing is sent without the
	 * user.
	 */
	protected void sendSMS(String phoneNo, String message) { 
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:" + phoneNo));
        sendIntent.putExtra("sms_body", message); 
        startActivity(sendIntent);       
	}
	
	protected void openURL(String url) {
		if (!(url.startsWith("http://") || url.startsWith("https://")))
			url = "http://" + url;
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * uri is used unchanged, so it must already carry a scheme that some installed app handles.
	 */
	protected void openMapView(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
	}
	
	/**
	 * Same intent as openMapView; only the method name differs for callers.
	 */
	protected void openDirectionView(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		startActivity(intent);
	}
    
    /**
     * Invite post with a fixed name, description and link and empty caption and picture, sent to
     * FacebookPostActivity only when a network is connected; no postShareSendObj extra is sent.
     */
    private void shareWithFacebook() {
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//connected to a network - can proceed
			
			String name = "Hey, Have you heard about the Marlow's app? Download it today to browse through the world of Marlows";
			String caption = "";
			String description = "http://appstore.example/marlows, http://links.example/marlows";
			String link = "http://www.marlows.example/";
			String picture = "";
			
			Intent intent = new Intent(getApplicationContext(), FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name", name);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.caption", caption);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.description", description);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
			
			startActivity(intent);				
		} else {
			//no network connectivity
			showNetworkErrorDialogOnUIThread(this);							        				
		}				   
	}
    
    /**
     * Fixed invite message behind the same network gate; unlike the item builders it is not fitted
     * to the 140 count.
     */
    private void shareWithTwitter() {
		ConnectivityManager connMgr = (ConnectivityManager) 
		        getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			//connected to a network - can proceed
			
			String message = "Download Marlow's app from the App Store (http://appstore.example/marlows) and Play Store (http://links.example/marlows)";
			Intent intent = new Intent(getApplicationContext(), TwitterPostActivity.class);
			intent.putExtra("com.talnotia.neerus.TwitterPostActivity.message", message);
			startActivity(intent);	
		} else {
			//no network connectivity
			showNetworkErrorDialogOnUIThread(this);							        				
		}				   
	}
    
    /**
     * Fixed invite text handed to the SMS handler with no recipient and no network check.
     */
    private void shareWithSMS() {
		String message = "Hey, Have you heard about the Marlow's app? Download it today to browse through the world of Marlows\n\n" +
				 "It's available on the App store (http://appstore.example/marlows) and the Google Play store (http://links.example/marlows)\n\n";

		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setData(Uri.parse("sms:"));
		sendIntent.putExtra("sms_body", message);
		startActivity(sendIntent);  
	}
    
    /**
     * setPackage limits the send to that one package, and the chooser wraps it under the "Share
     * with" title.
     */
    private void shareWithWhatsApp() {
		String message = "Hey, Have you heard about the Marlow's app? Download it today to browse through the world of Marlows\n\n" +
				 "It's available on the App store (http://appstore.example/marlows) and the Google Play store (http://links.example/marlows)\n\n";
        
		Intent waIntent = new Intent(Intent.ACTION_SEND);
		waIntent.setType("text/plain");
		String text = message;

	    waIntent.setPackage("com.whatsapp");
	    waIntent.putExtra(Intent.EXTRA_TEXT, text);
	    startActivity(Intent.createChooser(waIntent, "Share with"));
	}
    
    /**
     * Same chooser and toast pattern as shareWithEmail, but with a fixed subject and body, its own
     * chooser title and a long toast.
     */
    private void shareWithEmail() {
		String subject = "Check out the Marlow's app";
	    String body = "Hey, Have you heard about the Marlow's app? Download it today to browse through the world of Marlows\n\n" +
	 			 "It's available on the App store (http://appstore.example/marlows) and the Google Play store (http://links.example/marlows)\n\n";	
	    
	    Intent deIntent = new Intent(Intent.ACTION_SEND);
	    deIntent.setType("message/rfc822");
	
	    deIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
	    deIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	    deIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	
	    try {
	        startActivity(Intent.createChooser(deIntent, "Marlow's App"));
	    } catch (android.content.ActivityNotFoundException ex) {
	    	Toast.makeText(this, "There are no email clients installed.", 
	                 Toast.LENGTH_LONG).show();
	    }
	}
}
