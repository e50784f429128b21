/*
 * Shows a list of campaign images fetched from the server. onCreate loads the shared preferences
 * and shows an empty list. Each onResume builds a query URL from the Facebook credentials and a
 * fixed merchant id, then starts GetCampaignsTask. The task checks connectivity, parses the JSON
 * reply and turns entries into rows, and onPostExecute installs them or a single "No campaign
 * found" row. onPause swaps the empty adapter back in, so every return to the screen refetches,
 * and prefs must be set before the first onResume because refreshCampaigns reads its Facebook
 * fields.
 */
package com.talnotia.neerus.ui;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.CampaignRowItem;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;

import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CampaignsActivity extends UserListActivity
{
	private static final String DEBUG_TAG = "CampaignsActivity";

	/**
	 * Holds the last "data" array from the server; it is written on the background thread and read
	 * only inside the task's loop.
	 */
	private JSONArray campaigns = null;
	
	/**
	 * Stored preferences
	 */
	private AppPreferences.AppPrefs prefs = null;

	private ItemAdapter mCampaignAdapter = null;
	/**
	 * Adapter with no items, shown from creation until the first reply and again after each pause.
	 */
	private ItemAdapter mEmptyAdapter = new ItemAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Both branches leave prefs taken from the AppPreferences singleton: a restored instance
		// always re-initialises it with the application context, while a fresh start does so only
		// when getPreferences returns null.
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
			
			// Intents are handled only on a fresh start; later ones arrive through onNewIntent.
			handleIntent(getIntent());
		}
		
		setListAdapter(mEmptyAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A request is made on every resume, not only at creation.
		refreshCampaigns();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Clearing the list here keeps stale rows from showing while the next refresh is in
		// flight.
		setListAdapter(mEmptyAdapter);
	}
	
	private void refreshCampaigns()
	{
		// The inherited base parameters come first, and the identity and merchant fields are
		// appended to them.
		List<NameValuePair> params = populateBasicHTTPParams();
     	params.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
     	params.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
     	String merchantID = "61";
     	params.add(new BasicNameValuePair("merchant_id", merchantID));
		
		// The pairs become a UTF-8 URL-encoded query string, for example "...&merchant_id=61".
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL  + "/merchants/getGalleryImages.json?" + paramStr;
		
		// The progress dialog stays up until onPostExecute dismisses it.
		showProgressDialog(this, "Getting Campaigns", "Please wait ...", true);
		
		new GetCampaignsTask().execute(urlStr);
	}
	
	public void onClickRow(View v)
	{
		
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
        }
        else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        }
    }
    
	private class GetCampaignsTask extends AsyncTask<String, Void, List<Item>>
	{
		private GetCampaignsTask()
		{
			
		}
  
		@Override
		protected List<Item> doInBackground(String ... urls)
		{
			List<Item> items = new ArrayList<Item>();
			
			try {
            	// Check internet connectivity
    			ConnectivityManager connMgr = (ConnectivityManager) 
    		        getSystemService(Context.CONNECTIVITY_SERVICE);
            	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            	// With no active connection, an error dialog is shown and the empty list is
            	// returned.
            	if (networkInfo != null && networkInfo.isConnected()) {
            		String buffer = NetworkHandler.getInstance().getData(CampaignsActivity.this, urls[0]);
            		
        			JSONObject response = new JSONObject(buffer);
                	String status = response.getString("code");
                	// On a FAIL code the server message is shown, and the empty list leads to the
                	// no-results row.
                	if (status.equalsIgnoreCase("FAIL")) {
                		String resMsg = response.getString("message");
                		showDialogOnUIThread(CampaignsActivity.this, "Request Failed", resMsg, true);
                	}
                	else {
                		campaigns = response.getJSONArray("data");
                		                		
                		for (int i = 0; i < campaigns.length(); i++) {
                			JSONObject jObj = campaigns.getJSONObject(i);

                			String imageURL = jObj.optString("image_url");
                			// Entries whose image_url is missing or empty are skipped, so three
                			// entries with one lacking an image give two rows.
                			if (imageURL.length() > 0) {
                				CampaignRowItem row = new CampaignRowItem();
                				row.imageURL = jObj.optString("image_url");
                				items.add(row);
                			}
                		}
                	}
            	}
            	else {
                	// Cannot proceed without internet
                	showNetworkErrorDialogOnUIThread(CampaignsActivity.this);
            	}
            }
            catch (Exception e) {
            	
            }
			
			return items;
		}

		@Override
		protected void onPostExecute(List<Item> items)
		{
			dismissProgressDialog();

			// An empty result is replaced by one text row, so the list never appears blank after
			// loading.
			if (items == null || items.size() == 0) {
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No campaign found";
				items.add(tv);
			}
		
			mCampaignAdapter = new ItemAdapter(CampaignsActivity.this, items);
			setListAdapter(mCampaignAdapter);
		}
	}
}
