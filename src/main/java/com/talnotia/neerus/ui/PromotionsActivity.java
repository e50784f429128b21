/*
 * Shows a store's offers as a list fetched from the server, either as two-per-row grid cells or as
 * one-per-row list entries chosen by gridLayout. refreshPromotions shows a progress dialog and
 * starts GetPromotionsTask, which parses the JSON reply off the UI thread, stores the raw array in
 * promotions and builds the rows; onPostExecute installs them and closes the dialog. Row taps,
 * thumbnail taps and the share context menu read promotions back, mapping a grid row to its left
 * offer. The filter dialog changes merchantId and fetches again.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.GreatCircleDistance;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.PromotionGridItem;
import com.talnotia.neerus.widget.item.PromotionListItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the parent list activity for the progress and error dialogs, the base HTTP parameters,
 * date formatting, the share fields and dialog creation.
 */
public class PromotionsActivity extends UserListActivity {

	private static final String DEBUG_TAG = "PromotionsActivity";
	
	/**
	 * Supplies the user's current coordinates, the distance unit and the chain store list used by
	 * the filter dialog.
	 */
	private AppPreferences.AppPrefs prefs = null;
	/**
	 * Holds the last successfully parsed "data" array; it stays null until a fetch succeeds and is
	 * reset to null when a fetch yields no rows.
	 */
	private JSONArray promotions = null;

	private ItemAdapter mAdapter = null;
	/**
	 * Installed as a placeholder in onCreate so the list has an adapter while the first fetch is
	 * still running.
	 */
	private ItemAdapter mEmptyAdapter = new ItemAdapter(this);
	
	/**
	 * Also decides how list positions map back into promotions: with grid rows, position p means
	 * array index 2p.
	 */
	private boolean gridLayout = true;
	/**
	 * Sent as merchant_id on every fetch until the filter dialog replaces it with a chain store's
	 * id.
	 */
	private int merchantId =	Integer.valueOf("61");
	
	// lifecycle -----------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On a relaunch the preferences are always initialised again; on a first launch they are
		// initialised only if the singleton has none yet.
		if (savedInstanceState != null ) {	
			/* we are relaunching, possibly because of device rotation */

		    final AppPreferences appPrefs = AppPreferences.getInstance();
		    appPrefs.init(getApplicationContext());
		    prefs = appPrefs.getPreferences(); 

		} else {

			prefs = AppPreferences.getInstance().getPreferences(); 
			if (prefs == null) {
			    final AppPreferences appPrefs = AppPreferences.getInstance();
			    appPrefs.init(getApplicationContext());
			    prefs = appPrefs.getPreferences();
			}	
			
			handleIntent(getIntent());
		     
		}

		// The empty adapter goes in first because the real one arrives only after the asynchronous
		// fetch; each onCreate, including after a rotation, fetches again.
		setListAdapter(mEmptyAdapter);  // set empty first
		refreshPromotions();	
	}

	// instance maintenance ------------------------------------------------------------------------
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
	}


	// context menu  ------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    // The share menu is offered only after at least one promotion has loaded, so
	    // sharePromotion has an array to index.
	    if (promotions != null && promotions.length() > 0) 
	           inflater.inflate(R.menu.promotion_row_menu, menu);
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
			boolean processed;
			// The position in this info is a list row, not an array index; sharePromotion converts
			// it.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			switch(item.getItemId()) 
			{
			case(R.id.promotion_row_menu_share_promotion):
				processed = sharePromotion(info);
				break;
			default:
				processed = super.onContextItemSelected(item);
				break;
			}
		return processed; 
	}

	// implementation specific functions -----------------------------------------------------------
	private void refreshPromotions() {

		// Starts from the parent's common request parameters and appends the store id, so the
		// query ends with "merchant_id=61" until a store is picked.
		List<NameValuePair> params =   populateBasicHTTPParams();
		params.add(new BasicNameValuePair("merchant_id", Integer.toString(merchantId)));
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL + "/promotions/getPromotions.json?" + paramStr;
		
		// The dialog stays up until onPostExecute dismisses it, on success or failure alike.
		showProgressDialog(this, "Getting Offers", "Please wait ...", true);
		new GetPromotionsTask().execute(urlStr);
	}

	/**
	 * Rebuilds the rows from the promotions already held, on the UI thread, with the same mapping
	 * as GetPromotionsTask; if promotions is null or a field is malformed, the exception is caught
	 * and the current adapter is left as it is.
	 */
	private void changeDisplayLayout() {
		//prepare the display list
		try {
			List<Item> items = new ArrayList<Item>();

			if (gridLayout) {
				// Steps by two so each grid row takes a pair: five promotions give rows for
				// indexes 0–1, 2–3 and 4, and the last row has only a left cell.
				for (int i=0;i<promotions.length();i=i+2) {
					JSONObject jObj = promotions.getJSONObject(i);
					PromotionGridItem gridItem = new PromotionGridItem();
					gridItem.promotionLeftTitle = jObj.optString("promotion_title", "");
					gridItem.leftTag = jObj.optInt("id",0);	
					gridItem.promotionLeftValidity = "Valid till "+convertDateTime(jObj.getString("valid_to"),null);
					if (!jObj.isNull("thumbnail_url")) {
						String thurl = jObj.optString("thumbnail_url");
						if (thurl!=null && !thurl.equalsIgnoreCase("")) {
							gridItem.imageLeftURL = jObj.getString("thumbnail_url");
						}
					}

					// Fills the right cell only when a partner exists, leaving the right fields
					// unset on an odd last row.
					if ((i+1)<promotions.length()) {
						jObj = promotions.getJSONObject(i+1);
						gridItem.promotionRightTitle = jObj.optString("promotion_title", "");
						gridItem.rightTag = jObj.optInt("id",0);	
						gridItem.promotionRightValidity = "Valid till "+convertDateTime(jObj.getString("valid_to"),null);
						if (!jObj.isNull("thumbnail_url")) {
							String thurl = jObj.optString("thumbnail_url");
							if (thurl!=null && !thurl.equalsIgnoreCase("")) {
								gridItem.imageRightURL = jObj.getString("thumbnail_url");
							}
						}						
					}

					items.add(gridItem);
				}				
			} else {
				for (int i=0;i<promotions.length();i++) {
					JSONObject jObj = promotions.getJSONObject(i);
					PromotionListItem it = new PromotionListItem();
					it.title = jObj.getString("promotion_title");
					it.valid_from = convertDateTime(jObj.getString("valid_from"),null);
					it.valid_to = convertDateTime(jObj.getString("valid_to"),null);
					String address= jObj.optString("address","");				
					it.merchant = address;
					// A count of 3 shows 2 further offers; a missing count reads as 0 and a count
					// of 1 leaves morePromotions unset.
					int count = jObj.optInt("count");
					if (count>1) {
						it.morePromotions = count - 1;
					}
					
					//calculate distance
					double lat = Double.parseDouble(jObj.getString("latitude"));
					double lng = Double.parseDouble(jObj.getString("longitude"));
					double d = 0.0;
					// The distance from the user's stored position is formatted to one decimal
					// with its unit, so 3.456 becomes "3.5 km"; any unit other than this value
					// falls to kilometres.
					if (prefs.distanceUnit.equalsIgnoreCase("105")) {  // miles
						d = GreatCircleDistance.getDistanceInMile(prefs.currLatitude, prefs.currLongitude, lat, lng);
						it.distance = String.format("%.1f", d) + " mi";
					} else {  // km
						d = GreatCircleDistance.getDistanceInKM(prefs.currLatitude, prefs.currLongitude, lat, lng);
						it.distance = String.format("%.1f", d) + " km";
					}
					
					// The image URL is set only when the key holds a non-null, non-empty string;
					// otherwise the item keeps its default image field.
					if (!jObj.isNull("thumbnail_url")) {
						String thurl = jObj.optString("thumbnail_url");
						if (thurl!=null && !thurl.equalsIgnoreCase("")) {
							it.imageURL = jObj.getString("thumbnail_url");
						}
					}

					items.add(it);
				}			
			}
			
			// An empty array still yields one row, a "No campaign found" message, instead of a
			// blank list.
			if (items == null || items.size()==0) {
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No campaign found";
				items.add(tv);
			}

			mAdapter= new ItemAdapter(this , items);
			setListAdapter(mAdapter);

		} catch (Exception e) {
		}	
	}
	
	@SuppressWarnings("unused")
	private boolean sharePromotion(AdapterView.AdapterContextMenuInfo info) {
		// In the grid layout row p holds promotions 2p and 2p+1; sharing a row shares its left one.
		shareObj = promotions.optJSONObject(gridLayout ? 2 * info.position : info.position);
		// shareObj, shareObjType and postShareSendObj are inherited fields that the share dialog
		// reads once it opens.
		shareObjType = "promotion";
		
		// pre-post data ---------------------
		try { 
			// If building this payload fails, for example because no promotion sits at that index,
			// postShareSendObj is set to null and the dialog opens anyway.
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", shareObj.opt("merchant_id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "42");
		} catch(Exception e) {
			postShareSendObj = null;
		}
		
		// showDialog goes through onCreateDialog below, which hands DIALOG_SHARE_ID to the
		// inherited createShareDialog.
		showDialog(DIALOG_SHARE_ID);  // share dialog
		return true;	
	}

	@SuppressWarnings("unused")
	public void onClickGridThumbnail(View v) {
		// Expects the tapped thumbnail's tag to be an Integer promotion id; a null or non-Integer
		// tag throws here.
		int promId = (Integer) v.getTag();
		Intent intent = new Intent(getApplicationContext(), PromotionPageActivity.class);
		intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Offer Details");
		intent.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", promId);
		startActivity(intent);
		return;
	}

	/**
	 * Left empty on purpose; taps on whole rows arrive through onListItemClick.
	 */
	public void onClickRow(View v) {
		// we don't implement this on the view, but on the whole row
		return;
	}
	public void onClickAction(View v) {
		// we don't implement this on the view, but on the whole row
		return;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// get the obj
		JSONObject  promotion = null;
		if (promotions != null && promotions.length()>0) {
			// In the grid layout row p holds promotions 2p and 2p+1; a row tap opens its left one.
			promotion = promotions.optJSONObject(gridLayout ? 2 * position : position);
		}
		// An out-of-range index makes optJSONObject return null, so a tap on the "No campaign
		// found" row does nothing.
		if (promotion == null) {
			return;
		}
		
		// A promotion without an id opens the page with id 0.
		int promotionID = promotion.optInt("id");
		
		Intent intent = new Intent(getApplicationContext(), PromotionPageActivity.class);
		intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Offer Details");
		intent.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", promotionID);
		startActivity(intent);
		return;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean retVal=false;
	
		switch (item.getItemId()) 			
		{
			case (R.id.action_bar_filter):
				showFilterDialog();
				retVal=true;
				break;
			default:
				retVal = super.onHandleActionBarItemClick(item, position);
				break;
		}

		return retVal;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GO_TO_SETTINGS_ID:  // GPS failure
		    dialog = createGoToSettingsDialog();  
		    break;
			case DIALOG_SHARE_ID:  // share
			    dialog = createShareDialog();  
			    break;
			default:
		}
		return dialog;
	}
	
	// filter related functions --------------------------------------------------------------------
	private void showFilterDialog() {

		// With no chain stores in the preferences the filter button does nothing.
		if (prefs.chainStores==null || prefs.chainStores.length()==0) {
			return;
		}
	
		String[] stores = new String[prefs.chainStores.length()];
		for (int i=0;i<prefs.chainStores.length();i++) {
			stores[i] = prefs.chainStores.optJSONObject(i).optString("name");
		}
		
		final CharSequence[] items = stores;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Store ...");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {

		    	dialog.cancel();
		    	
		    	// The chosen index matches the stores array built above because both read
		    	// prefs.chainStores in the same order.
		    	merchantId = prefs.chainStores.optJSONObject(item).optInt("id");
		    	
		    	PromotionsActivity.this.setTitle(prefs.chainStores.optJSONObject(item).optString("name"));
		    	
		    	// Fetches again with the new merchant id; the title is set first, so it shows the
		    	// store name while the progress dialog is up.
		    	refreshPromotions();	
		    }
		});
		AlertDialog alert = builder.create();

		// Copies the dialog window's current attributes and widens only width and height; the
		// result is applied after show(), so the store list fills the screen.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(alert.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;

		alert.show();
		alert.getWindow().setAttributes(lp);
	}

	@Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent() returning the newest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
    }

	
	//inner classes -------------------------------------------------------------------------------
	private class GetPromotionsTask extends AsyncTask<String,Void,List<Item>> {
		/**
		 * Runs on a worker thread, so any UI feedback goes through the showDialogOnUIThread
		 * helpers and the rows are returned for onPostExecute to install.
		 */
		@Override
		protected List<Item> doInBackground(String... urls) {
			List<Item> items = new ArrayList<Item>();
			
			// Any exception reports an error and returns the rows built so far; an empty list makes
			// onPostExecute show the "No campaign found" row.
			try {
				// check availability of network
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();		
				// With no active connected network no request is sent; the network-error dialog is
				// shown and the empty list leads to the "No campaign found" row.
				if (networkInfo != null && networkInfo.isConnected()) {

					//fetch in background
					String buffer = NetworkHandler.getInstance().getData(PromotionsActivity.this,urls[0]);
					
					//process raw return data	
					JSONObject response = new JSONObject(buffer);
					// A reply whose "code" is FAIL, in any letter case, shows the server's message
					// and leaves promotions unchanged.
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						
						String resMsg = response.getString("message");
						showDialogOnUIThread(PromotionsActivity.this, "Request Failed", resMsg,true);				
					} else {
						// promotions is replaced before the rows are built, so it always matches
						// the rows from a complete parse.
						promotions = response.getJSONArray("data");
						
						if (gridLayout) {
							for (int i=0;i<promotions.length();i=i+2) {
								JSONObject jObj = promotions.getJSONObject(i);
								PromotionGridItem gridItem = new PromotionGridItem();
								gridItem.promotionLeftTitle = jObj.optString("promotion_title", "");
								gridItem.leftTag = jObj.optInt("id",0);	
								gridItem.promotionLeftValidity = "Valid till "+convertDateTime(jObj.getString("valid_to"),null);
								if (!jObj.isNull("thumbnail_url")) {
									String thurl = jObj.optString("thumbnail_url");
									if (thurl!=null && !thurl.equalsIgnoreCase("")) {
										gridItem.imageLeftURL = jObj.getString("thumbnail_url");
									}
								}

								if ((i+1)<promotions.length()) {
									jObj = promotions.getJSONObject(i+1);
									gridItem.promotionRightTitle = jObj.optString("promotion_title", "");
									gridItem.rightTag = jObj.optInt("id",0);	
									gridItem.promotionRightValidity = "Valid till "+convertDateTime(jObj.getString("valid_to"),null);
									if (!jObj.isNull("thumbnail_url")) {
										String thurl = jObj.optString("thumbnail_url");
										if (thurl!=null && !thurl.equalsIgnoreCase("")) {
											gridItem.imageRightURL = jObj.getString("thumbnail_url");
										}
									}						
								}

								items.add(gridItem);
							}				
						} else {
							for (int i=0;i<promotions.length();i++) {
								JSONObject jObj = promotions.getJSONObject(i);
								PromotionListItem it = new PromotionListItem();
								it.title = jObj.getString("promotion_title");
								it.valid_from = convertDateTime(jObj.getString("valid_from"),null);
								it.valid_to = convertDateTime(jObj.getString("valid_to"),null);
								String address= jObj.optString("address","");				
								it.merchant = address;
								int count = jObj.optInt("count");
								if (count>1) {
									it.morePromotions = count - 1;
								}
								
								//calculate distance
								double lat = Double.parseDouble(jObj.getString("latitude"));
								double lng = Double.parseDouble(jObj.getString("longitude"));
								double d = 0.0;
								if (prefs.distanceUnit.equalsIgnoreCase("105")) {  // miles
									d = GreatCircleDistance.getDistanceInMile(prefs.currLatitude, prefs.currLongitude, lat, lng);
									it.distance = String.format("%.1f", d) + " mi";
								} else {  // km
									d = GreatCircleDistance.getDistanceInKM(prefs.currLatitude, prefs.currLongitude, lat, lng);
									it.distance = String.format("%.1f", d) + " km";
								}
								
								if (!jObj.isNull("thumbnail_url")) {
									String thurl = jObj.optString("thumbnail_url");
									if (thurl!=null && !thurl.equalsIgnoreCase("")) {
										it.imageURL = jObj.getString("thumbnail_url");
									}
								}

								items.add(it);
							}			
						}																
					}			
				} else {
					showNetworkErrorDialogOnUIThread(PromotionsActivity.this); 
				}
			} catch (Exception e)  {
				showDialogOnUIThread(PromotionsActivity.this, "Request Failed", "Could not load offers.", true);
			}
			// The list may be empty or partial; it is never null on this path.
			return items;
		}
		@Override
		protected void onPostExecute(List<Item> items) {
			if (items == null || items.size()==0) {
				// No offer rows: a failed request must not leave the previous store's promotions
				// behind the "No campaign found" row.
				promotions = null;
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No campaign found";
				items.add(tv);
			}

		    // A new adapter replaces the old one each time, so rows from a previous store never
		    // linger.
		    mAdapter= new ItemAdapter(PromotionsActivity.this , items);
			setListAdapter(mAdapter);
			
			// Closing the progress dialog last keeps it visible until the new rows are in place.
			dismissProgressDialog();	
		}
	}
	
}
