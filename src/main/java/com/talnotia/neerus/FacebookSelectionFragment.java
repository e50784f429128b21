/*
 * Shows the signed-in Facebook user's picture and name, then registers that profile with the app
 * server and caches it locally. A UiLifecycleHelper, fed each lifecycle callback, tracks the
 * Facebook session. Whenever a session is open, either at view creation or on a state change,
 * makeMeRequest fetches the user, fills the views and starts AddUserTask with a settings body. A
 * SUCCESS reply with a positive data value is stored as the card number; otherwise
 * CreateMemberTask posts the cached profile to addMember and stores the card_number it returns.
 * The tasks share state only through the AppPreferences singleton and the pref_key_card_number
 * preference.
 */
package com.talnotia.neerus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class FacebookSelectionFragment extends Fragment {

	private static final String DEBUG_TAG = "FacebookSelectionFragment";
	
	/**
	 * Only activity results carrying this request code are forwarded to uiHelper; results with any
	 * other code reach only the superclass.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Created in onCreate and must receive every lifecycle call below, so the session it tracks
	 * stays in step with this fragment.
	 */
	private UiLifecycleHelper uiHelper;
	private Context appContext;
	private ProfilePictureView profilePictureView;
	private TextView userNameView;

	/**
	 * Routes each session status change reported through uiHelper into onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        onSessionStateChange(session, state, exception);
	    }
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without attaching to container, because the fragment manager adds the returned
		// view itself.
		View view = inflater.inflate(R.layout.facebook_selection, container, false);

		profilePictureView = (ProfilePictureView) view.findViewById(R.id.facebook_selection_profile_pic);
		// Asks for the square-cropped form of the profile picture.
		profilePictureView.setCropped(true);
		
		userNameView = (TextView) view.findViewById(R.id.facebook_selection_user_name);
		
		// A session that is already open when the view is built starts the request here, because
		// no state change may arrive to start it; a later change can run the same request again.
		Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
	        makeMeRequest(session);
	    }
	    
	    return view;	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
			
	    // uiHelper.onCreate receives the saved state and runs before onCreateView looks up the
	    // active session.
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	    // The tasks' replies can arrive after the fragment is detached, so they keep the application context.
	    appContext = getActivity().getApplicationContext();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REAUTH_ACTIVITY_CODE) {
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Runs for every state change, so each transition that leaves the session open issues another
     * me request and, through its callback, another server post.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (session != null && session.isOpened()) {
            makeMeRequest(session);
        }
    }

    /**
     * session is final so the callback can compare it with the active session and read its token
     * once the asynchronous reply arrives.
     */
    private void makeMeRequest(final Session session) {
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Drops replies for a session that has since been closed or replaced, so a stale
                // user never overwrites the views or the cached credentials.
                if (session == Session.getActiveSession()) {
                    // A null user, as on a failed request, leaves the views and the preferences
                    // untouched.
                    if (user != null) {
                        profilePictureView.setProfileId(user.getId());
        		        userNameView.setText(user.getName());
        		        
	                    // Any exception in this block ends it silently; one thrown before the task
	                    // is started means neither the post nor the credential save happens.
	                    try {
		                    JSONObject jObj = new JSONObject();
		                    // putOpt skips null values, so fields Facebook did not return, such as
		                    // a missing username, are left out of the body rather than sent as
		                    // null.
		                    jObj.putOpt("facebook_userid", user.getId());
		                    jObj.putOpt("facebook_token", session.getAccessToken());
		                    jObj.putOpt("facebook_username", user.getUsername());
		                    jObj.putOpt("facebook_name", user.getName());
		                    jObj.putOpt("facebook_firstname", user.getFirstName());
		                    jObj.putOpt("facebook_lastname", user.getLastName());
		                    
		                    // Email and gender come from the raw graph object; a null object
		                    // leaves both null.
		                    GraphObject gObj = response.getGraphObject();
		                    String email = null;
		                    String gender = null;
		                    if (gObj != null) {
		                    	email = (String) gObj.getProperty("email");
		                        gender = (String) gObj.getProperty("gender");
		                    }
		                    
		                    // The server username is the email when present, else the Facebook ID;
		                    // for example, an empty email with ID 12345 sends username "12345" and
		                    // no email key.
		                    if (email != null && email.length() > 0) {
		                    	jObj.putOpt("username", email);
		                    	jObj.putOpt("email", email);
		                    } else {
		                    	jObj.putOpt("username", user.getId());
		                    }
		                    
		                    // Only male and female, in any letter case, map to the codes 117 and
		                    // 118; any other or missing gender sends no sex key.
		                    if (gender != null && gender.length() > 0) {
		                    	if (gender.equalsIgnoreCase("male")) {
			                    	jObj.putOpt("sex", "117");
		                    	} else if (gender.equalsIgnoreCase("female")) {
		                    		jObj.putOpt("sex", "118");
		                    	}
		                    }
		                    jObj.putOpt("role", "12");
		                    jObj.putOpt("first_name", user.getFirstName());
		                    jObj.putOpt("last_name", user.getLastName());
		                    try {
		                    	// Locale.US keeps date parsing and formatting independent of the
		                    	// device locale.
		                    	SimpleDateFormat inputFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		                    	SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		                    	// Converts the MM/dd/yyyy birthday to yyyy-MM-dd, so 07/04/1990
		                    	// becomes 1990-07-04; a null or differently shaped birthday
		                    	// throws, and the empty catch just leaves dob out.
		                    	Date date = inputFormat.parse(user.getBirthday());
		                    	String formattedDate = outputFormat.format(date);
		                    	jObj.putOpt("dob", formattedDate);
		                    } catch (Exception e) {}
		                    // Both image URLs are built from the user ID alone, so they need no
		                    // further Graph call.
		                    jObj.putOpt("thumbnail_url", "https://graph.facebook.com/" + user.getId() + "/picture?type=square");
		                    jObj.putOpt("image_url", "https://graph.facebook.com/" + user.getId() + "/picture");
		                    
		                    String urlStr = AppConstant.baseURL + "/user_settings/editFacebookSettings.json";
		                    // The task receives the URL and the body as a JSON string, which
		                    // doInBackground parses back into a JSONObject.
		                    new AddUserTask().execute(urlStr, jObj.toString());
		                    
		                    // These cached fields are what AddUserTask's onPostExecute reads to
		                    // build the addMember body; username and email are stored even when
		                    // email is null.
		                    AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		                    prefs.facebookID = user.getId();
		                    prefs.facebookUsername = user.getUsername();
		                    prefs.username = email;
		                    prefs.facebookToken = session.getAccessToken();
		                    prefs.firstName = user.getFirstName();
		                    prefs.lastName = user.getLastName();
		                    prefs.email = email;
		                    AppPreferences.getInstance().saveUserCredentials();
	                    } catch (Exception e) {}
	                }
                }
            }
        });
        // Returns at once; the callback above runs when the Graph reply comes in.
        request.executeAsync();      
    } 	
    
    /**
     * This override and the three after it call the superclass first and then uiHelper, keeping
     * its session tracking tied to this fragment's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        uiHelper.onSaveInstanceState(bundle);
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }		
	
    /**
     * Posts the settings body and, depending on the reply, either stores the card number or starts
     * CreateMemberTask.
     */
    private class AddUserTask extends AsyncTask<String, Void, String> {
        
    	@Override
        protected String doInBackground(String... urls) {
            String buffer = null;

            // params comes from the execute() call: params[0] is the url.
            try {
                ConnectivityManager connMgr = (ConnectivityManager) 
                        getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Without a connected network the task returns a fixed error string instead of
                // posting.
                if (networkInfo != null && networkInfo.isConnected()) {
                	JSONObject info = new JSONObject(urls[1]);
                    buffer = NetworkHandler.getInstance().postData(getActivity(), urls[0], info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
                } else {
                    buffer = "Error: Network Unavailable";
                }                
            } catch (Exception e) {
                buffer = e.getLocalizedMessage();
            }
            return buffer;
        }
    	
        @Override
        protected void onPostExecute(String buffer) {
            try {
            	// Anything that is not JSON with a string code field, including the error strings
            	// produced above, throws here, and the reply is ignored.
            	JSONObject response = new JSONObject(buffer);
            	String statusCode = response.getString("code");
            	if (statusCode.equalsIgnoreCase("SUCCESS")) {
            		// optInt yields 0 for a missing or non-numeric data value, so
            		// {"code":"SUCCESS","data":57} stores card 57, while data 0 or "none" falls
            		// through to member creation.
            		if (response.has("data") && response.optInt("data") > 0) {
            			AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
            			prefs.cardNo = response.optInt("data");
                        // The card number goes both to the in-memory preferences and to
                        // pref_key_card_number; commit writes synchronously on the main thread.
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("pref_key_card_number", prefs.cardNo).commit();
            		} else {
                        AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
                        
                        // The body comes from the cached preferences set in makeMeRequest, not
                        // from the Graph reply; app_notification and email_notification are both
                        // sent as 120.
                        JSONObject jObj = new JSONObject();
                        jObj.putOpt("facebook_userid", prefs.facebookID);
                        jObj.putOpt("facebook_token", prefs.facebookToken);
                        jObj.putOpt("first_name", prefs.firstName);
                        jObj.putOpt("last_name", prefs.lastName);
                        jObj.putOpt("email", prefs.email);
                        jObj.putOpt("app_notification", "120");
                        jObj.putOpt("email_notification", "120");

                        String urlStr = AppConstant.baseURL + "/members/addMember.json";
                        new CreateMemberTask().execute(urlStr, jObj.toString());
                    }
            	}
            } catch (Exception e) {}
        }    	
    }

    /**
     * Second step, run only when the settings post returned SUCCESS without a positive card
     * number: posts the member body and saves the card number from the reply. Its error handling
     * matches AddUserTask's, but it uses appContext throughout.
     */
    private class CreateMemberTask extends AsyncTask<String, Void, String> {
        
    	@Override
        protected String doInBackground(String... urls) {
            String buffer = null;

            // params comes from the execute() call: params[0] is the url.
            try {
                ConnectivityManager connMgr = (ConnectivityManager) 
                        appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                	JSONObject jObj = new JSONObject(urls[1]);
                    buffer = NetworkHandler.getInstance().postData(appContext, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
                } else {
                    buffer = "Error: Network Unavailable";
                }                
            } catch (Exception e) {
                buffer = e.getLocalizedMessage();
            }
            return buffer;
        }
    	
        @Override
        protected void onPostExecute(String buffer) {
            try {
            	JSONObject response = new JSONObject(buffer);
            	String statusCode = response.getString("code");
            	if (statusCode.equalsIgnoreCase("SUCCESS")) {
            		// data must be a JSON object, since any other type throws and the reply is
            		// ignored; a card_number that is present but not numeric is stored as 0.
            		JSONObject data = response.getJSONObject("data");
            		if (data.has("card_number")) {
	                    AppPreferences.AppPrefs prefs = AppPreferences.getInstance().getPreferences();
            			prefs.cardNo = data.optInt("card_number");
                        PreferenceManager.getDefaultSharedPreferences(appContext).edit().putInt("pref_key_card_number", prefs.cardNo).commit();
            		}
            	}
            } catch (Exception e) {}
        }    	
    }	
    
} // end of FacebookSelectionFragment class
