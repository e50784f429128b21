/*
 * Drives the app's home screen: it registers the installation with the server, loads server
 * settings, fixes the user's location and starts the other screens, invitation sharing, check-in
 * and member-card flows. Startup runs onCreate, then RegisterInstallationTask, whose onPostExecute
 * calls initialize, which calls getServerSettings. GetServerSettingsTask then rewrites the
 * AppConstant server fields, starts the entry image timers and the keyword sync service, and
 * fetches the chain store list. A location comes either from a device fix, turned into an address
 * by ReverseGeocoderTask, or from typed text resolved by GeocoderTask, and both paths store it in
 * the shared AppPrefs object held by AppPreferences. The toCheckin flag ties a pending location
 * fix to the nearby store search, and joinMembershipMerchantId ties a scanned check-in to a later
 * membership request.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.TwitterPostActivity;
import com.talnotia.neerus.provider.KeywordProviderConstants;
import com.talnotia.neerus.service.KeywordsSyncService;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.AppPreferences.AppPrefs;
import com.talnotia.neerus.util.Installation;
import com.talnotia.neerus.util.LocationHandler;
import com.talnotia.neerus.util.LocationUpdate;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.app.GDActivity;
import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserHomeActivity extends UserActivity implements LocationUpdate
{
	// Debugging
	private static final String DEBUG_TAG = "UserHomeActivity";
	
	// Preferences
	private AppPrefs prefs = null;
	
	/**
	 * Ids passed to showDialog and turned into dialogs by onCreateDialog. DIALOG_SELECT_ADDRESS_ID
	 * and DIALOG_VERIFY_ADDRESS_ID get no dialog there, because the address list needs geocoder
	 * results and is built directly by GeocoderTask.
	 */
	static final int DIALOG_ENTER_ADDRESS_ID = 6;
	static final int DIALOG_SELECT_ADDRESS_ID = 7;
	static final int DIALOG_VERIFY_ADDRESS_ID = 8;
	static final int DIALOG_ENABLE_LOCATION_SETTINGS = 9;
	static final int DIALOG_ASSOCIATE_CARD_ID = 10;
	static final int DIALOG_CREATE_CARD_ID = 11;
	// Bar code scanner activity
	private static final int QRCODE_SCANNER_ACTIVITY_CHECKIN_REQUEST_CODE = 500;
	
	/**
	 * Set when a check-in is waiting for a location fix. ReverseGeocoderTask reads it to decide
	 * whether to fetch nearby stores. getNearbyStores and both buttons of the check-in dialog
	 * clear it, so later fixes only update the shown address.
	 */
	private boolean toCheckin = false;
	/**
	 * Holds the most recent location progress dialog. dismissLocationProgressDialog dismisses this
	 * instance, so showLocationProgressDialog must have run before a reverse geocode result
	 * arrives; each shown registration for location updates is followed by that call.
	 */
	private ProgressDialog mLocationProgressDialog = null;
	/**
	 * Merchant id from the last accepted QR scan. The Become Member button in CheckinTask reads it
	 * to send the membership request for the same merchant.
	 */
	private String joinMembershipMerchantId = null;
	// Index of the current entry animation image
	private int count = 0;
	
	/**
	 * Passes the Normal action bar type to the parent activity's constructor.
	 */
	public UserHomeActivity()
	{
		super(ActionBar.Type.Normal);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setActionBarContentView(R.layout.neerus_home);
		
		// Add action bar buttons
		addActionBarItem(ActionBarItem.Type.LocateMyself, R.id.action_bar_location);
		addActionBarItem(ActionBarItem.Type.Share, R.id.action_bar_share);
		
		addActionBarItem(ActionBarItem.Type.Settings, R.id.action_bar_setting);
		
		// Writes the defaults from the user preference XML. The false argument makes later
		// launches skip this step once the defaults have been applied, so values the user changed
		// are not overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.user_preferences, false);
		
		// Registers an unregistered installation first; initialize() runs when that is done.
		new RegisterInstallationTask().execute();
		// AsyncTask.execute runs onPreExecute on this thread before it returns, so AppPreferences
		// is already initialised when the preferences object is read here, even though
		// registration is still running in the background.
		prefs = AppPreferences.getInstance().getPreferences();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
    {
        // Maps action bar buttons to the same handlers the layout's click methods use, passing
        // null because those handlers ignore the View. The location button opens the address entry
        // dialog and the feedback id starts the check-in flow.
        switch (item.getItemId()) {
        case R.id.action_bar_share:
        	// Show Share dialog
        	createShareDialog();
        	return true;
        case R.id.action_bar_setting:
        	onClickSettings(null);
        	return true;
        case R.id.action_bar_feedback:
        	onClickCheckin(null);
        	return true;
        case R.id.action_bar_location:
        	onClickLocation(null);
        	return true;
        default:
            return super.onHandleActionBarItemClick(item, position);
        }
    }

	/**
	 * Called when registration finishes, and again after a server switch in onClickSettings. It
	 * re-initialises AppPreferences and re-reads the preferences object before testing the
	 * registered flag, so the test sees what the registration task saved.
	 */
	private void initialize()
	{
		AppPreferences appPrefs = AppPreferences.getInstance();
		appPrefs.init(getApplicationContext());
		prefs = AppPreferences.getInstance().getPreferences();
		
		// If device is not registered
		if (prefs.registered == false) {
    		// An unregistered device cannot go on: the dialog's only button closes it and finishes
    		// the activity.
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Network/server error ...").setMessage("Initialization failed, please start again")
    		.setNegativeButton("Close", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				finish();
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();
		} else {
			// Start the app
			getServerSettings();
		}
	}	

	/**
	 * Starts the settings request and, independently of its result, settles where the location
	 * comes from. A saved address is shown at once, an enabled current-location preference starts
	 * a device fix, and otherwise the user is asked for permission first. The request and the
	 * location work run side by side; neither waits for the other.
	 */
	private void getServerSettings()
	{
		GetServerSettingsTask getServerSettingsTask = new GetServerSettingsTask();
		getServerSettingsTask.execute(AppConstant.baseURL+"/installations/getServerSettings.json");
		
		// Set location text
		if (prefs.currLocation != null) {
			// A saved address text takes precedence, so no location update starts while
			// prefs.currLocation is set.
			TextView tv = (TextView)getContentView().findViewById(R.id.bottom_bar_text);
			tv.setText(prefs.currLocation);
		} else if (prefs.useCurrentLocation) {
			// Start location update 
			LocationHandler lHandler = LocationHandler.getInstance();
			lHandler.registerForLocationUpdate(this);
			lHandler.startLocationUpdate(this);
			showLocationProgressDialog();
		} else {
			useCurrentLocation();
		}
	}
	
	/**
	 * Asks the server for recent updates for the stored social account; GetUpdatesTask puts the
	 * reply message into the home screen's update text.
	 */
	private void getUpdates()
	{
		AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
		params.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
		// URLEncodedUtils joins the pairs as name=value separated by '&', escaping each part as
		// UTF-8, for example facebook_userid=1&facebook_token=a+b.
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL + "/recent_updates/getRecentUpdates.json?" + paramStr;

		GetUpdatesTask getUpdatesTask = new GetUpdatesTask();
		getUpdatesTask.execute(urlStr);		
	}

	/**
	 * Requests the version the server currently expects; GetAppVersionTask compares it with the
	 * installed version name.
	 */
	private void getAppVersion()
	{
		String urlStr = AppConstant.baseURL + "/installations/getTalnotiaAndroidVersion.json";

		GetAppVersionTask getAppVersionTask = new GetAppVersionTask();
		getAppVersionTask.execute(urlStr);		
	}

	/**
	 * Builds the nearby store query from the GPS coordinates rather than the typed-address
	 * coordinates, plus the check-in range and distance unit. It shows a blocking progress dialog
	 * and hands the URL to GetNearbyStoresTask, whose onPostExecute dismisses that dialog.
	 */
	private void getNearbyStores()
	{
		// Clearing the flag first means any later location fix only refreshes the address instead
		// of opening another store list.
		toCheckin = false;
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appid", prefs.appid));
		// The chain and role values are fixed codes sent as they are. Numeric preferences go out
		// through Double.toString, so a range of 5 is sent as 5.0.
		params.add(new BasicNameValuePair("retail_chain_id", "61"));
		params.add(new BasicNameValuePair("facebook_id", prefs.facebookID));
		params.add(new BasicNameValuePair("twitter_id", prefs.twitterID));
		params.add(new BasicNameValuePair("role", "12"));
		params.add(new BasicNameValuePair("latitude", Double.toString(prefs.gpsLatitude)));
		params.add(new BasicNameValuePair("longitude", Double.toString(prefs.gpsLongitude)));
		params.add(new BasicNameValuePair("range", Double.toString(prefs.checkinRange)));
		params.add(new BasicNameValuePair("distance_unit", prefs.distanceUnit));
		
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL + "/merchants/getNearbyStores.json?" + paramStr;

		showProgressDialog(this, "", "Getting nearby stores ...", true);
		
		GetNearbyStoresTask getNearbyStoresTask = new GetNearbyStoresTask();
		getNearbyStoresTask.execute(urlStr);		
	}
	
	@Override
	public void updateLocation(Location location)
	{
		// Receives fixes from LocationHandler after registerForLocationUpdate. A null fix is
		// ignored, so the progress dialog stays up until a real fix arrives or the user presses
		// Cancel.
		if (location != null) {
			ReverseGeocoderTask reverseGeocoderTask = new ReverseGeocoderTask();
			// Geocoding runs off the UI thread; the task's onPostExecute dismisses the progress
			// dialog and stops updates before it looks at the result.
			reverseGeocoderTask.execute(location.getLatitude(), location.getLongitude());			
		}
	}
	
	/**
	 * Picks currency, distance, time zone and country codes from two fixed latitude/longitude
	 * boxes with exclusive bounds. Latitude 12.9 and longitude 77.6 fall in the first box,
	 * latitude 40.7 and longitude -74.0 in the second. The longitude ranges do not meet, so the
	 * boxes cannot overlap and the test order does not matter. A point in neither box keeps the
	 * earlier codes, which are saved again anyway.
	 */
	private void changeUnits(double lat, double lng)
	{
		AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		
		if (lat > 8.0 && lat < 38.0 && lng > 68.0 && lng < 98.0) {
			prefs.currencyUnit = "102";
			prefs.distanceUnit = "104";
			prefs.timeZone = "110";
			prefs.country = "India";
		} else if (lat > 24.0 && lat < 50.0 && lng > -124.0 && lng < -66.0) {
			prefs.currencyUnit = "101";
			prefs.distanceUnit = "105";
			prefs.timeZone = "106";
			prefs.country = "USA";
		}
		
		AppPreferences.getInstance().saveUnits();
	}
	
	/**
	 * Opens the tab screen when the background image is tapped; no title extra is sent.
	 */
	public void onClickBackgroundImage(View v)
	{
    	Intent intent = new Intent(getApplicationContext(), UserTabActivity.class);
    	startActivity(intent);
	}
	
	/**
	 * Layout click handler that starts one screen and sets its action bar title through the
	 * GD_ACTION_BAR_TITLE extra; the clicked View is not used, and the handlers below follow the
	 * same pattern.
	 */
	public void onClickPromotions(View v)
	{
    	Intent intent = new Intent(getApplicationContext(), PromotionsActivity.class);
    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Offers");
    	startActivity(intent);		
	}
	
	public void onClickProducts(View v)
	{
    	Intent intent = new Intent(getApplicationContext(), ProductsActivity.class);
    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Products");
    	startActivity(intent);		
	}

	public void onClickUpdates(View v)
	{
    	Intent intent = new Intent(getApplicationContext(), LocoboardActivity.class);
    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Facebook Updates");
    	startActivity(intent);		
	}

	public void onClickMerchants(View v)
	{
    	Intent intent = new Intent(getApplicationContext(), MerchantsActivity.class);
    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Stores");
    	startActivity(intent);		
	}

	public void onClickAccount(View v)
	{
	}
	
	public void onClickMessages(View v)
	{
    	Intent intent = new Intent(getApplicationContext(), MessagesActivity.class);
    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Messages");
    	// Sends segment index 0 as an Integer extra under the messages screen's key.
    	intent.putExtra("com.talnotia.neerus.ui.MessagesActivity.segmentIndex", Integer.valueOf(0));
    	startActivity(intent);		
	}
	
	/**
	 * Check-in requires a logged-in user; otherwise the go-to-settings dialog id from the parent
	 * activity is shown instead.
	 */
	public void onClickCheckin(View v)
	{
		if (prefs.loggedIn == false) {
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		} else {
			startCheckin();
		}
	}
	
	/**
	 * Starts a check-in by first getting a fresh location. With both providers off it offers the
	 * system location settings; otherwise it sets toCheckin so the next reverse geocoded fix runs
	 * getNearbyStores. Without the current-location preference the permission prompt runs first
	 * and its OK button starts the same fix. AssociateUseridWithMemberTask also calls this after a
	 * card is linked.
	 */
	private void startCheckin()
	{
    	LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		boolean networkEnabled = locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
		boolean gpsEnabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		
		// Only both providers being off stops the flow; one enabled provider is enough to
		// continue.
		if (networkEnabled == false && gpsEnabled == false) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Location Settings").setMessage("Location services are disabled, please enable location services to find the merchant information.")
    		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    			}
			}).setPositiveButton("Enable", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    				startActivity(settingsIntent);
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();			
		} else if (prefs.useCurrentLocation == true) {
			toCheckin = true;
			// Start location update 
			LocationHandler lHandler = LocationHandler.getInstance();
			lHandler.registerForLocationUpdate(this);
			lHandler.startLocationUpdate(this);
			showLocationProgressDialog();
		} else {
			toCheckin = true;
			useCurrentLocation();
		}
	}
	
	/**
	 * In a developer build this offers either the settings screen or a switch between three
	 * servers; otherwise it opens settings directly.
	 */
	public void onClickSettings(View v)
	{
		if (AppConstant.devApp == true) {
			CharSequence[] devItems = {"Go to Settings", "DEV Server *", "US Server", "IN Server"};
			CharSequence[] usItems = {"Go to Settings", "DEV Server", "US Server *", "IN Server"};
			CharSequence[] inItems = {"Go to Settings", "DEV Server", "US Server", "IN Server *"};
			CharSequence[] its = null;
	
			// Chooses which of the three item arrays to show by comparing the current base URL,
			// ignoring case.
			if (AppConstant.baseURL.equalsIgnoreCase("https://in.server.example/user") == true) {
				its = devItems;
			} else if (AppConstant.baseURL.equalsIgnoreCase("https://in.server.example/user") == true) {
				its = usItems;
			} else if (AppConstant.baseURL.equalsIgnoreCase("https://in.server.example/user") == true) {
				its = inItems;
			}
			final CharSequence[] items = its;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					dialog.dismiss();
					ContentResolver cr = null;
					// Items 1 to 3 switch servers. Each deletes all keyword rows through the
					// provider, drops the keywords database, clears every default shared
					// preference, sets the new base URL and reruns initialize, so the app starts
					// over against that server.
					switch (item) {
					case 0:	// Settings
						// Start settings page
				    	Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Settings");
				    	startActivity(intent);		
						break;
					case 1:
						cr = getContentResolver();
						cr.delete(KeywordProviderConstants.CONTENT_URI, null, null);
						deleteDatabase("keywords");
						// commit writes synchronously, so the cleared preferences are stored
						// before initialize re-initialises AppPreferences.
						PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this).edit().clear().commit();
						AppConstant.baseURL = "https://in.server.example";
						initialize();
						break;
					case 2:
						cr = getContentResolver();
						cr.delete(KeywordProviderConstants.CONTENT_URI, null, null);
						deleteDatabase("keywords");
						PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this).edit().clear().commit();
						AppConstant.baseURL = "https://in.server.example";
						initialize();
						break;
					case 3:
						cr = getContentResolver();
						cr.delete(KeywordProviderConstants.CONTENT_URI, null, null);
						deleteDatabase("keywords");
						PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this).edit().clear().commit();
						AppConstant.baseURL = "https://in.server.example";
						initialize();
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
		} else {
	    	Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
	    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Settings");
	    	startActivity(intent);		
		}
	}
	
	/**
	 * Shows the managed address dialog. onCreateDialog builds it the first time, and later calls
	 * reuse the same instance because it is dismissed but never removed.
	 */
	public void onClickLocation(View v)
	{
		showDialog(DIALOG_ENTER_ADDRESS_ID);
	}
	
	/**
	 * Explains the companion app and, on Install, opens its store listing through a market: URI.
	 */
	public void onClickTalnotia(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("This mobile app is Powered by Talnotia. \n\nDid you know that you can download the Talnotia app to view other stores like this on your mobile phone? \n\nDownload the Talnotia app today through the Google Play store. \n\nStay Local. Shop Smart!")
				.setPositiveButton("Install", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						Uri marketUri = Uri.parse("market://details?id=com.talnotia.android.aapp");
						Intent marketIntent = new Intent( Intent.ACTION_VIEW, marketUri );
						startActivity(marketIntent);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();			
	}
	
	/**
	 * Called by the framework the first time each managed dialog id is shown.
	 * DIALOG_SELECT_ADDRESS_ID, DIALOG_VERIFY_ADDRESS_ID and unknown ids return null, so no dialog
	 * is built for them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ENTER_ADDRESS_ID:
			dialog = createEnterAddressDialog();
			break;
		case DIALOG_SELECT_ADDRESS_ID:
			// The address list depends on geocoder results, so GeocoderTask builds it with
			// createSelectAddressDialog instead of through this id.
			break;
		case DIALOG_ENABLE_LOCATION_SETTINGS:
			dialog = createEnableLocationSettingsDialog();
			break;
		case DIALOG_CHECKIN_ID:
			dialog = createCheckinDialog();
			break;
		case DIALOG_ASSOCIATE_CARD_ID:
			dialog = createAssociateCardDialog();
			break;
		case DIALOG_CREATE_CARD_ID:
			dialog = createCreateCardDialog();
			break;
		case DIALOG_GO_TO_SETTINGS_ID:
			dialog = createGoToSettingsDialog();
			break;
		default:
			dialog = null;
		}
		
		return dialog;
	}
	
	/**
	 * Offers the two check-in methods. Both a selection and Cancel clear toCheckin and call
	 * removeDialog, so the next showDialog with this id builds a fresh dialog instead of reusing
	 * this one.
	 */
	@Override
	protected Dialog createCheckinDialog()
	{
		ShareItem[] items = new ShareItem[2];
		items[0] = new ShareItem();
		items[0].name = "Facebook";
		items[0].drawableId = R.drawable.facebook;
		items[1] = new ShareItem();
		items[1].name = "Scan QR Code";
		items[1].drawableId = R.drawable.qrcode;
		// Reuses the promotion page's share list adapter to draw each name with its icon;
		// positions 0 and 1 here must match the switch cases below.
		ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(this, items);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Checkin Using ...");
		builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				toCheckin = false;
				removeDialog(DIALOG_CHECKIN_ID);
				switch (item) {
				case 0:
					// Facebook checkin
			    	Intent intent = new Intent(getApplicationContext(), CheckinActivity.class);
			    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Checkin");
			    	startActivity(intent);		
					break;
				case 1:
					scanBarcode();
					break;
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				toCheckin = false;
				removeDialog(DIALOG_CHECKIN_ID);
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * Reuses the card-and-PIN layout with the PIN field hidden, so a single field takes either an
	 * 8-digit card number or a 10-digit mobile number. Submit checks only the length: 8 characters
	 * go out as card_number, 10 as mobile, and any other length throws into the catch, which shows
	 * the invalid input toast with this dialog's id.
	 */
	protected Dialog createAssociateCardDialog()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.member_login_card_pin, (ViewGroup) findViewById(R.id.member_login_card_pin_root_scroll_view));
		EditText cardNumberEt = (EditText)layout.findViewById(R.id.member_login_card_pin_et);
		cardNumberEt.setVisibility(View.GONE);
		cardNumberEt = (EditText)layout.findViewById(R.id.member_login_card_number_et);
		// Only the number field remains visible; its hint tells the user both accepted lengths.
		cardNumberEt.setHint("8-digit card no or 10-digit mobile no");
		
		layout.setBackgroundResource(R.color.foreground1);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setTitle("Enter card number or mobile number ...");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				try {
			        EditText cardNumberEt = (EditText)layout.findViewById(R.id.member_login_card_number_et);
			        String cardNumber = cardNumberEt.getText().toString();
			        // Length is the only check. '12345678' passes as a card number, while
			        // '1234567' or an 11-character entry goes to the catch.
			        if (cardNumber.length() != 8 && cardNumber.length() != 10) {
			        	throw new Exception();
			        }
			        
			        JSONObject jObj = new JSONObject();
					jObj.putOpt("facebook_userid", prefs.facebookID);
					jObj.putOpt("facebook_token", prefs.facebookToken);
					// Exactly one of card_number or mobile is set, chosen by the same length test
					// used above.
					if (cardNumber.length() == 8) {
						jObj.putOpt("card_number", cardNumber);
					} else if (cardNumber.length() == 10) {
						jObj.putOpt("mobile", cardNumber);
					}

					String urlStr = AppConstant.baseURL + "/members/associateUseridWithMember.json";
					// The JSON travels to the task as a string because AsyncTask takes a single
					// parameter type; the task parses it back before posting.
					new AssociateUseridWithMemberTask().execute(urlStr, jObj.toString());					
				} catch (Exception e) {
					showMyToast(UserHomeActivity.this, "Invalid Input", "Please enter a valid 8-digit card number or 10-digit mobile no", DIALOG_ASSOCIATE_CARD_ID);
				}
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Builds the member sign-up form, prefilled with the stored first name, last name and email.
	 * Submit validates in a fixed order: a 10-character mobile, then a non-empty email, then not
	 * both names empty. The first failing rule's message goes to the toast. On success it posts to
	 * addMember and removes the dialog, so a later showing is rebuilt with current preference
	 * values.
	 */
	protected Dialog createCreateCardDialog()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.create_member, (ViewGroup) findViewById(R.id.create_member_root_scroll_view));
		layout.setBackgroundResource(R.color.foreground1);
		
		EditText firstNameEt = (EditText)layout.findViewById(R.id.create_member_first_name_et);
		firstNameEt.setText(prefs.firstName);
		EditText lastNameEt = (EditText)layout.findViewById(R.id.create_member_last_name_et);
		lastNameEt.setText(prefs.lastName);
		EditText emailEt = (EditText)layout.findViewById(R.id.create_member_email_id_et);
		emailEt.setText(prefs.email);
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setTitle("Create your own Talnotia Card ...");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				removeDialog(DIALOG_CREATE_CARD_ID);
			}
		});
		builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				try {
			        EditText emailEt = (EditText)layout.findViewById(R.id.create_member_email_id_et);
			        String email = emailEt.getText().toString();
			        EditText mobileEt = (EditText)layout.findViewById(R.id.create_member_mobile_number_et);
			        String mobile = mobileEt.getText().toString();

			        // '98765 4321' has 10 characters and passes; '987654321' has 9 and fails with
			        // the mobile message. A failed check skips removeDialog, so the cached dialog
			        // keeps the typed values for the next showDialog with this id.
			        if (mobile.length() != 10) {
			        	throw new Exception("Please enter a valid 10-digit mobile number");
			        }
			        if (email.length() == 0) {
			        	throw new Exception("Please enter a valid email id. \n\nActivation code will be sent to your email id");
			        }

			        EditText firstNameEt = (EditText)layout.findViewById(R.id.create_member_first_name_et);
			        String firstName = firstNameEt.getText().toString();
			        EditText lastNameEt = (EditText)layout.findViewById(R.id.create_member_last_name_et);
			        String lastName = lastNameEt.getText().toString();
			        // One name is enough: first name 'A' with an empty last name passes, and only
			        // both names empty fails.
			        if (firstName.length() == 0 && lastName.length() == 0) {
			        	throw new Exception("Both first and last name cannot be empty");
			        } 
			        
					CheckBox appNotificationCb = (CheckBox)layout.findViewById(R.id.create_member_app_notification_cb);
					boolean appNotification = appNotificationCb.isChecked();
					CheckBox emailNotificationCb = (CheckBox)layout.findViewById(R.id.create_member_email_notification_cb);
					boolean emailNotification = emailNotificationCb.isChecked();

			        JSONObject jObj = new JSONObject();
					jObj.putOpt("facebook_userid", prefs.facebookID);
					jObj.putOpt("facebook_token", prefs.facebookToken);
					jObj.putOpt("first_name", firstName);
					jObj.putOpt("last_name", lastName);
					jObj.putOpt("email", email);
					jObj.putOpt("mobile", mobile);
					// Each checkbox state goes out as one of two fixed codes, '119' when checked
					// and '120' when not. onResume's automatic sign-up sends '120' for both.
					if (appNotification == true) {
						jObj.putOpt("app_notification", "119");
					} else {
						jObj.putOpt("app_notification", "120");
					}
					if (emailNotification == true) {
						jObj.putOpt("email_notification", "119");
					} else {
						jObj.putOpt("email_notification", "120");
					}
	
					String urlStr = AppConstant.baseURL + "/members/addMember.json";
					new CreateMemberTask().execute(urlStr, jObj.toString());					

					removeDialog(DIALOG_CREATE_CARD_ID);
				} catch (Exception e) {
					showMyToast(UserHomeActivity.this, "Invalid Input", e.getLocalizedMessage(), DIALOG_CREATE_CARD_ID);
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}

	/**
	 * Checks that some app answers the scanner's SCAN action before launching it. When none does,
	 * it offers to open that scanner app's store page instead.
	 */
	private void scanBarcode()
	{
		// Check if barcode scanner app is installed or not
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (resolveInfo != null) { // Barcode scanner is installed
			// Start Barcode scanner activity
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			// Restricts scanning to QR codes and asks the scanner not to keep a history entry; the
			// result comes back to onActivityResult under the check-in request code.
			intent.putExtra("SAVE_HISTORY", false);
			startActivityForResult(intent, QRCODE_SCANNER_ACTIVITY_CHECKIN_REQUEST_CODE);
		} else {
			// Show App Installation dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Missing App").setMessage("Barcode Scanner app is required to scan QR codes. Go to Play Store and install this app.")
			.setPositiveButton("Install", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
					Intent marketIntent = new Intent( Intent.ACTION_VIEW, marketUri );
					startActivity(marketIntent);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Lists geocoder matches and stores the chosen one as the current address. A null or empty
	 * list gives a dialog with no rows whose title asks for a different address, leaving only
	 * Cancel to press.
	 */
	protected Dialog createSelectAddressDialog(final List<Address> addresses)
	{
		int size = 0;
		if (addresses != null) {
			size = addresses.size();
		}
		String[] items = new String[size];
		
        for (int i = 0; i < size; ++i) {
        	Address address = addresses.get(i);
        	
            // Each row joins the first address line, locality, admin area, country code and postal
            // code with single spaces, using an empty string for any missing part.
            // getMaxAddressLineIndex is -1 when there are no lines, so getAddressLine(0) is not
            // called then. A match with only locality 'X' shows as ' X   '.
            items[i] = String.format("%s %s %s %s %s", address.getMaxAddressLineIndex() >= 0? address.getAddressLine(0) : "", 
            		address.getLocality() !=  null? address.getLocality() : "",
            		address.getAdminArea() !=  null? address.getAdminArea() : "", 
            		address.getCountryCode() !=  null? address.getCountryCode() : "", 
            		address.getPostalCode() !=  null? address.getPostalCode() : "");
        }
        
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (size > 0) {
			builder.setTitle("Select an address");
		} else {
			builder.setTitle("Address could not be verified, try a different address ...");			
		}
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The clicked index equals the list index, because the rows were built in list
				// order.
				Address address = addresses.get(item);
            	String addressText = String.format("%s %s %s", address.getMaxAddressLineIndex() >= 0? address.getAddressLine(0) : "", 
        				address.getLocality() !=  null? address.getLocality() : "",
        				address.getAdminArea() !=  null? address.getAdminArea() : "");

            	TextView tv = (TextView)getContentView().findViewById(R.id.bottom_bar_text);
            	tv.setText(addressText);
            	
        		// A typed address sets only the curr fields; the gps coordinates used by the
        		// nearby store search keep their earlier values.
        		AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        		prefs.currLatitude = address.getLatitude();
        		prefs.currLongitude = address.getLongitude();
        		prefs.currLocation = addressText;
        		AppPreferences.getInstance().saveLocation();
        		        		
        		// Units follow the chosen address, so picking an address inside the second
        		// coordinate box switches the units to that box's codes.
        		changeUnits(prefs.currLatitude, prefs.currLongitude);
        		
            	dialog.dismiss();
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
	 * Builds a single text box that takes either an address or the hint phrase.
	 * setCancelable(false) means only its buttons close it.
	 */
	protected Dialog createEnterAddressDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setHint(R.string.current_location);
		builder.setView(input);
		builder.setMessage("Enter Address or Get Current Location Using Location Services")
		.setCancelable(false)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// An empty box submits the hint text instead, so leaving it blank acts like typing
				// the hint. The emptiness test uses the untrimmed text, so a box holding only
				// spaces is not treated as empty.
				String value = input.getText().toString().trim();
				if (input.length() == 0) {
					value = input.getHint().toString().trim();
				}
				// Matching ignores case, so 'Current Location' typed by hand also starts a device
				// fix. The preference is written only when it was off, keeping the prefs object
				// and default shared preferences in step.
				if (value.equalsIgnoreCase("current location") == true) {
					if (prefs.useCurrentLocation == false) {
						// Set preference
						prefs.useCurrentLocation = true;
						SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this);
						Editor editor = defaultPrefs.edit();
						editor.putBoolean("pref_key_use_current_location", true);
						editor.commit();
					}
					// Start location update 
					LocationHandler lHandler = LocationHandler.getInstance();
					lHandler.registerForLocationUpdate(UserHomeActivity.this);
					lHandler.startLocationUpdate(UserHomeActivity.this);
					showLocationProgressDialog();
				} else {
					// Geocoder
					GeocoderTask geocoderTask = new GeocoderTask();
					// Any other text is geocoded in the background. The progress dialog shown next
					// is dismissed by GeocoderTask before it shows the address list.
					geocoderTask.execute(value);
					showProgressDialog(UserHomeActivity.this, "Verifying address", "Please wait...", true);					
				}
				
            	dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * YES closes the dialog and opens the system location settings; NO only closes it. Because it
	 * is not cancelable, the user must pick one of the two.
	 */
	protected Dialog createEnableLocationSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Neerus needs your current location to search nearby stores.\n\nEnable location services ?")
		.setCancelable(false)
		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		}).setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				enableLocationSettings();
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	private void enableLocationSettings()
	{
		Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(settingsIntent);
	}
	
	/**
	 * Creates a new dialog on every call and overwrites the field, so only the latest one can be
	 * dismissed through dismissLocationProgressDialog. Its Cancel button unregisters from
	 * LocationHandler and stops updates, mirroring the register and start calls made just before
	 * each showing.
	 */
	private void showLocationProgressDialog()
	{
		mLocationProgressDialog = new ProgressDialog(this);
		mLocationProgressDialog.setTitle("Getting Current Location");
		mLocationProgressDialog.setMessage("Please wait...");
		mLocationProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					LocationHandler lHandler = LocationHandler.getInstance();
					lHandler.unregisterForLocationUpdate(UserHomeActivity.this);
					lHandler.stopLocationUpdate(UserHomeActivity.this);
				}
			});
		mLocationProgressDialog.show();
	}
	
	/**
	 * Asks permission before the first device fix. OK stores the preference in both the prefs
	 * object and default shared preferences, so getServerSettings and startCheckin go straight to
	 * a fix next time. Don't Allow changes nothing and fetches no location.
	 */
	private void useCurrentLocation()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Neerus Would Like to Use Your Current Location").setMessage("Neerus needs your current location to find nearby stores, products and updates")
		.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
			}
		}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Set preference
				prefs.useCurrentLocation = true;
				SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this);
				Editor editor = defaultPrefs.edit();
				editor.putBoolean("pref_key_use_current_location", true);
				editor.commit();
				// Start location update 
				LocationHandler lHandler = LocationHandler.getInstance();
				lHandler.registerForLocationUpdate(UserHomeActivity.this);
				lHandler.startLocationUpdate(UserHomeActivity.this);
				showLocationProgressDialog();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Ends a location request with the same steps as the progress dialog's Cancel button.
	 * Precondition: showLocationProgressDialog has already run, so the field holds a dialog.
	 */
	private void dismissLocationProgressDialog()
	{
		mLocationProgressDialog.dismiss();
		LocationHandler lHandler = LocationHandler.getInstance();
		lHandler.unregisterForLocationUpdate(this);
		lHandler.stopLocationUpdate(this);
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {	
    	// Only the QR scanner result with RESULT_OK is acted on; a cancelled scan does nothing.
    	super.onActivityResult(requestCode, resultCode, data);
    	
        if (requestCode == QRCODE_SCANNER_ACTIVITY_CHECKIN_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
            	String contents = data.getStringExtra("SCAN_RESULT");
				try {
					// When the parent activity holds a share object, the scanned text must equal
					// its merchant_id ignoring case. With no share object, any scanned text is
					// accepted as the merchant id.
					if (postShareSendObj != null && postShareSendObj.getString("merchant_id").equalsIgnoreCase(contents) == false) {
						Toast.makeText(this, "Invalid QR Code.", Toast.LENGTH_LONG).show();
					} else {
						// Checkin
						JSONObject jObj = new JSONObject();
						// The check-in carries the GPS coordinates as strings and a fixed reward
						// program code. Any JSON error in this block is swallowed, and nothing is
						// shown.
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("merchant_id", contents);
						jObj.putOpt("latitude", Double.toString(prefs.gpsLatitude));
						jObj.putOpt("longitude", Double.toString(prefs.gpsLongitude));
						jObj.putOpt("RewardProgram", "78");
						
						// Kept before sending, so the membership offer in CheckinTask can reuse
						// this merchant.
						joinMembershipMerchantId = contents;
				
						String urlStr = AppConstant.baseURL + "/checkins/checkin.json";
					
						showProgressDialog(this, "Checking In", "Please wait ...", true);
						new CheckinTask().execute(urlStr, jObj.toString());					
					}
				} catch (Exception e) {
					// Ignore
				}
            }
        }        
    }
    
	/**
	 * Shows five invitation targets. The click passes only the index, so positions 0 to 4 must
	 * stay in the same order as the switch cases.
	 */
	private void createShareDialog()
	{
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
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Facebook and Twitter posts go through the app's own posting screens, so they check for an
	 * active connection first. SMS, WhatsApp and email hand the text to other apps and skip that
	 * check.
	 */
	private void shareWithFacebook()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			// The post is split into name, caption, description, link and picture extras; caption
			// and picture are sent as empty strings.
			String name = "Hey, Have you heard about the Neeru's app? Download it today to browse through the world of Neerus";
			String caption = "";
			String description = "http://appstore.com/neerus, http://goo.gl/KQHlKw";
			String link = "http://www.shop.example/";
			String picture = "";
	
			Intent intent = new Intent(getApplicationContext(), FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name", name);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.caption", caption);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.description", description);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link", link);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.picture", picture);
			startActivity(intent);
		} else {
			showNetworkErrorDialogOnUIThread(this);
		}
	}
	
	/**
	 * Sends a single message extra to the posting screen when a network is connected; otherwise it
	 * shows the shared network error dialog.
	 */
	private void shareWithTwitter()
	{
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
		{
			String message = "Download Neeru's app from the App Store (http://appstore.com/neerus) and Play Store (http://goo.gl/KQHlKw)";
	
			Intent intent = new Intent(getApplicationContext(), TwitterPostActivity.class);
			intent.putExtra("com.talnotia.neerus.TwitterPostActivity.message", message);
			startActivity(intent);
		} else {
			showNetworkErrorDialogOnUIThread(this);
		}
	}
	
	private void shareWithSMS()
	{
		String message = "Hey, Have you heard about the Neeru's app? Download it today to browse through the world of Neerus\n\nIt's available on the App store (http://appstore.com/neerus) and the Google Play store (http://goo.gl/KQHlKw)\n\n";

		// The bare sms: URI opens a messaging app with no recipient, and the sms_body extra
		// prefills the text.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
		intent.putExtra("sms_body", message);

		startActivity(intent);
	}
	
	private void shareWithWhatsApp()
	{
		String message = "Hey, Have you heard about the Neeru's app? Download it today to browse through the world of Neerus\n\nIt's available on the App store (http://appstore.com/neerus) and the Google Play store (http://goo.gl/KQHlKw)\n\n";

		Intent waIntent = new Intent(Intent.ACTION_SEND);

		waIntent.setType("text/plain");
		// setPackage limits the send to the WhatsApp package, so the chooser offers only that
		// app's targets.
		waIntent.setPackage("com.whatsapp");
		waIntent.putExtra(Intent.EXTRA_TEXT, message);

		startActivity(Intent.createChooser(waIntent, "Share with"));
	}
	
	private void shareWithEmail()
	{    
		String body = "Hey, Have you heard about the Neeru's app? Download it today to browse through the world of Neerus\n\nIt's available on the App store (http://appstore.com/neerus) and the Google Play store (http://goo.gl/KQHlKw)\n\n";
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to email apps. The recipient array holds a
		// single empty string, leaving the address to the user. ActivityNotFoundException is
		// caught so that a toast appears when no app can handle the intent.
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Check out the Neeru's app");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		try
		{
			startActivity(Intent.createChooser(intent, "Neeru's App"));
		} catch (ActivityNotFoundException e)
		{
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_LONG).show();
		}
	}

    @Override
    protected void onNewIntent(Intent intent)
    {
    	// setIntent makes later getIntent calls return this intent instead of the one that first
    	// started the activity.
    	setIntent(intent);
        handleIntent(intent);
    }
    
	/**
	 * Handle search intents
	 */
	private void handleIntent(Intent intent)
	{
		String action = intent.getAction();
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	    	Uri data = intent.getData();
	    } else if (Intent.ACTION_SEARCH.equals(action)) {
	    	Uri data = intent.getData();
	    }
	}

	/**
	 * onClick checkbox
	 * @param v View
	 */
	public void onCheckboxClicked(View v)
	{
	}

	public void onClickHome(View v)
	{
		goHome(this);
	}

	public void goHome(Context context)
	{
		final Intent intent = new Intent(context, UserHomeActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP removes every activity above an existing home screen in the task
		// before delivering the intent, instead of stacking another copy on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onResume()
	{
		// Refreshes the greeting, sends the automatic member sign-up when needed, and reports a
		// screen view on each resume.
		super.onResume();
		
		AppPrefs prefs = AppPreferences.getInstance().getPreferences();
		
		// Builds the greeting from whichever names are set. First 'A' and last 'B' give 'Hi, A B';
		// first null and last 'B' give 'Hi,  B' with two spaces; both null give 'Hi, Guest'.
		if (prefs != null && (prefs.firstName != null || prefs.lastName != null)) {
			String name = "";
			name += (prefs.firstName != null && prefs.firstName.length() > 0)? prefs.firstName : "";
			name += (prefs.lastName != null && prefs.lastName.length() > 0)? (" " + prefs.lastName) : "";
			getActionBar_2().setTitle("Hi, " + name);
		} else {
			getActionBar_2().setTitle("Hi, Guest");
		}
		
		// A logged-in user with card number 0 gets an addMember request on every resume until
		// CreateMemberTask stores a nonzero card number.
		if (prefs != null && prefs.loggedIn == true && prefs.cardNo == 0) {
	        try {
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
			} catch (Exception e) {
				// Ignore
			}
		}

		// Google Analytics
		Tracker globalTracker = ((TalnotiaApplication)getApplication()).getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);		
		// Each of the two trackers gets its own screen view hit with the same screen name.
		Tracker appTracker = ((TalnotiaApplication)getApplication()).getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);		
		globalTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "UserHomeActivity").build());
		appTracker.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, "UserHomeActivity").build());
	}

	@Override
	protected void onPause()
	{
		// The last keyword id is saved before the parent's pause, stop and destroy steps, so it is
		// written again at each of these stages.
		AppPreferences.getInstance().saveLastKeywordID();
		super.onPause();
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onStop()
	{
		AppPreferences.getInstance().saveLastKeywordID();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		AppPreferences.getInstance().saveLastKeywordID();
		super.onDestroy();
	}

	/**
	 * Posts this installation's details to the server once, and on SUCCESS saves the registration
	 * with the server URL (the stored setting, else the built-in one) and the version. Then
	 * initialize() reads the registration back, and shows its own dialog if it failed.
	 */
	private class RegisterInstallationTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread inside execute, so the preferences are loaded before
			// doInBackground reads them.
			AppPreferences.getInstance().init(getApplicationContext());
		}

		@Override
		protected Void doInBackground(Void... unused)
		{
			AppPreferences appPrefs = AppPreferences.getInstance();
			AppPrefs regPrefs = appPrefs.getPreferences();
			// An installation that is already registered skips the network call; onPostExecute
			// still runs initialize.
			if (regPrefs.registered)
				return null;
			try {
				// A base URL stored by an earlier registration takes precedence over the built-in
				// default server URL.
				String serverURL = regPrefs.baseURL != null ? regPrefs.baseURL : AppConstant.usServerUrl;
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				JSONObject jObj = new JSONObject();
				jObj.put(AppConstant.installationAppVersion, version);
				jObj.put(AppConstant.installationAppId, Installation.id(getApplicationContext()));
				jObj.put(AppConstant.installationAppName, AppConstant.appName);
				jObj.put(AppConstant.installationAppType, AppConstant.installationAppTypeAndroid);
				// Device info is the maker, model and OS release joined by spaces, for example
				// 'Maker Model 4.4'.
				jObj.put(AppConstant.installationDeviceInfo, android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE);
				String buffer = NetworkHandler.getInstance().postData(UserHomeActivity.this,
						serverURL + "/installations/addInstallation.json", jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
				// Any other code, a non-JSON reply or an exception leaves registered false, and
				// the empty catch keeps the task silent; initialize then shows the failure dialog.
				if (new JSONObject(buffer).getString("code").equalsIgnoreCase("SUCCESS")) {
					regPrefs.registered = true;
					regPrefs.baseURL = serverURL;
					regPrefs.version = version;
					appPrefs.saveServerSettings();
				}
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			initialize();
		}
	}

	/**
	 * Fetches server settings in the background and returns null when there is no active
	 * connection or the request throws.
	 */
	private class GetServerSettingsTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					result = NetworkHandler.getInstance().getData(UserHomeActivity.this, urls[0]);
				}
			} catch (Exception e) {
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			try {
				// Start Neerus entry view
				Timer animationTimer = new Timer();
				// The entry image sequence is scheduled before the reply is parsed, so it starts 2
				// seconds later even when parsing fails, and each Try Again schedules another
				// sequence.
				TimerTask animationTimerTask = new UpdateNeerusEntryTask();
				animationTimer.schedule(animationTimerTask , 2000);
				
				// A null buffer or a missing key throws here and lands in the catch, which offers
				// Close App or Try Again. Try Again reruns getServerSettings, including its
				// location branch.
				JSONObject resObj = new JSONObject(buffer);
				AppConstant.serverTimeZone = resObj.getString("serverTimeZone");
				// The server's base URL gets '/user' appended. Later requests in this activity
				// build on AppConstant.baseURL, so they follow the server's answer.
				AppConstant.baseURL = resObj.getString("baseURL") + "/user";
				AppConstant.host = resObj.getString("host");
				AppConstant.port = resObj.getInt("port");

				// Start keywords sync service
				Intent intent = new Intent(getApplicationContext(), KeywordsSyncService.class);
				// The keyword sync service starts only after the server fields have been set.
				startService(intent);

				// Get list of stores
				List<NameValuePair> params = populateBasicHTTPParams();
				// The parent's basic parameters are extended with the chain code and with the
				// search range from preferences as an integer string.
				params.add(new BasicNameValuePair("chain_identifier", "61"));
				params.add(new BasicNameValuePair("range", Integer.toString(prefs.searchWithin)));
				String paramStr = URLEncodedUtils.format(params, "UTF-8");
				String urlStr = AppConstant.baseURL + "/merchants/getChainStores.json?" + paramStr;

				new GetChainStoresTask().execute(urlStr);
			} catch (Exception e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
				builder.setTitle("Connection error ...").setMessage("Make sure your data netowrk is up and working")
				.setNegativeButton("Close App", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				}).setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						getServerSettings();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * One step of the entry image sequence. Timer threads cannot touch views, so the work runs on
	 * the UI thread; count picks the image and advances, and each step schedules the next on a
	 * fresh one-shot Timer. Started 2 seconds after settings load, it shows images 1, 2 and 3 at
	 * 2, 6 and 10 seconds, reaches the default case at 14 seconds, and shows the logo at 18.
	 */
	private class UpdateNeerusEntryTask extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					LinearLayout ll = (LinearLayout)findViewById(R.id.user_home);
					// count is never reset, so a second sequence started after it reached 3 goes
					// straight to the default case and only reloads the logo.
					switch (count) {
					case 0:
						ll.setBackgroundResource(R.drawable.neerus_entry_1);
						count++;
						break;
					case 1:
						ll.setBackgroundResource(R.drawable.neerus_entry_2);
						count++;
						break;
					case 2:
						ll.setBackgroundResource(R.drawable.neerus_entry_3);
						count++;
						break;
					default:
					{
						// Load the Neerus logo after 4 seconds
						Timer logoTimer = new Timer();
						TimerTask logoTimerTask = new UpdateNeerusLogoTask();
						logoTimer.schedule(logoTimerTask , 4000);
						return;
					}
					}
					// Switch image after every 4 seconds
					Timer animationTimer = new Timer();
					TimerTask animationTimerTask = new UpdateNeerusEntryTask();
					animationTimer.schedule(animationTimerTask , 4000);
				}
			});
		}
	}
	
	/**
	 * Final step of the sequence: sets the logo image as the home layout's background on the UI
	 * thread.
	 */
	private class UpdateNeerusLogoTask extends TimerTask
	{
		public void run()
		{
			runOnUiThread(new Runnable() {
				public void run()
				{
					LinearLayout ll = (LinearLayout)findViewById(R.id.user_home);
					ll.setBackgroundResource(R.drawable.neerus_logo);
				}
			});
		}
	}

	/**
	 * Loads the chain's store list. A null buffer or a parse error is ignored, leaving
	 * prefs.chainStores unchanged.
	 */
	private class GetChainStoresTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					result = NetworkHandler.getInstance().getData(UserHomeActivity.this, urls[0]);
				}
			} catch (Exception e) {
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			if (buffer != null) {
				try {
					JSONObject response = new JSONObject(buffer);
					// Any code other than FAIL counts as success, and the data array replaces
					// prefs.chainStores in memory; the nearby store dialogs offer it behind their
					// Select button.
					if (response.getString("code").equalsIgnoreCase("FAIL") == false) {
						JSONArray jArray = response.getJSONArray("data");
						AppPrefs prefs = AppPreferences.getInstance().getPreferences();
						prefs.chainStores = jArray;
						// Logged-out users get a login prompt that leads to settings each time the
						// list loads.
						if (prefs.loggedIn == false) {
							AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
							builder.setMessage("Neeru's is offering some amazing rewards to its app users.\n\nPlease log in and your reward will be e-mailed to you!")
							.setPositiveButton("Login", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
									intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Settings");
									startActivity(intent);		
								}
							}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
							        dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();
							alert.show();
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Turns a JSON array of objects with name and id into the shared category map, kept sorted by
	 * name through TreeMap, and saves it. A repeated name keeps the last id. A non-numeric id
	 * throws into the catch, leaving a partly filled map that is not saved.
	 */
	private class GetCategoryListTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					result = NetworkHandler.getInstance().getData(UserHomeActivity.this, urls[0]);
				}
			} catch (Exception e) {
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			if (buffer != null) {
				try {
					JSONArray jArray = new JSONArray(buffer);
			
					AppPrefs prefs = AppPreferences.getInstance().getPreferences();
					// An existing map is cleared in place rather than replaced, so other holders
					// of the same map object see the new entries.
					if (prefs.categoryMap != null) {
						prefs.categoryMap.clear();
					} else {
						prefs.categoryMap = new TreeMap<String, Integer>();
					}
					
					for (int i=0; i<jArray.length(); i++) {
						JSONObject jObj = new JSONObject(jArray.getString(i));
						String key = jObj.getString("name");
						Integer value = Integer.valueOf(jObj.getString("id"));
						prefs.categoryMap.put(key, value);
					}
					
					AppPreferences.getInstance().saveCategories();
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * Fetches nearby stores. The background step shows failure or network dialogs itself through
	 * the parent's UI-thread helpers and returns null. onPostExecute always dismisses the progress
	 * dialog from getNearbyStores before choosing which dialog to show.
	 */
	private class GetNearbyStoresTask extends AsyncTask<String, Void, JSONArray>
	{
		@Override
		protected JSONArray doInBackground(String... urls)
		{
			JSONArray array = null;
			List<String> categories = new ArrayList<String>();
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					String buffer = NetworkHandler.getInstance().getData(UserHomeActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);
					// A FAIL code shows the server's message. Any exception, including parsing a
					// null buffer, is swallowed and also yields null, which later reads as no
					// stores found.
					if (response.getString("code").equalsIgnoreCase("FAIL") == true) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(UserHomeActivity.this, "Request Failed", resMsg, true);
					} else {
						array = response.getJSONArray("data");
					}
				} else {
					showNetworkErrorDialogOnUIThread(UserHomeActivity.this);
				}
			} catch (Exception e) {
			}
			
			return array;
		}
		
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(final JSONArray merchants)
		{
			dismissProgressDialog();

			// A null result and an empty array both lead to the 'No stores found' dialog below.
			if (merchants != null && merchants.length() != 0) {
				int size = merchants.length();
				final ShareItem[] items = new ShareItem[size];
				for (int i = 0; i < merchants.length(); i++) {
					JSONObject jObj = merchants.optJSONObject(i);
					items[i] = new ShareItem();
					items[i].name = jObj.optString("name");
					// Each row reads 'name, area', or 'name, city' when the area is empty: name
					// 'Shop', area '' and city 'X' give 'Shop, X'.
					if (jObj.optString("area").length() > 0) {
						items[i].name += ", " + jObj.optString("area");
					} else {
						items[i].name += ", " + jObj.optString("city");
					}
					// A thumbnail is kept only when the key is present, not JSON null, and not an
					// empty string.
					if (jObj.isNull("thumbnail_url") == false) {
						String thurl = jObj.optString("thumbnail_url");
						if (thurl != null && thurl.equalsIgnoreCase("") == false) {
							items[i].imageURL = jObj.optString("thumbnail_url");
						}
					}
				}

				ListAdapter itemAdapter = new PromotionPageActivity.ShareListAdapter(UserHomeActivity.this, items);
				AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
				builder.setTitle("Choose a Store ...");
				builder.setSingleChoiceItems(itemAdapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// The chosen store's full JSON goes to the feedback screen as a string
						// extra, and the row text becomes the title.
						JSONObject jObj = merchants.optJSONObject(item);
				    	Intent intent = new Intent(getApplicationContext(), LocofeedActivity.class);
				    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Feedback for " + items[item].name);
				    	intent.putExtra("com.talnotia.neerus.ui.LocofeedActivity.buffer", jObj.toString());
				    	startActivity(intent);
					}
				});
				// With a chain store list loaded, a Select button opens the whole chain list, so
				// the user can pick a store that is not nearby.
				if (prefs.chainStores != null && prefs.chainStores.length() > 0) {
					builder.setTitle("Choose a Store or Select Another Store...");
					builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							// Names are taken from the chain list in order, so a clicked row index
							// maps back to the same chain entry.
							String[] stores = new String[prefs.chainStores.length()];
							for (int i = 0; i < prefs.chainStores.length(); i++) {
								stores[i] = prefs.chainStores.optJSONObject(i).optString("name");
							}
							CharSequence[] items = stores;
							AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
							builder.setTitle("Select Store ...");
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									dialog.cancel();
									JSONObject jObj = null;
									try {
										jObj = new JSONObject();
										// The feedback screen gets a reduced store object: the
										// chain entry's id, its name and a fixed category code.
										jObj.put("id", prefs.chainStores.optJSONObject(item).optInt("id"));
										jObj.putOpt("categoryID", "29");
										jObj.put("name", prefs.chainStores.optJSONObject(item).optString("name"));
									   	Intent intent = new Intent(getApplicationContext(), LocofeedActivity.class);
								    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Feedback for " + prefs.chainStores.optJSONObject(item).optString("name"));
								    	intent.putExtra("com.talnotia.neerus.ui.LocofeedActivity.buffer", jObj.toString());
								    	startActivity(intent);
									} catch (Exception e) {
									}
								}
							});
					        AlertDialog alert = builder.create();
							// Copies the current window attributes and widens them to
							// MATCH_PARENT, and they are applied only after show so the list fills
							// the screen.
							WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
							lp.copyFrom(alert.getWindow().getAttributes());
							lp.width = WindowManager.LayoutParams.MATCH_PARENT;
							lp.height = WindowManager.LayoutParams.MATCH_PARENT;
							alert.show();
							alert.getWindow().setAttributes(lp);
						}
					});
				}
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else {
				// The same Select path is offered when no nearby store is found, so the user can
				// still reach the chain list.
				AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
	            builder.setMessage("No stores found in nearby areas.");
	            if (prefs.chainStores != null && prefs.chainStores.length() > 0) {
					builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							String[] stores = new String[prefs.chainStores.length()];
							for (int i = 0; i < prefs.chainStores.length(); i++) {
								stores[i] = prefs.chainStores.optJSONObject(i).optString("name");
							}
							CharSequence[] items = stores;
							AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
							builder.setTitle("Select Store ...");
							builder.setItems(items, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									dialog.cancel();
									JSONObject jObj = null;
									try {
										jObj = new JSONObject();
										jObj.put("id", prefs.chainStores.optJSONObject(item).optInt("id"));
										jObj.putOpt("categoryID", "29");
										jObj.put("name", prefs.chainStores.optJSONObject(item).optString("name"));
									   	Intent intent = new Intent(getApplicationContext(), LocofeedActivity.class);
								    	intent.putExtra(GDActivity.GD_ACTION_BAR_TITLE, "Feedback for " + prefs.chainStores.optJSONObject(item).optString("name"));
								    	intent.putExtra("com.talnotia.neerus.ui.LocofeedActivity.buffer", jObj.toString());
								    	startActivity(intent);
									} catch (Exception e) {
									}
								}
							});
					        AlertDialog alert = builder.create();
							WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
							lp.copyFrom(alert.getWindow().getAttributes());
							lp.width = WindowManager.LayoutParams.MATCH_PARENT;
							lp.height = WindowManager.LayoutParams.MATCH_PARENT;
							alert.show();
							alert.getWindow().setAttributes(lp);
						}
					});
	            }
	            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
					}
				});
	            AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	private class GetAppVersionTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					result = NetworkHandler.getInstance().getData(UserHomeActivity.this, urls[0]);
				}
			} catch (Exception e) {
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			if (buffer != null) {
				try {
					JSONObject response = new JSONObject(buffer);
					
					String version = response.optString("version");
					String currVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					// Any difference, newer or older, shows the update notice, and a missing
					// version reads as an empty string, which also differs. The notice has only a
					// Cancel button.
					if (version.equalsIgnoreCase(currVersion) == false) {
						AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
						builder.setTitle("Update Required").setMessage("Your app version is outdated. Please install the latest version to avail new features and services.")
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} catch (Exception e) {
					// Ignore
				}
			}
		}
	}

	private class GetUpdatesTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					result = NetworkHandler.getInstance().getData(UserHomeActivity.this, urls[0]);
				}
			} catch (Exception e) {
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			if (buffer != null) {
				try {
					JSONObject response = new JSONObject(buffer);
					// Only a SUCCESS reply changes the update text; any other reply leaves the
					// previous text.
					if (response.getString("code").equalsIgnoreCase("SUCCESS") == true) {
						TextView tv = (TextView)getContentView().findViewById(R.id.user_home_update_txt);
						tv.setText(response.getString("message"));
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Posts a member sign-up. The background step returns the raw reply, an 'Error: Network
	 * Unavailable' string, or an exception message. onPostExecute ignores anything that is not a
	 * SUCCESS JSON reply.
	 */
	private class CreateMemberTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					JSONObject jObj = new JSONObject(urls[1]);
					String buffer = NetworkHandler.getInstance().postData(UserHomeActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					result = buffer;
				} else {
					result = "Error: Network Unavailable";
				}
			} catch (Exception e) {
				result = e.getLocalizedMessage();
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			try {
				JSONObject response = new JSONObject(buffer);
				if (response.getString("code").equalsIgnoreCase("SUCCESS") == true) {
					JSONObject data = response.getJSONObject("data");
					// A returned card_number is stored both in prefs and under
					// pref_key_card_number; once it is nonzero, onResume stops sending the
					// automatic sign-up.
					if (data.has("card_number")) {
				        prefs.cardNo = data.optInt("card_number");
				        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this);
				        Editor editor = defaultPrefs.edit();
				        editor.putInt("pref_key_card_number", prefs.cardNo);
				        editor.commit();
					}
				}
			} catch (Exception e) {
				// Ignore
			}
		}
	}
	
	/**
	 * Links the logged-in account to an existing card. The progress dialog is posted to the UI
	 * thread from the background step, so it appears only when a network is connected, while
	 * onPostExecute calls dismissProgressDialog in every case.
	 */
	private class AssociateUseridWithMemberTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					final JSONObject jObj = new JSONObject(urls[1]);
					// Show progress dialog using this thread on UI
					runOnUiThread(new Runnable() {
						public void run() {
							showProgressDialog(UserHomeActivity.this, "Associating card", "Please wait ...", true);
						}
					});
					String buffer = NetworkHandler.getInstance().postData(UserHomeActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					result = buffer;
				} else {
					result = "Error: Network Unavailable";
				}
			} catch (Exception e) {
				result = e.getLocalizedMessage();
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			dismissProgressDialog();
			
			try {
				JSONObject response = new JSONObject(buffer);
				if (response.getString("code").equalsIgnoreCase("SUCCESS") == true) {
					if (response.has("data")) {
				        // The card number arrives as the data value itself, not inside an object.
				        // After it is saved, startCheckin begins a check-in.
				        prefs.cardNo = response.optInt("data");
				        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(UserHomeActivity.this);
				        Editor editor = defaultPrefs.edit();
				        editor.putInt("pref_key_card_number", prefs.cardNo);
				        editor.commit();

				        // Start checkin
						startCheckin();						
					}
				} else {
					showResponseDialog(UserHomeActivity.this, "", response.getString("code") + " - " + response.getString("message"), true);
				}
			} catch (Exception e) {
				// A reply that is not JSON, such as the network error string, is shown to the user
				// as it is.
				showResponseDialog(UserHomeActivity.this, "", buffer, true);
			}
		}
	}

	/**
	 * Posts a check-in. With no connection the background step returns null, which fails parsing
	 * and shows 'Unable to parse the response'.
	 */
	private class CheckinTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result = null;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					JSONObject jObj = new JSONObject(urls[1]);
					String buffer = NetworkHandler.getInstance().postData(UserHomeActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					result = buffer;
				}
			} catch (Exception e) {
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String buffer)
		{
			dismissProgressDialog();
			
			try {
				JSONObject response = new JSONObject(buffer);
				if (response.getString("code").equalsIgnoreCase("SUCCESS") == true) {
					String title = "Successfully checked in";
					String msg = response.optString("data");
					// A data message containing 'Become a member' adds a button that posts a
					// membership request for the merchant stored by onActivityResult. Other
					// messages get a single Continue button.
					if (msg.contains("Become a member")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
						builder.setTitle(title).setMessage(msg)
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
						.setPositiveButton("Become Member", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
						        try {
									JSONObject jObj = new JSONObject();
									jObj.putOpt("facebook_userid", prefs.facebookID);
									jObj.putOpt("facebook_token", prefs.facebookToken);
									jObj.putOpt("merchant_id", joinMembershipMerchantId);
									
								   	String urlStr = AppConstant.baseURL + "/memberships/addMembership.json";

								   	showProgressDialog(UserHomeActivity.this, "Enrolling in Loyalty Program", "Please wait ...", true);
									new JoinMembershipTask().execute(urlStr, jObj.toString());					
								} catch (Exception e) {
								}
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
						builder.setTitle(title).setMessage(msg)
						.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				} else {
					showResponseDialog(UserHomeActivity.this, "Checkin Failed", response.getString("message"), true);
				}
			} catch (Exception e) {
				showResponseDialog(UserHomeActivity.this, "", "Unable to parse the response", true);			
			}
		}
	}

	/**
	 * Reduces the membership reply to 'code - message' in the background, or to a network or
	 * exception message. onPostExecute shows that text after dismissing the progress dialog.
	 */
	private class JoinMembershipTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... urls)
		{
			String result;
			
			try {
				// Test Network connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected())
				{
					JSONObject jObj = new JSONObject(urls[1]);
					String buffer = NetworkHandler.getInstance().postData(UserHomeActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);

					JSONObject response = new JSONObject(buffer);
					result = response.getString("code") + " - " + response.getString("message");
				} else {
					result = "Error: Network Unavailable";
				}
			} catch (Exception e) {
				result = e.getLocalizedMessage();
			}
			
			return result;
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String status)
		{
			dismissProgressDialog();
			
			showResponseDialog(UserHomeActivity.this, "", status, true);
		}
	}

	/**
	 * Turns a device fix into an address. Geocoder failures, such as no backend or no network, are
	 * swallowed and yield null, which shows the location error dialog.
	 */
	private class ReverseGeocoderTask extends AsyncTask<Double, Void, List<Address>>
	{
		@Override
		protected List<Address> doInBackground(Double... values)
		{
			List<Address> list = null;
			
			try {
				Geocoder gcd = new Geocoder(UserHomeActivity.this, Locale.getDefault());
				// Asks for at most one result, so addresses.get(0) below is the only candidate.
				list = gcd.getFromLocation(values[0], values[1], 1);
			} catch (Exception e) {
			}
			
			return list;
		}
		
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(List<Address> addresses)
		{
			// The request is over either way, so the dialog is dismissed and updates are stopped
			// before the result is checked.
			dismissLocationProgressDialog();

			if (addresses != null && addresses.size() > 0) {
            	TextView tv = (TextView)getContentView().findViewById(R.id.bottom_bar_text);

            	Address address = addresses.get(0);
            	String addressText = String.format("%s %s %s", address.getMaxAddressLineIndex() >= 0? address.getAddressLine(0) : "", 
        				address.getLocality() !=  null? address.getLocality() : "",
        				address.getAdminArea() !=  null? address.getAdminArea() : "");
            	tv.setText(addressText);
            	
        		AppPrefs prefs = AppPreferences.getInstance().getPreferences();
        		// A device fix sets both the gps coordinates used by the nearby store search and
        		// the curr coordinates, taking them from the address rather than the raw fix.
        		prefs.gpsLatitude = address.getLatitude();
        		prefs.gpsLongitude = address.getLongitude();
        		prefs.currLatitude = address.getLatitude();
        		prefs.currLongitude = address.getLongitude();
        		prefs.currLocation = addressText;
        		AppPreferences.getInstance().saveLocation();
        		
        		changeUnits(prefs.currLatitude, prefs.currLongitude);
        		
        		// Only a pending check-in goes on to the store search; otherwise the fix just
        		// updates the address.
        		if (toCheckin == true) {
        			getNearbyStores();
        		}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.this);
				builder.setTitle("Location services error ...").setMessage("Your location could not be determined, please try again")
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Resolves typed text to up to 10 matches. A failure yields null, which
	 * createSelectAddressDialog shows as a list with no rows and the retry title.
	 */
	private class GeocoderTask extends AsyncTask<String, Void, List<Address>>
	{
		@Override
		protected List<Address> doInBackground(String... values)
		{
			List<Address> list = null;
			
			try {
				Geocoder gcd = new Geocoder(UserHomeActivity.this, Locale.getDefault());
				list = gcd.getFromLocationName(values[0], 10);
			} catch (Exception e) {
			}
			
			return list;
		}
		
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(List<Address> addresses)
		{
			// The progress dialog from the address entry dialog is dismissed before the list is
			// shown, even when there are no matches.
			dismissProgressDialog();
			
			Dialog alert = createSelectAddressDialog(addresses);
			alert.show();
		}
	}
}
