/*
 * Lists merchants in three segments (favorites, stores and restaurants), each fetched as JSON from
 * the server and shown through greendroid ItemAdapters. onCreate restores the filters from the
 * saved bundle, or from the launching Intent and the preferences, and then loadSegment runs the
 * fetch that matches mSegmentIndex. Each Get…Task parses the response's "data" array into the
 * matching JSONArray field on a background thread, and its onPostExecute installs a fresh adapter.
 * Those arrays are also indexed by row position for clicks, context menus, sharing and the map, so
 * they must stay in step with the rows built from them. The filter dialog, search intents and the
 * "More" button change the shared filter and offset fields before they refetch.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;
import android.widget.ToggleButton;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.AppUtil;
import com.talnotia.neerus.util.GreatCircleDistance;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.ListRowSingleButtonItem;
import com.talnotia.neerus.widget.item.MerchantListItem;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.ItemAdapter;
import greendroid.widget.SegmentedAdapter;
import greendroid.widget.SegmentedHost;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyMerchantsActivity extends UserListActivity{
	private static final int SETTINGS_ACTIVITY_CODE = 100;
	private static final String DEBUG_TAG = "NearbyMerchantsActivity";
	
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog, alongside DIALOG_SHARE_ID
     * and DIALOG_GO_TO_SETTINGS_ID, so they must not clash with those.
     */
    static final int DIALOG_FILTER_CUSTOM_ID = 6;
    static final int DIALOG_SEARCH_MERCHANT_ID = 7;
    
    /**
     * Raw merchant objects of the stores segment. Later pages are appended, so index i matches row
     * i of mStoreAdapter; onListItemClick, the context menu and the map all rely on that.
     */
    private JSONArray	stores = null;
    private JSONArray	restaurants = null;
    /**
     * Replaced whole on every favorites fetch, because that request has no paging.
     */
    private JSONArray	favoriteMerchants = null;
    /**
     * Filled by SearchMerchant; entry i matches item i of the dialog built by
     * createSelectMerchantDialog.
     */
    private JSONArray	matchingMerchants = null;
    private ItemAdapter mStoreAdapter= null;
    private ItemAdapter mRestaurantAdapter= null;
    private ItemAdapter mFavoriteAdapter= null;
    /**
     * Shown for a segment whose adapter has not been built yet, so the list is never left without
     * an adapter.
     */
    private ItemAdapter mEmptyAdapter= new ItemAdapter(this);
    private MerchantsSegmentedAdapter mSegmentedAdapter;
    private AppPreferences.AppPrefs	prefs= null;
    private int mSegmentIndex = 0; //0 = my favorites, 1= all stores, 2= all restaurants
    
    /**
     * Item views looked up by id in onCreate and shown or hidden per segment by
     * MerchantsSegmentedAdapter.getView, which dereferences all four of them.
     */
    View searchActionBarItem = null;
    View sortActionBarItem = null;
    View addActionBarItem = null;
    View mapActionBarItem = null;
    
    private String	orderBy = null; //"distance" or "name"
    private int	searchWithin = 0; // distance to search in mile
    /**
     * Count of stores already loaded. It is sent as "offset", and GetStoresTask uses it to choose
     * between appending (non-zero) and replacing (zero).
     */
    private int	storeOffset = 0;
    private int	restaurantOffset = 0;
    private String	searchText=null;
    /**
     * Taken from the last path segment of an ACTION_VIEW intent; 0 means no keyword filter.
     */
    private int	keywordID = 0;
    private int	categoryID = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if("61" == null) {
			setActionBarContentView(R.layout.segmented_controls);
			addActionBarItem(ActionBarItem.Type.SortBySize, R.id.action_bar_filter);
            addActionBarItem(ActionBarItem.Type.Locate, R.id.action_bar_map);
            addActionBarItem(ActionBarItem.Type.Search, R.id.action_bar_search);
            addActionBarItem(ActionBarItem.Type.Add, R.id.action_bar_add);
			
			ActionBar aBar = getActionBar_2();
			for (int i=0; i<aBar.getChildCount(); i++) {
				ActionBarItem item = aBar.getItem(i);
				
				if (item != null && item.getItemId() == R.id.action_bar_search) {
					searchActionBarItem = item.getItemView();
				}
				else if (item != null && item.getItemId() == R.id.action_bar_filter) {
					sortActionBarItem = item.getItemView();
				}
				else if (item != null && item.getItemId() == R.id.action_bar_add) {
					addActionBarItem = item.getItemView();
				}
				else if (item != null && item.getItemId() == R.id.action_bar_map) {
					mapActionBarItem = item.getItemView();

				}
			}
        } else {
			// Clicks on these two items are handled in onHandleActionBarItemClick.
			addActionBarItem(ActionBarItem.Type.Share, R.id.action_bar_share);
			addActionBarItem(ActionBarItem.Type.EStore, R.id.action_bar_estore);
        }
        
        // On recreation the preference singleton is initialised again from the application
        // context, and the filters come from the bundle rather than the Intent. handleIntent is
        // not called here, so loadSegment below does the refetch with the restored filters.
        if (savedInstanceState != null) {
        	AppPreferences appPrefs= AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();
        	categoryID = savedInstanceState.getInt("categoryID", 0);
			searchWithin = savedInstanceState.getInt("searchWithin", 0);
            searchText = savedInstanceState.getString("searchText");
			keywordID = savedInstanceState.getInt("keywordID", 0);
            orderBy = savedInstanceState.getString("orderBy");
            mSegmentIndex = savedInstanceState.getInt("mSegmentIndex", 0);
        } else {
			// The preference singleton may not be initialised yet on a fresh start, hence the init
			// when it returns null. searchWithin falls back to prefs.searchWithin when the Intent
			// has no extra.
			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {
				AppPreferences appPrefs= AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
        	}

			orderBy = prefs.sortBy;
			
			Intent intent = getIntent();
			categoryID = intent.getIntExtra("com.talnotia.neerus.ui.NearbyMerchantsActivity.categoryID",
					0);
			searchWithin = intent.getIntExtra("com.talnotia.neerus.ui.NearbyMerchantsActivity.searchWithin",
					prefs.searchWithin);
			searchText = intent.getStringExtra("com.talnotia.neerus.ui.NearbyMerchantsActivity.searchText");
			keywordID = intent.getIntExtra("com.talnotia.neerus.ui.NearbyMerchantsActivity.keywordID",
					0);
			
			mSegmentIndex = intent.getIntExtra("com.talnotia.neerus.ui.NearbyMerchantsActivity.segmentIndex",0);
			
			// For ACTION_VIEW or ACTION_SEARCH, this already starts a fetch when the segment is
			// stores or restaurants; the condition below avoids a second one.
			handleIntent(getIntent());
        }
        
        if ("61" != null) {
            setTitle("Stores");
			// The first page is loaded with the current filters, unless handleIntent has already
			// requested it.
			Intent startIntent = getIntent();
			// Example: launched with ACTION_SEARCH on segment 1, handleIntent has already called
			// getStores, so the condition is false and loadSegment is skipped. The same search on
			// segment 0 fetched nothing, so loadSegment fetches favorites. loadSegment keeps
			// searchText, whereas refresh would clear it.
			if (savedInstanceState != null || mSegmentIndex == 0
					|| !(Intent.ACTION_VIEW.equals(startIntent.getAction())
							|| Intent.ACTION_SEARCH.equals(startIntent.getAction()))) {
				loadSegment();
			}
        } else {
        	SegmentedHost segmentedHost = (SegmentedHost) findViewById(R.id.segmented_host);
        	mSegmentedAdapter = new MerchantsSegmentedAdapter();
            segmentedHost.setAdapter(mSegmentedAdapter, mSegmentIndex);
            registerForContextMenu(getListView());
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate. Offsets and loaded arrays are not
        // saved; loadSegment() loads the first page again.
        outState.putInt("categoryID", categoryID);
        outState.putInt("searchWithin", searchWithin);
        outState.putString("searchText",searchText);
        outState.putInt("keywordID", keywordID);
        outState.putString("orderBy", orderBy);
        outState.putInt("mSegmentIndex", mSegmentIndex);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
        
		MenuInflater inflater = getMenuInflater();
		// Inflates a menu only when the current segment's array holds merchants, so a long press
		// on a "no results" row adds no items. Favorites get the unfavorite menu; stores and
		// restaurants get the add-to-favorite menu.
		if (mSegmentIndex == 0 &&
				favoriteMerchants != null && 
				favoriteMerchants.length() > 0) {
			inflater.inflate(R.menu.favorite_merchant_row_menu, menu);
		} else if (mSegmentIndex == 1 &&
				stores != null && 
				stores.length() > 0) {
			inflater.inflate(R.menu.merchant_row_menu, menu);
		} else if (mSegmentIndex == 2 &&
				restaurants != null && 
				restaurants.length() > 0) {
			inflater.inflate(R.menu.merchant_row_menu, menu);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = true;
		
		// info.position is the row position, which the helpers use directly as the index into the
		// current segment's JSONArray.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		
		// Both share ids go to one handler. The helpers return true, so the event counts as
		// consumed even when they only show the login dialog.
		case R.id.favorite_merchant_row_menu_share_merchant:
		case R.id.merchant_row_menu_share_merchant:
			retVal = shareMerchant(info);
			break;
		case R.id.favorite_merchant_row_menu_unfavorite:
			retVal = removeFromFavorite(info);
			break;
		case R.id.merchant_row_menu_add_to_favorite:
			retVal = addTofavorite(info);
			break;
		default:
			retVal = super.onContextItemSelected(item);
		}

		return retVal;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps segment positions 0 to 2 to favorites, stores and restaurants. getView sets
	 * mSegmentIndex, shows or hides the action bar items, installs the cached adapter (or the
	 * empty one), and then calls refresh. Every segment returns the activity's own ListView.
	 */
	private class MerchantsSegmentedAdapter extends SegmentedAdapter {

		/**
		 * When true, titles are numbered from the end: with a count of 3, position 0 gets
		 * merchant_segment_3 and position 2 gets merchant_segment_1.
		 */
		public boolean mReverse = false;
		@Override
		public View getView(int position, ViewGroup parent) {
    		if (position == 0) {
    			mSegmentIndex = 0;
    			searchActionBarItem.setVisibility(View.GONE);
    			sortActionBarItem.setVisibility(View.GONE);
    			mapActionBarItem.setVisibility(View.GONE);
    			addActionBarItem.setVisibility(View.VISIBLE);
    			setTitle("Favorites");
    			if (mFavoriteAdapter == null) {
    				setListAdapter(mEmptyAdapter);
    			} else {
    				setListAdapter(mFavoriteAdapter);
    			}
    		} else if (position == 1) {
    			mSegmentIndex = 1;
    			searchActionBarItem.setVisibility(View.VISIBLE);
    			sortActionBarItem.setVisibility(View.VISIBLE);
    			mapActionBarItem.setVisibility(View.VISIBLE);
    			addActionBarItem.setVisibility(View.GONE);
    			
    			setTitle("Stores");
    			if (mStoreAdapter == null) {
    				setListAdapter(mEmptyAdapter);
    			} else {
        			setListAdapter(mStoreAdapter);
    			}
    		} else if (position == 2){
    			mSegmentIndex = 2;
    			searchActionBarItem.setVisibility(View.VISIBLE);
    			sortActionBarItem.setVisibility(View.VISIBLE);
    			mapActionBarItem.setVisibility(View.VISIBLE);
    			addActionBarItem.setVisibility(View.GONE);
    			
    			setTitle("Restaurants");
    			if (mRestaurantAdapter == null) {
    				setListAdapter(mEmptyAdapter);
    			} else {
    				setListAdapter(mRestaurantAdapter);
    			}
    		}

			// refresh clears searchText, keywordID and categoryID before loading, so changing
			// segments drops any active search.
			refresh();
    		
    		return getListView();
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public String getSegmentTitle(int position) {
            String s = null;
            switch (mReverse ? getCount() - 1 - position : position) {
                case 0:
                    s = getString(R.string.merchant_segment_1);
                    break;
                case 1:
                    s = getString(R.string.merchant_segment_2);
                    break;
                case 2:
                    s = getString(R.string.merchant_segment_3);
                    break;
            }
            return s;

		}
		
	}
	
	/**
	 * Differs from loadSegment only in clearing the search filters first; orderBy and searchWithin
	 * are kept.
	 */
	private void refresh() {
		searchText = null;
		keywordID = 0;
		categoryID = 0;
		loadSegment();
	}

	/**
	 * Loads the first page of the current segment, keeping the search filters.
	 */
	private void loadSegment() {
		// The offset is reset so the task replaces the array instead of appending to it. Favorites
		// have no offset because they are fetched whole.
		if (mSegmentIndex == 0) {
			getFavoriteMerchants();
		} else if (mSegmentIndex == 1) {
			storeOffset = 0;
			getStores();
		} else if (mSegmentIndex == 2) {
			restaurantOffset = 0;
			getRestaurants();
		}
	}

    /**
     * Builds a GET query from the base parameters plus the current filters; URLEncodedUtils.format
     * percent-encodes it as UTF-8. storeOffset must be set before the call. The progress dialog
     * opened here is dismissed in GetStoresTask.onPostExecute.
     */
    private void getStores() {
	    List<NameValuePair> params = populateBasicHTTPParams(); 
	    params.add(new BasicNameValuePair("range",Integer.toString(searchWithin)));
	    params.add(new BasicNameValuePair("order",orderBy));
	    params.add(new BasicNameValuePair("offset",Integer.toString(storeOffset)));
	    params.add(new BasicNameValuePair("category_class","141"));
	    params.add(new BasicNameValuePair("keyword_id",Integer.toString(keywordID)));
	    params.add(new BasicNameValuePair("search",searchText));
	    String paramStr = URLEncodedUtils.format(params, "UTF-8");
	    String urlStr = AppConstant.baseURL+"/merchants/getMerchants.json?"+ paramStr;
	    showProgressDialog(NearbyMerchantsActivity.this, "Getting Stores", "Please wait ...", true);
	    new GetStoresTask().execute(urlStr);
	    
    }
    
    /**
     * Same request as getStores except for the category_class value, the offset field, the dialog
     * text and the task that parses the reply.
     */
    private void getRestaurants() {
	    List<NameValuePair> params = populateBasicHTTPParams();
	    params.add(new BasicNameValuePair("range",Integer.toString(searchWithin)));
	    params.add(new BasicNameValuePair("order",orderBy));
	    params.add(new BasicNameValuePair("offset",Integer.toString(restaurantOffset)));
	    params.add(new BasicNameValuePair("category_class","142"));
	    params.add(new BasicNameValuePair("keyword_id",Integer.toString(keywordID)));
	    params.add(new BasicNameValuePair("search", searchText));
        String paramStr = URLEncodedUtils.format(params, "UTF-8");
	    String urlStr = AppConstant.baseURL+"/merchants/getMerchants.json?"+ paramStr;
	    showProgressDialog(NearbyMerchantsActivity.this, "Getting Restaurants", "Please wait ...", true);
	    new GetRestaurantsTask().execute(urlStr);
    }

	/**
	 * Without a login it only shows the settings dialog, so the list keeps its current adapter.
	 * Favorites are always ordered by name, whatever orderBy holds.
	 */
	private void getFavoriteMerchants() {
		if (!prefs.loggedIn) {
    		showDialog(DIALOG_GO_TO_SETTINGS_ID);
    	} else {
		    List<NameValuePair> params = populateBasicHTTPParams();
		    params.add(new BasicNameValuePair("facebook_userid",prefs.facebookID));
		    params.add(new BasicNameValuePair("facebook_token",prefs.facebookToken));
		    params.add(new BasicNameValuePair("category_class","140"));
		    params.add(new BasicNameValuePair("order","name"));
		    String paramStr = URLEncodedUtils.format(params, "UTF-8");
		    String urlStr = AppConstant.baseURL+"/merchant_followers/getFavoriteMerchants.json?"+ paramStr;
		    showProgressDialog(NearbyMerchantsActivity.this, "Getting Favorites", "Please wait ...", true);
		    new GetFavoriteMerchantsTask().execute(urlStr);
    	}
	}
	
    /**
     * The merchant id is read from favoriteMerchants at the row position. If that row has no
     * merchant, optJSONObject returns null and the call throws before the progress dialog opens,
     * so the action does nothing. It always returns true.
     */
    private boolean removeFromFavorite(AdapterView.AdapterContextMenuInfo info) {
    	if (!prefs.loggedIn) {
    		showDialog(DIALOG_GO_TO_SETTINGS_ID);
    	} else {
	    	try {
		    	int pos = info.position;
		    	JSONObject jObj = new JSONObject();
		    	jObj.putOpt("facebook_userid", prefs.facebookID);
		    	jObj.putOpt("facebook_token", prefs.facebookToken);
		    	jObj.putOpt("merchant_id", favoriteMerchants.optJSONObject(pos).optString("id"));
		    	String urlStr = AppConstant.baseURL+"/merchant_followers/unsubscribe.json";
		    	showProgressDialog(NearbyMerchantsActivity.this, "", "Removing from favorite list ...", true);
		        new UnsubscribeTask().execute(urlStr,jObj.toString());
	    	} catch (Exception e) {
	    	}
    	}

        return true;
    }
    
    /**
     * Fills the shareObj, shareObjType and postShareSendObj fields that the DIALOG_SHARE_ID dialog
     * reads. If shareObj is null (for example, for the "More" row), the opt call throws and
     * postShareSendObj is set to null.
     */
    private boolean shareMerchant(AdapterView.AdapterContextMenuInfo info) {
    	if (mSegmentIndex == 0) {
    		shareObj = favoriteMerchants.optJSONObject(info.position);
    	} else if (mSegmentIndex == 1) {
    		shareObj = stores.optJSONObject(info.position);
    	} else if (mSegmentIndex == 2) {
    		shareObj = restaurants.optJSONObject(info.position);
    	}
        shareObjType = "merchant";
        
        try {
		    postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id",shareObj.opt("id"));
			postShareSendObj.putOpt( "itemID",shareObj.opt("id"));
			postShareSendObj.putOpt( "item_type","44");
        } catch (Exception e) {
        	postShareSendObj = null;
        }
    	showDialog(DIALOG_SHARE_ID);
    	
    	return true;
    }
    
    /**
     * Works from any segment; the merchant at the row position is sent by its string id to the
     * subscribe endpoint.
     */
    private boolean addTofavorite(AdapterView.AdapterContextMenuInfo info) {
    	if (!prefs.loggedIn) {
    		showDialog(DIALOG_GO_TO_SETTINGS_ID);
    	} else {
    		try {
    			JSONObject merchant = null;
    			if (mSegmentIndex == 0) {
    	    		merchant = favoriteMerchants.optJSONObject(info.position);
    	    	} else if (mSegmentIndex == 1) {
    	    		merchant = stores.optJSONObject(info.position);
    	    	} else if (mSegmentIndex == 2) {
    	    		merchant = restaurants.optJSONObject(info.position);
    	    	}
    		    JSONObject jObj = new JSONObject();
    		    jObj.putOpt("facebook_userid", prefs.facebookID);
    		    jObj.putOpt("facebook_token", prefs.facebookToken);
    		    jObj.putOpt("merchant_id", merchant.optString("id"));
    		    String urlStr = AppConstant.baseURL+"/merchant_followers/subscribe.json";
    		    showProgressDialog(NearbyMerchantsActivity.this, "", "Adding to favorite list ...", true);
    		    new SubscribeTask().execute(urlStr,jObj.toString());
    		} catch (Exception e) {
    		}
    	}
    	return true;
    }
    
	// GetRestaurants AsyncTask
	private class GetRestaurantsTask extends AsyncTask<String, Void, List<Item>> {
		 /**
		  * Runs off the UI thread. It returns an empty list when there is no network, when the
		  * server answers with code FAIL, or on any exception; onPostExecute turns that into a "no
		  * results" row or keeps the rows already shown. It writes the restaurants field from this
		  * thread.
		  */
		 protected List<Item> doInBackground(String... urls) {
			 List<Item> items = new ArrayList<Item>();
			 try {
		         ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		         NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		         if (networkInfo != null && networkInfo.isConnected()) {
		        	String buffer = NetworkHandler.getInstance().getData(NearbyMerchantsActivity.this, urls[0]);
		        	 
					JSONObject response = new JSONObject(buffer);
					// The failure dialog is posted to the UI thread, and items stays empty.
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(NearbyMerchantsActivity.this, 
								"Request Failed", resMsg, true);
					} else {
						// A non-zero offset means this is a "More" page, so its objects are
						// appended to the loaded ones; the first page replaces the array.
						if(restaurantOffset !=0) {
							JSONArray jArray = response.getJSONArray("data");
							for (int i=0; i<jArray.length(); i++) {
								restaurants.put(jArray.getJSONObject(i));
							}
						} else {
							restaurants = response.getJSONArray("data");
						}
						
						JSONObject jObj = null;
						// Rows are rebuilt for the whole array, not only the new page, because
						// onPostExecute replaces the adapter with a fresh one.
						for (int i =0; i<restaurants.length(); i++) {
							// Parses the element's string form again, which gives a separate
							// JSONObject for each row.
							jObj = new JSONObject(restaurants.getString(i));
							
							MerchantListItem it= new MerchantListItem();
							it.merchant = jObj.getString("name");
							
							// Area is preferred over city. Example: name "Cafe", empty area, city
							// "Town" gives "Cafe, Town".
							if (jObj.optString("area").length() > 0) {
								it.merchant += ", "+jObj.getString("area");
							} else if (jObj.optString("city").length() > 0) {
								it.merchant += ", "+jObj.getString("city");
							}
							it.summary = jObj.optString("brief_info");

							// Example: 3 promotions gives "3+ active offers"; 0 or a missing value
							// leaves promotion unset.
							int noPromotions = jObj.optInt("no_promotions",0);
							if(noPromotions > 0) {
								it.promotion = Integer.toString(noPromotions)+"+ active offers";
							}
							
						    // A missing or non-numeric coordinate throws into the outer catch,
						    // which returns only the rows built before that merchant.
						    double lat = Double.parseDouble(jObj.getString("latitude"));
						    double lng = Double.parseDouble(jObj.getString("longitude"));
						    // The unit code in prefs.distanceUnit selects miles or kilometres for
						    // the great-circle distance from the stored current position. Example:
						    // 2.345 becomes "2.3 mi" or "2.3 km".
						    if (prefs.distanceUnit.equalsIgnoreCase("105")) {
						    	double distance = GreatCircleDistance.getDistanceInMile(prefs.currLatitude, 
						    			prefs.currLongitude, lat, lng);
						    	it.distance= String.format("%.1f", distance);
						    	it.distance+=" mi";
						    } else {
						    	double distance = GreatCircleDistance.getDistanceInKM(prefs.currLatitude, 
						    			prefs.currLongitude, lat, lng);
						    	it.distance = String.format("%.1f", distance);
						    	it.distance+=" km";
						    }
						    // An image URL is set only when the key is present, not JSON null and
						    // not empty.
						    if(!jObj.isNull("thumbnail_url")) {
						    	String thurl = jObj.optString("thumbnail_url");
						    	if(thurl != null && !thurl.equalsIgnoreCase("")) {
						    		it.imageURL = jObj.getString("thumbnail_url");
						    	}
						    }
							items.add(it);
						}
						
						// The "More" row appears only when this page was full. Example:
						// searchLimit 20 and offset 0 with 20 results gives 20 == 0+20, so the row
						// is added; 13 results gives no row. A full last page leads to an empty
						// later page, which onPostExecute handles by keeping the rows.
						if(restaurants.length() == restaurantOffset+prefs.searchLimit ) {
							ListRowSingleButtonItem singleBtn= new ListRowSingleButtonItem();
							singleBtn.title = "More";
							singleBtn.tag = R.id.onclik_action_more_merchants;
							items.add(singleBtn);
						}
					} 
		         } 
			 } catch (Exception e) {
			 }
			
			return items;
		 }
		
		 @Override
		 protected void onPostExecute(List<Item> items) {
	         // A failed later page keeps the rows already shown.
	         if ((items == null || items.size() == 0) && restaurantOffset != 0) {
	        	 dismissProgressDialog();
	        	 return;
	         }
	         // items is never null here, since doInBackground always returns a list. An empty first
	         // page gets a single "no results" row.
	         if (items == null || items.size() == 0) {
	        	 ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
	        	 tv.text = "No restaurants found";
					
					items.add(tv);
	         }
	         // The adapter is cached so that MerchantsSegmentedAdapter can show it again without a
	         // fetch.
	         mRestaurantAdapter = new ItemAdapter(NearbyMerchantsActivity.this, items);
	         
	         setListAdapter(mRestaurantAdapter);
	         dismissProgressDialog();
		 }
	}

	// GetStores AsyncTask	
	private class GetStoresTask extends AsyncTask<String, Void, List<Item>> {
		 /**
		  * Same flow as GetRestaurantsTask, writing to stores and storeOffset, with a promotion
		  * text that also counts products.
		  */
		 protected List<Item> doInBackground(String... urls) {
			 List<Item> items = new ArrayList<Item>();
			 try {
		         ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		         NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		         if (networkInfo != null && networkInfo.isConnected()) {
		        	 String buffer = NetworkHandler.getInstance().getData(NearbyMerchantsActivity.this, urls[0]);
		        	 
		        	 JSONObject response = new JSONObject(buffer);
		        	 
		          	if (response.getString("code").equalsIgnoreCase("FAIL")) {
		          		String resMsg = response.getString("message");
		          		showDialogOnUIThread(NearbyMerchantsActivity.this, 
			            	"Request Failed", resMsg, true);
		          	} else {
			        	if(storeOffset !=0) {
							JSONArray jArray = response.getJSONArray("data");
							for (int i=0; i<jArray.length(); i++) {
								stores.put(jArray.getJSONObject(i));
							}
						} else {
							stores = response.getJSONArray("data");
						}
						
						JSONObject jObj = null;
						for (int i =0; i<stores.length(); i++) {
							jObj = new JSONObject(stores.getString(i));
							
							MerchantListItem it= new MerchantListItem();
							it.merchant = jObj.getString("name");
							
							if (jObj.optString("area").length() > 0) {
								it.merchant += ", "+jObj.getString("area");
							} else if (jObj.optString("city").length() > 0) {
								it.merchant += ", "+jObj.getString("city");
							}
							it.summary = jObj.optString("brief_info");

							int no_products = jObj.optInt("no_products", 0);
							int no_promotions = jObj.optInt("no_promotions",0);
							// Example: 4 products and 2 promotions give "4+ product(s), 2 active
							// offer(s)"; 4 products alone give "4+ product(s)".
							if(no_products > 0 && no_promotions > 0) {
							    it.promotion = Integer.toString(no_products)+"+ product(s), ";
							    it.promotion += Integer.toString(no_promotions)+" active offer(s)";
							} else if (no_products > 0) {
							    it.promotion = Integer.toString(no_products)+"+ product(s)";
							} else if (no_promotions > 0) {
							    it.promotion = Integer.toString(no_promotions)+" active offer(s)";
							}
							
						    double lat = Double.parseDouble(jObj.getString("latitude"));
						    double lng = Double.parseDouble(jObj.getString("longitude"));
						    if (prefs.distanceUnit.equalsIgnoreCase("105")) {
						    	double distance = GreatCircleDistance.getDistanceInMile(prefs.currLatitude, 
						    			prefs.currLongitude, lat, lng);
						    	it.distance= String.format("%.1f", distance);
						    	it.distance+=" mi";
						    } else {
						    	double distance = GreatCircleDistance.getDistanceInKM(prefs.currLatitude, 
						    			prefs.currLongitude, lat, lng);
						    	it.distance = String.format("%.1f", distance);
						    	it.distance+=" km";
						    }
						    if(!jObj.isNull("thumbnail_url")) {
						    	String thurl = jObj.optString("thumbnail_url");
						    	if(thurl != null && !thurl.equalsIgnoreCase("")) {
						    		it.imageURL = jObj.getString("thumbnail_url");
						    	}
						    }
							items.add(it);
						}
						
						// Same full-page check as for restaurants, using storeOffset.
						if(stores.length() == storeOffset+prefs.searchLimit ) {
							ListRowSingleButtonItem singleBtn= new ListRowSingleButtonItem();
							singleBtn.title = "More";
							singleBtn.tag = R.id.onclik_action_more_merchants;
							items.add(singleBtn);
						}
		          	}
		         }
			 } catch (Exception e) {
			 }
			
			return items;
		 }
		
		 @Override
		 protected void onPostExecute(List<Item> items) {
	         // A failed later page keeps the rows already shown.
	         if ((items == null || items.size() == 0) && storeOffset != 0) {
	        	 dismissProgressDialog();
	        	 return;
	         }
	         if (items == null || items.size() == 0) {
	        	 ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
	        	 tv.text = "No stores found";
					
					items.add(tv);
	         }
	         // Cached for MerchantsSegmentedAdapter, like mRestaurantAdapter.
	         mStoreAdapter = new ItemAdapter(NearbyMerchantsActivity.this, items);
	         
	         setListAdapter(mStoreAdapter);
	         dismissProgressDialog();
		 }
	}
	

	private class GetFavoriteMerchantsTask extends AsyncTask<String, Void, List<Item>> {
		 /**
		  * Fetches favorites with no paging and no distance. brief_info is read with getString
		  * here, so a merchant without it throws and ends the loop with the rows built so far.
		  */
		 protected List<Item> doInBackground(String... urls) {
			 List<Item> items = new ArrayList<Item>();
			 try {
		         ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		         NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		         if (networkInfo != null && networkInfo.isConnected()) {
		        	 String buffer = NetworkHandler.getInstance().getData(NearbyMerchantsActivity.this, urls[0]);
		        	 
		        	 JSONObject response = new JSONObject(buffer);
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(NearbyMerchantsActivity.this, 
								"Request Failed", resMsg, true);
					} else {
						favoriteMerchants = response.getJSONArray("data");
						
						JSONObject jObj = null;
						for (int i =0; i<favoriteMerchants.length(); i++) {
							jObj = new JSONObject(favoriteMerchants.getString(i));
							
							MerchantListItem it= new MerchantListItem();
							it.merchant = jObj.getString("name");

							if (jObj.optString("area").length() > 0) {
								it.merchant += ", "+jObj.getString("area");
							} else if (jObj.optString("city").length() > 0) {
								it.merchant += ", "+jObj.getString("city");
							}
							it.summary = jObj.getString("brief_info");
							
							int noPromotions = jObj.optInt("no_promotions",0);
							if(noPromotions > 0) {
								it.promotion = Integer.toString(noPromotions)+"+ active offers";
							}

							if(!jObj.isNull("thumbnail_url")) {
						    	String thurl = jObj.optString("thumbnail_url");
						    	if(thurl != null && !thurl.equalsIgnoreCase("")) {
						    		it.imageURL = jObj.getString("thumbnail_url");
						    	}
						    }
							items.add(it);
						}
					} 
		         }
		         else {
		        	 // This task and SearchMerchant report a missing network with a dialog; the
		        	 // store and restaurant tasks only show an empty result.
		        	 showNetworkErrorDialogOnUIThread(NearbyMerchantsActivity.this);
		         }
			 } catch (Exception e) {
			 }
			
			return items;
		 }
		
		 @Override
		 protected void onPostExecute(List<Item> items) {
	         // Shows "No favorite merchant" for an empty list, a FAIL reply or a parse error
	         // alike.
	         if (items == null || items.size() == 0) {
	        	 ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
					tv.text = "No favorite merchant";
					
					items.add(tv);
	         }
	         // Cached for MerchantsSegmentedAdapter position 0.
	         mFavoriteAdapter = new ItemAdapter(NearbyMerchantsActivity.this, items);
	         
	         setListAdapter(mFavoriteAdapter);
	         dismissProgressDialog();
		 }
	}
	
	private class UnsubscribeTask extends AsyncTask<String, Void, String> {
	     /**
	      * args[0] is the endpoint and args[1] the JSON body as a string, which is parsed again
	      * here for postData. The result is "code - message", a network error text, or the
	      * exception's localized message, which may be null.
	      */
	     protected String doInBackground(String... args) {
	    	 String result = null;
    		try {
	         	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	         	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	         	if (networkInfo != null && networkInfo.isConnected()) {
	         		JSONObject info = new JSONObject(args[1]);
	         		String buffer = NetworkHandler.getInstance().postData(NearbyMerchantsActivity.this,args[0], 
					            		info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					JSONObject jObj = new JSONObject(buffer);
					
					result = jObj.getString("code")+" - "+jObj.getString("message");
	         	}
	         	else
	         		result = "Error: Network Unavailable";
			} catch (Exception e) {
				result = e.getLocalizedMessage();
			}
    		
    		return result;
	     }

	     @Override
	     protected void onPostExecute(String status) {
	    	 // After the reply dialog, favorites are fetched again so the list reflects the
	    	 // change; that fetch opens its own progress dialog.
	    	 showResponseDialog(NearbyMerchantsActivity.this, "", status, true);
	    	 getFavoriteMerchants();
	     }
	}
	
	private class SubscribeTask extends AsyncTask<String, Void, String> {
	     /**
	      * Same POST flow as UnsubscribeTask against the subscribe endpoint. It is used by both
	      * addTofavorite and the merchant picker.
	      */
	     protected String doInBackground(String... args) {
	    	 String result = null;
    		try {
	         	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	         	NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	         	if (networkInfo != null && networkInfo.isConnected()) {
	         		JSONObject info = new JSONObject(args[1]);
	         		String buffer = NetworkHandler.getInstance().postData(NearbyMerchantsActivity.this,args[0], 
					            		info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					JSONObject jObj = new JSONObject(buffer);
					
					result = jObj.getString("code")+" - "+jObj.getString("message");
	         	}
	         	else
	         		result = "Error: Network Unavailable";
			} catch (Exception e) {
				result = e.getLocalizedMessage();
			}
	            
	         return result;
	     }
	     
	     @Override
	     protected void onPostExecute(String status) {
	    	 showResponseDialog(NearbyMerchantsActivity.this, "", status, true);
	    	 getFavoriteMerchants();
	     }
	}
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	JSONObject	merchant = null;
    	// position indexes the current segment's array. The "More" row sits at index length(),
    	// where optJSONObject returns null, and an empty array fails the length check, so neither
    	// row opens a page.
    	if (mSegmentIndex == 0 &&
				favoriteMerchants != null && 
				favoriteMerchants.length() > 0) {
    		merchant = favoriteMerchants.optJSONObject(position);
    	} else if (mSegmentIndex == 1 &&
				stores != null && 
				stores.length() > 0) {
    		merchant = stores.optJSONObject(position);
    	} else if (mSegmentIndex == 2 &&
				restaurants != null && 
				restaurants.length() > 0) {
    		merchant = restaurants.optJSONObject(position);
    	}
    	
		if (merchant != null) {
			int merchantID = merchant.optInt("id");
			int categoryId = merchant.optInt("categoryID");
			Intent intent = new Intent(getApplicationContext(), MerchantPageActivity.class);
            String name = merchant.optString("name");
			// The title uses the area when it is non-empty and the city otherwise. Example: "Cafe"
			// with area "North" gives "Cafe, North".
			if (merchant.optString("area").length() > 0)
				name += ", "+merchant.optString("area");
			else
				name += ", "+merchant.optString("city");
            intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", 
            		name);
			intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.merchantID", merchantID);
			intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.categoryClass", 
					AppUtil.getCategoryClass(categoryId));
			// Passes 2 when a keyword or text search is active outside favorites, and 0 otherwise.
			if (mSegmentIndex != 0 &&
					(keywordID != 0 || searchText != null)) {
				intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.segmentIndex", (Integer) 2);
			} else {
				intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.segmentIndex", (Integer) 0);
			}
			startActivity(intent);
		}
    }
    
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
    	boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_bar_filter:
                showDialog(DIALOG_FILTER_CUSTOM_ID);
                break;
            case R.id.action_bar_search:
                onSearchRequested();
                break;
            case R.id.action_bar_map:
            	// The map gets the current segment's array only if it holds merchants; otherwise
            	// the click does nothing.
            	JSONArray items = null;
            	if (mSegmentIndex == 0 &&
        				favoriteMerchants != null && 
        				favoriteMerchants.length() > 0) {
            		items = favoriteMerchants;
            	} else if (mSegmentIndex == 1 &&
        				stores != null && 
        				stores.length() > 0) {
            		items = stores;
            	} else if (mSegmentIndex == 2 &&
        				restaurants != null && 
        				restaurants.length() > 0) {
            		items = restaurants;
            	}
            	if (items != null && items.length() > 0) {
                	try {
                	    // throws if the Google Maps library is not available
                	    Class.forName("com.google.android.maps.MapActivity");
                	    // The whole array is passed as a JSON string, so the map receives every
                	    // loaded page.
                	    Intent intent = new Intent(getApplicationContext(),MapViewActivity.class);
                        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Nearby");
    					intent.putExtra("com.talnotia.neerus.ui.MapViewActivity.mapItems", 
    							items.toString());
    					intent.putExtra("com.talnotia.neerus.ui.MapViewActivity.mapItemType", 
    									"merchant");
    					startActivity(intent);
                	} catch(Exception e) {
                		Toast.makeText(getApplicationContext(), "Google map is not "
                				+ "supported on this device", Toast.LENGTH_LONG).show();
                	}
				}
                break;
            case R.id.action_bar_share:
            	inviteFriendsDialog();
            	break;
            // Adding a favorite needs a login. The search dialog leads to SearchMerchant, then to
            // the picker dialog, then to SubscribeTask.
            case R.id.action_bar_add:
            	if (!prefs.loggedIn) {
            		showDialog(DIALOG_GO_TO_SETTINGS_ID);
            	} else {
            		showDialog(DIALOG_SEARCH_MERCHANT_ID);
            	}
            	break;
			case R.id.action_bar_estore:
				openURL("http://www.estore.example");
				break;
            default:
                handled = super.onHandleActionBarItemClick(item, position);
        }

        return handled;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity-managed dialogs are created once per id and reused by showDialog. That is why
        // the filter dialog calls removeDialog, so it is rebuilt with the current filters next
        // time.
        Dialog dialog;
        switch(id) {
        case DIALOG_SHARE_ID:
        	dialog = createShareDialog();
        	break;
        case DIALOG_FILTER_CUSTOM_ID:
            dialog = createFilterCustomDialog();
            break;
        case DIALOG_GO_TO_SETTINGS_ID:
        	dialog = createGoToSettingsDialog();
            break;
        case DIALOG_SEARCH_MERCHANT_ID:
        	dialog = createSearchMerchantDialog();
        	break;
        default:
            dialog = null;
        }
        return dialog;
    }

    /**
     * Hold the view id of the last toggle chosen in onToggleClicked, which Submit maps to orderBy
     * and searchWithin. The value 0 matches no case, so Submit then leaves those fields unchanged.
     * Being static, they outlive this activity instance.
     */
    static int FILTER_BY = 0;
    static int SEARCH_WITHIN = 0;
    
    /**
     * Makes ToggleButtons act as radio buttons. The sort group holds toggles directly; the
     * search-within group holds row RadioGroups of toggles, so it walks two levels and unchecks
     * every toggle except checkedId. The casts assume those child types.
     */
    static final RadioGroup.OnCheckedChangeListener ToggleListener =
	    new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup v, int checkedId) {
				if (v.getId() == R.id.merchant_sort_by_options_rg) {
					for (int j = 0; j < v.getChildCount(); j++) {
						ToggleButton view = (ToggleButton) v.getChildAt(j);
						view.setChecked(view.getId() == checkedId);
					}
				} else if (v.getId() == R.id.merchant_search_within_options_rg) {
					for (int j=0; j< v.getChildCount(); j++) {
						RadioGroup rg = (RadioGroup)v.getChildAt(j);
						for (int k= 0; k< rg.getChildCount(); k++) {
							ToggleButton view = (ToggleButton) rg.getChildAt(k);
							view.setChecked(view.getId() == checkedId);
						}
					}
				}
		  }
	    };
	    
    /**
     * Not cancelable with Back. A search runs only for non-empty trimmed text, and it sends just
     * the base parameters plus "search", with no range, order or offset.
     */
    protected Dialog createSearchMerchantDialog() {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 
    	 final EditText input = new EditText(this);
    	 input.setHint("Merchant name"); 
    	 builder.setView(input);

    	 builder.setTitle("Search for a Merchant")
    	 			.setCancelable(false)
    	 	   		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			                dialog.cancel();
    			           }
    			       })
    	 	   		.setPositiveButton("Search", new DialogInterface.OnClickListener() {
    			           public void onClick(DialogInterface dialog, int id) {
    			        	  String name = input.getText().toString().trim();
    			        	  
    			        	  if (name != null && name.length() > 0) {
    			        		  List<NameValuePair> params = populateBasicHTTPParams();
				    			    params.add(new BasicNameValuePair("search",name));
				    			    String paramStr = URLEncodedUtils.format(params, "UTF-8");
				    			    String urlStr = AppConstant.baseURL+"/merchants/getMerchants.json?"+ paramStr;
    			        		  
    			        		  new SearchMerchant().execute(urlStr);
    			        	  }
    			        	  dialog.dismiss();
    			           }
    			       });
    	 
    	 AlertDialog alert = builder.create();
    	 
    	 return alert;
    }
    
    /**
     * Item i of the list is the label built from matchingMerchants entry i, so the click can index
     * that array directly. The dialog is shown straight from SearchMerchant.onPostExecute, not
     * through showDialog.
     */
    protected Dialog createSelectMerchantDialog(List<String> addresses) {
    	CharSequence[] items = new CharSequence[addresses.size()];
    	for (int i = 0 ; i<addresses.size(); i++) {
    		String s = addresses.get(i);
    		items[i] = s;
    	}
    	
 
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Select a Merchant");
    	builder.setItems(items, new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialog, int item) {
    		dialog.dismiss();
    		// Subscribes with the merchant's id read as an int; a missing id makes optInt return
    		// 0.
    		JSONObject merchant = matchingMerchants.optJSONObject(item);
    		try {
			    JSONObject jObj = new JSONObject();
			    jObj.putOpt("facebook_userid", prefs.facebookID);
			    jObj.putOpt("facebook_token", prefs.facebookToken);
			    jObj.putOpt("merchant_id", merchant.optInt("id"));
			    String urlStr = AppConstant.baseURL+"/merchant_followers/subscribe.json";
			    showProgressDialog(NearbyMerchantsActivity.this, "", "Adding to favorites ...", true);
			    new SubscribeTask().execute(urlStr,jObj.toString());
    		} catch(Exception e) {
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
     * Builds the filter dialog from the merchants_filter layout. On favorites the sort and
     * distance controls are hidden and the show options stay; on the other segments the show
     * options are hidden. The toggles are preselected from orderBy and searchWithin, and a
     * searchWithin outside 1, 5, 10, 15, 20 and 25 leaves no distance toggle checked.
     */
    protected Dialog createFilterCustomDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.merchants_filter,
                                (ViewGroup) findViewById(R.id.merchant_filter_layout));

        RadioGroup rg = (RadioGroup) layout.findViewById(R.id.merchant_sort_by_options_rg);
        rg.setOnCheckedChangeListener(ToggleListener);
        rg = (RadioGroup) layout.findViewById(R.id.merchant_search_within_options_rg);
        rg.setOnCheckedChangeListener(ToggleListener);
        
        if (mSegmentIndex == 0) {
        	//hide unused View for name="My Favorite"
        	layout.findViewById(R.id.merchant_search_within_options_rg).setVisibility(View.GONE);
        	layout.findViewById(R.id.merchant_sort_by_options_rg).setVisibility(View.GONE);
        	layout.findViewById(R.id.merchant_sort_by_view).setVisibility(View.GONE);
        	layout.findViewById(R.id.merchant_search_within_view).setVisibility(View.GONE);
        }  else {
        	layout.findViewById(R.id.merchant_show_options_rg).setVisibility(View.GONE);
        	layout.findViewById(R.id.merchant_show_options_view).setVisibility(View.GONE);
        }
        
        ToggleButton tb;
        if(orderBy.equalsIgnoreCase("distance")) {
        	tb= (ToggleButton) layout.findViewById(R.id.merchant_sort_by_distance_btn);
    		tb.setChecked(true);
        } else if (orderBy.equalsIgnoreCase("name")) {
        	tb= (ToggleButton) layout.findViewById(R.id.merchant_sort_by_name_btn);
    		tb.setChecked(true);
        }
        
    	switch (searchWithin) {
	        case 1:
	        	tb= (ToggleButton) layout.findViewById(R.id.merchant_search_within_1mi_btn);
	    		tb.setChecked(true);
	        	break;
	        case 5:
	        	tb= (ToggleButton) layout.findViewById(R.id.merchant_search_within_5mi_btn);
	    		tb.setChecked(true);
	        	break;
	        case 10:
	        	tb= (ToggleButton) layout.findViewById(R.id.merchant_search_within_10mi_btn);
	    		tb.setChecked(true);
	        	break;
	        case 15:
	        	tb= (ToggleButton) layout.findViewById(R.id.merchant_search_within_15mi_btn);
	    		tb.setChecked(true);
	        	break;
	        case 20:
	        	tb= (ToggleButton) layout.findViewById(R.id.merchant_search_within_20mi_btn);
	    		tb.setChecked(true);
	        	break;
	        case 25:
	        	tb= (ToggleButton) layout.findViewById(R.id.merchant_search_within_25mi_btn);
	    		tb.setChecked(true);
	        	break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                 // Removing rather than dismissing makes the next showDialog rebuild the layout
                 // with the current values.
                 removeDialog(DIALOG_FILTER_CUSTOM_ID);
            }
        });
        
        builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		removeDialog(DIALOG_FILTER_CUSTOM_ID);
    	        	// Only onToggleClicked changes FILTER_BY and SEARCH_WITHIN; the preselection
    	        	// above does not, so these switches apply the last toggle tapped.
    	        	switch (FILTER_BY) {
    				case R.id.merchant_sort_by_distance_btn:
    					orderBy = "distance";
    					break;
    				case R.id.merchant_sort_by_name_btn:
    					orderBy = "name";
    					break;	
    	        	}
    	        	
    	        	switch (SEARCH_WITHIN) {
	    	        	case R.id.merchant_search_within_1mi_btn:
	    	        		searchWithin = 1;
	    					break;
	    				case R.id.merchant_search_within_5mi_btn:
	    					searchWithin = 5;
	    					break;
	    				case R.id.merchant_search_within_10mi_btn:
	    					searchWithin = 10;
	    					break;	
	    				case R.id.merchant_search_within_15mi_btn:
	    					searchWithin = 15;
	    					break;
	    				case R.id.merchant_search_within_20mi_btn:
	    					searchWithin = 20;
	    					break;	
	    				case R.id.merchant_search_within_25mi_btn:
	    					searchWithin = 25;
	    					break;	
    	        	}
    	        	
    	        	// Submit refetches the first page for stores or restaurants and keeps
    	        	// searchText and keywordID; on favorites nothing is fetched.
    	        	if (mSegmentIndex == 1) {
    		        	storeOffset = 0;
    		        	getStores();
    	        	} else if (mSegmentIndex == 2) {
    		        	restaurantOffset = 0;
    		        	getRestaurants();
    	        	}
        	}
        });

        AlertDialog alertDialog = builder.create();

        return alertDialog;
    }
    
    /**
     * Records the tapped toggle in FILTER_BY or SEARCH_WITHIN. Turning a toggle off falls back to
     * distance order or the 1 mi toggle.
     */
    public void onToggleClicked(View v) {
        // Is the toggle on?
        boolean on = ((ToggleButton) v).isChecked();
        int id = v.getId();
        switch (id) {
	        case R.id.merchant_sort_by_distance_btn:
	        case R.id.merchant_sort_by_name_btn:
	        	if (on) {
	        		// check on the parent group fires ToggleListener, which unchecks the other
	        		// sort toggle.
	        		FILTER_BY = id;
	        		((RadioGroup)v.getParent()).check(v.getId());
	        	} else {
	        		FILTER_BY =  R.id.merchant_sort_by_distance_btn;
	        	}
	        	break;
	           
            case R.id.merchant_search_within_1mi_btn:
            case R.id.merchant_search_within_5mi_btn:
            case R.id.merchant_search_within_10mi_btn:
            case R.id.merchant_search_within_15mi_btn:
            case R.id.merchant_search_within_20mi_btn:
            case R.id.merchant_search_within_25mi_btn:
            	if (on) {
            		// The enclosing group is the grandparent because each toggle sits in a row
            		// group; checking it fires ToggleListener across all rows.
            		SEARCH_WITHIN = id;
            		((RadioGroup)v.getParent().getParent()).check(v.getId());
            	} else {
            		SEARCH_WITHIN = R.id.merchant_search_within_1mi_btn;
            	}
            	break;
        } 
    }
	
	public void onClickButton(View v) {
		Button btn = (Button) v;
		// The tag is the action id set on ListRowSingleButtonItem; the cast assumes every button
		// routed here has an Integer tag.
		int tag = (Integer) btn.getTag();
		
		switch (tag) {
		case R.id.onclik_action_more_merchants:
			if (mSegmentIndex == 1) {
				// The next request starts after the rows already loaded, and the task appends
				// because the offset is non-zero. Example: 20 stores loaded gives offset 20, and a
				// full second page makes 40 == 20+20, so "More" appears again.
				storeOffset = stores.length();
				getStores();
			} else if (mSegmentIndex == 2) {
				restaurantOffset = restaurants.length();
				getRestaurants();
			}
			break;
			
		default:
			Toast.makeText(this, "No valid button pressed", Toast.LENGTH_SHORT).show();
		}
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this Intent rather than the one that
        // launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * ACTION_VIEW sets a keyword filter and clears the text; ACTION_SEARCH does the reverse. Both
     * reset the offset and refetch for stores or restaurants only; on favorites the filters change
     * but nothing is fetched.
     */
    private void handleIntent(Intent intent) {
    	if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri data = intent.getData();
            
            // The last path segment must be an integer; otherwise Integer.valueOf throws
            // NumberFormatException, which is not caught here.
            keywordID = Integer.valueOf(data.getLastPathSegment());
            categoryID = 0;
            searchText = null;
            
            if (mSegmentIndex == 1) {
        		storeOffset = 0;
        		getStores();
            } else if (mSegmentIndex == 2) {
            	restaurantOffset = 0;
            	getRestaurants();
            }
            
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            keywordID = 0;
            categoryID = 0;
            searchText = query;
            
            if (mSegmentIndex == 1) {
        		storeOffset = 0;
        		getStores();
            } else if (mSegmentIndex == 2) {
            	restaurantOffset = 0;
            	getRestaurants();
            }
        }
    }
    
    /**
     * Searches merchants by name and returns one label per match. The label joins both area and
     * city when they are present: "Cafe", "North", "Town" gives "Cafe, North, Town".
     * matchingMerchants is written on this background thread and read later by the picker dialog.
     */
    private class SearchMerchant extends AsyncTask<String, Void, List<String>> {
		 protected List<String> doInBackground(String... urls) {
			 List<String> items = new ArrayList<String>();
			 try {
		         ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		         NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		         if (networkInfo != null && networkInfo.isConnected()) {
		        	 String buffer = NetworkHandler.getInstance().getData(NearbyMerchantsActivity.this, urls[0]);
		        	 
		        	 JSONObject response = new JSONObject(buffer);
		        	 if (response.getString("code").equalsIgnoreCase("FAIL")) {
							String resMsg = response.getString("message");
							showDialogOnUIThread(NearbyMerchantsActivity.this, 
									"Request Failed", resMsg, true);
						} else {
			        	 matchingMerchants = response.getJSONArray("data");

			        	 for (int i = 0; i<matchingMerchants.length(); i++) {
			        		 JSONObject jObj = new JSONObject(matchingMerchants.getString(i));
			        		 
			        		 String item = jObj.optString("name");
			        		 item += (jObj.optString("area").length() > 0) ? ", "+jObj.optString("area") : "";
			        		 item += (jObj.optString("city").length() > 0) ? ", "+jObj.optString("city") : "";
			        		 items.add(item);
			        	 }
			        	 
		        	 }
		          }
		          else {
		        	  showNetworkErrorDialogOnUIThread(NearbyMerchantsActivity.this);
		          }
			 } catch (Exception e) {
			 }
			
			return items;
		 }
		
		 @Override
		 protected void onPostExecute(List<String> items) {
			 // A picker opens only when something matched; no match, a FAIL reply or an error
			 // shows no picker.
			 dismissProgressDialog();
			 
			 if (items != null && items.size() > 0) {
				 Dialog alert = createSelectMerchantDialog(items);
				 alert.show();
			 }
		 }
	}
}
