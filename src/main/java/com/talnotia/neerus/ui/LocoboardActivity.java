/*
 * Shows a pageable list of updates fetched as JSON from the server, and lets the user comment on
 * an update, share it, or view its image enlarged. A fetch starts on resume, on the refresh action
 * or on scrolling to the end; refreshUpdates builds the query and sets loadingMore. GetUpdatesTask
 * then merges the page into updates and builds rows for the whole array, and its onPostExecute
 * clears loadingMore and installs a fresh adapter. The fields offset, loadingMore and updates
 * together decide whether a page replaces or extends the list. Dialogs read msg or
 * enlargeImageUrl, set just before showDialog, and are removed after use so the next show rebuilds
 * them with current data.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.LocoboardRowItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.AsyncImageView;
import greendroid.widget.ItemAdapter;
import greendroid.widget.LoaderActionBarItem;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List screen for updates that also listens for spinner selections; it relies on the parent
 * UserListActivity for dialogs, sharing state, progress helpers and the basic HTTP parameters.
 */
public class LocoboardActivity extends UserListActivity implements
		AdapterView.OnItemSelectedListener {

	@SuppressWarnings("unused")
	private static final String DEBUG_TAG = "LocoboardActivity";

	/**
	 * These ids, together with the inherited DIALOG_GO_TO_SETTINGS_ID and DIALOG_SHARE_ID, are
	 * case labels in onCreateDialog, so all of them must stay distinct.
	 */
	static final int DIALOG_WRITE_MSG_ID = 6;
	static final int DIALOG_ENLARGE_IMAGE_ID = 7;

	/**
	 * Every update object loaded so far, in list order; a row's tag is its index here, which
	 * onClickThumbnail uses to find the image.
	 */
	private JSONArray updates = null;
	private JSONObject msg = null;
	/**
	 * Start index of the page being requested; zero means the response replaces updates, any other
	 * value means it is appended.
	 */
	private int offset = 0;
	/**
	 * True from refreshUpdates until onPostExecute, so scrolling, refresh, resume and posting
	 * never start a second fetch while one runs.
	 */
	private boolean loadingMore = false;
	private View footerView = null;
	private String enlargeImageUrl = null;
	private AppPreferences.AppPrefs prefs = null;
	/**
	 * Set only when the refresh action is clicked, so onPostExecute can stop its spinner; stays
	 * null until then.
	 */
	private LoaderActionBarItem loaderItem = null;
	private ItemAdapter mUpdateAdapter = null;
	private ItemAdapter mEmptyAdapter = new ItemAdapter(this); // instantiate an empty adapter .. an initialized/empty ListActivity should not have a null adapter.

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addActionBarItem(ActionBarItem.Type.Share,R.id.action_bar_share);
		addActionBarItem(ActionBarItem.Type.IE,R.id.action_bar_internet_explorer);

		// On re-creation the preferences are always re-initialised; on a fresh start they are
		// initialised only if getPreferences returned null.
		if (savedInstanceState != null) {
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();
		} else {
			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
			}
			@SuppressWarnings("unused")
			final Intent intent = getIntent();
			handleIntent(getIntent());
		}
		
		getListView().setBackgroundResource(R.color.black);

		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footerView = layoutInflater.inflate(
				R.layout.list_row_footer_loadmore_textview, null, false);
		getListView().addFooterView(footerView);

		// The footer stays in the list but is shown only while a further page loads; because it is
		// a list item, totalItemCount below counts it too.
		footerView.setVisibility(View.INVISIBLE);
		// Load the next page once the list is scrolled to its end
		getListView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen == totalItemCount) && !(loadingMore)) {
					if (updates != null) {
						int len = updates.length();
						// A further page is asked for only if the last page came back full. With
						// searchLimit 20 and offset 0, 20 held updates move offset to 20 and fetch
						// again; if that page brings 15, the length is 35, not 40, and paging
						// stops.
						if (len == (offset + prefs.searchLimit)) {
							offset = len;
							footerView.setVisibility(View.VISIBLE);
							refreshUpdates();
						}
					}
				}
			}
		});

		// Reset the notification counters for messages and updates
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt("pref_key_no_message_notifications", 0)
				.putInt("pref_key_no_update_notifications", 0)
				.commit();

		// The list starts empty and gets real rows only when GetUpdatesTask finishes.
		setListAdapter(mEmptyAdapter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		@SuppressWarnings("unused")
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item
				.getMenuInfo();

		item.getItemId();
		return super.onContextItemSelected(item);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if (parent.getId() == R.id.messages_write_msg_choose_category_sp) {
			TextView tv = (TextView) view;
			@SuppressWarnings("unused")
			String selected = (String) tv.getText();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void refreshUpdates() {
		// The parent's basic parameters are extended with the user's Facebook credentials, the
		// fixed message type and the page offset, then URL-encoded as UTF-8 into the query string.
		List<NameValuePair> qparams = populateBasicHTTPParams();
		qparams.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
		qparams.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
		qparams.add(new BasicNameValuePair("message_type", "96"));
		qparams.add(new BasicNameValuePair("offset", Integer.toString(offset)));

		String p = URLEncodedUtils.format(qparams, "UTF-8");
		String url = AppConstant.baseURL+"/updates/getUpdates.json?" + p;

		// The flag is raised before the task starts, so a scroll event fired while the progress
		// dialog appears cannot trigger a duplicate request.
		loadingMore = true;
		showProgressDialog(LocoboardActivity.this, "Getting Updates", "Please wait ...", true);
		new GetUpdatesTask().execute(url);
	}

    /**
     * Users who are not logged in get the login dialog; otherwise the chosen update is kept in msg
     * for createWriteMessageDialog, which reads its Merchant name and ids. The result is always
     * true.
     */
    private boolean draftComment(JSONObject firstMsg) {
		if (prefs.loggedIn == false){
			showDialog(DIALOG_GO_TO_SETTINGS_ID); //login dialog
		}
		else {
			msg = firstMsg;
			showDialog(DIALOG_WRITE_MSG_ID); //write msg dialog
		}
    	return true;
    }

	/**
	 * Prepares the shared sharing state and opens the share dialog; logged-out users get the login
	 * dialog instead. The result is always true.
	 */
	private boolean shareUpdate(JSONObject firstMsg) {
		if (prefs.loggedIn == false){
			showDialog(DIALOG_GO_TO_SETTINGS_ID); //login dialog
		}
		else {
			shareObj = firstMsg;
			shareObjType = "update";
			try
			{
				// Merchant fields are copied onto the update object itself, which is the same
				// object held in updates, so the share dialog finds name, id and address at the
				// top level. The address is the name plus the area, or the city when the area is
				// empty.
				JSONObject merchant = shareObj.optJSONObject("Merchant");
				if (merchant != null) {
					shareObj.putOpt("name", merchant.opt("name"));
					shareObj.putOpt("merchant_id", merchant.opt("id"));
					shareObj.putOpt("address", merchant.optString("name")+" "+(merchant.optString("area").length()>0?merchant.optString("area"):merchant.optString("city")));
					// The update's own url and thumbnail are kept, and the merchant's are used
					// only when the update has none.
					if (shareObj.optString("url").length() == 0 && merchant.optString("url").length()>0)
						shareObj.putOpt("url", merchant.optString("url"));
					if (shareObj.optString("thumbnail_url").length() == 0 && merchant.optString("thumbnail_url").length()>0)
						shareObj.putOpt("thumbnail_url", merchant.optString("thumbnail_url"));
				
					postShareSendObj = new JSONObject();
					postShareSendObj.putOpt("merchant_id", merchant.opt("id"));
					postShareSendObj.putOpt("itemID", shareObj.opt("id"));
					postShareSendObj.putOpt("item_type", "48");
				}

			} 
			catch (Exception e1) 
			{
				// If filling the objects throws, the share dialog still opens but without the
				// object that is posted after sharing.
				postShareSendObj = null;
			}
			showDialog(DIALOG_SHARE_ID); //share dialog
		}
		return true;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case R.id.action_bar_refresh: 
			loaderItem = (LoaderActionBarItem)item;
			loaderItem.setLoading(true);
			// A manual refresh starts from the first page, so the task replaces updates.
			// While a request is running its own result updates the list and the loader.
			if (!loadingMore) {
				offset = 0;
				refreshUpdates();
			}
			break;
		case R.id.action_bar_share:
			inviteFriendsDialog();
			break;
		// The store and browser actions both open the same address.
		case R.id.action_bar_estore:
			openURL("http://www.shop.example");
			break;
		case R.id.action_bar_internet_explorer:
			openURL("http://www.shop.example");
			break;
		default: 
			// Ids this screen does not handle, such as other parent actions, are passed to the
			// parent, whose result is returned.
			ret = super.onHandleActionBarItemClick(item, position); 
			break;
		}
		
		return ret;
	}

	/**
	 * Runs the fetch off the UI thread and turns the JSON reply into list rows; errors are
	 * reported through dialogs posted to the UI thread.
	 */
	private class GetUpdatesTask extends AsyncTask<String, Void, List<Item>> {

		@Override
		protected List<Item> doInBackground(String... urls) {
			List<Item> items = new ArrayList<Item>();
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					String buffer = NetworkHandler.getInstance().getData(
							LocoboardActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);
					// A reply whose code is FAIL shows the server message and leaves items empty,
					// so the list shows the no-results row.
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(LocoboardActivity.this, "Request Failed", resMsg, true);
					} else {
						if (offset != 0) {
							JSONArray jArray = response.getJSONArray("data");
							for (int i = 0; i < jArray.length(); i++) {
								updates.put(jArray.getJSONObject(i));
							}
						} else {
							updates = response.getJSONArray("data");
						}
						
						// Rows are rebuilt for every held update, not just the new page, because
						// onPostExecute replaces the adapter with these rows.
						for (int i = 0; i < updates.length(); i++) {
							JSONObject firstMsg = updates.optJSONObject(i); 
							LocoboardRowItem row = new LocoboardRowItem();
							JSONObject merchantObj = firstMsg.optJSONObject("Merchant");
							if (merchantObj != null) {
								// The merchant line is the name, a space, then the area, or the
								// city when the area is empty; a row whose update has no Merchant
								// object keeps its default merchant text.
								String merchant = merchantObj.optString("name")+" ";
								if (merchantObj.optString("area").length()>0)
									merchant += merchantObj.optString("area");
								else 
									merchant += merchantObj.optString("city");
								row.merchant = merchant;
							}
							row.update = firstMsg.optString("message");
							row.posted = convertDateTime(firstMsg.optString("created"),"MDHM");
							// The full image is preferred over the thumbnail; the tag is set only
							// when a row has an image, giving the tap handler the index into
							// updates.
							if (firstMsg.optString("image_url").length()>0) {
								row.imageURL = firstMsg.optString("image_url");
								row.tag = i;
							}
							else if (firstMsg.optString("thumbnail_url").length()>0) {
								row.imageURL = firstMsg.optString("thumbnail_url");
								row.tag = i;
							}
                            items.add(row);
						}
					}
				} else {
					showNetworkErrorDialogOnUIThread(LocoboardActivity.this);
					if (offset != 0)
						return null;
				}
			} catch (Exception e) {
				showDialogOnUIThread(LocoboardActivity.this, "Request Failed", "Could not get updates. Please try again.", true);
				if (offset != 0)
					return null;
			}
			// A server failure returns an empty list; a network or parse failure returns null for
			// a further page and an empty or partial list for the first page. Nothing throws.
			return items;
		}


		@Override
		protected void onPostExecute(List<Item> items) {
			// All loading indicators are reset first, whatever the outcome, so paging and refresh
			// can start again.
			dismissProgressDialog();
			loadingMore = false;
			footerView.setVisibility(View.INVISIBLE);
			if (loaderItem != null)
				loaderItem.setLoading(false);
			if (items == null) {
				// A further page failed: the rows shown stay, and offset steps back so the next
				// scroll to the end asks again from the rows held.
				offset = updates.length() - prefs.searchLimit;
				return;
			}
			// An empty result still gets one row, so the list shows a message instead of nothing.
			if (items.size() == 0) {
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No updates found";
				items.add(tv);
			}
			
			// A new adapter replaces the old one, since items already hold every row from updates.
			mUpdateAdapter = new ItemAdapter(LocoboardActivity.this, items);
			setListAdapter(mUpdateAdapter);
		}
	}

	public boolean onChildClick(ExpandableListView parent, View clickedView,
			int groupPosition, int childPosition, long id) {
		boolean result = false;
		return result;
	}

	public void onClickRow(View view) {
	}
	
    //================== Begin Dialog Methods - Start ===========================================  
  	@Override
  	protected Dialog onCreateDialog(int id) {
  		// Ids with no case here return null.
  		Dialog dialog = null;
  		switch(id) {
  		case DIALOG_GO_TO_SETTINGS_ID: // for on-demand login type dialog
  			dialog = createGoToSettingsDialog();
  			break;
  		case DIALOG_SHARE_ID: // share dialog
  			dialog = createShareDialog();
  			break;
  		case DIALOG_WRITE_MSG_ID:
  			dialog = createWriteMessageDialog();
  			break;
  		case DIALOG_ENLARGE_IMAGE_ID:
  			dialog = createEnlargeImageDialog();
  			break;
  		default:
  			break;
  		}
  		return dialog;
  	}

  	protected Dialog createWriteMessageDialog() {
      	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      	final View layout = inflater.inflate(R.layout.messages_write_msg,
                                       (ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
      	layout.setBackgroundResource(R.color.foreground1);
  		
      	// The thumbnail and subject fields are hidden, so the dialog asks only for the comment
      	// text.
      	AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.messages_write_msg_thumbnail);
      	img.setVisibility(View.GONE);
      	
      	TextView tv = (TextView)layout.findViewById(R.id.messages_write_msg_subject_tv);
  		EditText et = (EditText)layout.findViewById(R.id.messages_write_msg_subject_et);
      	et.setHint("Subject (3-4 words only)");
      	et.setVisibility(View.GONE);
      	tv.setVisibility(View.GONE);

  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setView(layout);
  		// Requires msg to hold an update with a Merchant object, as set by draftComment before the
  		// dialog is shown.
  		builder.setTitle("Send Comment to: "+msg.optJSONObject("Merchant").optString("name"));
  		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int id) {
  				// Removing rather than just dismissing drops the cached dialog, so the next show
  				// builds a new one with empty text and the current msg.
  				removeDialog(DIALOG_WRITE_MSG_ID);
  			}
  		});
  		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
  				try {
  					EditText et = (EditText)layout.findViewById(R.id.messages_write_msg_message_et);
  					String msgStr = et.getText().toString();
  					// An empty comment is rejected by throwing; the catch below turns the message
  					// into a toast, and nothing is posted.
  					if (msgStr.length() == 0)
                  		throw new Exception("Please write your comment.");
  					
                  	JSONObject jObj = new JSONObject();
                  	jObj.putOpt("message", msgStr);
                  	jObj.putOpt("merchant_id", msg.optString("merchant_id"));
                  	jObj.putOpt("subjectID", msg.optString("subjectID"));
                  	jObj.putOpt("subject", msg.optString("subject"));
                  	jObj.putOpt("facebook_userid", prefs.facebookID);
                  	jObj.putOpt("facebook_token", prefs.facebookToken);
                  	jObj.putOpt("user_name", prefs.firstName+" "+prefs.lastName);
                  	// The comment is sent with fixed sender and message type codes and copies the
                  	// subject, merchant and ordering fields from the commented update; url,
                  	// thumbnail and image are added only when present.
                  	jObj.putOpt("sender_type", "99");
                  	jObj.putOpt("orderby_user", msg.optString("orderby_user"));
                  	jObj.putOpt("message_type", "97");
                  	if (msg.optString("url").length()>0)
                  		jObj.putOpt("url", msg.optString("url"));
                  	if (msg.optString("thumbnail_url").length()>0)
                  		jObj.putOpt("thumbnail_url", msg.optString("thumbnail_url"));
                  	if (msg.optString("image_url").length()>0)
                  		jObj.putOpt("image_url", msg.optString("image_url"));
                  	// Post the comment
                  	String urlStr = AppConstant.baseURL+"/messages/addMessage.json";
                  	new PostMessageTask().execute(urlStr, jObj.toString());
              	} catch (Exception e) {
                  	showMyToast(LocoboardActivity.this, "Input Error", e.getLocalizedMessage(), DIALOG_WRITE_MSG_ID);
              	}
  				// Runs after both success and error, so the dialog is always rebuilt on the next
  				// open.
  				removeDialog(DIALOG_WRITE_MSG_ID);
  			}
  		});
  		AlertDialog alertDialog = builder.create();
  		return alertDialog;
  	}

  	/**
  	 * Posts the comment JSON and returns a one-line status: the server code and message, a network
  	 * notice, or the exception text.
  	 */
  	private class PostMessageTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
        	String s = null;
            try {
    	    	ConnectivityManager connMgr = (ConnectivityManager) 
    			        getSystemService(CONNECTIVITY_SERVICE);
    			    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    			    if (networkInfo != null && networkInfo.isConnected()) {
                        // The body travels as a string because AsyncTask parameters here are
                        // strings, and it is parsed back into a JSONObject before posting.
                        JSONObject jObj = new JSONObject(urls[1]);
    			        // The progress dialog has to be shown on the UI thread because this code
    			        // runs in the background.
    			        runOnUiThread(new Runnable(){
    			            @Override
    			            public void run() {
    			                showProgressDialog(LocoboardActivity.this, "Posting Message", "Please wait ...", true);
    			            }
    			        });
    			        String buffer = NetworkHandler.getInstance().postData(
    							LocoboardActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
    					JSONObject response = new JSONObject(buffer);
    					dismissProgressDialog();
        	    		s = response.getString("code")+" - "+response.getString("message");
					} else {
	                s = "Error: Network Unavailable";
	            }	
			} catch (Exception e) {
				s = e.getLocalizedMessage();
			}
			return s;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String status) {
        	// The status is shown whatever it says, including error texts.
        	showResponseDialog(LocoboardActivity.this, "", status, true);
			// After posting, the list is fetched again from the first page so the new comment can appear.
			if (!loadingMore) {
				offset = 0;
				refreshUpdates();
			}
        }
    }

    protected Dialog createEnlargeImageDialog() {
      	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
      	final View layout = inflater.inflate(R.layout.enlarge_image,
                                       (ViewGroup) findViewById(R.id.enlarge_image_root_layout));
  		
      	AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.enlarged_image);
      	// The image loads from the address chosen in onClickThumbnail; the dialog is created fresh
      	// each time because that handler removes it first.
      	img.setUrl(enlargeImageUrl);
      	
  		AlertDialog.Builder builder = new AlertDialog.Builder(this);
  		builder.setView(layout);
  		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
  			@Override
  			public void onClick(DialogInterface dialog, int id) {
  				removeDialog(DIALOG_ENLARGE_IMAGE_ID);
  			}
  		});
  		AlertDialog alertDialog = builder.create();
  		return alertDialog;
  	}

    public void onClickThumbnail(View view) {
      	enlargeImageUrl = null;
    	// The tag is the index into updates that GetUpdatesTask gave rows with an image.
    	int tagId = (Integer)view.getTag();
    	try {
    		// Only image_url is read, so a row whose picture came from thumbnail_url alone opens
    		// no dialog; a missing index is caught and ignored.
    		enlargeImageUrl = updates.getJSONObject(tagId).optString("image_url");
			if (enlargeImageUrl != null && enlargeImageUrl.length()>0) {
				// Removing first forces onCreateDialog to run again, so the dialog shows the newly
				// chosen image and not a cached one.
				removeDialog(DIALOG_ENLARGE_IMAGE_ID);
				showDialog(DIALOG_ENLARGE_IMAGE_ID);
			}
    	} catch (Exception e ) {   		
    	}
    }

  	//================== Begin Dialog Methods - End ===========================================  

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls return this one.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {

		// Only the view and search actions are told apart, and neither branch changes any state.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {

			intent.getData();

		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Each resume fetches the first page again, which replaces the updates shown before,
		// unless a request is still running; its result then fills the list.
		if (!loadingMore) {
			offset = 0;
			refreshUpdates();
		}
		
		 // Get tracker.
	    Tracker gt = ((TalnotiaApplication)getApplication()).getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);
	    Tracker t = ((TalnotiaApplication)getApplication()).getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);
	    
	    // Set screen name.
	    gt.send(MapBuilder
	        .createAppView()
	        .set("&cd", "LocoboardActivity")
	        .build());
	    // The same screen view is sent to both the global and the app tracker.
	    t.send(MapBuilder
		        .createAppView()
		        .set("&cd", "LocoboardActivity")
		        .build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Swapping in the empty adapter clears the list while paused; the fetch in onResume fills
		// it again.
		setListAdapter(mEmptyAdapter);
	}

}
