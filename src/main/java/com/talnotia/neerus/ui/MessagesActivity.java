/*
 * Shows the user's private message threads with stores as an expandable list, loads more pages as
 * the user scrolls, and lets the user reply to a thread or start a new one with an optional photo.
 * GetPrivateMessagesTask fetches the threads as JSON, merges each page into messages and rebuilds
 * the adapter; offset, loadingMore and subject decide which page is asked for next. A new message
 * goes from the add button through SearchMerchant, the store picker, the subject dialog and the
 * write dialog, while a reply starts from a thread's context menu. Sending runs PostMessageTask
 * and then reloads the first page. Photos from the camera, gallery or crop action come back in
 * onActivityResult, are scaled down and kept as JPEG bytes by uploadImage for the next send, and
 * lastSeenMsgID is kept across pauses to flag threads with newer messages.
 */
package com.talnotia.neerus.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.AppPreferences.AppPrefs;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.MerchantPageHiddenSectionItem;
import com.talnotia.neerus.widget.item.MessagesItemItem;
import com.talnotia.neerus.widget.item.MessagesSectionItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.ActionBarItem.Type;
import greendroid.widget.AsyncImageView;
import greendroid.widget.ExpandableItemAdapter;
import greendroid.widget.LoaderActionBarItem;
import greendroid.widget.item.Item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the spinner listener, so onItemSelected below receives spinner events and
 * tells them apart by the spinner's view id.
 */
public class MessagesActivity extends UserExpandableListActivity implements OnItemSelectedListener {

	private static final String	DEBUG_TAG				= "MessagesActivity";

	/**
	 * Ids passed to showDialog and routed in onCreateDialog; each must differ from every other id
	 * handled there, or the wrong dialog would be built.
	 */
	static final int			DIALOG_WRITE_MSG_ID		= 6;
	static final int			DIALOG_SEARCH_MERCHANT_ID = 7;
	static final int			DIALOG_PRIVATE_FILTER_MSG_ID = 8;
	static final int			DIALOG_POST_MESSAGE_OPTIONS_ID = 10;
	static final int			DIALOG_CHOOSE_IMAGE_SOURCE_ID = 12;
	static final int			DIALOG_CHOOSE_GALLERY_IMAGE_ID = 13;
	static final int			DIALOG_ENLARGE_IMAGE_ID = 14;

	/**
	 * One entry per thread, each itself an array of messages; the first message of a thread
	 * supplies its section header and the rest become child rows.
	 */
	private JSONArray			messages= null;
	/**
	 * The message being replied to, taken from the end of a thread; null while writing a new
	 * message, which is how the write dialog and the send handler tell a reply from a new message.
	 */
	private JSONObject			msg				= null;
	/**
	 * The last store search result, in the same order as the names shown in the store picker, so
	 * the picked index maps straight back to a store object.
	 */
	private JSONArray			merchants = null;
	/**
	 * The store chosen for a new message; it is cleared when a reply is drafted and kept across
	 * recreation through onSaveInstanceState.
	 */
	private JSONObject			merchant = null;
	/**
	 * Highest message id seen so far; loaded in onResume, raised after each fetch and written back
	 * in onPause, and used to flag threads with a newer first message.
	 */
	private int					lastSeenMsgID	= 0;
	/**
	 * Subject filter sent with every fetch; null means all subjects and leaves the parameter out
	 * of the request.
	 */
	private String				subject			= null;
	/**
	 * Standard subject picked for a new message, or null when the user chose to write a custom
	 * subject.
	 */
	private String				postMessageSubject = null;

	/**
	 * Number of messages already loaded, sent as the server offset; 0 means the next response
	 * replaces the list instead of extending it.
	 */
	private int                 offset			= 0;
	
    /**
     * Set when a fetch starts and cleared when it ends, so repeated scroll events at the bottom
     * start only one request at a time.
     */
    private boolean             loadingMore    	= false;
    private View                footerView     	= null;
    /**
     * Layout of the write dialog now on screen; uploadImage and PostMessageTask look up its
     * thumbnail view to show and check the attached picture.
     */
    private View				postMessageLayout	= null;
    /**
     * JPEG bytes of the reduced-size copy of the attached picture; reset each time a write dialog
     * is built.
     */
    private byte[]				thumbnail		= null;
    /**
     * JPEG bytes of the attached picture at its scaled-down decode size; sent together with the
     * thumbnail bytes.
     */
    private byte[]				image			= null;
    /**
     * Thumbnail view in the write dialog; a non-null value is one of the three conditions for
     * sending the message as a multipart form with images.
     */
    private AsyncImageView 		imageView		= null;

    /**
     * File the camera is told to write to; kept in the saved state so the result can still be read
     * if the activity is recreated while the camera is open.
     */
    private Uri capturedImageUri                = null;
    /**
     * File the crop action is told to write to; read and then deleted when the crop result
     * returns.
     */
    private Uri croppedImageUri                	= null;

    private Bitmap origPhoto                = null;
    private Bitmap convphoto                = null;
    
    /**
     * Full image address for the enlarge dialog, set just before that dialog is rebuilt.
     */
    private String              enlargeImageUrl  = null;
    
    private AppPrefs            prefs           = null;
    /**
     * Refresh button whose spinner is started on tap and stopped when the fetch finishes; stays
     * null until the user taps refresh.
     */
    private LoaderActionBarItem loaderItem      = null;
    
    /**
     * Request codes that tell onActivityResult whether the returning image came from the camera,
     * the gallery picker or the crop action.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
	
    /**
     * Selects the file name pattern and extension in getOutputMediaFile.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;


    /**
     * Shown until the first response arrives, so the list has an adapter while loading.
     */
    private ExpandableItemAdapter			mEmptyAdapter			= new ExpandableItemAdapter(this);
    
    /**
     * Rebuilt from scratch after every fetch, including for a placeholder when no threads come
     * back.
     */
    private ExpandableItemAdapter			mMessageAdapter		= null;

    /** Called when the messages page is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        // Refresh reloads from offset 0, the filter button opens the subject filter and the add
        // button starts a new message with a store search.
        addActionBarItem(Type.Refresh, R.id.action_bar_refresh);
        addActionBarItem(Type.SortBySize, R.id.action_bar_filter);
        addActionBarItem(Type.Add, R.id.action_bar_add);

        // Long-pressing a row opens the context menu built in onCreateContextMenu, which offers a
        // menu only on thread headers.
        registerForContextMenu(getExpandableListView());

        // On recreation the preferences are always initialised again before use; on a fresh start
        // they are initialised only when the shared instance has none yet.
        if (savedInstanceState != null) {

			AppPreferences appPrefs = AppPreferences.getInstance();
        	appPrefs.init(getApplicationContext());
        	prefs = appPrefs.getPreferences();
        	// Restored so that a camera result arriving after recreation can still find the file
        	// it was saved to.
        	capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
        	// The store picked for a new message, so a message written around a camera capture can
        	// still be sent after the activity is recreated.
        	if (savedInstanceState.getString("merchant") != null) {

        		try {
        			merchant = new JSONObject(savedInstanceState.getString("merchant"));
        		} catch (Exception e) {
        		}
        	}
		} else {

			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {

	        	AppPreferences appPrefs = AppPreferences.getInstance();
	        	appPrefs.init(getApplicationContext());
	        	prefs = appPrefs.getPreferences();
	        }
			
			// Incoming intents are handled only on a fresh start, not on recreation.
			handleIntent(getIntent());
		}

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Footer row shown at the bottom of the list while a further page loads.
        footerView = inflater.inflate(R.layout.list_row_footer_loadmore_textview, null, false);

        getExpandableListView().addFooterView(footerView);
        // Added once and then only hidden or shown, so the list keeps its footer row across
        // adapter changes.
        footerView.setVisibility(View.INVISIBLE);

		// Set the on scroll listener
		getExpandableListView().setOnScrollListener(new OnScrollListener() {
			
            // Ignore this event
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	
            }
            
            // Checks whether the last item is visible
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	
                // If so, and it isn't already loading more, load more
                if (firstVisibleItem + visibleItemCount == totalItemCount && !loadingMore) {
                	
                	// messages stays null until the first successful response, so reaching the
                	// bottom before then starts no request.
                	if(messages != null) {
                		
                    	int len = 0;
                		// Counts messages, not threads, because the server offset is measured in
                		// messages; a page that continues the last thread joins it instead of
                		// adding a thread.
                		for(int i = 0; i < messages.length(); i++) {

                			JSONArray jArray = messages.optJSONArray(i);
                			len += jArray.length();
                		}

                		int hasMoreItems = 1;

                    	// The count covers every message in every loaded thread. A full last
                    	// page is taken to mean more may follow. For example, with
                    	// searchLimit 20 and offset 0, a response of 20 messages moves offset to
                    	// 20 and fetches again. A response of 13 means the list is complete, and
                    	// scrolling stops triggering requests.
                    	if (len != offset + prefs.searchLimit) {
                    		
                    		hasMoreItems = 0; // if the number of items in current list differs from requested, 
                    						  // then it is the last list	
                    	}

						if(hasMoreItems > 0) {
							
							offset = len;
							footerView.setVisibility(View.VISIBLE);
							refreshMessages();
						}
                	}
                }
            }
        });
		
		// Opening the messages screen resets both stored notification counters to 0.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
		.putInt("pref_key_no_message_notifications", 0)
		.putInt("pref_key_no_update_notifications", 0)
		.commit();

		// Set our empty adapter.
        setListAdapter(mEmptyAdapter);    
        // Loads the first page right away; offset is still 0, so the response replaces the list.
        refreshMessages();
	}
	
	/**
	 * Builds the getMessages request from the shared parameters, the user's login values, the
	 * fixed message type "94", the current offset and the optional subject filter, then runs it in
	 * the background; without a login it shows the go-to-settings dialog and fetches nothing.
	 */
	private void refreshMessages() {
		
		if(!prefs.loggedIn) {

        	showDialog(DIALOG_GO_TO_SETTINGS_ID);
        } else {

			List<NameValuePair> params = populateBasicHTTPParams();
			params.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
			params.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
			params.add(new BasicNameValuePair("message_type", "94"));
			// The offset decides whether GetPrivateMessagesTask appends the response or replaces
			// the list, so callers reset it to 0 before a fresh load.
			params.add(new BasicNameValuePair("offset", Integer.toString(offset)));
			if (subject != null) {
				
				params.add(new BasicNameValuePair("subject", subject));
			}
			String paramStr = URLEncodedUtils.format(params, "UTF-8");
			
			String urlStr = AppConstant.baseURL + "/messages/getMessages.json?" + paramStr;
			// Set before the task starts so that scroll events during the request do not start
			// another one; cleared in onPostExecute.
			loadingMore = true; // set it to true
			
			showProgressDialog(this,
                    "Getting Messages",
                    "Please wait ...", true);
	
			(new GetPrivateMessagesTask()).execute(urlStr);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore the camera's target file and the chosen store after the
		// activity is recreated.
		outState.putParcelable("capturedImageUri", capturedImageUri);
		if (merchant != null) {

			outState.putString("merchant", merchant.toString());
		}
	}
	
	@Override
	protected void onResume() {

		super.onResume();
		
		// Read here rather than only in onCreate, so a value written in onPause is picked up each
		// time the screen comes back.
		lastSeenMsgID = PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_key_last_seen_private_msg_id", 0);		
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// Stores the highest id reached by the fetches so the next visit only flags messages newer
		// than these.
		editor.putInt("pref_key_last_seen_private_msg_id", lastSeenMsgID)
		.commit(); // commit changes
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, 
                                View v,
                                ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Work out which item was long-pressed
		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo)menuInfo;
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);

		// Only thread header rows get the reply menu; long-pressing a child message row shows no
		// menu.
		if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {

			getMenuInflater().inflate(R.menu.messages_section_menu, menu);
		}
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {

		ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();

		switch(item.getItemId()) {
			
			case R.id.messages_section_menu_reply:
				// Returns true after drafting the reply so the menu event counts as handled.
				return draftResponse(info);
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	private boolean draftResponse(ExpandableListContextMenuInfo info) {

		if(!prefs.loggedIn) {

        	showDialog(DIALOG_GO_TO_SETTINGS_ID);
        } else {

			// The group position of the header row is the thread's index in messages, since the
			// adapter is built from messages in the same order.
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);

			// Clearing the store makes the write dialog and the send handler treat this as a reply
			// to msg.
			merchant = null;
			// reply to the last message of the selected thread
			msg = messages.optJSONArray(groupPos).optJSONObject(messages.optJSONArray(groupPos).length() - 1);
			// The write dialog reads msg when it is built, so msg must be set before this call.
			showDialog(DIALOG_WRITE_MSG_ID);
        }

		return true;
	}
	
	@Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {

        switch (parent.getId()) {
        	// The spinner's selected text is read here but nothing further is done with it.
        	case R.id.messages_write_msg_choose_category_sp: {
        		
        	TextView tv = (TextView) view;
        	String text = (String) tv.getText();
            }
            break;
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {
    	
        // nothing is selected
    }
	
	public void onClickRow(View v) {

	}

	/**
	 * Returning false leaves child clicks to the default handling.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

		return false;
	}

	/**
	 * Fetches one page of threads off the UI thread, merges it into messages and turns all of
	 * messages into section and child items; returns null only for a failed further page, so the
	 * shown list stays as it was.
	 */
	private class GetPrivateMessagesTask extends AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {

		@Override
	    protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {

	    	// A LinkedHashMap keeps the threads in the server's order, which the adapter and the
	    	// group positions rely on.
	    	LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();
	    	try {
        		
        		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    
                // fetch data
    			if (networkInfo != null && networkInfo.isConnected()) {

    				// Only called when the device reports an active connected network; otherwise
    				// the network error dialog is shown.
    				String buffer = NetworkHandler.getInstance().getData(MessagesActivity.this, urls[0]);

    				JSONObject response = new JSONObject(buffer);

        			// A "FAIL" code shows the server's message; on the first page the empty map
        			// then falls through to the no-messages placeholder.
        			if (response.getString("code").equalsIgnoreCase("FAIL")) {

        	        	String resMsg = response.getString("message");

        	            // populate dialog
        	            showDialogOnUIThread(MessagesActivity.this, 
        	        			"Request Failed",
        	        			resMsg, true);
        	            if (offset != 0) {

        	            	return null;
        	            }
        			} else {

        				// A nonzero offset appends the next page to messages; offset 0 replaces
        				// the whole array. Rows are rebuilt from all of messages below. The server
        				// pages by messages, so a page may begin with the rest of the last loaded
        				// thread: those messages join that thread.
        				if (offset != 0) {
        					JSONArray jArray = response.getJSONArray("data");
        					JSONArray last = messages.getJSONArray(messages.length() - 1);
        					for (int i = 0; i < jArray.length(); i++) {
        						JSONArray thread = jArray.getJSONArray(i);
        						if (i == 0 && thread.getJSONObject(0).optString("subjectID")
        								.equals(last.getJSONObject(0).optString("subjectID"))) {
        							for (int j = 0; j < thread.length(); j++) {
        								last.put(thread.get(j));
        							}
        						} else {
        							messages.put(thread);
        						}
        					}
        				} else {
        					messages = response.getJSONArray("data");
        				}

        				// Highest id over the section and child messages of every loaded thread,
        				// used to raise lastSeenMsgID once all threads are built.
        				int maxID = 0;
        	        	for (int i=0; i<messages.length(); i++) {

        	        		JSONArray jArray = messages.getJSONArray(i);
        	        		// The first message of each thread becomes the section header with its
        	        		// store, subject, text, time and poster.
        	        		JSONObject firstMsg = jArray.getJSONObject(0);

        	        		if (maxID < firstMsg.optInt("id")) {

        	        			maxID = firstMsg.optInt("id");
        	        		}

        	        		MessagesSectionItem section = new MessagesSectionItem();
                			
                			JSONObject merchantObj = firstMsg.optJSONObject("Merchant");
                			if (merchantObj != null) {

                				// The label is the store name plus its area, or its city when the
                				// area is empty; for example name "Alpha", empty area and city
                				// "Pune" give "Alpha Pune".
                				String merchant = merchantObj.optString("name") + " ";
                				if (merchantObj.optString("area").length() > 0) {

                					merchant += merchantObj.optString("area");
                				} else {

                					merchant += merchantObj.optString("city");
                				}
                				section.merchant = merchant;
                			}

        	        		section.message = firstMsg.optString("message");
        	        		section.subject = firstMsg.optString("subject");
        	        		section.postedAt = convertDateTime(firstMsg.optString("created"), "MDHM");
        	        		section.messageType = "94";

        	        		// Messages whose sender_type is "99" are labelled "Me" and never
        	        		// flagged as new.
        	        		if (firstMsg.optString("sender_type").equalsIgnoreCase("99")) {

        	        			section.postedBy = "Me";
        	        		} else {

        	        			section.postedBy = firstMsg.optString("user_name");

        	        			// For example, with lastSeenMsgID 40, a thread whose first message
        	        			// from the store has id 42 is flagged; the fetch then raises
        	        			// lastSeenMsgID, so the next load no longer flags it.
        	        			if (lastSeenMsgID < firstMsg.optInt("id")) {

                					section.hasNewMsg = true;
                				}
        	        		}

        	        		// The thread index is stored as the tag only when a thumbnail exists;
        	        		// onClickThumbnail uses it to find that thread's full image.
        	        		if (firstMsg.optString("thumbnail_url").length() > 0) {

                				section.imageURL = firstMsg.optString("thumbnail_url");
                				section.tag = i;
                			}

        	        		List<Item> secItems = new ArrayList<Item>();

        	        		// Starts at 1 because the first message already forms the section
        	        		// header; a thread with a single message gets no child rows.
        	        		for (int j=1; j<jArray.length(); j++) {

        	        			JSONObject jobj = jArray.getJSONObject(j);

                				if (maxID < jobj.optInt("id")) {
        	        	        		
                					maxID = jobj.optInt("id");
                				}

                				MessagesItemItem item = new MessagesItemItem();
                				
                				item.message = jobj.optString("message");
                				item.postedAt = convertDateTime(jobj.optString("created"), "MDHM");

                				// Only sender types "99" and "98" get a poster name and side; any
                				// other value leaves both at the item's defaults.
                				if (jobj.optString("sender_type").equalsIgnoreCase("99")) {

                					item.isMerchantMsg = false;
                					item.postedBy = "Me";
                				} else if (jobj.optString("sender_type").equalsIgnoreCase("98")) {

                					item.isMerchantMsg = true;
                					item.postedBy = jobj.optString("user_name");
                				}

                				secItems.add(item);
                			}

        	        		items.put(section, secItems);
        	        	}

        	        	// lastSeenMsgID only grows, so reloading older pages never lowers it.
        	        	if (lastSeenMsgID < maxID) {

        	        		lastSeenMsgID = maxID;
        	        	}
        			}
        		} else {

                	// populate dialog
    				showNetworkErrorDialogOnUIThread(MessagesActivity.this);
    				if (offset != 0) {

    					return null;
    				}
        		}
        	} catch (Exception e) {

        		if (offset != 0) {

        			return null;
        		}
            }
		    
            // On the first page exceptions are swallowed, so whatever threads were parsed before a
            // failure are still returned. If the failure comes before the loop, the map is empty
            // and the "No messages found" placeholder is shown. A failed further page returns null.
            return items;
	    }

	    @Override
	    protected void onPostExecute(LinkedHashMap<Item, List<Item>> items) {

	    	// dismiss progressdialog
    		dismissProgressDialog();

	    	// update the view
    		loadingMore = false; // server call completed. reset this variable back to false
			// Cleared before the null check so that a failed page also lets scrolling start
			// another request.
			footerView.setVisibility(View.INVISIBLE); // set it back it invisible state

			// loaderItem is set only by the refresh button, so fetches from scrolling or filtering
			// have no button spinner to stop.
			if(loaderItem!=null) {
            	
            	loaderItem.setLoading(false);
            }

			// A failed further page leaves the loaded list as it is.
			if (items == null) {

				return;
			}

			// An empty result is replaced by one hidden section holding a "No messages found" row,
			// expanded so the text is visible.
			if (items.isEmpty()) {

				MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();
				List<Item> secItems = new ArrayList<Item>();
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No messages found";
				secItems.add(tv);
				items.put(section, secItems);

				mMessageAdapter = new ExpandableItemAdapter(MessagesActivity.this, items);
		        setListAdapter(mMessageAdapter);
		        
		        getExpandableListView().expandGroup(0); //Expand the first group by default
			} else {

				mMessageAdapter = new ExpandableItemAdapter(MessagesActivity.this, items);
		        setListAdapter(mMessageAdapter);
			}
	    }
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		
        boolean processed = true;
        
        switch (item.getItemId()) {
        
        // Refresh starts over from the first page with the current subject filter.
        case R.id.action_bar_refresh:
        	// Starts a loading animation
        	loaderItem = (LoaderActionBarItem) item;
        	loaderItem.setLoading(true);
        	
        	offset = 0;
        	refreshMessages();
            break;
            
        case R.id.action_bar_filter:
        	showDialog(DIALOG_PRIVATE_FILTER_MSG_ID);
        	break;
        	
        case R.id.action_bar_add: {

        	// Starting a new message needs a login because the send carries the user's login
        	// values.
        	if(!prefs.loggedIn) {

	        	showDialog(DIALOG_GO_TO_SETTINGS_ID);
	        } else {
	
	        	// The search runs with only the shared parameters and no search term; the results
	        	// fill the store picker.
	        	String urlStr = AppConstant.baseURL + "/merchants/getMerchants.json?";
	        	String paramStr = URLEncodedUtils.format(populateBasicHTTPParams(), "UTF-8");
	        	urlStr += paramStr;
	        	
	        	(new SearchMerchant()).execute(urlStr);
			}
        	}
        	break;
        	
        default:
            processed = super.onHandleActionBarItemClick(item, position);
        }
        
        return processed;
    }

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog;
		// Managed dialogs are built here once per id and reused until removeDialog, which is why
		// dialogs that depend on changing state are removed after use.
		switch (id) {

			case DIALOG_SHARE_ID:
				dialog = createShareDialog();
				break;
			case DIALOG_WRITE_MSG_ID:
				dialog = createWriteMessageDialog();
				break;
			case DIALOG_SEARCH_MERCHANT_ID:
				dialog = createSearchMerchantDialog();
				break;
			case DIALOG_PRIVATE_FILTER_MSG_ID:
				dialog = createPrivateFilterOptionsDialog();
				break;
			case DIALOG_POST_MESSAGE_OPTIONS_ID:
				dialog = createPostMessageOptionsDialog();
				break;
			case DIALOG_GO_TO_SETTINGS_ID:
		        dialog = createGoToSettingsDialog();
		        break;
			case DIALOG_CHOOSE_IMAGE_SOURCE_ID:
		        dialog = createChooseImageSourceDialog();
		        break;
			case DIALOG_CHOOSE_GALLERY_IMAGE_ID:
		        dialog = createChooseGalleryImageDialog();
		        break;
			case DIALOG_ENLARGE_IMAGE_ID:
				dialog = createEnlargeImageDialog();
		        break;
			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * Lets the user narrow the thread list to one subject; the chosen label is sent as the subject
	 * parameter on the next fetch.
	 */
	protected Dialog createPrivateFilterOptionsDialog() {

		final CharSequence[] items =
            { "All", "Concerns", "Return/Exchange", "Compliments", "Offer Status",
				"Product Availability", "Business Hours" };
		// Build an alert dialog here
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Filter Messages by Subject ...");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				dialog.cancel();

				// "All" clears the filter, so refreshMessages leaves the subject parameter out.
				if (items[item].toString().equalsIgnoreCase("All")) {

					subject = null;
				} else {

					subject = items[item].toString();
				}

				// Offset resets so the filtered response replaces the list instead of being
				// appended to threads from the old filter.
				offset = 0;
				refreshMessages();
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
	 * Second step of a new message: picking a standard subject or "Custom Subject" decides whether
	 * the write dialog shows a fixed subject or an editable field.
	 */
	protected Dialog createPostMessageOptionsDialog() {

		final CharSequence[] items = { "Concerns", "Compliments", "Return/Exchange",
				"Business Hours", "Offer Status", "Product Availability", "Custom Subject" };

		// Build an alert dialog here
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select a Standard Subject or Write a Custom Subject ....");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				// A null subject makes the write dialog show the editable subject field.
				if (items[item].toString().equalsIgnoreCase("Custom Subject")) {

					postMessageSubject = null;
				} else {

					postMessageSubject = items[item].toString();
				}
				// Removed before moving on so the next new message gets a fresh list with no row
				// preselected.
				removeDialog(DIALOG_POST_MESSAGE_OPTIONS_ID);
				showDialog(DIALOG_WRITE_MSG_ID);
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
	 * Builds the write dialog from the current msg, merchant and postMessageSubject, so it must be
	 * rebuilt after each change to them; Send validates the fields, builds the JSON for a new
	 * message or a reply and hands it to PostMessageTask.
	 */
	protected Dialog createWriteMessageDialog() {
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.messages_write_msg,
                (ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
        
        layout.setBackgroundResource(R.color.foreground1);
        postMessageLayout = layout;
        
        // Clears any picture from a previous dialog, so a new dialog sends without images until
        // the user attaches one.
        imageView = null;
        thumbnail = null;
        image = null;
        
        AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.messages_write_msg_thumbnail);
        // The picture thumbnail is hidden for replies, so a picture can only be attached to a new
        // message.
        if (msg != null) {

        	img.setVisibility(View.GONE);
        } else {

        	img.setVisibility(View.VISIBLE);
        	img.setImageResource(R.drawable.noimage);
        }

        TextView tv = (TextView) layout.findViewById(R.id.messages_write_msg_subject_tv);
        EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
        et.setHint("Subject (3-4 words only)");
        
        // For a reply or a standard subject the editable field is hidden but still filled with the
        // subject, so the non-empty check on Send passes and the text is read from it.
        if (msg != null) {

        	et.setVisibility(View.GONE);
        	tv.setVisibility(View.VISIBLE);
        	tv.setText("Sub: " + msg.optString("subject"));
        	et.setText(msg.optString("subject"));
		} else if (postMessageSubject != null) {

        	et.setVisibility(View.GONE);
        	tv.setVisibility(View.VISIBLE);
        	tv.setText("Sub: " + postMessageSubject);

        	et.setText(postMessageSubject);
		} else {

        	et.setVisibility(View.VISIBLE);
        	tv.setVisibility(View.GONE);
        }

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		// A reply is titled with the store of the message being answered, and a new message with
		// the chosen store.
		if (msg != null) {

			JSONObject msgMerchant = msg.optJSONObject("Merchant");
			builder.setTitle("Send Response to: " + (msgMerchant != null ? msgMerchant.optString("name") : ""));
		} else if (merchant != null) {
			
			builder.setTitle("Send New Message to: " + merchant.optString("name"));
		}

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// Removing instead of only closing makes the next showDialog rebuild the dialog
				// from the current state.
				removeDialog(DIALOG_WRITE_MSG_ID);
			}
		});
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.dismiss();

				try {

					EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_message_et);
					String msgStr = et.getText().toString();

					EditText subjectField = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
					String subStr = subjectField.getText().toString();

					// An empty subject or message stops the send; the exception's text is then
					// shown to the user by the catch below.
					if (msgStr.length() == 0 || subStr.length() == 0) {

						// unfilled edittext
						throw new Exception("Both subject and message should be filled");
					}
					
					JSONObject jObj = new JSONObject();
					
					// A new message carries the chosen store, the typed subject and message type
					// "94"; a reply copies the store, subject id, subject and any image links from
					// msg.
					if (msg == null) {

						jObj.putOpt("subject", subStr);
						jObj.putOpt("message", msgStr);
						// Needs a chosen store; without one the call fails and the catch shows the
						// error instead of sending.
						jObj.putOpt("merchant_id", merchant.optString("id"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
						jObj.putOpt("sender_type", "99");
						jObj.putOpt("message_type", "94");
					} else {

						jObj.putOpt("message", msgStr);
						jObj.putOpt("merchant_id", msg.optString("merchant_id"));
						// The subject id ties the reply to the existing thread.
						jObj.putOpt("subjectID", msg.optString("subjectID"));
						jObj.putOpt("subject", msg.optString("subject"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
						jObj.putOpt("sender_type", "99");
						jObj.putOpt("orderby_user", msg.optString("orderby_user"));
						
						if (msg.optString("url").length() > 0) {

							jObj.putOpt("url", msg.optString("url"));
						}
						if (msg.optString("thumbnail_url").length() > 0) {

							jObj.putOpt("thumbnail_url", msg.optString("thumbnail_url"));
						}
						if (msg.optString("image_url").length() > 0) {

							jObj.putOpt("image_url", msg.optString("image_url"));
						}

						// The reply's type follows the original: "94" stays "94", "96" and "97"
						// both become "97", "145" stays "145", and any other type sends no
						// message_type.
						String msgType = msg.optString("message_type");
        				if (msgType.equalsIgnoreCase("94")) {

        					jObj.putOpt("message_type", "94");
        				} else if (msgType.equalsIgnoreCase("96") ||
        						msgType.equalsIgnoreCase("97")) {

        					jObj.putOpt("message_type", "97");
						} else if (msgType.equalsIgnoreCase("145")) {

							jObj.putOpt("message_type", "145");
						}
					}
					
					// The JSON is passed as a string and parsed again in the task, where it
					// becomes either a JSON post or a multipart form.
					String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
		        	(new PostMessageTask()).execute(urlStr, jObj.toString());

				} catch (Exception e) {

				    // Covers both the empty-field check and any failure while building the
				    // request.
				    showMyToast(MessagesActivity.this, "Input Error", e.getLocalizedMessage(), DIALOG_WRITE_MSG_ID);
				}

				// Runs after both success and error, so the next write dialog is built fresh.
				removeDialog(DIALOG_WRITE_MSG_ID); 
			}
		});

		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}

	/**
	 * Builds a free-text store search; a non-empty name runs SearchMerchant with a search
	 * parameter, whose results open the store picker.
	 */
	protected Dialog createSearchMerchantDialog() {

		// create text input entry for the alert
		// set the input text in the alert
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setHint("store name");
		builder.setView(input);

		builder.setTitle("Search Store by Name")
				.setCancelable(false)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
                 public void onClick(DialogInterface dialog, int id) {

                      dialog.cancel();
                 }
				})
				.setPositiveButton("Search", new DialogInterface.OnClickListener() {
					
                 public void onClick(DialogInterface dialog, int id) {

                	    String name = input.getText().toString().trim();
                	    
        	        	// A blank name closes the dialog without searching.
        	        	if (name != null && name.length() > 0) {

            	        	List<NameValuePair> params = populateBasicHTTPParams();
            				params.add(new BasicNameValuePair("search", name));
            				String paramStr = URLEncodedUtils.format(params, "UTF-8");
            				
            	        	String urlStr = AppConstant.baseURL + "/merchants/getMerchants.json?" + paramStr;
        	        	
                    	    // execute the async task
            	        	(new SearchMerchant()).execute(urlStr);
        	        	}
        	        	
                		 dialog.dismiss();
                 }
				});																

		AlertDialog alert = builder.create();
		
		return alert;
	}

	/**
	 * Posts the message built by the write dialog and returns a status line, either the server's
	 * code and message, a network error text or an exception's message, which onPostExecute shows.
	 */
	private class PostMessageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			
			try {
        		
        		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                    
                // fetch data
    			if (networkInfo != null && networkInfo.isConnected()) {

				    // The progress dialog must be shown on the UI thread, since doInBackground
				    // runs on a worker thread.
				    runOnUiThread(new Runnable() {										       
				        public void run() {		

				    		showProgressDialog(MessagesActivity.this,
				                    "Posting Message",
				                    "Please wait ...", true);
				    		}
					});

    				// Images are sent only when all three are set, which happens after uploadImage
    				// and before the write dialog is rebuilt.
    				if (imageView != null && thumbnail != null && image != null) {

						JSONObject jObj = new JSONObject(urls[1]);
			
						MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
						// Copy every JSON field into the multipart form
						Iterator<?> keys = jObj.keys();
						while(keys.hasNext()) {
							 String key = (String)keys.next();
							 // Each JSON value is sent as a UTF-8 text part under its own key, so
							 // the server gets the same fields as in the JSON post.
							 multipartEntity.addPart(key, new StringBody(jObj.getString(key), Charset.forName("UTF-8")));
						}
	
						AsyncImageView img = (AsyncImageView) postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
	        			// uploadImage sets this tag, so the image parts are added only once a
	        			// picture has been shown in the thumbnail.
	        			if (img.getTag() != null) {
	
							multipartEntity.addPart("thumbnail", new ByteArrayBody(thumbnail, "image/jpeg", "thumbnail.jpeg"));
		        			multipartEntity.addPart("image", new ByteArrayBody(image, "image/jpeg", "image.jpeg"));
	        			}
	
						String buffer = NetworkHandler.getInstance().postData(MessagesActivity.this, urls[0],
			    				multipartEntity,
			    				NetworkHandler.DataType.DATA_TYPE_MULTI_PART_FORM);

						JSONObject response = new JSONObject(buffer);
	
		            	// For example a response with code "OK" and message "Saved" yields "OK -
		            	// Saved".
		            	return response.getString("code") + " - " + response.getString("message");
					} else {
	
						JSONObject jObj = new JSONObject(urls[1]);
	
						String buffer = NetworkHandler.getInstance().postData(MessagesActivity.this, urls[0],
				    				jObj,
				    				NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
	
						JSONObject response = new JSONObject(buffer);
	
		        	    return response.getString("code") + " - " + response.getString("message");
					}
			   	} else {

	            	// Checked before any request, so no progress dialog is shown in this case.
	            	return "Error: Network Unavailable";
	         	}
			} catch (Exception e) {

        		// Any parse or network failure becomes the text shown in the response dialog.
        		return e.getLocalizedMessage();
        	}
		}

		@Override
		protected void onPostExecute(String status) {
			
			dismissProgressDialog();
			showResponseDialog(MessagesActivity.this, "", status, true);
			// This reloads the first page with the current subject filter, so the new message
			// shows in its thread at the top and loaded pages are not appended twice.
			offset = 0;
			refreshMessages();
		}
	}

	/**
	 * Lists the stores found by SearchMerchant; choosing one sets merchant, clears msg and moves
	 * on to the subject dialog.
	 */
	protected Dialog createSelectMerchantDialog(List<String> addresses) {

		// Copies the labels into an array because the dialog's item list takes an array.
		final String[] items = new String[addresses.size()];
		for (int i=0; i<addresses.size(); i++) {

			String address = addresses.get(i);
			items[i] = address;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Store");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			    public void onClick(DialogInterface dialog, int item) {

			    	// The list position indexes merchants directly, since SearchMerchant built the
			    	// labels in the array's order.
			    	merchant = merchants.optJSONObject(item);
			    	msg = null;
			    	dialog.dismiss(); // remove this dialog

			    	showDialog(DIALOG_POST_MESSAGE_OPTIONS_ID); // open the subject options dialog here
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
	 * Runs a store search and returns one display label per store; an empty list, after a failure
	 * or with no results, shows no picker.
	 */
	private class SearchMerchant extends AsyncTask<String, Void, List<String>> {

		@Override
	    protected List<String> doInBackground(String... urls) {

			List<String> items = new ArrayList<String>();
	    	try {

		    	ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

			    // fetch data
			    if (networkInfo != null && networkInfo.isConnected()) {

		        	String buffer = NetworkHandler.getInstance().getData(MessagesActivity.this, urls[0]);
		            
		            JSONObject response = new JSONObject(buffer);
		            
		        	if (response.getString("code").equalsIgnoreCase("FAIL")) {
		    			
		        		String resMsg = response.getString("message");
		    			
		    			// populate dialog
		    			showDialogOnUIThread(MessagesActivity.this, 
		        							 "Request Failed",
		                					 resMsg, true);
		        	} else {

		        		// Stored on the activity so the picker's click handler can map the chosen
		        		// row back to a store.
		        		merchants = response.getJSONArray("data");
			
	        	        for (int i=0; i<merchants.length(); i++) {

	        	        	// Each entry is read as a string and parsed again into its own object.
	        	        	JSONObject jObj = new JSONObject(merchants.getString(i));

							String name = jObj.optString("name");
							// Empty parts are skipped along with their commas; for example name
							// "Alpha", empty area and city "Pune" give "Alpha, Pune".
							name += (jObj.optString("area").length() > 0) ? ", " + jObj.optString("area") : "";
							name += (jObj.optString("city").length() > 0) ? ", " + jObj.optString("city") : "";
	
	            			items.add(name);
	        	        }
	        	    }
				} else {  
	            
	            	// populate dialog
	            	showNetworkErrorDialogOnUIThread(MessagesActivity.this);
				}

			} catch (Exception e) {

			}

			// On any failure the labels collected so far are returned.
			return items;
	    }       

	    @Override
	    protected void onPostExecute(List<String> items) {

			dismissProgressDialog();
		
		    // let the user pick a store
		    if(items != null && items.size() > 0) {

			    // Built and shown directly instead of through showDialog, so each search gets a
			    // new picker with its own labels.
			    Dialog alert = createSelectMerchantDialog(items);
			    alert.show();
		    }
		}
	}

    /**
     * Scales a bitmap down so that it roughly fits 576x576 pixels.
     */
    private Bitmap convertBitmap(Bitmap photo) {

        // Decodes the bitmap's PNG bytes with a whole-number sample size so neither side is much
        // larger than 576, using the same scaling as onActivityResult.
        int targetW = 576;
        int targetH = 576;

        // Decode image size only
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // The first decode only measures the image, so no pixels are allocated for it.
        bmOptions.inJustDecodeBounds = true;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The bitmap is turned into bytes because BitmapFactory decodes from bytes or streams, not
        // from a bitmap.
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();

        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Whole-number division sets the factor; for example 1200x1600 gives max(2, 2) = 2 and a
        // 600x800 result, while a picture under 576 on both sides gives 0, which the decoder
        // treats as 1, so it stays full size.
        int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap scaled = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);
        return scaled;
    }

    /**
     * Handles images returned by the camera, the gallery picker or the crop action.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch reads the image twice, once for its size and once at the reduced scale, and
        // then attaches it with uploadImage; a cancelled or failed result attaches nothing.
        if(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
        	
            if(resultCode == Activity.RESULT_OK) {
            	
            	try {
            		
                    //get the Uri for the captured image
                    Uri chosenImageUri = capturedImageUri;
  
                    // The camera wrote to the file named in capturedImageUri, since the capture
                    // intent returns no data when an output file is given.
                    InputStream in = getContentResolver().openInputStream(chosenImageUri); // Get input stream of Uri

                    // Decode image size only
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;

                    try {
                        BitmapFactory.decodeStream(in, null, bmOptions);
                    } finally {
                        // The stream is closed because it cannot be rewound, so a fresh one is
                        // opened for the real decode.
                        in.close(); // close the stream
                    }
                    
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    int targetW = 576;
                    int targetH = 576;

                    // Same scaling as convertBitmap; for example a 2304x1728 photo gives max(4, 3)
                    // = 4, decoding to 576x432.
                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    InputStream fresh = getContentResolver().openInputStream(chosenImageUri); // Get input stream of Uri
                    try {
                        convphoto  = BitmapFactory.decodeStream(fresh, null, bmOptions);
                    } finally {
                        fresh.close();
                    }
                    
                    // Builds the JPEG bytes and shows the thumbnail in the write dialog.
                    uploadImage();
                }
                catch(Exception e) {
                	
                	Toast.makeText(this, "Error: Could not capture the image", Toast.LENGTH_LONG).show();
                }
            }
        } else if(requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE) {
        	
            if(resultCode == Activity.RESULT_OK) {
            	
                //get the Uri for the picked image
                Uri chosenImageUri  = (Uri)data.getData();
                // The picker returns the chosen image's content address in the result intent.
                try {

                    InputStream in = getContentResolver().openInputStream(chosenImageUri); // Get input stream of Uri

                    // Decode image size only
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close(); // close the stream
                    
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    int targetW = 576;
                    int targetH = 576;

                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    InputStream fresh = getContentResolver().openInputStream(chosenImageUri); // Get input stream of Uri
                    try {
                        convphoto  = BitmapFactory.decodeStream(fresh, null, bmOptions);
                    } finally {
                        fresh.close();
                    }

                    uploadImage();
                }
                catch(Exception e) {
                	
                	Toast.makeText(this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
                }
            }
        } else if(requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
        	
            if(resultCode == Activity.RESULT_OK) {

                //get the Uri for the cropped image
            	Uri chosenImageUri  = (Uri)croppedImageUri;

            	// The crop action wrote to the file named in croppedImageUri.
            	try {

                    InputStream in = getContentResolver().openInputStream(chosenImageUri); // Get input stream of Uri

                    // Decode image size only
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close(); // close the stream
                    
                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    int targetW = 576;
                    int targetH = 576;

                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    InputStream fresh = getContentResolver().openInputStream(chosenImageUri); // Get input stream of Uri
                    try {
                        convphoto  = BitmapFactory.decodeStream(fresh, null, bmOptions);
                    } finally {
                        fresh.close();
                    }
                    
                    uploadImage();
                }
                catch(Exception e) {
                	
                	Toast.makeText(this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
                }
            }
        }
        
        // delete the file at capturedImageUri url and set capturedImageUri to null;
        try {
            
            // Runs after every result, success or not, so the temporary camera and crop files are
            // removed once read and their addresses cleared.
            if (capturedImageUri != null) {
            
                File imgFile = new File(capturedImageUri.getPath());
                imgFile.delete();
                capturedImageUri = null; // re initialize it to null
            }
            
            if (croppedImageUri != null) {

                File imgFile = new File(croppedImageUri.getPath());
                imgFile.delete();
                croppedImageUri = null; // re initialize it to null
            }
            
        } catch(Exception e) {
            
        }
    }
    
    /**
     * Compresses convphoto to JPEG at quality 70 as the image and a quarter-size copy as the
     * thumbnail, stores both byte arrays for PostMessageTask and shows the thumbnail in the write
     * dialog.
     */
    private void uploadImage() {

        int wRatio = 4;
        int hRatio = 4;
        // create thumbnail of the image
        Bitmap imgPhoto = convphoto;
        // Each side is divided by 4 with whole-number division; for example a 600x800 picture
        // gives a 150x200 thumbnail.
        Bitmap thPhoto = Bitmap.createScaledBitmap(convphoto,
                convphoto.getWidth()/wRatio, convphoto.getHeight()/hRatio, false);

        // save the compressed image data first
        //Convert bitmap to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The full image is sent at its decoded size and not scaled again here.
        imgPhoto.compress(Bitmap.CompressFormat.JPEG, 70 , baos);
        byte[] image = baos.toByteArray();          
        
        // save the compressed thumbnail data
        //Convert bitmap to byte array
        ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
        thPhoto.compress(Bitmap.CompressFormat.JPEG, 70 , thumbBaos);
        byte[] thumbnail = thumbBaos.toByteArray();   

        this.thumbnail = thumbnail;
        this.image = image;
        
        AsyncImageView img = (AsyncImageView) postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
        img.setImageBitmap(thPhoto);
        // PostMessageTask adds the image parts only when this tag is set.
        img.setTag("AsyncImageView");
        // Set again here because a recreated activity has lost the view tapped before the camera.
        imageView = img;
    }
    
    /**
     * Reports whether any installed activity handles the action with the default category, so a
     * camera option is offered only when something can take the picture.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        
        return list.size() > 0;
    }
    
    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){

        // Returns null when no file could be chosen, which callers treat as no place to save.
        File mediaFile = getOutputMediaFile(type);
        if (mediaFile == null) {
        	
            return null;
        }
        return Uri.fromFile(mediaFile);
    }

    /** Create a File for saving an image or video */
    @SuppressLint("SimpleDateFormat")
    private static File getOutputMediaFile(int type){
        	
        // Stays null when external storage is not mounted or the type is neither image nor video.
        File mediaFile = null;
        // Only use the external storage when it is mounted
        
    	String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // All captured and cropped files go to one folder at the top of external storage.
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Neeru's");

            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {

                return null;
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name carries a timestamp to the second, for example "IMG_" plus date and time
            // plus ".jpg".
            if (type == MEDIA_TYPE_IMAGE) {

                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"
                        + timeStamp + ".jpg");
            } else if (type == MEDIA_TYPE_VIDEO) {

                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"
                        + timeStamp + ".mp4");
            }
        }

        return mediaFile;
    }

    public void startCameraActivity(View v) {
    	
        // Starts the camera writing to a new file and records that file so onActivityResult can
        // read it.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
        // Without storage for the file the camera is not started and nothing is shown to the user.
        if (fileUri != null) {
        	
            capturedImageUri = fileUri; // set the image file name
            
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
            
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE); // Start the Intent
        } else {
        	
        	capturedImageUri = null;
        }
    }
    
    public void startPhotoPickerActivity(View v) {

        // Lets the user pick any image; the result arrives with
        // PICKER_IMAGE_ACTIVITY_REQUEST_CODE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICKER_IMAGE_ACTIVITY_REQUEST_CODE); // Start the Intent
    }
    
    /**
     * Asks the device's crop action for a square 256x256 crop of the captured photo, written to a
     * new file; if no file can be made or the crop cannot start, it deletes the captured file and
     * tells the user.
     */
    private void performCrop() {
        
        // take care of exceptions
        try {
            
            // call the standard crop action intent (the user device may not support it)
            Intent cropIntent = new Intent("com.android.camera.action.CROP"); 
            // indicate image type and Uri
            cropIntent.setDataAndType(capturedImageUri, "image/*");
            // set crop properties
            cropIntent.putExtra("crop", "true");
            // indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            // An aspect of 1 to 1 asks for a square crop.
            cropIntent.putExtra("aspectY", 1);
            // indicate output X and Y
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            
            // create a Uri pointing to a new image file in the app's storage directory
            Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
            // The crop result is read from this file in onActivityResult.
            if (fileUri != null) {
            	
            	croppedImageUri = fileUri; // set the image file name
                
            	cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
                
                // start the activity - we handle returning in onActivityResult
                startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
            } else {
            	
            	croppedImageUri	= null;
            	// Thrown on purpose so the no-file case goes through the same cleanup and message
            	// as a device without the crop action.
            	throw new Exception();
            }
        }
        // respond to users whose devices do not support the crop action
        catch(Exception anfe) {
            
            // delete the file at capturedImageUri url and set capturedImageUri to null;
            File imgFile = new File(capturedImageUri.getPath());
            // The captured file is deleted because no crop will return to remove it.
            imgFile.delete();
            capturedImageUri = null; // re initialize it to null
            
            // display an error message
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
    protected Dialog createChooseImageSourceDialog() {
    	
        // Row 0 opens the gallery and row 1 the camera, matching the order of these labels.
        final CharSequence[] items = {"Gallery", "Camera"};
        // Build an alert dialog here
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle("Select an image source");
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {

            	    removeDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
            	    
            	    // The dialog is removed first so it is not shown again when the activity
            	    // returns from the camera or gallery.
            	    if (item == 0) {

            	    	startPhotoPickerActivity(imageView);
            	    } else if (item == 1) {

            	    	startCameraActivity(imageView);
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
    
	protected Dialog createChooseGalleryImageDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Offered instead of the source choice when the device has no camera or no capture app.
		builder.setMessage("Choose Image From Gallery?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		             public void onClick(DialogInterface dialog, int id) {

		            	    removeDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		            	    startPhotoPickerActivity(imageView);
		             }
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {

		             public void onClick(DialogInterface dialog, int id) {

		                  dialog.cancel();
		             }
				});
		
		AlertDialog alert = builder.create();
		
		return alert;
	}
	
	protected Dialog createEnlargeImageDialog() {

		
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.enlarge_image,
                (ViewGroup) findViewById(R.id.enlarge_image_root_layout));
        
        AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.enlarged_image);
        // The URL is set when the dialog is built, which is why onClickThumbnail removes and
        // rebuilds it for each image.
        img.setUrl(enlargeImageUrl);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				// Removed so the next enlargement is built with its own URL.
				removeDialog(DIALOG_ENLARGE_IMAGE_ID);
			}
		});

		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}

    public void onClickWriteMsgThumbnail(View v) {
    	
    	// Receives the tapped thumbnail view, so uploadImage and the send check have it even
    	// before a picture is chosen.
    	imageView = (AsyncImageView) v;
        // The camera is offered only when the device has one and some app can take the capture.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
           && isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
        	
            showDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
        } else {
        	
        	showDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
        }
	}
	
	public void onClickThumbnail(View v) {

        enlargeImageUrl = null;
        
        // The tag holds the thread index set while building the sections.
        int tagId = (Integer) v.getTag();
        try {
            
            // The full image of a thread comes from its first message; if the lookup fails, no
            // dialog is shown.
            enlargeImageUrl = messages.getJSONArray(tagId).getJSONObject(0).optString("image_url");
            // Removing first makes showDialog rebuild the dialog with the new URL rather than
            // reuse the old image.
            removeDialog(DIALOG_ENLARGE_IMAGE_ID);
            showDialog(DIALOG_ENLARGE_IMAGE_ID);
        } catch (Exception e) {
            
        }
    }

	@Override
    protected void onNewIntent(Intent intent) {

        // Stores the new intent so later calls to getIntent return it instead of the one that
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }
    
    private void handleIntent(Intent intent) {
        
        // A view intent only has its data read, and a search intent is recognised but handled no
        // further.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            
            @SuppressWarnings("unused")
			Uri uri = intent.getData();
            
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            
        }
    }
}
