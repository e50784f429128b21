/*
 * Loads the app's settings, server address, saved location and account data from the default
 * SharedPreferences into one AppPrefs object, held by a single shared instance, and writes groups
 * of those fields back on request. Callers get the instance with getInstance and call init once
 * with a Context. They then read or change fields through getPreferences and call the matching
 * save method to store a group. Before init, getPreferences returns null and every save method
 * does nothing. init also copies the server fields into AppConstant, and it ends by checking the
 * cached Facebook session and the stored Twitter tokens, which can switch the login and sharing
 * flags off in memory.
 */
package com.talnotia.neerus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.talnotia.neerus.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppPreferences {

	private static final String DEBUG_TAG = "AppPreferences";
	/**
	 * Plain mutable holder for every loaded setting. Callers change its public fields directly and
	 * then call a save method, and nothing reaches storage until they do. The initial values here
	 * last only for fields that init does not read, since init overwrites the rest with its own
	 * defaults.
	 */
	public class AppPrefs {
		public String appid = null;
		public boolean registered = false;
		public String version = null;
		public boolean useCurrentLocation = false;
		public String serverTimeZone = null;
		public String baseURL = null;
		public String host = null;
		public int port = 0;
		public String role = "12";
		public String currencyUnit = "101";
		public String distanceUnit = "105";
		public String timeZone = "106";
		public String country = "USA";
		public int lastSavedKeywordID = 0;
		public String lastModifiedKeywordTime = null;
		public double gpsLatitude = 0.0;
		public double gpsLongitude = 0.0;
		public double currLatitude = 0.0;
		public double currLongitude= 0.0;
		public String currLocation = null;
		public String[] searchWithinOptions = null;
		public String[] sortByOptions = null;
		public String[] searchLimitOptions = null;
		public int searchWithin = 0;
		public String sortBy = null;
		public int searchLimit = 0;
		public double checkinRange = 0.5;
		public int lookingForWithin = 25;
		/**
		 * Sorted by key. It stays null unless a stored map was found, and saveCategories writes
		 * nothing while it is null.
		 */
		public SortedMap<String, Integer> categoryMap = null;
		public JSONArray chainStores = null;
		public boolean loggedIn = false;
		public boolean facebookSharing = false;
		public boolean twitterSharing = false;
		public String username = null;
		public String password = null;
		public String firstName = null;
		public String lastName = null;
		public String phoneNo = null;
		public String email = null;
		public int cardNo = 0;
		public int cardPin = 0;
		public String facebookID = null;
		public String facebookUsername = null;
		public String facebookToken = null;
		public String twitterID = null;
		public String twitterScreenname = null;
		public String twitterTokenKey = null;
		public String twitterTokenSecret = null;
	}
	
	/**
	 * Created during class initialization, while INSTANCE is still null, so the constructor's
	 * check passes this one time; any later construction through reflection throws.
	 */
	private static final AppPreferences INSTANCE = new AppPreferences();
    /**
     * Null until init runs, and each save method checks it and skips the write before then.
     */
    private AppPrefs prefs = null;
    /**
     * Kept from init so the save methods and validateUserCredentials can reach the same preference
     * files later.
     */
    private Context mContext;
    
    private AppPreferences() {
        if (INSTANCE != null) {
           throw new IllegalStateException("AppPreferences already instantiated");
        }
     }

    public void init(Context context) {
    	mContext = context;
    	
    	try {
    		
	    	Context ctx = mContext;
	    			
	    	// A fresh AppPrefs replaces any earlier one, so calling init again discards unsaved
	    	// field changes, and objects returned earlier by getPreferences are no longer the live
	    	// one.
	    	prefs = new AppPrefs();
	    	SharedPreferences key_pref = PreferenceManager.getDefaultSharedPreferences(ctx);
	
	    	// get version, appid and registration state
	    	prefs.version = key_pref.getString("pref_key_version", null);
	    	prefs.appid = Installation.id(ctx);
	    	prefs.registered = key_pref.getBoolean("pref_key_registered", false);
	    	
	    	// get baseURL and set Host & Port
	    	prefs.serverTimeZone = key_pref.getString("pref_key_server_time_zone", null);
			prefs.baseURL = key_pref.getString("pref_key_server_base_url", null);
			prefs.host = key_pref.getString("pref_key_server_host", null);
			prefs.port = key_pref.getInt("pref_key_server_port", 0);
            // Server settings are copied into AppConstant's static fields only here, so values
            // stored later by saveServerSettings reach AppConstant on the next init.
            AppConstant.serverTimeZone = prefs.serverTimeZone;
            AppConstant.baseURL = prefs.baseURL;
            AppConstant.host = prefs.host;
            AppConstant.port = prefs.port;
	    	
	    	// get search setting defaults
	    	prefs.useCurrentLocation = key_pref.getBoolean("pref_key_use_current_location", false);
	    	prefs.distanceUnit = key_pref.getString("pref_key_distance_unit", "105");
	    	prefs.currencyUnit = key_pref.getString("pref_key_currency_unit", "101");
	    	prefs.timeZone = key_pref.getString("pref_key_time_zone", "111");
	    	prefs.country = key_pref.getString("pref_key_country", "USA");
	    	prefs.lastSavedKeywordID = key_pref.getInt("pref_key_last_saved_keyword_id", 0);
	    	prefs.lastModifiedKeywordTime = key_pref.getString("pref_key_last_modified_keyword_time", null);
	    	
	    	if ("https://in.app.example".equalsIgnoreCase(prefs.baseURL)) {	// center of Boston Commons
		    	// Doubles are stored as their raw long bits because SharedPreferences has no
		    	// double type. doubleToLongBits and longBitsToDouble round-trip the value exactly,
		    	// and the default passed here is the bit pattern of the fallback coordinate.
		    	prefs.currLatitude = Double.longBitsToDouble(key_pref.getLong("pref_key_curr_latitude", Double.doubleToLongBits(42.358056)));
		    	prefs.currLongitude= Double.longBitsToDouble(key_pref.getLong("pref_key_curr_longitude", Double.doubleToLongBits(-71.063611)));
	    	} else if ("https://in.app.example".equalsIgnoreCase(prefs.baseURL)) {	// center of Bangalore
		    	prefs.currLatitude = Double.longBitsToDouble(key_pref.getLong("pref_key_curr_latitude", Double.doubleToLongBits(12.966667)));
		    	prefs.currLongitude= Double.longBitsToDouble(key_pref.getLong("pref_key_curr_longitude", Double.doubleToLongBits(77.566667)));
	    	} else {
		    	// A long default of 0 decodes to 0.0, so with no saved location both coordinates
		    	// read as 0.0.
		    	prefs.currLatitude = Double.longBitsToDouble(key_pref.getLong("pref_key_curr_latitude", 0));
		    	prefs.currLongitude= Double.longBitsToDouble(key_pref.getLong("pref_key_curr_longitude", 0));
	    	}
	    	prefs.currLocation = key_pref.getString("pref_key_curr_location", null);

	    	// get user credential
	    	prefs.cardNo = key_pref.getInt("pref_key_card_number", 0);
	    	prefs.cardPin = key_pref.getInt("pref_key_card_pin", 0);
	    	prefs.username = key_pref.getString("pref_key_username", null);
    		prefs.password = key_pref.getString("pref_key_password", null);
    		prefs.firstName = key_pref.getString("pref_key_first_name", null);
    		prefs.lastName = key_pref.getString("pref_key_last_name", null);
    		prefs.phoneNo = key_pref.getString("pref_key_phone", null);
    		prefs.email = key_pref.getString("pref_key_email", null);
    		// loggedIn is read from the Facebook login key and may still be cleared by
    		// validateUserCredentials below.
    		prefs.loggedIn = key_pref.getBoolean("pref_key_login_with_facebook", false);
    		prefs.facebookSharing = key_pref.getBoolean("pref_key_share_with_facebook", false);
    		prefs.twitterSharing = key_pref.getBoolean("pref_key_share_with_twitter", false);
    		prefs.facebookID = key_pref.getString("pref_key_facebook_id", null);
    		prefs.facebookUsername = key_pref.getString("pref_key_facebook_username", null);
    		prefs.facebookToken = key_pref.getString("pref_key_facebook_token", null);
    		prefs.twitterID = key_pref.getString("pref_key_twitter_user_id", null);
    		prefs.twitterScreenname = key_pref.getString("pref_key_twitter_screen_name", null);
    		prefs.twitterTokenKey = key_pref.getString("pref_key_twitter_access_token", null);
    		prefs.twitterTokenSecret = key_pref.getString("pref_key_twitter_access_token_secret", null);
	    	
	    	// read default preferences
	    	prefs.searchWithin = key_pref.getInt("pref_key_search_within", 25);
	    	prefs.sortBy = key_pref.getString("pref_key_sort_by", "distance");
	    	prefs.searchLimit = key_pref.getInt("pref_key_search_limit", 100);
	    	
	    	// get preferences options
	    	prefs.searchWithinOptions = mContext.getResources().getStringArray(R.array.search_within_options);
	    	prefs.sortByOptions = mContext.getResources().getStringArray(R.array.filter_by_options);
	    	prefs.searchLimitOptions = mContext.getResources().getStringArray(R.array.search_limit_options);

	    	// get category map
	    	String ctgMapStr = key_pref.getString("pref_key_category_map", null);
	    	if (ctgMapStr != null) {
		    	// The stored string is a JSON object of key to integer, in the form saveCategories
		    	// writes. Entries go into a TreeMap so iteration is in key order; for example
		    	// {"b":2,"a":1} iterates a, then b.
		    	JSONObject jObjCtgMap = new JSONObject(ctgMapStr);
		    	prefs.categoryMap = new TreeMap<String, Integer>();
		    	
		    	Iterator<String> itr = jObjCtgMap.keys();
		    	while (itr.hasNext()) {
		    		String key = itr.next();
		    		// The cast expects every value to have been parsed as an Integer. Any other
		    		// type throws, the catch below absorbs it, the map is left partly filled, and
		    		// validateUserCredentials is skipped.
		    		Integer value = (Integer) jObjCtgMap.get(key);
	
		    		prefs.categoryMap.put(key, value);
		    	}
	    	}
    	
	    	// Runs last so its checks override the login and sharing flags just loaded.
	    	validateUserCredentials();
	    	
    	}
    	catch(Exception e) {
    	}
    	
    }
    
    public static AppPreferences getInstance() {
    	return INSTANCE;
    }
   
    /**
     * Returns the live object, not a copy, so a field change is seen by every holder; it is null
     * before init.
     */
    public AppPrefs getPreferences() {
        return prefs;
    }
   
    /**
     * Runs only when a category map exists, and serializes it with JSONObject into the same string
     * format that init parses back.
     */
    public synchronized void saveCategories() {
    	if ((prefs != null) && (prefs.categoryMap != null)) {
	    	
	    	Context ctx = mContext;
	    	
	    	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
	    	
	    	// store category map
	    	String value = new JSONObject(prefs.categoryMap).toString();
	    	editor.putString("pref_key_category_map", value);
	    	
	    	// commit writes synchronously, so the calling thread waits for the preference file to
	    	// be updated.
	    	editor.commit();
    	}
    }
    
    /**
     * Stores the four unit and region fields under the same keys init reads them from.
     */
    public synchronized void saveUnits() {
    	if (prefs != null) {
    		// get default settings
        	Context ctx = mContext;
        	
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        	
        	editor.putString("pref_key_currency_unit", prefs.currencyUnit);
        	editor.putString("pref_key_distance_unit", prefs.distanceUnit);
        	editor.putString("pref_key_time_zone", prefs.timeZone);
        	editor.putString("pref_key_country", prefs.country);
        	
        	editor.commit();
    	}
    }

    /**
     * Stores the keyword sync position, meaning the last saved ID and its modification time
     * string.
     */
    public synchronized void saveLastKeywordID() {
    	if (prefs != null) {
    		// get default settings
        	Context ctx = mContext;
        	
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        	
        	editor.putInt("pref_key_last_saved_keyword_id", prefs.lastSavedKeywordID);
        	editor.putString("pref_key_last_modified_keyword_time", prefs.lastModifiedKeywordTime);
        	
        	editor.commit();
    	}
    }

    public synchronized void saveLocation() {
    	if (prefs != null) {
    		// get default settings
        	Context ctx = mContext;
        	
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        	
        	// The gps pair is written here, but init reads back only the curr keys, so gpsLatitude
        	// and gpsLongitude start at 0.0 after each init.
        	editor.putLong("pref_key_gps_latitude", Double.doubleToLongBits(prefs.gpsLatitude));
        	editor.putLong("pref_key_gps_longitude", Double.doubleToLongBits(prefs.gpsLongitude));
        	editor.putLong("pref_key_curr_latitude", Double.doubleToLongBits(prefs.currLatitude));
        	editor.putLong("pref_key_curr_longitude", Double.doubleToLongBits(prefs.currLongitude));
        	editor.putString("pref_key_curr_location", prefs.currLocation);
        	
        	editor.commit();
    	}
    }

    /**
     * The registration flag and version are stored with the server address, so all of them go out
     * in one commit.
     */
    public synchronized void saveServerSettings() {
    	if (prefs != null) {
    		// get default settings
        	Context ctx = mContext;
        	
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        	
        	editor.putString("pref_key_server_time_zone", prefs.serverTimeZone);
        	editor.putString("pref_key_server_base_url", prefs.baseURL);
        	editor.putString("pref_key_server_host", prefs.host);
        	editor.putInt("pref_key_server_port", prefs.port);
        	editor.putBoolean("pref_key_registered", prefs.registered);
	    	editor.putString("pref_key_version", prefs.version);
        	
        	editor.commit();
    	}
    }
    
    /**
     * Writes every account field in one commit, including tokens and the card number and PIN. The
     * login and sharing flags are not part of this group.
     */
    public synchronized void saveUserCredentials() {
    	if (prefs != null) {
    		// get default settings
        	Context ctx = mContext;
        	
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        	
        	editor.putString("pref_key_username", prefs.username);
        	editor.putString("pref_key_password", prefs.password);
        	editor.putString("pref_key_first_name", prefs.firstName);
        	editor.putString("pref_key_last_name", prefs.lastName);
        	editor.putString("pref_key_phone", prefs.phoneNo);
        	editor.putString("pref_key_email", prefs.email);
        	editor.putString("pref_key_facebook_id", prefs.facebookID);
        	editor.putString("pref_key_facebook_username", prefs.facebookUsername);
        	editor.putString("pref_key_facebook_token", prefs.facebookToken);
        	editor.putString("pref_key_twitter_user_id", prefs.twitterID);
        	editor.putString("pref_key_twitter_screen_name", prefs.twitterScreenname);
        	editor.putString("pref_key_twitter_access_token", prefs.twitterTokenKey);
        	editor.putString("pref_key_twitter_access_token_secret", prefs.twitterTokenSecret);
        	editor.putInt("pref_key_card_number", prefs.cardNo);
        	editor.putInt("pref_key_card_pin", prefs.cardPin);
        	
        	editor.commit();
    	}
    }
    
    /**
     * Nulls the account fields in memory and then writes them. putString with a null value removes
     * the key, so the next init falls back to its defaults. loggedIn and the sharing flags are
     * left as they are.
     */
    public synchronized void clearUserCredentials() {
    	if (prefs != null) {

    		prefs.username = null;
    		prefs.password = null;
        	prefs.firstName = null;
    		prefs.lastName = null;
    		prefs.phoneNo = null;
        	prefs.email = null;
    		prefs.facebookID = null;
    		prefs.facebookUsername = null;
    		prefs.facebookToken = null;
    		prefs.twitterID = null;
    		prefs.twitterScreenname = null;
    		prefs.twitterTokenKey = null;
    		prefs.twitterTokenSecret = null;
        	prefs.cardNo = 0;
        	prefs.cardPin = 0;

    		// get default settings
        	Context ctx = mContext;
        	
        	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        	
        	editor.putString("pref_key_username", prefs.username);
        	editor.putString("pref_key_password", prefs.password);
        	editor.putString("pref_key_first_name", prefs.firstName);
        	editor.putString("pref_key_last_name", prefs.lastName);
        	editor.putString("pref_key_phone", prefs.phoneNo);
        	editor.putString("pref_key_email", prefs.email);
        	editor.putString("pref_key_facebook_id", prefs.facebookID);
        	editor.putString("pref_key_facebook_username", prefs.facebookUsername);
        	editor.putString("pref_key_facebook_token", prefs.facebookToken);
        	editor.putString("pref_key_twitter_user_id", prefs.twitterID);
        	editor.putString("pref_key_twitter_screen_name", prefs.twitterScreenname);
        	editor.putString("pref_key_twitter_access_token", prefs.twitterTokenKey);
        	editor.putString("pref_key_twitter_access_token_secret", prefs.twitterTokenSecret);
        	editor.putInt("pref_key_card_number", prefs.cardNo);
        	editor.putInt("pref_key_card_pin", prefs.cardPin);
        	
        	editor.commit();

    	}
    }
    
    /**
     * True when every element of subset is in superset, and an empty subset gives true. For
     * example, [publish_actions] against [email, publish_actions] is true.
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

    // Facebook permissions required for publishing into user's timeline
    private static final List<String> PERMISSIONS =
        Arrays.asList("publish_actions");
    
    /**
     * Changes flags in memory only and never writes them back, so a later save or init does not
     * keep these results.
     */
    private void validateUserCredentials() {

		// Check if a cached facebook session is open.
		// If required facebook permissions are not present in the token, disable facebook sharing
        Session session = Session.openActiveSessionFromCache(mContext);
        // Only an open cached Facebook session keeps the flags. Because the Twitter check sits
        // inside this branch, it runs only when Facebook is open.
        if (session != null && session.isOpened()) {
            // Check for publish permissions    
            List<String> permissions = session.getPermissions();
            // Sharing to Facebook needs publish_actions. A token without it turns facebookSharing
            // off even if the stored flag was on.
            if (!isSubsetOf(PERMISSIONS, permissions)) {
				prefs.facebookSharing = false;
            }

            // Check if twitter session is valid
            final SharedPreferences mPrefs = mContext.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);

            // check if access token already known
            if (!mPrefs.contains("pref_key_twitter_access_token") || !mPrefs.contains("pref_key_twitter_access_token_secret")){
            	// The tokens are looked for in the separate twitterPrefs file, not in the default
            	// preferences file that init read them from.
            	prefs.twitterSharing = false;
            } 
	            
        }
        else {
			// With no open session, all three flags are cleared at once.
			prefs.loggedIn = false;
			prefs.facebookSharing = false;
			prefs.twitterSharing = false;
        }
			
    }
}
