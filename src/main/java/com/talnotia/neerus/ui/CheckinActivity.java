/*
 * Lists stores near the user and checks the user in at one of them. onCreate loads preferences and
 * calls getNearbyStores, which encodes identity, position, range and unit into a GET URL for
 * GetNearbyStoresTask; that task keeps the reply array in merchants and adds one row per entry in
 * the same order, so a list position indexes merchants. Tapping a row asks for confirmation, then
 * checkin stores the merchant in inherited fields and calls checkinUsingFacebook. The QR path
 * (action bar button or checkinUsingQRCode) launches a scanner app; onActivityResult compares the
 * scanned text with the stored merchant id and posts a JSON check-in through CheckinTask, whose
 * outcome is shown in a dialog.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.GreatCircleDistance;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.CheckinMerchantListItem;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckinActivity extends UserListActivity
{
	private static final String DEBUG_TAG = "CheckinActivity";
	
	/**
	 * Lets onActivityResult tell the scanner's reply apart from other activity results.
	 */
	private static final int QRCODE_SCANNER_ACTIVITY_CHECKIN_REQUEST_CODE = 500;

	/**
	 * Row i of the list stands for merchants[i]; onListItemClick depends on this pairing.
	 */
	private JSONArray merchants = null;

	private ItemAdapter mAdapter = null;
	
	/**
	 * Stored preferences
	 */
	private AppPreferences.AppPrefs prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Loads preferences the same way as a fresh start does, except that a restored instance
		// always re-initialises the singleton.
		if (savedInstanceState != null) {
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(this.getApplicationContext());
			prefs = appPrefs.getPreferences();			
		}
		else {
			/* Restore persistent data */
			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(this.getApplicationContext());
				prefs = appPrefs.getPreferences();
			}
			
			handleIntent(getIntent());
		}
		
		// Stores are fetched once per creation, not on each resume.
		getNearbyStores();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	private void getNearbyStores()
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String chainID = "61"; 
     	if (chainID != null) {
         	params.add(new BasicNameValuePair("retail_chain_id", chainID));
     	}
     	params.add(new BasicNameValuePair("appid", prefs.appid));
     	params.add(new BasicNameValuePair("facebook_id", prefs.facebookID));
     	params.add(new BasicNameValuePair("twitter_id", prefs.twitterID));
     	params.add(new BasicNameValuePair("role", "12"));
     	// The request sends gpsLatitude and gpsLongitude, while the displayed distances are
     	// computed from currLatitude and currLongitude.
     	params.add(new BasicNameValuePair("latitude", Double.toString(prefs.gpsLatitude)));
     	params.add(new BasicNameValuePair("longitude", Double.toString(prefs.gpsLongitude)));
     	params.add(new BasicNameValuePair("range", Double.toString(prefs.checkinRange)));
     	params.add(new BasicNameValuePair("distance_unit", prefs.distanceUnit));
		// The parameters are URL-encoded as UTF-8 so that ids and unit values cannot break the
		// query string.
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL  + "/merchants/getNearbyStores.json?" + paramStr;
		
		showProgressDialog(this, "", "Getting nearby stores ...", true);
		new GetNearbyStoresTask().execute(urlStr);
	}
		
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position)
	{
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.action_bar_qrcode: {
				// Clearing postShareSendObj before scanning means onActivityResult skips the
				// merchant-id match and takes the scanned text itself as the merchant id.
				postShareSendObj = null;
				scanBarcode();
				
				handled = true;
				break;
			}

			default: {
				handled = super.onHandleActionBarItemClick(item, position);
				break;
			}
		}
		return handled;
	}
	
	@Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id)
    {
        // Taps are ignored while merchants is null or empty, which covers the "No store found"
        // row; optJSONObject returns null for a position outside the array.
        if (merchants != null && merchants.length() > 0) {
        	final JSONObject merchant = merchants.optJSONObject(position);
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle("Checkin Using Facebook?")
        	.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                     dialog.cancel();
                }
            })
            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    // Only YES starts the check-in; NO just cancels the dialog.
                    checkin(merchant);
                }
            });
            
        	AlertDialog alert = builder.create();
        	alert.show();
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		// Any id not listed here returns null, so no dialog is created for it.
		switch (id) {
			case DIALOG_GO_TO_SETTINGS_ID:
				dialog = createGoToSettingsDialog();
				break;
			
			case DIALOG_CHECKIN_ID:
				dialog = createCheckinDialog();
				break;

			default:
				break;
		}
		
		return dialog;
	}

	private boolean checkin(JSONObject merchant)
	{
		// The merchant and type go into inherited fields so that the Facebook flow and a later QR
		// result can read them.
		shareObj = merchant;
		this.shareObjType = "checkin";
		
		try {
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", this.shareObj.opt("id"));
		}
		catch (Exception e) {
			// If the object cannot be built, it is left null, and a later scan is then accepted
			// without a merchant-id match.
			postShareSendObj = null;
		}
		
		checkinUsingFacebook(this.shareObjType, this.shareObj, this.postShareSendObj);

		return true;
	}
	
	/* Checkin using QRCode */
	@Override
    protected void checkinUsingQRCode(String shareObjType, JSONObject shareObj, JSONObject postShareSendObj)
    {
		scanBarcode();
    }
	
	private void scanBarcode()
	{
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        PackageManager pm = getPackageManager();
        // resolveActivity with MATCH_DEFAULT_ONLY returns null when no installed app handles the
        // SCAN action, which leads to the install offer.
        ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info != null) {
        	// Restricts the scanner to QR codes and asks it not to keep a history entry.
        	intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        	intent.putExtra("SAVE_HISTORY", false);
        	startActivityForResult(intent, QRCODE_SCANNER_ACTIVITY_CHECKIN_REQUEST_CODE);
        }
        // If the barcode scanner app is not available
        else {
        	// Offer to install the scanner app

        	AlertDialog.Builder builder = new AlertDialog.Builder(this);

        	builder.setTitle("Missing App")
        	    	.setMessage("Barcode Scanner app is required to scan QR codes. Go to Play Store and install this app.")
        	    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int id) {
        	            dialog.cancel();
        	            // The market: URI opens the store listing for the scanner package.
        	            Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
        	            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        	            startActivity(marketIntent);
        	        }
        	    })
        	    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        	        @Override
        	        public void onClick(DialogInterface dialog, int id) {
        	            dialog.cancel();
        	        }
        	    });
        	
        	AlertDialog alert = builder.create();
        	alert.show();
        }
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// QR Code scanner returned
		if (requestCode == QRCODE_SCANNER_ACTIVITY_CHECKIN_REQUEST_CODE && resultCode == RESULT_OK) {
			String contents = data.getStringExtra("SCAN_RESULT");
			
        	try {
        		// The comparison ignores case: with a stored merchant_id "12", a scan of "12"
        		// proceeds and a scan of "15" shows the toast. A stored object without merchant_id
        		// throws and is caught below.
        		if (postShareSendObj != null && postShareSendObj.getString("merchant_id").equalsIgnoreCase(contents) == false) {
        			Toast.makeText(this, "Invalid QR Code.", Toast.LENGTH_LONG).show();
        		}
        		else {
		        	// The body is built here and passed as a string, because the task takes only
		        	// Strings; CheckinTask parses it back from urls[1].
		        	JSONObject jObj = new JSONObject();
		        	jObj.putOpt("facebook_userid", prefs.facebookID);
		        	jObj.putOpt("facebook_token", prefs.facebookToken);
		        	jObj.putOpt("merchant_id", contents);
		        	jObj.putOpt("RewardProgram", "78");
		        	
		        	String urlStr = AppConstant.baseURL  + "/checkins/checkin.json";
		        	
		        	showProgressDialog(this, "", "Checking in ...", true);
		        	new CheckinTask().execute(urlStr, jObj.toString());
        		}
        	}
        	catch (Exception e) {
        		
        	}
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent)
    {
        setIntent(intent);
        handleIntent(intent);
    }
    
    private void handleIntent(Intent intent)
    {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
        	Uri uri = intent.getData();
        }
        else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        	Uri uri = intent.getData();
        }
    }
    
	/**
	 * Expects two arguments: the URL, then the JSON body as text.
	 */
	private class CheckinTask extends AsyncTask<String, Void, String>
	{
		private CheckinTask() {
		}

		@Override
		protected String doInBackground(String ... urls)
		{
			// msg stays null with no network, a FAIL code or any exception. onPostExecute then
			// shows a failure dialog with an empty message.
			String msg = null;

			try {
				// Check internet connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					JSONObject jObj = new JSONObject(urls[1]);
					String buffer = NetworkHandler.getInstance().postData(CheckinActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);

					JSONObject response = new JSONObject(buffer);
					String status = response.getString("code");
					// Any code other than FAIL counts as success, and optString yields "" when
					// "data" is absent.
					if (!status.equalsIgnoreCase("FAIL")) {
						msg = response.optString("data");
					}
				}
			}
			catch (Exception e) {
			}
			return msg;
		}

		@Override
		protected void onPostExecute(String status)
		{
			dismissProgressDialog();

			// The title depends only on whether the result is null, so a success without "data"
			// shows the success title with an empty message.
			String title = (status != null) ? "Successfully checked in" : "Checkin failed";
			String msg = "";
			if (status != null && status.length() > 0) {
				msg = status;
			}
			
	    	AlertDialog.Builder builder = new AlertDialog.Builder(CheckinActivity.this);
	    	builder.setTitle(title)
	    	    	.setMessage(msg)
	    	    .setNegativeButton("Continue", new DialogInterface.OnClickListener() {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int id) {
	    	            dialog.cancel();
	    	        }
	    	    });
	    	AlertDialog alert = builder.create();
	    	alert.show();
		}
	}

	private class GetNearbyStoresTask extends AsyncTask<String, Void, List<Item>>
	{
		private GetNearbyStoresTask() {
		}

		@Override
		protected List<Item> doInBackground(String ... urls)
		{
			List<Item> items = new ArrayList<Item>();

			try {
				// Check internet connectivity
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					String buffer = NetworkHandler.getInstance().getData(CheckinActivity.this, urls[0]);

					JSONObject response = new JSONObject(buffer);
					String status = response.getString("code");
					if (status.equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(CheckinActivity.this, "Request Failed", resMsg, true);
					}
					else {
						// merchants is replaced before the loop, so it can hold more entries than
						// the rows built if a later entry throws.
						merchants = response.getJSONArray("data");

						for (int i = 0; i < merchants.length(); i++) {
							JSONObject jObj = merchants.getJSONObject(i);
							
							CheckinMerchantListItem it = new CheckinMerchantListItem();
							// "name" is required: getString throws when it is missing, which ends
							// the loop through the catch.
							it.merchant = jObj.getString("name");
							
							// Get checkin_reward_rate
							int noPoints = jObj.optInt("checkin_reward_rate", 0);
							if (noPoints > 0) {
								it.points = "For members: " + noPoints + " points /checkin/day";
							}

							// The coordinates arrive as strings; a value that is not numeric ends
							// the loop through the catch.
							double lat = Double.parseDouble(jObj.getString("latitude"));	
							double lng = Double.parseDouble(jObj.getString("longitude"));	
							
							double d = 0;
							// A distanceUnit of "105" gives miles and any other value gives
							// kilometres, with one decimal, so 2.345 becomes "2.3 mi".
							if (prefs.distanceUnit.equalsIgnoreCase("105")) {
								d = GreatCircleDistance.getDistanceInMile(prefs.currLatitude, prefs.currLongitude, lat, lng);
								it.distance = String.format("%.1f", d) + " mi";
							}
							else {
								d = GreatCircleDistance.getDistanceInKM(prefs.currLatitude, prefs.currLongitude, lat, lng);
								it.distance = String.format("%.1f", d) + " km";								
							}
							
							// isNull is true both for a missing key and for JSON null; an empty
							// URL also leaves imageURL unset.
							if (!jObj.isNull("thumbnail_url")) {
								String thurl = jObj.optString("thumbnail_url");
								if (thurl != null && !thurl.equalsIgnoreCase("")) {
									it.imageURL = jObj.getString("thumbnail_url");
								}
							}
							
							items.add(it);
						}
					}
				}
				else {
					showNetworkErrorDialogOnUIThread(CheckinActivity.this);
				}
			}
			catch (Exception e) {
				// The rows built so far stay aligned with merchants; with none, the
				// "No store found" row must not check in at the first merchant.
				if (items.isEmpty())
					merchants = null;
				showDialogOnUIThread(CheckinActivity.this, "Request Failed", "Could not read nearby stores.", true);
			}
			
			return items;
		}

		@Override
		protected void onPostExecute(List<Item> items)
		{
			// An empty result becomes one text row; the merchants check in onListItemClick keeps
			// taps on it from starting a check-in.
			if (items == null || items.size() == 0) {
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No store found";
				items.add(tv);
			}

			mAdapter = new ItemAdapter(CheckinActivity.this, items);
			setListAdapter(mAdapter);
			// The progress dialog is dismissed only after the new adapter is in place.
			dismissProgressDialog();
        }
	}
}
