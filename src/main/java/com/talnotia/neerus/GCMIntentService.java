/*
 * Handles GCM push events for the app: registration, unregistration and incoming messages. When a
 * registration token arrives and the user is logged in, RegisterTask posts it along with the
 * cached Facebook ID, token and app ID. Unregistration posts the token and app ID through
 * UnregisterTask. Each task records its outcome in the pref_key_notification preference. An
 * incoming message carries a JSON payload whose notification_type picks one of five categories;
 * onMessage keeps a per-category count in shared preferences, and sendNotification posts or
 * replaces that category's single notification with an intent into the matching screen.
 */
package com.talnotia.neerus;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.talnotia.neerus.ui.MessagesActivity;
import com.talnotia.neerus.ui.PromotionsActivity;
import com.talnotia.neerus.ui.UserHomeActivity;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;

import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
	
    private static final String DEBUG_TAG = "GCMIntentService";

	/**
	 * Each category has a fixed ID, so a newer notification of the same category replaces the one
	 * already shown rather than stacking beside it.
	 */
	private static final int PROMOTION_NOTIFICATION_ID = 3;
	private static final int REWARD_NOTIFICATION_ID = 4;
	private static final int MEMBER_SPECIAL_NOTIFICATION_ID = 5;
	private static final int MESSAGE_NOTIFICATION_ID = 1;
	private static final int UPDATE_NOTIFICATION_ID = 2;
	
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    private static final String DISPLAY_MESSAGE_ACTION =
    		"com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

    /**
     * Key of the intent extra that holds the JSON payload read in onMessage.
     */
    private static final String EXTRA_MESSAGE = "message";
    
    /**
     * Only a logged-in user has Facebook credentials to attach; otherwise the token is not sent
     * and pref_key_notification keeps its value.
     */
    private void registerUsingFacebookID(String gcmToken) {
        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        
        if (prefs.loggedIn) {
	        try {
	            JSONObject jObj = new JSONObject();
	            jObj.put("regID", gcmToken);
	            jObj.put("facebook_userid", prefs.facebookID);
	            jObj.put("facebook_token", prefs.facebookToken);
	            jObj.put("appid", prefs.appid);
	                        
	            String urlStr = AppConstant.baseURL + "/gcm_registrations/register.json";
	            (new RegisterTask()).execute(urlStr, jObj.toString());
	        } catch(Exception e) {}
        }
    }
    
    /**
     * Unlike registration, this runs regardless of login state and sends only the token and app
     * ID.
     */
    private void unregisterUsingFacebookID(String gcmToken) {
        try {
            AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
            
            JSONObject jObj = new JSONObject();
            jObj.put("regID", gcmToken);
            jObj.put("appid", prefs.appid);
                        
            String urlStr = AppConstant.baseURL + "/gcm_registrations/unregister.json";
            (new UnregisterTask()).execute(urlStr, jObj.toString());
        } catch(Exception e) {}
    }
    
    @Override
    protected void onRegistered(Context context, String gcmToken) {
        // Called by the GCM library once a registration token is issued.
        registerUsingFacebookID(gcmToken);
    }

    @Override
    protected void onUnregistered(Context context, String gcmToken) {
        if (!GCMRegistrar.isRegisteredOnServer(context)) {
        }
        unregisterUsingFacebookID(gcmToken);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        try {
    		// A missing extras bundle or a payload that is not JSON throws here, and the catch at
    		// the end drops the whole message.
    		String newMessage = intent.getExtras().getString(EXTRA_MESSAGE);
			
			JSONObject jObj = new JSONObject(newMessage);

			String notificationTitle = null;
			String notificationText = null;
			// Stays 0 when notification_type is missing (optString then gives an empty string) or
			// unrecognized; that value matches none of sendNotification's branches, and no counter
			// changes.
			int notificationID = 0;
			
		    // The counters are read before the type check so the text can report how many earlier
		    // notifications of the category arrived.
		    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		    int numPromotions = sharedPrefs.getInt("pref_key_no_promotion_notifications", 0);
		    int numUpdates = sharedPrefs.getInt("pref_key_no_update_notifications", 0);
		    int numMessages = sharedPrefs.getInt("pref_key_no_message_notifications", 0);
		    int numMemberSpecials = sharedPrefs.getInt("pref_key_no_member_special_notifications", 0);
		    int numRewards = sharedPrefs.getInt("pref_key_no_reward_notifications", 0);
			
			// Every branch follows one pattern: the first notification of a category shows the
			// server's message, later ones show the count so far, and then the count rises by one.
			// For example, three messages in a row show the message text, then "1 more private
			// messages", then "2 more private messages", leaving the stored count at 3.
			if(jObj.optString("notification_type").equalsIgnoreCase("22")) {
				notificationTitle = "New message from " + jObj.optString("notification_from");
				if (numMessages > 0) {
					notificationText = numMessages + " more private messages";
				} else {
					notificationText = jObj.optString("notification_message");
				}
				notificationID = MESSAGE_NOTIFICATION_ID;
		        numMessages++;
			} else if(jObj.optString("notification_type").equalsIgnoreCase("100")) {
				notificationTitle = "New update from " + jObj.optString("notification_from");
				if (numUpdates > 0) {
					notificationText = numUpdates + " more store news/updates";
				} else {
					notificationText = jObj.optString("notification_message");
				}
				notificationID = UPDATE_NOTIFICATION_ID;
		        numUpdates++;
			} else if(jObj.optString("notification_type").equalsIgnoreCase("84")) {
				notificationTitle = "New promotion from " + jObj.optString("notification_from");
				if (numPromotions > 0) {
					notificationText = numPromotions + " more from favorite stores";
				} else {
					notificationText = jObj.optString("notification_message");
				}
				notificationID = PROMOTION_NOTIFICATION_ID;
		        numPromotions++;
			} else if(jObj.optString("notification_type").equalsIgnoreCase("129")) {
				notificationTitle = "New member-special from " + jObj.optString("notification_from");
				if (numMemberSpecials > 0) {
					notificationText = numMemberSpecials + " more member-special offers";
				} else {
					notificationText = jObj.optString("notification_message");
				}
				notificationID = MEMBER_SPECIAL_NOTIFICATION_ID;
		        numMemberSpecials++;
			} else if(jObj.optString("notification_type").equalsIgnoreCase("23")) {
				notificationTitle = "New reward transaction from " + jObj.optString("notification_from");
				if (numRewards > 0) {
					notificationText = numRewards + " more reward transactions";
				} else {
					notificationText = jObj.optString("notification_message");
				}
				notificationID = REWARD_NOTIFICATION_ID;
		        numRewards++;
			}
		    
		    // Let's add all this to shared preferences
		    PreferenceManager.getDefaultSharedPreferences(context).edit()
		    	.putInt("pref_key_no_promotion_notifications", numPromotions)
		    	.putInt("pref_key_no_update_notifications", numUpdates)
		    	.putInt("pref_key_no_message_notifications", numMessages)
		    	.putInt("pref_key_no_member_special_notifications", numMemberSpecials)
		    	.putInt("pref_key_no_reward_notifications", numRewards)
		    	.commit();
					
			// All five counters are committed before the notification is built, so the new counts
			// persist even if building or posting it throws.
			sendNotification(context, notificationTitle, notificationText, notificationID);
			
        } catch(Exception e) {}
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    }

    @Override
    public void onError(Context context, String errorId) {
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        return super.onRecoverableError(context, errorId);
    }

	/**
	 * Opens MessagesActivity (segment 0 for messages, 1 for updates) or PromotionsActivity
	 * (segment 0) behind a synthetic back stack, or UserHomeActivity for rewards and member
	 * specials. Auto-cancel removes the notification when tapped.
	 */
	private void sendNotification(Context context, String notificationTitle, String notificationText, int notificationID) {
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(context)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(notificationTitle)
		        .setContentText(notificationText)
		        .setAutoCancel(true);
		
		// Stays null unless notificationID matches one of the branches below.
		Intent resultIntent = null;
		
		// In the message, update and promotion branches the stack receives the target's parent
		// activities before the target, so Back walks up through them; the home-screen branch adds
		// no parents.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

		if (notificationID == MESSAGE_NOTIFICATION_ID) {
		    // Creates an explicit intent for an Activity in your app
		    resultIntent = new Intent(context, MessagesActivity.class);
		    resultIntent.putExtra("com.talnotia.neerus.ui.MessagesActivity.segmentIndex", Integer.valueOf(0));

		    // The stack builder object will contain an artificial back stack for the
		    // started Activity.
		    // This ensures that navigating backward from the Activity leads out of
		    // your app to the Home screen.
		    stackBuilder.addParentStack(MessagesActivity.class);
		} else if (notificationID == UPDATE_NOTIFICATION_ID) {
		    // Creates an explicit intent for an Activity in your app
		    resultIntent = new Intent(context, MessagesActivity.class);
		    resultIntent.putExtra("com.talnotia.neerus.ui.MessagesActivity.segmentIndex", Integer.valueOf(1));

		    // The stack builder object will contain an artificial back stack for the
		    // started Activity.
		    // This ensures that navigating backward from the Activity leads out of
		    // your app to the Home screen.
		    stackBuilder.addParentStack(MessagesActivity.class);
		} else if (notificationID == PROMOTION_NOTIFICATION_ID) {
		    // Creates an explicit intent for an Activity in your app
		    resultIntent = new Intent(context, PromotionsActivity.class);
		    resultIntent.putExtra("com.talnotia.neerus.ui.PromotionsActivity.segmentIndex", Integer.valueOf(0));

		    // The stack builder object will contain an artificial back stack for the
		    // started Activity.
		    // This ensures that navigating backward from the Activity leads out of
		    // your app to the Home screen.
		    stackBuilder.addParentStack(PromotionsActivity.class);
		} else if (notificationID == REWARD_NOTIFICATION_ID || notificationID == MEMBER_SPECIAL_NOTIFICATION_ID) {
		    // No screen lists rewards or member specials, so these open the home screen.
		    resultIntent = new Intent(context, UserHomeActivity.class);
		}
		
		// The target intent is added last, making it the activity shown on top when the
		// notification is tapped.
		stackBuilder.addNextIntent(resultIntent);
		// The request code is the notification ID, so each type keeps its own pending intent and
		// FLAG_UPDATE_CURRENT replaces only the extras of that type's earlier pending intent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationID, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager =
		    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// notificationID allows you to update the notification later on.
		mNotificationManager.notify(notificationID, mBuilder.build());
	}    
    
    /**
     * Posts the registration body; pref_key_notification becomes true only for a SUCCESS code, and
     * false for any other code, a failed post or no network.
     */
    private class RegisterTask extends AsyncTask<String, Void, String> {
        
    	@Override
        protected String doInBackground(String... urls) {
            String buffer = null;

            // params comes from the execute() call: params[0] is the url.
            try {
                ConnectivityManager connMgr = (ConnectivityManager) 
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // With no connected network, buffer stays null; parsing null in onPostExecute
                // throws and lands in the catch that records false.
                if (networkInfo != null && networkInfo.isConnected()) {
                    JSONObject jObj = new JSONObject(urls[1]);
                    buffer = NetworkHandler.getInstance().postData(GCMIntentService.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
                }                
            } catch (Exception e) {}
            return buffer;
        }
    	
        @Override
        protected void onPostExecute(String buffer) {
            try {
            	JSONObject response = new JSONObject(buffer);
            	String statusCode = response.getString("code");
            	if (statusCode.equalsIgnoreCase("SUCCESS")) {
                    PreferenceManager.getDefaultSharedPreferences(GCMIntentService.this).edit().putBoolean("pref_key_notification", true).commit();
            	} else {
                    PreferenceManager.getDefaultSharedPreferences(GCMIntentService.this).edit().putBoolean("pref_key_notification", false).commit();            		
            	}
            } catch (Exception e) {
                PreferenceManager.getDefaultSharedPreferences(GCMIntentService.this).edit().putBoolean("pref_key_notification", false).commit();
            }
        }    	
    }    
    
    /**
     * Mirrors RegisterTask with the outcome inverted: only a SUCCESS reply sets
     * pref_key_notification to false, while any other code, a failed post or no network sets it
     * true.
     */
    private class UnregisterTask extends AsyncTask<String, Void, String> {
        
    	@Override
        protected String doInBackground(String... urls) {
            String buffer = null;

            // params comes from the execute() call: params[0] is the url.
            try {
                ConnectivityManager connMgr = (ConnectivityManager) 
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // No network leaves buffer null, which onPostExecute's catch turns into true.
                if (networkInfo != null && networkInfo.isConnected()) {
                    JSONObject jObj = new JSONObject(urls[1]);
                    buffer = NetworkHandler.getInstance().postData(GCMIntentService.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
                }                
            } catch (Exception e) {}
            return buffer;
        }
    	
        @Override
        protected void onPostExecute(String buffer) {
            try {
            	JSONObject response = new JSONObject(buffer);
            	String statusCode = response.getString("code");
            	if (statusCode.equalsIgnoreCase("SUCCESS")) {
                    PreferenceManager.getDefaultSharedPreferences(GCMIntentService.this).edit().putBoolean("pref_key_notification", false).commit();
            	} else {
                    PreferenceManager.getDefaultSharedPreferences(GCMIntentService.this).edit().putBoolean("pref_key_notification", true).commit();            		

            	}
            } catch (Exception e) {
                PreferenceManager.getDefaultSharedPreferences(GCMIntentService.this).edit().putBoolean("pref_key_notification", true).commit();
            }
        }    	
    }    
    
} // end of GCMIntentService
