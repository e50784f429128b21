/*
 * Shows one merchant's page as four segments (details, offers, products or menu, and updates) that
 * all share a single ExpandableListView and swap its adapter when a segment is shown. Each segment
 * view starts a fetch: a get* method builds a URL-encoded query from populateBasicHTTPParams plus
 * the merchant id, shows a progress dialog and runs an AsyncTask. That task's doInBackground
 * parses the JSON into a LinkedHashMap of section items to rows, and its onPostExecute installs
 * the map as that segment's cached adapter. The parsed arrays stay in fields, so context-menu,
 * click and dialog handlers can map list positions back to the JSON they came from. Rating,
 * messaging, commenting, reporting, subscribing and sharing run through managed dialogs that post
 * JSON with separate tasks, and camera or gallery images pass through onActivityResult and
 * uploadImage into the message post.
 */
package com.talnotia.neerus.ui;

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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ImageGalleryItem;
import com.talnotia.neerus.widget.item.ListRowDoubleTextViewItem;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.ListRowSingleButtonItem;
import com.talnotia.neerus.widget.item.ListRowSingleButtonTextViewItem;
import com.talnotia.neerus.widget.item.ListRowSingleTextViewItem;
import com.talnotia.neerus.widget.item.MerchantPageHiddenSectionItem;
import com.talnotia.neerus.widget.item.MerchantPageInfoAddressItem;
import com.talnotia.neerus.widget.item.MerchantPageInfoDescriptionItem;
import com.talnotia.neerus.widget.item.MerchantPageProductItem;
import com.talnotia.neerus.widget.item.MerchantPageProductSectionItem;
import com.talnotia.neerus.widget.item.MerchantPagePromotionItem;
import com.talnotia.neerus.widget.item.MerchantPageUpdatesRowItem;
import com.talnotia.neerus.widget.item.MerchantPageUpdatesSectionItem;
import com.talnotia.neerus.widget.item.PageImageRowItem;
import com.talnotia.neerus.widget.item.ProductGridItem;
import com.talnotia.neerus.widget.item.PromotionGridItem;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.AsyncImageView;
import greendroid.widget.ExpandableItemAdapter;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionGrid;
import greendroid.widget.QuickActionWidget;
import greendroid.widget.SegmentedAdapter;
import greendroid.widget.SegmentedHost;
import greendroid.widget.item.Item;
import greendroid.widget.item.SeparatorItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fields below hold the parsed responses and the UI state shared by the tasks, click handlers
 * and dialog builders. The AsyncTask inner classes write info, promotions, products, updates and
 * myReview from background threads, and the handlers read them later on the UI thread.
 */
public class MerchantPageActivity extends UserExpandableListActivity {
	private final static String DEBUG_TAG = "MerchantPageActivity";
	
	/**
	 * Index of the segment now shown, 0 to 3. getView sets it, the action bar and grid-thumbnail
	 * handlers read it, and it is saved so a recreated activity reopens the same segment.
	 */
	private int mSegmentIndex = 0;
	/**
	 * Supplies the four segment titles and switches the list content when a segment is shown; it
	 * is created before the segmented host is attached at the end of onCreate.
	 */
	private MerchantSegmentedAdapter mAdapter;
	/**
	 * Sent as "id" for the details request and as "merchant_id" for offers, products and updates;
	 * it stays 0 when neither the intent nor the saved state carries one.
	 */
	private int merchantID = 0;
	/**
	 * Compared with "142" and "141" to choose labels, the subject list and whether product
	 * availability is shown. It is dereferenced without a null check, so the intent or the saved
	 * state has to supply it.
	 */
	private String categoryClass = null;
	/**
	 * The user's own review, fetched by GetMyReviewTask. When it is set, the rate dialog prefills
	 * its text and rating from it; onClickRate clears it before each request.
	 */
	private JSONObject myReview = null;
	/**
	 * True shows offers and products two per row using grid items; false shows one full row per
	 * entry. The list and grid action bar items toggle it, and each toggle refetches the current
	 * segment so the rows are rebuilt in the new layout.
	 */
	private boolean gridLayout = true;
	
	/**
	 * Views of the list, grid and e-store action bar items, found in onCreate. getView and
	 * onHandleActionBarItemClick change their visibility, so they must be set before either runs.
	 */
	View listActionBarItem = null;
	View gridActionBarItem = null;
	View estoreActionBarItem = null;
	/**
	 * Preset subject chosen in the options dialog. Null means the write dialog shows an editable
	 * subject field instead.
	 */
	private String writeMessageSubject = null;
	/**
	 * Root view of the most recently built message or comment dialog. uploadImage and
	 * PostMessageTask look up the thumbnail view inside it, so an image result only makes sense
	 * while such a dialog exists.
	 */
	private View postMessageLayout = null;
	/**
	 * JPEG bytes of the reduced thumbnail and full image, filled by uploadImage and cleared each
	 * time a write dialog is built.
	 */
	private byte[] thumbnail = null;
	private byte[] image = null;
	/**
	 * File the camera writes into, set before launching capture. onActivityResult reads it and
	 * then deletes the file and clears the field.
	 */
	private Uri capturedImageUri = null;
	/**
	 * Output file for the crop activity, set by performCrop and deleted in onActivityResult after
	 * being read.
	 */
	private Uri croppedImageUri = null;
	private Bitmap origPhoto = null;
	/**
	 * Downsampled bitmap decoded in onActivityResult and consumed by uploadImage.
	 */
	private Bitmap convphoto = null;
	/**
	 * URL read by createEnlargeImageDialog only when the dialog is built, which is why each setter
	 * removes the dialog before showing it again.
	 */
	private String enlargeImageUrl = null;
	
	/**
	 * One cached adapter per segment. It is shown at once on a revisit while a refetch runs, and
	 * is replaced when that fetch's task finishes.
	 */
	private ExpandableItemAdapter mPromotionsAdapter = null;
	private ExpandableItemAdapter mUpdatesAdapter = null;
	private ExpandableItemAdapter mProductsAdapter = null;
	private ExpandableItemAdapter mInfoAdapter = null;
	/**
	 * Placeholder shown on a segment's first visit until its first fetch completes.
	 */
	private ExpandableItemAdapter mEmptyAdapter = new ExpandableItemAdapter(this);
	
	/**
	 * App preferences holding login state, the social user id and token, the user's name and the
	 * current location; requests and gates read these.
	 */
	private AppPreferences.AppPrefs prefs = null;
	/**
	 * Parsed merchant details. Stays null until the first successful details load, or until it is
	 * restored from saved state.
	 */
	private JSONObject info = null;
	/**
	 * Data array of the last offers response. Offers sit in one hidden group, so a child position
	 * indexes this array directly.
	 */
	private JSONArray promotions = null;
	/**
	 * Data array of the last products response. Each entry is a section whose "products" array
	 * holds its rows, so a row is found as products[group].products[child].
	 */
	private JSONArray products = null;
	/**
	 * Data array of the last updates response. Each entry is one message chain whose last element
	 * is the opening message.
	 */
	private JSONArray updates = null;
	/**
	 * Null for a new message; otherwise the opening message of the chain being commented on, set
	 * by draftComment.
	 */
	private JSONObject msg = null;
	/**
	 * Layout of the open rate dialog. onClickCheckedTextView finds the five rating options in it,
	 * so it is only valid while that dialog exists.
	 */
	private View rateReviewLayout = null;	
	/**
	 * Ids passed to showDialog and removeDialog and matched in onCreateDialog.
	 */
	static final int DIALOG_REVIEW_ID = 6;
	static final int DIALOG_SUBSCRIBE_ID = 7;
	static final int DIALOG_SHARE_PRODUCT_ID = 8;
	static final int DIALOG_RATE_ID = 9;
	static final int DIALOG_WRITE_MSG_ID = 10;
	static final int DIALOG_WRITE_COMMENT_ID = 11;
	static final int DIALOG_REPORT_PROBLEM_ID = 12;
	static final int DIALOG_ENLARGE_IMAGE_ID = 13;
	static final int DIALOG_WRITE_MESSAGE_OPTIONS_ID = 14;
	static final int DIALOG_CHOOSE_IMAGE_SOURCE_ID = 15;
	static final int DIALOG_CHOOSE_GALLERY_IMAGE_ID = 16;	
	/**
	 * Rating picked in the rate dialog, from 1 for the worst option to 5 for the best; 0 means
	 * nothing is picked, and Submit then refuses to post.
	 */
	private int rating = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Uses the segmented control layout as the content under the action bar; its host gets the
		// adapter only at the end of this method.
		setActionBarContentView(R.layout.segmented_controls);
		SegmentedHost segmentedHost = (SegmentedHost) findViewById(R.id.segmented_host);
	
		mAdapter = new MerchantSegmentedAdapter();
		// Registered on the shared list so long presses on update headers and on product or offer
		// rows reach onCreateContextMenu.
		registerForContextMenu(getExpandableListView());
		
		// The items are added here, and their views are then found by id below so their visibility
		// can be toggled per segment.
		addActionBarItem(ActionBarItem.Type.EStore, R.id.action_bar_estore);
		addActionBarItem(ActionBarItem.Type.Grid, R.id.action_bar_grid);
		addActionBarItem(ActionBarItem.Type.List, R.id.action_bar_list);
		
		// After recreation the saved ids, segment and info are used instead of the intent, and
		// preferences are always initialised before being read.
		if (savedInstanceState != null) {
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();
			
			merchantID = savedInstanceState.getInt("merchantID", 0);
			categoryClass = savedInstanceState.getString("categoryClass");
			mSegmentIndex = savedInstanceState.getInt("mSegmentIndex", 0);
			// The camera file and info, which a restored write-message dialog needs.
			capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
			// A parse failure leaves info null, the same state as before the first load.
			String infoStr = savedInstanceState.getString("info");
			if (infoStr != null) {
				try { info = new JSONObject(infoStr); } catch (Exception e) {}
			}
		}
		else {
			// The shared AppPreferences instance is initialised with the application context only
			// when it has no preferences yet.
			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
			}
					
			Intent intent = getIntent();
			
			// Extras default to merchant 0 and segment 0 when absent; categoryClass has no default
			// and is null when missing.
			merchantID = intent.getIntExtra(
					"com.talnotia.neerus.ui.MerchantPageActivity.merchantID", 0);
			categoryClass = intent.getStringExtra(
					"com.talnotia.neerus.ui.MerchantPageActivity.categoryClass");
			mSegmentIndex = intent.getIntExtra(
					"com.talnotia.neerus.ui.MerchantPageActivity.segmentIndex", 0);
			
			handleIntent(getIntent());
		}
		
		// Scans the action bar children and keeps the views of the e-store, grid and list items by
		// matching item ids.
		ActionBar actionBar = this.getActionBar_2();
		for (int i = 0; i < actionBar.getChildCount(); i++) {
			ActionBarItem  actionBarItem = actionBar.getItem(i);
			if (actionBarItem != null && actionBarItem.getItemId() == R.id.action_bar_list) {
				listActionBarItem = actionBarItem.getItemView();
			}
			else if (actionBarItem != null && actionBarItem.getItemId() == R.id.action_bar_grid) {
				gridActionBarItem = actionBarItem.getItemView();
			}
			else if (actionBarItem != null && actionBarItem.getItemId() == R.id.action_bar_estore) {
				estoreActionBarItem = actionBarItem.getItemView();
			}
		}
		
		// Attached after the action bar views are found, because getView changes their visibility;
		// the saved or requested segment is selected.
		segmentedHost.setAdapter(mAdapter, mSegmentIndex);	
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// The ids, segment index, camera file URI and info are saved. The fetched JSON is still
		// reloaded when the segment view is built.
		outState.putInt("merchantID", merchantID);
		outState.putString("categoryClass", categoryClass);
		outState.putInt("mSegmentIndex", mSegmentIndex);
		outState.putParcelable("capturedImageUri", capturedImageUri);
		if (info != null) {
			outState.putString("info", info.toString());
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The packed position tells a group from a child, and the pressed view's id tells which
		// kind of row it is. Only update headers and product or offer rows get a menu; other rows
		// get none.
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
	    int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	    int vid = info.targetView.getId();
	    
	    if(type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
	    	if (vid == R.id.merchant_page_updates_section_root_relative_layout) {
	    		MenuInflater mInflater = this.getMenuInflater();
	    		mInflater.inflate(R.menu.merchant_page_updates_section_menu, menu);	    		
	    	}
	    } 
	    else if(type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
	    	if (vid == R.id.merchant_page_product_root_view_id) {
	    		MenuInflater mInflater = this.getMenuInflater();
	    		mInflater.inflate(R.menu.merchant_page_product_row_menu, menu);	
	    	}
	    	else if (vid == R.id.merchant_page_promotion_root_view_id) {
	    		MenuInflater mInflater = this.getMenuInflater();
	    		mInflater.inflate(R.menu.merchant_page_promotion_row_menu, menu);
	    	}
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {	
		boolean result;
		// The menu info carries the packed position that each handler unpacks into group and child
		// indexes for the matching JSON array.
		ExpandableListView.ExpandableListContextMenuInfo menuinfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
		case R.id.merchant_page_product_row_menu_share_product:
			result = shareProduct(menuinfo);
			break;
			
		case R.id.merchant_page_promotion_row_menu_share_promotion:
			result = sharePromotion(menuinfo);
			break;
			
		case R.id.merchant_page_promotion_row_menu_bookmark_promotion:
			result = bookmarkPromotion(menuinfo);
			break;
			
		case R.id.merchant_page_updates_section_menu_write_comment:
			result = draftComment(menuinfo);
			break;
			
		case R.id.merchant_page_updates_section_menu_share_update:
			result = shareUpdate(menuinfo);
			break;
		
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		
		return result;
	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		boolean handled = true;	
		switch (item.getItemId()) {
		case R.id.action_bar_list:
			// A layout switch refetches only offers (segment 1) or products (segment 2), since
			// only those build different rows per layout. In the other segments only the icons
			// change and the flag is used on the next fetch.
			gridLayout = false;
			listActionBarItem.setVisibility(View.GONE);
			gridActionBarItem.setVisibility(View.VISIBLE);
			
			if (mSegmentIndex == 1) {
				getMerchantPromotions(merchantID);
			}
			else if (mSegmentIndex == 2) {
				getMerchantProducts(merchantID);
			}
			
			break;		
		// The like and follow ids are accepted as handled but do nothing.
		case R.id.action_bar_like:
			break;
		case R.id.action_bar_grid:
			gridLayout = true;
			listActionBarItem.setVisibility(View.VISIBLE);
			gridActionBarItem.setVisibility(View.GONE);
			
			if (mSegmentIndex == 1) {
				getMerchantPromotions(merchantID);
			}
			else if (mSegmentIndex == 2) {
				getMerchantProducts(merchantID);
			}
			
			break;
		case R.id.action_bar_follow:
			break;
		case R.id.action_bar_estore:
			// The e-store item opens the merchant's url once info has loaded.
			if (info != null) openURL(info.optString("url"));
			break;			
		default:
			handled = super.onHandleActionBarItemClick(item, position);
			break;
		}
		return handled;
	}
	
	/**
	 * Created on the first onShowGrid call and reused afterwards.
	 */
	private QuickActionWidget mGrid;	// quick action grid	
	// quick action listener
	private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {
		@Override
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			// Each of the six actions only shows a toast with its position, 0 to 5 in the order
			// they are added below.
			Toast.makeText(MerchantPageActivity.this, "Item " + position + " clicked", Toast.LENGTH_SHORT).show();
		}
	};
	
	// prepare quick action grid with action and listener
	private void prepareQuickActionGrid() {
		// Builds the grid from six drawable and title pairs and attaches the shared listener.
		mGrid = new QuickActionGrid(this);

		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.thumbsup, R.string.action_thumbsup));
		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.facebook, R.string.action_facebook_post));
		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.twitter, R.string.action_twitter_post));
		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.email, R.string.action_email));
		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.sms, R.string.action_sms));
		mGrid.addQuickAction(new MyQuickAction(this, R.drawable.save, R.string.action_save));

		mGrid.setOnQuickActionClickListener(mActionListener);
	}
	
	public void onShowGrid(View v) {
		// Built lazily so the drawables load only when the grid is first requested.
		if (mGrid == null) prepareQuickActionGrid();
		mGrid.show(v);
	}
	
	/**
	 * Builds the details query from the basic parameters plus "id", URL-encoded as UTF-8, shows a
	 * progress dialog and starts the task; that task's onPostExecute dismisses the dialog.
	 */
	private void getMerchantDetails() {	
		String merchantURL;
		List<NameValuePair> params = populateBasicHTTPParams();			
		params.add(new BasicNameValuePair("id", Integer.toString(merchantID)));
			
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		merchantURL = AppConstant.baseURL + "/merchants/getMerchantInfo.json?" + paramStr;
		showProgressDialog(this, "Getting Business Details", "Please wait ...", true);
		new GetMerchantDetailsTask().execute(merchantURL);
	}	
	
	/**
	 * Fetches the merchant's details and builds a single hidden group. Its rows are the image and
	 * rating, an optional brief description, the address, contact buttons, an optional gallery,
	 * additional details, an about text and a report button.
	 */
	private class GetMerchantDetailsTask extends AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {
		
		@Override
	    protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {
			// An empty map signals failure: onPostExecute then leaves whatever adapter is showing.
			LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();
			
			try {		
				// Without a connected active network nothing is fetched, and a network error
				// dialog is posted to the UI thread.
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {	
					String buffer = NetworkHandler.getInstance().getData(MerchantPageActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);
					
					// A "FAIL" code, matched in any letter case, shows the server message and
					// leaves the map empty.
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(MerchantPageActivity.this, "Request Failed", resMsg, true);
					}
					else {
						// info is set here, or restored with the saved state, and stays null until
						// the first successful load. Share, rate, message, call and e-store
						// handlers all read it.
						info = response.getJSONObject("data");
						MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();		
						List<Item> secItems = new ArrayList<Item>();
						
						PageImageRowItem imgItem = new PageImageRowItem();
						// Missing counts and ratings fall back to 0, so a new merchant shows no
						// reviews and a zero rating.
						imgItem.noReviews = info.optInt("no_reviews", 0);
						imgItem.rating = (float) info.optDouble("rating", 0.0);
						// isNull is true for a missing key and for a JSON null, so the image URL
						// stays unset in both cases.
						if (info.isNull("thumbnail_url") == false) {
							imgItem.imageURL = info.getString("thumbnail_url");
						}
						secItems.add(imgItem);
						
						if (info.has("brief_info")) {
							MerchantPageInfoDescriptionItem desItem = new MerchantPageInfoDescriptionItem();
							desItem.description = info.optString("brief_info", "");
							secItems.add(desItem);
						}
						
						MerchantPageInfoAddressItem addrItem = new MerchantPageInfoAddressItem();
						addrItem.merchant = info.optString("name", "");
						// Each present part is appended in turn: the street ends with a newline
						// and every other part with a space. For street "S", city "C" and pin "P"
						// the text is "S\nC P ", with a trailing space.
						String address = "";
						address = info.has("street") ? (address + info.optString("street", "") + "\n") : address;
						address = info.has("area") ? (address + info.optString("area", "") + " ") : address;
						address = info.has("city") ? (address + info.optString("city", "") + " ") : address;
						address = info.has("state") ? (address + info.optString("state", "") + " ") : address;
						address = info.has("country") ? (address + info.optString("country", "") + " ") : address;
						address = info.has("pin") ? (address + info.optString("pin", "") + " ") : address;
						addrItem.address = address;
						secItems.add(addrItem);
						
						secItems.add(new SeparatorItem("Contact Information"));
						// The in-app message button is always added; the call, email and web
						// buttons follow only when info has phone, email or url. Each button's tag
						// id is what onClickButton switches on.
						ListRowSingleButtonTextViewItem msgItem = new ListRowSingleButtonTextViewItem();
						msgItem.ButtonTitle = "Msg";
						msgItem.text = "send in-app message";
						msgItem.drawableId = R.drawable.message_icon;
						msgItem.tagButton = R.id.onclik_action_contact_message;
						secItems.add(msgItem);
						
						if (info.has("phone")) {
							ListRowSingleButtonTextViewItem msgItem1 = new ListRowSingleButtonTextViewItem();
							msgItem1.ButtonTitle = "Call";
							msgItem1.text = info.optString("phone", "");
							msgItem1.drawableId = R.drawable.phone_icon;
							msgItem1.tagButton = R.id.onclik_action_contact_call;
							secItems.add(msgItem1);
						}
						
						if (info.has("email")) {
							ListRowSingleButtonTextViewItem msgItem1 = new ListRowSingleButtonTextViewItem();
							msgItem1.ButtonTitle = "Email";
							msgItem1.text = info.optString("email", "");
							msgItem1.drawableId = R.drawable.email_icon;
							msgItem1.tagButton = R.id.onclik_action_contact_email;
							secItems.add(msgItem1);
						}
						
						if (info.has("url")) {
							ListRowSingleButtonTextViewItem msgItem1 = new ListRowSingleButtonTextViewItem();
							msgItem1.ButtonTitle = "Web";
							msgItem1.text = info.optString("url", "");
							msgItem1.drawableId = R.drawable.internet_icon;
							msgItem1.tagButton = R.id.onclik_action_webpage;
							secItems.add(msgItem1);
						}
						
						// Only the first five gallery entries fill the five thumbnail slots.
						// Further entries are ignored, and a shorter gallery leaves the later
						// slots unset; onClickGalleryThumbnail1 to 5 open the full image at the
						// same index.
						if (info.isNull("Gallery") == false) {
							secItems.add(new SeparatorItem("Image Gallery"));
							ImageGalleryItem galleryItem = new ImageGalleryItem();	
							JSONArray galleryArray = info.getJSONArray("Gallery");
							for (int i = 0; i < galleryArray.length(); i++) {
								switch (i) {
								case 0:
									galleryItem.imageURL1 = galleryArray.getJSONObject(0).optString("thumbnail_url");
									break;
								case 1:
									galleryItem.imageURL2 = galleryArray.getJSONObject(1).optString("thumbnail_url");
									break;
								case 2:
									galleryItem.imageURL3 = galleryArray.getJSONObject(2).optString("thumbnail_url");
									break;
								case 3:
									galleryItem.imageURL4 = galleryArray.getJSONObject(3).optString("thumbnail_url");
									break;
								case 4:
									galleryItem.imageURL5 = galleryArray.getJSONObject(4).optString("thumbnail_url");
									break;
								}
							}
							secItems.add(galleryItem);
						}
						
						// The header is added once if any of the three fields exists, and each
						// field then adds its own row below it.
						if ( (info.has("opening_hrs")) || (info.has("parking_info")) ||
								(info.has("payment_info")) ) {
							secItems.add(new SeparatorItem("Additional Details"));
						}
						
						if (info.has("opening_hrs")) {
							ListRowDoubleTextViewItem timingItem = new ListRowDoubleTextViewItem();
							timingItem.textLeft = "Hours";
							timingItem.textRight = info.optString("opening_hrs", "");
							secItems.add(timingItem);								
						}
						
						if (info.has("parking_info")) {
							ListRowDoubleTextViewItem parkingItem = new ListRowDoubleTextViewItem();
							parkingItem.textLeft = "Parking";
							parkingItem.textRight = info.optString("parking_info", "");
							secItems.add(parkingItem);
						}
						
						if (info.has("payment_info")) {
							ListRowDoubleTextViewItem paymentItem = new ListRowDoubleTextViewItem();
							paymentItem.textLeft = "Payment";
							paymentItem.textRight = info.optString("payment_info", "");	
							secItems.add(paymentItem);
						}
						
						if (info.has("description")) {
							secItems.add(new SeparatorItem("About This Business"));
							ListRowSingleTextViewItem textItem = new ListRowSingleTextViewItem();								
							textItem.text = info.optString("description", "");
							secItems.add(textItem);
						}
						
						// The report row is always last; its tag routes the click to the login
						// check and the report dialog in onClickButton.
						secItems.add(new SeparatorItem("Report an Issue"));
						
						ListRowSingleButtonItem reportItem = new ListRowSingleButtonItem();
						reportItem.title = "Report Issue";
						reportItem.drawableId = R.drawable.red_flag;
						reportItem.tag = R.id.onclik_action_report_problem;
						secItems.add(reportItem);
						
						// The single hidden section becomes group 0, which onPostExecute expands.
						items.put(section, secItems);
					}													
				}
				else {
					showNetworkErrorDialogOnUIThread(MerchantPageActivity.this);
				}
			} 			   
		    catch(Exception e) {	
		    	// Parse or network errors, such as a missing "code" or "data", show a generic
		    	// failure. info may already be set if the error came while building rows, but the
		    	// map stays empty.
		    	showDialogOnUIThread(MerchantPageActivity.this, "Request Failed", "Could not load the business details.", true);
		    }		    
		    
		    return items;
		}
		
		@Override
		protected void onPostExecute(LinkedHashMap<Item, List<Item>> items) {
			// Runs on the UI thread, so the adapter swap and expansion happen here. reuseView is
			// turned off for the details adapter only.
			dismissProgressDialog();
			if (!items.isEmpty()) {
				mInfoAdapter = new ExpandableItemAdapter(MerchantPageActivity.this, items);
				mInfoAdapter.reuseView = false;
				setListAdapter(mInfoAdapter);	
				getExpandableListView().expandGroup(0);		
			}
		}		
	}
	
	/**
	 * Same query pattern as the details request, but keyed by "merchant_id".
	 */
	private void getMerchantPromotions(int merchantID) {
		String promotionsURL;
		List<NameValuePair> params = populateBasicHTTPParams();	
		params.add(new BasicNameValuePair("merchant_id", Integer.toString(merchantID)));
		
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		promotionsURL = AppConstant.baseURL + "/promotions/getPromotions.json?" + paramStr;
		showProgressDialog(this, "Getting Offers", "Please wait ...", true);
		new GetMerchantPromotionsTask().execute(promotionsURL);
	}

	private class GetMerchantPromotionsTask extends AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {
		
		@Override
		protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {
			LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();
		    
			try {			
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {	
					String buffer = NetworkHandler.getInstance().getData(MerchantPageActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);
					
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(MerchantPageActivity.this, "Request Failed", resMsg, true);
					}
					else {
						// Replaced before the rows are built, so context-menu and click handlers
						// index the latest response.
						promotions = response.getJSONArray("data");							       
				        MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();		
				        List<Item> secItems = new ArrayList<Item>();

				        // Two offers per grid row: i steps by 2, the left half comes from index i
				        // and the right half from i+1. With 5 offers the rows are (0,1), (2,3) and
				        // (4), and the last row has only a left half before the break ends the
				        // loop.
				        if (gridLayout) {
				        	int len = promotions.length();
					        for (int i = 0; i < len; i+=2) {
					        	JSONObject jObj = promotions.getJSONObject(i);
					        	
					        	PromotionGridItem gridItem = new PromotionGridItem();
					        	gridItem.promotionLeftTitle = jObj.optString("promotion_title", "");					        	
					        	gridItem.leftTag = jObj.optInt("id", 0);
					        	
					        	String validTillText = "Valid till ";
							    // valid_to is required: getString throws if it is missing, and the
							    // catch then discards the whole response because the section is
							    // only added at the end.
							    gridItem.promotionLeftValidity = validTillText + convertDateTime(jObj.getString("valid_to"), null);
					        	
								// The URL is set only when the field is non-null and non-empty, so
								// an empty string leaves imageLeftURL unset.
								if (jObj.isNull("thumbnail_url") == false) {
									String thurl = jObj.optString("thumbnail_url");
									if (thurl != null && ! thurl.equalsIgnoreCase("")) {
										gridItem.imageLeftURL = jObj.getString("thumbnail_url");
									}
								}
								
								if ((i+1) >= len) {
									secItems.add(gridItem);
									break;
								}
								
								jObj = promotions.getJSONObject(i+1);
								gridItem.promotionRightTitle = jObj.optString("promotion_title", "");								
								gridItem.rightTag = jObj.optInt("id", 0);
								
								validTillText = "Valid till ";
								gridItem.promotionRightValidity = validTillText + convertDateTime(jObj.getString("valid_to"), null);
								
								if (jObj.isNull("thumbnail_url") == false) {
					        		String thurl = jObj.optString("thumbnail_url");
					        		if (thurl != null && ! thurl.equalsIgnoreCase("")) {
					        			gridItem.imageRightURL = jObj.getString("thumbnail_url");
					        		}
								}								
								secItems.add(gridItem);									
								
					        }
				        }
				        else {				       							       
							// In list mode each offer gets its own row showing the title, both
							// dates, a member flag and an image.
							for (int i = 0; i < promotions.length(); i++) {
								JSONObject jObj = new JSONObject(promotions.getString(i));
								MerchantPagePromotionItem promItem = new MerchantPagePromotionItem();
						    	promItem.title = jObj.optString("promotion_title", "");
						    	promItem.valid_from = convertDateTime(jObj.getString("valid_from"), null);
						    	promItem.valid_to = convertDateTime(jObj.getString("valid_to"), null);
						    	
						    	// memberOnly is true only when recipient_type is "65"; a missing
						    	// field falls back to "66", which leaves it false.
						    	if (jObj.optString("recipient_type", "66").equalsIgnoreCase("65")) {
						    		promItem.memberOnly = true;
						    	}
						    	else {
						    		promItem.memberOnly = false;
						    	}
						    	
								if (jObj.isNull("thumbnail_url") == false) {
									String thurl = jObj.optString("thumbnail_url");
									if (thurl != null && ! thurl.equalsIgnoreCase("")) {
										promItem.imageURL = jObj.getString("thumbnail_url");
									}
								}
							    secItems.add(promItem);
							}
				        }
				        
				        // With an empty data array the hidden group holds just a "No offers found"
				        // row, so the list never appears blank after a successful request.
				        if (promotions.length() == 0) {
				        	ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				        	tv.text = "No offers found";
				        	secItems.add(tv);
				        }
							    
				        items.put(section, secItems);
					}							
				}
				else {
					showNetworkErrorDialogOnUIThread(MerchantPageActivity.this);
				}    
		    } catch (Exception e) {
			}    
		    
		    // Exceptions are swallowed by the empty catch; the map is then empty and onPostExecute
		    // keeps the previous adapter.
		    return items;
		}
		
		@Override
		protected void onPostExecute(LinkedHashMap<Item, List<Item>> items)	{
			// Installs the offers adapter and expands its single hidden group, but only when the
			// fetch produced one.
			dismissProgressDialog();	
			if (!items.isEmpty()) {
				mPromotionsAdapter = new ExpandableItemAdapter(MerchantPageActivity.this, items);
				setListAdapter(mPromotionsAdapter);
				getExpandableListView().expandGroup(0);	
			}
		}
	}	
	
	/**
	 * Same query pattern as offers; the progress title says "Menu" when categoryClass is "142" and
	 * "Products" otherwise.
	 */
	private void getMerchantProducts(int merchantID) {
		String productURL;
		List<NameValuePair> params = populateBasicHTTPParams();		
		params.add(new BasicNameValuePair("merchant_id", Integer.toString(merchantID)));
				
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		productURL = AppConstant.baseURL + "/products/getProducts.json?" + paramStr;
		if (categoryClass.equalsIgnoreCase("142")) {
			showProgressDialog(this, "Getting Menu", "Please wait ...", true);
		}
		else {
			showProgressDialog(this, "Getting Products", "Please wait ...", true);
		}
		new GetMerchantProductsTask().execute(productURL);
	}
	
	private class GetMerchantProductsTask extends AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {
		
		@Override
		protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {
			LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();
		    
			try {			
				
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {	
					String buffer = NetworkHandler.getInstance().getData(MerchantPageActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);	
					
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(MerchantPageActivity.this, "Request Failed", resMsg, true);
					}
					else {	
						// Stored before the rows are built so shareProduct and onChildClick index
						// the latest response.
						products = response.getJSONArray("data");							       
						
						// Each data entry becomes its own group, named by its "section" value,
						// with count set to the number of products in it. A missing "products"
						// array throws and ends parsing, keeping only the groups built before it.
						for (int i = 0; i < products.length(); i++) {
							JSONObject jObj = products.getJSONObject(i);
							
							MerchantPageProductSectionItem section = new MerchantPageProductSectionItem();
							section.sectionName = jObj.optString("section");
							
							List<Item> secItems = new ArrayList<Item>();
							JSONArray jArray = jObj.optJSONArray("products");	
							section.count = jArray.length();
							
							if (gridLayout) {
								int len = jArray.length();
						        // Products pair up two per grid row exactly as offers do; an odd
						        // count leaves the last row with only a left half.
						        for (int j = 0; j < len; j+=2) {
						        	JSONObject jobj = jArray.getJSONObject(j);
						        	
						        	ProductGridItem gridItem = new ProductGridItem();
						        	gridItem.productLeftTitle = jobj.optString("title");
						        	gridItem.leftTag = jobj.optInt("id", 0);
						        	
						        	// A price text is built only when minPrice or maxPrice is
						        	// non-null; a missing value counts as 0.0 and is skipped. For
						        	// minPrice 80, maxPrice 100 and mrp 120 the text is "Rs 80.00
						        	// - Rs 100.00 (33% off MRP)", since round((120-80)*100/120) =
						        	// 33.
						        	if (!jobj.isNull("minPrice") || !jobj.isNull("maxPrice")) {
						        		gridItem.productLeftPrice = "";
						        		Double minprice = jobj.optDouble("minPrice", 0.0);
						        		Double maxprice = jobj.optDouble("maxPrice", 0.0);
						        		Double mrp = jobj.optDouble("mrp", 0.0);
						        		// The pattern forces two decimals but no integer digit, so
						        		// 0.5 would print as ".50".
						        		DecimalFormat df = new DecimalFormat(".00");
						        		
						        		// currency code: "101" dollars, "102" rupees
						        		if (minprice > 0.0) {
						        			if ("102".equalsIgnoreCase("101")) {
						        				gridItem.productLeftPrice = "$" + df.format(minprice);
						        			}
						        			else if ("102".equalsIgnoreCase("102")) {
						        				gridItem.productLeftPrice = "Rs " + df.format(minprice);
						        			}
						        		}
						        		
						        		// The maximum follows a dash when a minimum was shown;
						        		// otherwise it stands alone as the only price.
						        		if (maxprice > 0.0) {
						        			if ("102".equalsIgnoreCase("101")) {
						        				gridItem.productLeftPrice += minprice > 0.0 ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice));
						        			}
						        			else if ("102".equalsIgnoreCase("102")) {
						        				gridItem.productLeftPrice += minprice > 0.0 ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice));
						        			}
						        		}
						        		
						        		// The discount uses the minimum price when present, else
						        		// the maximum. A result of 0 or below, as when the price
						        		// is at or above mrp, adds nothing.
						        		if (mrp > 0.0) {
						        			long discount = 0;
						        			if (minprice > 0.0) {
						        				discount = Math.round((mrp-minprice)*100/mrp);
						        			}
						        			else if (maxprice > 0.0) {
						        				discount = Math.round((mrp-maxprice)*100/mrp);
						        			}
						        			
						        			if (discount > 0) gridItem.productLeftPrice += " (" + discount + "% off MRP)";
						        		}
						        	}
						        	
						        	if (jobj.isNull("thumbnail_url") == false) {
						        		String thurl = jobj.optString("thumbnail_url");
						        		if (thurl != null && ! thurl.equalsIgnoreCase("")) {
						        			gridItem.imageLeftURL = jobj.getString("thumbnail_url");
						        		}
						        	}
						        	
									// With an odd count the last product fills only the left half
									// and the loop ends here.
									if ((j+1) >= len) {
										secItems.add(gridItem);
										break;
									}
									
									jobj = jArray.getJSONObject(j+1);
									gridItem.productRightTitle = jobj.optString("title");
									gridItem.rightTag = jobj.optInt("id", 0);
									
									// The right half uses the same price rules as the left,
									// applied to the entry at j+1.
									if (!jobj.isNull("minPrice") || !jobj.isNull("maxPrice")) {
										gridItem.productRightPrice = "";
										Double minprice = jobj.optDouble("minPrice", 0.0);
										Double maxprice = jobj.optDouble("maxPrice", 0.0);
										Double mrp = jobj.optDouble("mrp", 0.0);
										DecimalFormat df = new DecimalFormat(".00");
										
										if (minprice > 0.0) {
											if ("102".equalsIgnoreCase("101")) {
												gridItem.productRightPrice = "$" + df.format(minprice);
											}
											else if ("102".equalsIgnoreCase("102")) {
												gridItem.productRightPrice = "Rs " + df.format(minprice);
											}
										}
										
										if (maxprice > 0.0) {
											if ("102".equalsIgnoreCase("101")) {
												gridItem.productRightPrice += minprice > 0.0 ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice));
											}
											else if ("102".equalsIgnoreCase("102")) {
												gridItem.productRightPrice += minprice > 0.0 ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice));
											}
										}
										
										if (mrp > 0.0) {
											long discount = 0;
											if (minprice > 0.0) {
												discount = Math.round((mrp-minprice)*100/mrp);
											}
											else if (maxprice > 0.0) {
												discount = Math.round((mrp-maxprice)*100/mrp);
											}
											
											if (discount > 0) gridItem.productRightPrice += " (" + discount + "% off MRP)";
										}
									}
							        	
						        	if (jobj.isNull("thumbnail_url") == false) {
							        	String thurl = jobj.optString("thumbnail_url");
							        	if (thurl != null && ! thurl.equalsIgnoreCase("")) {
							        		gridItem.imageRightURL = jobj.getString("thumbnail_url");
							        	}
							        }
									secItems.add(gridItem);
						        }
							}
							else {
								// In list mode each product gets one row with its title, brand,
								// variants, optional availability, price and image.
								for (int j = 0; j < jArray.length(); j++) {
									JSONObject jobj = jArray.getJSONObject(j);
									MerchantPageProductItem productItem = new MerchantPageProductItem();
									productItem.productTitle = jobj.optString("title");									
									productItem.productBrand = jobj.optString("brand");
									productItem.productVariants = jobj.optString("variants");	
									
									// Availability is shown only when categoryClass is "141".
									// Status "70", "144" and "71" map to the available, limited
									// stock and out of stock strings, and any other value maps to
									// unknown.
									if (categoryClass.equalsIgnoreCase("141")) {
										String avlStr = jobj.optString("status", "");
				        				if (avlStr.equalsIgnoreCase("70")) {
				        					productItem.productAvailability = getResources().getString(R.string.available);
				        				}
				        				else if (avlStr.equalsIgnoreCase("144")) {
				        					productItem.productAvailability = getResources().getString(R.string.limited_stock);
				        				}
				        				else if (avlStr.equalsIgnoreCase("71")) {
				        					productItem.productAvailability = getResources().getString(R.string.out_of_stock);
				        				}
				        				else {
				        					productItem.productAvailability = getResources().getString(R.string.unknown);
				        				}
									}									
									
									// Same range and discount rules as the grid halves, written
									// into the row's single price text.
									if (!jobj.isNull("minPrice") || !jobj.isNull("maxPrice")) {
										productItem.productPrice = "";
										Double minprice = jobj.optDouble("minPrice", 0.0);
										Double maxprice = jobj.optDouble("maxPrice", 0.0);
										Double mrp = jobj.optDouble("mrp", 0.0);
										DecimalFormat df = new DecimalFormat(".00");
										
										if (minprice > 0.0) {
											if ("102".equalsIgnoreCase("101")) {
												productItem.productPrice = "$" + df.format(minprice);
											}
											else if ("102".equalsIgnoreCase("102")) {
												productItem.productPrice = "Rs " + df.format(minprice);
											}
										}
										
										if (maxprice > 0.0) {
											if ("102".equalsIgnoreCase("101")) {
												productItem.productPrice += minprice > 0.0 ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice));
											}
											else if ("102".equalsIgnoreCase("102")) {
												productItem.productPrice += minprice > 0.0 ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice));
											}
										}
										
										if (mrp > 0.0) {
											long discount = 0;
											if (minprice > 0.0) {
												discount = Math.round((mrp-minprice)*100/mrp);
											}
											else if (maxprice > 0.0) {
												discount = Math.round((mrp-maxprice)*100/mrp);
											}
											
											if (discount > 0) productItem.productPrice += " (" + discount + "% off MRP)"; 
										}
									}
			
						        	if (jobj.isNull("thumbnail_url") == false) {
							        	String thurl = jobj.optString("thumbnail_url");
							        	if (thurl != null && ! thurl.equalsIgnoreCase("")) {
							        		productItem.imageURL = jobj.getString("thumbnail_url");
							        	}
							        }
															        
									secItems.add(productItem);
								}
							}
						    items.put(section, secItems);	
						}
					}		
				}
				else {
					showNetworkErrorDialogOnUIThread(MerchantPageActivity.this);
				}
			} catch (Exception e) {
			} 
		    
		    // Any exception ends parsing silently; whatever groups were already put are returned.
		    return items;
		}
		
		@Override
		protected void onPostExecute(LinkedHashMap<Item, List<Item>> items)	{
			// An empty map, whether from no sections, a failure or an exception, is replaced by
			// one expanded hidden group with a placeholder row. Real product groups are left
			// collapsed, and unlike offers the adapter is replaced in both cases.
			dismissProgressDialog();
			
			// no products exist for this merchant
			if (items.isEmpty()) {
			        MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();		
			        List<Item> secItems = new ArrayList<Item>();
			        
			        ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
			        if (categoryClass.equalsIgnoreCase("142")) {
			        	tv.text = "No items found";
			        }
			        else {
			        	tv.text = "No products found";
			        }
			        
			        secItems.add(tv);
			        items.put(section, secItems);				        
			        
			        mProductsAdapter = new ExpandableItemAdapter(MerchantPageActivity.this, items);
					setListAdapter(mProductsAdapter);
					getExpandableListView().expandGroup(0);
			}
			// products exist
			else {
				mProductsAdapter = new ExpandableItemAdapter(MerchantPageActivity.this, items);	
				setListAdapter(mProductsAdapter);	
			}
		    	        
		}
	}
	
	/**
	 * Requests messages for this merchant with message_type "96" in the query.
	 */
	private void getMerchantUpdates(int merchantID) {
		String updatesURL;
		List<NameValuePair> params = populateBasicHTTPParams();
		params.add(new BasicNameValuePair("merchant_id", Integer.toString(merchantID)));
		params.add(new BasicNameValuePair("message_type", "96"));
				
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		updatesURL = AppConstant.baseURL + "/messages/getMessages.json?" + paramStr;
		showProgressDialog(this, "Getting Recent Updates", "Please wait ...", true);
		new GetMerchantUpdatesTask().execute(updatesURL);
	}
	
	private class GetMerchantUpdatesTask extends AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {
		
		@Override
		protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {
			LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();
		    
			try {
				
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {	
					String buffer = NetworkHandler.getInstance().getData(MerchantPageActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);	
					
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(MerchantPageActivity.this, "Request Failed", resMsg, true);
					}
					else {	
						// Stored before parsing so shareUpdate, draftComment and
						// onClickUpdateThumbnail index the same chains.
						updates = response.getJSONArray("data");							       
						
						for (int i = 0; i < updates.length(); i++) {
							JSONArray jArray = updates.getJSONArray(i);
							
							// first msg (mother) in the chain
							JSONObject firstMsg = jArray.getJSONObject(jArray.length()-1);	
							
							MerchantPageUpdatesSectionItem section = new MerchantPageUpdatesSectionItem();
							section.title = firstMsg.optString("subject");
							section.message = firstMsg.optString("message");
							section.postedAt = convertDateTime(firstMsg.optString("created"), "MDHM");
							// For a chain of 3 messages index 2 becomes the header and indexes 0
							// and 1 the child rows, so noComments is 2. An empty chain makes index
							// -1 throw and ends parsing with the groups built so far.
							section.noComments = jArray.length() - 1;
							
							// tag records the chain index only when the opening message has a
							// thumbnail; onClickUpdateThumbnail reads it back to find the full
							// image.
							if (firstMsg.optString("thumbnail_url").length() > 0) {
								section.imageURL = firstMsg.optString("thumbnail_url");
								section.tag = i;
							}
							
							List<Item> secItems = new ArrayList<Item>();
							
							// first msg is not included
							for (int j = 0; j < jArray.length()-1; j++) {
								JSONObject jobj =	jArray.getJSONObject(j);
								MerchantPageUpdatesRowItem item = new MerchantPageUpdatesRowItem();
								item.message = jobj.optString("message");
								item.postedAt = convertDateTime(jobj.optString("created"), "MDHM");
								item.postedBy = jobj.optString("user_name");
								secItems.add(item);
							}
							
							items.put(section, secItems);
						}
					}													
				}
				else {
					showNetworkErrorDialogOnUIThread(MerchantPageActivity.this);
				}
			} 			   
		    catch(Exception e) {	
		    }		    
		    
		    return items;
		}
		
		@Override
		protected void onPostExecute(LinkedHashMap<Item, List<Item>> items)	{
			dismissProgressDialog();
			
			// As with products, an empty result becomes one expanded hidden group with a
			// placeholder row, and real chains stay collapsed.
			if (items.isEmpty()) {
				MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();		
				List<Item> secItems = new ArrayList<Item>();
				
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No updates found";
				secItems.add(tv);
				items.put(section, secItems);
				
				mUpdatesAdapter = new ExpandableItemAdapter(MerchantPageActivity.this, items);
				setListAdapter(mUpdatesAdapter);	
				getExpandableListView().expandGroup(0);
			}
			else {				
				mUpdatesAdapter = new ExpandableItemAdapter(MerchantPageActivity.this, items);			
				setListAdapter(mUpdatesAdapter);
			}	        
		}
	}	

	// quick action grid item
    private static class MyQuickAction extends QuickAction {

    	/**
    	 * Loads the drawable from the context's resources and passes it with the title id to the
    	 * quick action.
    	 */
    	public MyQuickAction(Context ctx, int drawableId, int titleId) {
			super(ctx, buildDrawable(ctx, drawableId), titleId);
		}

		private static Drawable buildDrawable(Context ctx, int drawableId) {
			Drawable d = ctx.getResources().getDrawable(drawableId);
			return d;
		}

	}
    	
    // adapter for the segmented control views
	private class MerchantSegmentedAdapter extends SegmentedAdapter {
		/**
		 * When true, titles are looked up from the other end: with four segments position 0 reads
		 * title 3. getView does not read this flag.
		 */
		public boolean mReverse = false;

		@Override
		public int getCount() {
			// Fixed at four segments: details, offers, products or menu, and updates.
			return 4;
		}
		
		@Override
		public String getSegmentTitle(int position) {
			switch (mReverse ? getCount() - 1 - position : position) {
			case 0:
				return getString(R.string.segment_1);
			case 1:
				return getString(R.string.segment_2);
			case 2:		
				// The third title is the menu string when categoryClass is "142" and the products
				// string otherwise.
				if (categoryClass.equalsIgnoreCase("142")) {
					return getString(R.string.segment_3_menu);
				}
				else {
					return getString(R.string.segment_3_products);
				}
			case 3:
				return getString(R.string.segment_4);
			}
			return null;
		}

		@Override
		public View getView(int position, ViewGroup parent) {			
			// Each request for a segment's view shows that segment's cached adapter at once, or
			// the empty one on a first visit, and a fresh fetch replaces it when its task ends.
			// Every segment returns the same ExpandableListView, so only the adapter differs.
			if (position == 0) {
				mSegmentIndex = 0;
				// The details segment hides both layout icons and shows the e-store item, since it
				// has no grid layout.
				listActionBarItem.setVisibility(View.GONE);
				gridActionBarItem.setVisibility(View.GONE);
				estoreActionBarItem.setVisibility(View.VISIBLE);
				if (mInfoAdapter == null) {
					setListAdapter(mEmptyAdapter);						
					getMerchantDetails();
				}
				else {
					// The cached details are reinstalled and expanded, then refetched so a rating
					// just posted shows up.
					setListAdapter(mInfoAdapter);						
					getMerchantDetails();	
					getExpandableListView().expandGroup(0);
				}
			}
			else if (position == 1) {
				mSegmentIndex = 1;
				estoreActionBarItem.setVisibility(View.GONE);
				// Only the icon for the layout not in use is shown, so tapping it switches to that
				// layout.
				if (gridLayout) {
					listActionBarItem.setVisibility(View.VISIBLE);
					gridActionBarItem.setVisibility(View.GONE);
				}
				else {
					listActionBarItem.setVisibility(View.GONE);
					gridActionBarItem.setVisibility(View.VISIBLE);
				}
				
				if (mPromotionsAdapter == null) {
					setListAdapter(mEmptyAdapter);						
					getMerchantPromotions(merchantID);
				}
				else {
					setListAdapter(mPromotionsAdapter);						
					getMerchantPromotions(merchantID);	
					getExpandableListView().expandGroup(0);
				}
			}
			else if (position == 2) {
				mSegmentIndex = 2;
				estoreActionBarItem.setVisibility(View.GONE);
				if (gridLayout) {
					listActionBarItem.setVisibility(View.VISIBLE);
					gridActionBarItem.setVisibility(View.GONE);
				}
				else {
					listActionBarItem.setVisibility(View.GONE);
					gridActionBarItem.setVisibility(View.VISIBLE);
				}
				
				if (mProductsAdapter == null) {
					setListAdapter(mEmptyAdapter);						
					getMerchantProducts(merchantID);
				}
				else {
					// Product groups are not expanded on a revisit, matching how onPostExecute
					// leaves them.
					setListAdapter(mProductsAdapter);						
					getMerchantProducts(merchantID);	
				}				
			}
			else if (position == 3) {
				mSegmentIndex = 3;	
				estoreActionBarItem.setVisibility(View.GONE);
				listActionBarItem.setVisibility(View.GONE);
				gridActionBarItem.setVisibility(View.GONE);
				if (mUpdatesAdapter == null) {
					setListAdapter(mEmptyAdapter);						
					getMerchantUpdates(merchantID);
				}
				else {
					setListAdapter(mUpdatesAdapter);						
					getMerchantUpdates(merchantID);	
				}
			}
			
			// The same list view serves as every segment's page.
			return getExpandableListView();
		}
	}
	
	/**
	 * Uses the child index as the offer index because offers sit in one group. The shared offer
	 * gets an "address" of the merchant name plus its area, or its city when the area is empty:
	 * name "N", empty area and city "C" give "N C". A missing url or thumbnail_url falls back to
	 * the merchant's.
	 */
	private boolean sharePromotion(ExpandableListView.ExpandableListContextMenuInfo menuinfo) {
		int childPos = ExpandableListView.getPackedPositionChild(menuinfo.packedPosition);
		
		shareObj = promotions.optJSONObject(childPos);
		shareObjType = "promotion";
		
		try {
			shareObj.putOpt("address", info.optString("name") + " " + (info.optString("area").length() > 0 ? info.optString("area") : info.optString("city")) );			
			if (shareObj.optString("url").length() == 0 && info.optString("url").length() > 0) shareObj.putOpt("url", info.optString("url"));
			if (shareObj.optString("thumbnail_url").length() == 0 && info.optString("thumbnail_url").length() > 0) shareObj.putOpt("thumbnail_url", info.optString("thumbnail_url"));
			
			// Carries the merchant id, the offer id and item_type "42". A JSON error sets it to
			// null, and the share dialog still opens.
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", info.opt("id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "42");		
		}
		catch(Exception e) {
			postShareSendObj = null;
		}
		
		// share dialog
		showDialog(DIALOG_SHARE_ID);
		return true;
	}
	
	/**
	 * Asks for confirmation, then appends the offer to a JSON array kept as a string under
	 * "pref_key_bookmarked_promotions" in the default shared preferences.
	 */
	private boolean bookmarkPromotion(ExpandableListView.ExpandableListContextMenuInfo menuinfo) {
		AlertDialog.Builder builder;
		AlertDialog alert;
		final int childPos =  ExpandableListView.getPackedPositionChild(menuinfo.packedPosition);
		builder = new AlertDialog.Builder(this);
		builder.setMessage("Save offer ?")
			.setCancelable(false)
			.setPositiveButton("Save", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						JSONObject promotion = promotions.optJSONObject(childPos);
						SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(MerchantPageActivity.this);
						String str = sharedPrefs.getString("pref_key_bookmarked_promotions", null);
						JSONArray bookmarkedPromotions;
						if (str != null) bookmarkedPromotions = new JSONArray(str);
						else bookmarkedPromotions = new JSONArray();
						
						boolean alreadyExist = false;
						// An offer whose id already appears is not added again, and a failure
						// toast is shown instead.
						for (int i = 0; i < bookmarkedPromotions.length(); i++) {
							int bookmarkedId = bookmarkedPromotions.getJSONObject(i).getInt("id");
							int promotionId = promotion.getInt("id");
							
							if (bookmarkedId == promotionId) {
								alreadyExist = true;
								break;
							}
						}
						
						if (alreadyExist == false) {
							bookmarkedPromotions.put(promotion);
							SharedPreferences.Editor editor = sharedPrefs.edit();
							// commit writes the updated array synchronously before the success
							// toast.
							editor.putString("pref_key_bookmarked_promotions", bookmarkedPromotions.toString()).commit();
							Toast.makeText(MerchantPageActivity.this, "Success: offer saved", Toast.LENGTH_SHORT).show();	
						}
						else {
							Toast.makeText(MerchantPageActivity.this, "Fail: offer is already saved", Toast.LENGTH_SHORT).show();	
						}
					} catch (Exception e) {
					}
					// Any JSON failure is swallowed without a toast, and the dialog is dismissed
					// either way.
					dialog.dismiss();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			alert.show();
			
		return true;
	}	
	
	/**
	 * A product is found through both indexes as products[group].products[child]. It gets the same
	 * address, url and thumbnail fallbacks as an offer, with item_type "45".
	 */
	private boolean shareProduct(ExpandableListView.ExpandableListContextMenuInfo menuinfo) {
		int groupPos = ExpandableListView.getPackedPositionGroup(menuinfo.packedPosition);
		int childPos = ExpandableListView.getPackedPositionChild(menuinfo.packedPosition);
		
		shareObj = products.optJSONObject(groupPos).optJSONArray("products").optJSONObject(childPos);
		shareObjType = "product";
		
		try {
			shareObj.putOpt("address", info.optString("name") + " " + (info.optString("area").length() > 0 ? info.optString("area") : info.optString("city")) );
			if (shareObj.optString("url").length() == 0 && info.optString("url").length() > 0) shareObj.putOpt("url", info.optString("url"));
			if (shareObj.optString("thumbnail_url").length() == 0 && info.optString("thumbnail_url").length() > 0) shareObj.putOpt("thumbnail_url", info.optString("thumbnail_url"));
			
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", info.opt("id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "45");			
		}
		catch(Exception e) {
			postShareSendObj = null;
		}
		
		// share dialog
		showDialog(DIALOG_SHARE_ID);
		return true;
	}
	
	/**
	 * The opening message of the pressed chain is shared. It gets the merchant's name and id
	 * added, the same address and link fallbacks, and item_type "48".
	 */
	private boolean shareUpdate(ExpandableListView.ExpandableListContextMenuInfo menuinfo) {
		JSONArray jArray;
		int groupPos = ExpandableListView.getPackedPositionGroup(menuinfo.packedPosition);							
		jArray = updates.optJSONArray(groupPos);				
		
		// first msg (mother) in the chain
		shareObj = jArray.optJSONObject(jArray.length()-1);
		shareObjType = "update";
		
		try {
			shareObj.putOpt("name", info.opt("name"));
			shareObj.putOpt("merchant_id", info.opt("id"));
			shareObj.putOpt("address", info.optString("name") + " " + (info.optString("area").length() > 0 ? info.optString("area") : info.optString("city")) );
			if (shareObj.optString("url").length() == 0 && info.optString("url").length() > 0) shareObj.putOpt("url", info.optString("url"));
			if (shareObj.optString("thumbnail_url").length() == 0 && info.optString("thumbnail_url").length() > 0) shareObj.putOpt("thumbnail_url", info.optString("thumbnail_url"));
			
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", info.opt("id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "48");			
		}
		catch(Exception e) {
			postShareSendObj = null;
		}
		
		// share dialog
		showDialog(DIALOG_SHARE_ID);
		return true;
	}
	
	/**
	 * Here info is the menu info parameter, which hides the merchant field. A signed-out user gets
	 * the settings dialog and no comment dialog.
	 */
	private boolean draftComment(ExpandableListView.ExpandableListContextMenuInfo info) {
		if (prefs.loggedIn == false) {
			// go to settings dialog
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else {	
			// The opening message of the chain becomes msg, which createWriteCommentDialog reads
			// for its title and payload.
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);							
			JSONArray jArray = updates.optJSONArray(groupPos);				
			
			// first msg (mother) in the chain
			msg = jArray.optJSONObject(jArray.length()-1);
			showDialog(DIALOG_WRITE_COMMENT_ID);
		}
		
		return true;
	}
	
	/**
	 * Posts the user's social id and token with the merchant id to the subscribe endpoint; the
	 * subscribe dialog calls it with null. A signed-out user gets the settings dialog instead.
	 */
	private boolean addTofavorite(ExpandableListView.ExpandableListContextMenuInfo menuinfo) {
		if (prefs.loggedIn == false) {
			// go to settings dialog
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else {			
			try {
				JSONObject jObj = new JSONObject();
				
				jObj.putOpt("facebook_userid", prefs.facebookID);
				jObj.putOpt("facebook_token", prefs.facebookToken);
				jObj.putOpt("merchant_id", info.optString("id"));
				
				String urlStr;
				urlStr = AppConstant.baseURL + "/merchant_followers/subscribe.json" ;
				showProgressDialog(this, "", "Adding to favorite list ...", true);
				new SubscribeTask().execute(urlStr, jObj.toString());			
			}
			catch (Exception e) {				
			}
		}
		return true;
	}
	
	/**
	 * Managed dialogs are built once per id and reused by later showDialog calls until
	 * removeDialog drops them. That is why handlers needing fresh content remove a dialog before
	 * showing it or when closing it; an unlisted id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;		
        switch(id) {    	
        case DIALOG_GO_TO_SETTINGS_ID:	// go to settings
        	dialog = createGoToSettingsDialog();        	
        	break;
        case DIALOG_SHARE_ID:	// share
        	dialog = createShareDialog();
        	break;
        case DIALOG_SUBSCRIBE_ID:
        	dialog = createSubscribeMerchantDialog();
        	break;
        case DIALOG_REVIEW_ID:
        	dialog = createReviewCustomDialog();
        	break;
        case DIALOG_RATE_ID:
        	dialog = createRateReviewDialog();
        	break;
        case DIALOG_WRITE_MSG_ID:
        	dialog = createWriteMessageDialog();
        	break;
        case DIALOG_WRITE_COMMENT_ID:
        	dialog = createWriteCommentDialog();
        	break;
        case DIALOG_REPORT_PROBLEM_ID:
        	dialog = createReportProblemDialog();
        	break;
        case DIALOG_ENLARGE_IMAGE_ID:
        	dialog = createEnlargeImageDialog();
        	break;
        case DIALOG_WRITE_MESSAGE_OPTIONS_ID:
        	dialog = createWriteMessageOptionsDialog();
        	break;
        case DIALOG_CHOOSE_IMAGE_SOURCE_ID:
    		dialog = createChooseImageSourceDialog();
    		break;
        case DIALOG_CHOOSE_GALLERY_IMAGE_ID:
    		dialog = createChooseGalleryImageDialog();
    		break;
        }
            
        return dialog;
    }
	
	/**
	 * Makes the five rating options act as one choice: the clicked option is checked, its id sets
	 * a rating from 5 down to 1, and the other four are unchecked through rateReviewLayout. Any
	 * other view sets rating 0 and unchecks all five.
	 */
	public void onClickCheckedTextView(View v) {
		CheckedTextView ctv = (CheckedTextView)v;
		ctv.setChecked(true);
		
		int id = v.getId();
		
		switch (id) {
		case R.id.rating_awesome:
			this.rating = 5;
			break;
			
		case R.id.rating_good:
			this.rating = 4;
			break;
			
		case R.id.rating_average:
			this.rating = 3;
			break;
			
		case R.id.rating_poor:
			this.rating = 2;
			break;
			
		case R.id.rating_pathetic:
			this.rating = 1;
			break;
			
		default:
			this.rating = 0;
			break;
		}
		
		if (id != R.id.rating_awesome) {
			ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_awesome);
			ctv.setChecked(false);
		}
		
		if (id != R.id.rating_good) {
			ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_good);
			ctv.setChecked(false);
		}
		
		if (id != R.id.rating_average) {
			ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_average);
			ctv.setChecked(false);
		}
		
		if (id != R.id.rating_poor) {
			ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_poor);
			ctv.setChecked(false);
		}
		
		if (id != R.id.rating_pathetic) {
			ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_pathetic);
			ctv.setChecked(false);
		}
		
	}
	
	/**
	 * When categoryClass is "142" the shorter restaurantItems list, without "Return/Exchange", is
	 * offered. "Custom Subject" clears the preset so the write dialog shows an editable subject,
	 * and any other choice becomes the fixed subject.
	 */
	protected Dialog createWriteMessageOptionsDialog() {
		AlertDialog alert;
		CharSequence[] storeItems = {"Concerns", "Compliments",	"Return/Exchange",
						"Business Hours", "Custom Subject"};
		CharSequence[] restaurantItems = {"Concerns", "Compliments", "Business Hours",
				"Custom Subject"};
		
		final CharSequence[] items;
		if (categoryClass.equalsIgnoreCase("142")) {
			items = restaurantItems;
		}
		else {
			items = storeItems;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a Standard Subject or Write a Custom Subject ....");		
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	if (items[item].toString().equalsIgnoreCase("Custom Subject")) {
		    		writeMessageSubject = null;
		    	}
		    	else {
		    		writeMessageSubject = items[item].toString();
		    	}
		    	
		    	// Removed rather than dismissed so it is rebuilt with nothing checked next time,
		    	// and then the write dialog opens.
		    	removeDialog(DIALOG_WRITE_MESSAGE_OPTIONS_ID);
		    	showDialog(DIALOG_WRITE_MSG_ID);		    	
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});				
		
		alert = builder.create();
		return alert;
	}
	
	/**
	 * Builds the new-message form; sending needs info and prefs, and an image picked meanwhile is
	 * shown through postMessageLayout.
	 */
	protected Dialog createWriteMessageDialog() {		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.messages_write_msg, 
					(ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
		layout.setBackgroundResource(R.color.foreground1);
		
		postMessageLayout = layout;
		// Clearing the image state means a new dialog starts without an attachment;
		// PostMessageTask sends multipart only after uploadImage sets all three again.
		imageView = null;
		thumbnail = null;
		image = null;
		
		AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.messages_write_msg_thumbnail);
		
		// msg is cleared by onClickButton before a new message, so the picker is shown; a non-null
		// msg hides it.
		if (msg != null) {
			// hide the image picker
			img.setVisibility(View.GONE);
		}
		else {
			// reset to no image
			img.setVisibility(View.VISIBLE);
			img.setImageResource(R.drawable.noimage);			
		}	

    	TextView tv = (TextView) layout.findViewById(R.id.messages_write_msg_subject_tv);
		EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
		et.setHint("Subject (3-4 words only)");
		// A preset subject is also copied into the hidden EditText, because the Send handler
		// always reads the subject from that field.
		if (writeMessageSubject != null) {
			// do not allow the subject to be changed
			et.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText("Sub: " + writeMessageSubject);
			et.setText(writeMessageSubject);
		}
		else {
			et.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("Send a new message to: " + info.optString("name"));		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        removeDialog(DIALOG_WRITE_MSG_ID);
		    }
		});
		
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_message_et);
				String msgStr = et.getText().toString();
				
				et = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
				String subStr = et.getText().toString();
				// An empty subject discards the whole message: a toast is shown and the dialog
				// removed without posting.
				if (subStr.length() == 0) {
					Toast.makeText(MerchantPageActivity.this, "Subject should not be empty", Toast.LENGTH_SHORT).show();
					removeDialog(DIALOG_WRITE_MSG_ID);
				}
				else {
					try {		
						// The payload carries the subject, body, merchant id, the user's social
						// id, token and full name, sender_type "99" and message_type "94".
						JSONObject jObj = new JSONObject();
						jObj.putOpt("subject", subStr);
						jObj.putOpt("message", msgStr);
						jObj.putOpt("merchant_id", info.optString("id"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
						jObj.putOpt("sender_type", "99");
						jObj.putOpt("message_type", "94");
																										
						String urlStr;
						urlStr = AppConstant.baseURL + "/messages/addMessage.json" ;
						// PostMessageTask receives the URL and the JSON text as two strings and
						// decides there whether to attach images.
						new PostMessageTask().execute(urlStr, jObj.toString());				    			
					}
					catch (Exception e) {	
						Toast.makeText(MerchantPageActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
					
					// Removed after every send attempt so the next dialog is built with cleared
					// state.
					removeDialog(DIALOG_WRITE_MSG_ID);
				}
			}
		});
		AlertDialog alertDialog = builder.create(); 
		return alertDialog;
	}
	
	/**
	 * Same layout as the message dialog with the image and subject hidden; the merchant, subject
	 * and thread ids all come from msg.
	 */
	protected Dialog createWriteCommentDialog() {		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.messages_write_msg, 
					(ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
		layout.setBackgroundResource(R.color.foreground1);
		
		postMessageLayout = layout;
		imageView = null;
		thumbnail = null;
		image = null;
					
		// comments carry no image
		AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.messages_write_msg_thumbnail);		
		img.setVisibility(View.GONE);
		
		TextView tv = (TextView) layout.findViewById(R.id.messages_write_msg_subject_tv);
		EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
		et.setHint("Subject (3-4 words only)");
		et.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		// The title reads the merchant name from the message's nested "Merchant" object.
		builder.setTitle("Send Comment to: " + msg.optJSONObject("Merchant").optString("name"));		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        removeDialog(DIALOG_WRITE_COMMENT_ID);
		    }
		});
		
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_message_et);
				String msgStr = et.getText().toString();
				
				// An empty comment is dropped after a toast, and the dialog is removed.
				if (msgStr.length() == 0) {
					Toast.makeText(MerchantPageActivity.this, "Please write your comment.", Toast.LENGTH_LONG).show();
					removeDialog(DIALOG_WRITE_COMMENT_ID);
				}
				else {
					try {		
						JSONObject jObj = new JSONObject();
						jObj.putOpt("message", msgStr);
						jObj.putOpt("merchant_id", msg.optString("merchant_id"));
						jObj.putOpt("subjectID", msg.optString("subjectID"));
						jObj.putOpt("subject", msg.optString("subject"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
						jObj.putOpt("sender_type", "99");
						// orderby_user and any url, thumbnail_url or image_url of the opening
						// message are copied so the comment stays tied to its chain.
						jObj.putOpt("orderby_user", msg.optString("orderby_user"));						
						
						if (msg.optString("url").length() > 0) jObj.putOpt("url", msg.optString("url"));
						if (msg.optString("thumbnail_url").length() > 0) jObj.putOpt("thumbnail_url", msg.optString("thumbnail_url"));
						if (msg.optString("image_url").length() > 0) jObj.putOpt("image_url", msg.optString("image_url"));
						
						// "94" stays "94", and "96" or "97" become "97"; any other type sends no
						// message_type.
						String msgType = msg.optString("message_type");
						if (msgType.equalsIgnoreCase("94")) {
							jObj.putOpt("message_type", "94");
						}
						else if (msgType.equalsIgnoreCase("96") || 
								msgType.equalsIgnoreCase("97")) {
							jObj.putOpt("message_type", "97");
						}						
						
						String urlStr;
						urlStr = AppConstant.baseURL + "/messages/addMessage.json" ;
						new PostMessageTask().execute(urlStr, jObj.toString());				    			
					}
					catch (Exception e) {	
						Toast.makeText(MerchantPageActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
					}
					
					removeDialog(DIALOG_WRITE_COMMENT_ID);
				}
			}
		});
		AlertDialog alertDialog = builder.create(); 
		return alertDialog;
	}
	
	/**
	 * Builds the rating form with rating starting at 0. When myReview is set it supplies the
	 * rating and text and checks the matching option; a stored rating outside 1 to 5 checks
	 * nothing.
	 */
	protected Dialog createRateReviewDialog() {
	    
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.rating_micro_review, 
				(ViewGroup) findViewById(R.id.rating_micro_review_root_scroll_view));		
		this.rateReviewLayout = layout;		
		this.rating = 0;
		
		EditText et = (EditText) layout.findViewById(R.id.rating_microreview);
		et.setHint(getResources().getString(R.string.business_microreview_hint));
		
		if (this.myReview != null) {
			et.setText(this.myReview.optString("micro_review"));
			this.rating = this.myReview.optInt("rating");
			
			CheckedTextView ctv;					
			switch (this.rating) {
				case 5:
					ctv = (CheckedTextView)layout.findViewById(R.id.rating_awesome);						
					ctv.setChecked(true);
					break;
				case 4:
					ctv = (CheckedTextView)layout.findViewById(R.id.rating_good);						
					ctv.setChecked(true);
					break;						
				case 3:
					ctv = (CheckedTextView)layout.findViewById(R.id.rating_average);						
					ctv.setChecked(true);
					break;
				case 2:
					ctv = (CheckedTextView)layout.findViewById(R.id.rating_poor);						
					ctv.setChecked(true);
					break;
				case 1:
					ctv = (CheckedTextView)layout.findViewById(R.id.rating_pathetic);						
					ctv.setChecked(true);
					break;
			}	
		}		

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
		builder.setTitle("Rate Your Experience With This Business");
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		
		builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Submit posts only with a chosen rating, using item_type "44" and the merchant id
				// as itemID; the micro review text may be empty.
				if (rating != 0) {
					try {
						JSONObject jObj = new JSONObject();
													
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("itemID", info.optString("id"));
						jObj.putOpt("item_type", "44");
						jObj.putOpt("rating", rating);
						
						EditText et = (EditText) layout.findViewById(R.id.rating_microreview);
						String microreview = et.getText().toString();
						jObj.putOpt("micro_review", microreview);
						
						String urlStr;
						urlStr = AppConstant.baseURL + "/reviews/postReview.json" ;
						showProgressDialog(MerchantPageActivity.this, "Posting Rating", "Please wait ...", true);
						new PostReviewTask().execute(urlStr, jObj.toString());			
				   	}
					catch (Exception e) {				
					}
				}
				else {
					Toast.makeText(MerchantPageActivity.this, 
				    		"A rating must be selected.", Toast.LENGTH_SHORT).show();
				}
               
				// Rating and layout are reset and the dialog removed whether or not it posted, so
				// the next open rebuilds from myReview.
				rating = 0;
				rateReviewLayout = null;
				removeDialog(DIALOG_RATE_ID);			
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}	
	
	/**
	 * One-tap rating with no text: list index 0 to 4 maps to rating 5 down to 1, and the post
	 * starts as soon as an item is tapped.
	 */
	protected Dialog createRateDialog() {
		AlertDialog alert;
		final CharSequence[] items = {"Awesome", "Good", "Average",	"Poor", "Pathetic"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rate your experience with this merchant ...");		
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        dialog.dismiss();
		        int rating = 0;
		        switch (item) {
		            case 0:
		        	    rating = 5;
		        	    break;
		            case 1:
			        	rating = 4;
			        	break;
			        case 2:
				        rating = 3;
				        break;
			        case 3:
				        rating = 2;
				        break;
			        case 4:
				        rating = 1;
				        break;
		        }		        
					
		        try {
					JSONObject jObj = new JSONObject();
												
					jObj.putOpt("facebook_userid", prefs.facebookID);
					jObj.putOpt("facebook_token", prefs.facebookToken);
					jObj.putOpt("itemID", info.optString("id"));
					jObj.putOpt("item_type", "44");
					jObj.putOpt("rating", rating);
					
					String urlStr;
					urlStr = AppConstant.baseURL + "/reviews/postReview.json" ;
					showProgressDialog(MerchantPageActivity.this, "", "Posting rating ...", true);
					new PostReviewTask().execute(urlStr, jObj.toString());			
			   	}
				catch (Exception e) {				
				}
			}
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});		
		
		alert = builder.create();		
		return alert;
	}
	
	/**
	 * Confirmation before subscribing; the dialog cannot be dismissed by pressing outside, and Add
	 * calls addTofavorite.
	 */
	protected Dialog createSubscribeMerchantDialog() {
		AlertDialog alert;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add to Favorites")		       
		       .setMessage("Adding to favorites enables notifications from this business.")
		       .setCancelable(false)
		       .setPositiveButton("Add to Favorites", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.dismiss();
		        	   addTofavorite(null);
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		alert = builder.create();		
		return alert;
	}
	
	protected Dialog createReviewCustomDialog() {	    
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.rate_review_page, 
				(ViewGroup) findViewById(R.id.rate_review_page_linear_layout));		

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
		builder.setTitle("Draft a micro review !");	
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		
		builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
               dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * The first option posts status "134" at once. The second opens a text prompt and posts status
	 * "125" with the typed text as status_msg. Both send the merchant id as "merchant_id" and "id"
	 * to the flag endpoint.
	 */
	protected Dialog createReportProblemDialog() {
		AlertDialog alert;
		final CharSequence[] items = {"Out of business ", "Incorrect information"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Report an Issue With This Business ...");		
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Removed first so the choice list is rebuilt unchecked next time.
		    	removeDialog(DIALOG_REPORT_PROBLEM_ID);
		    			    	
		        if (item == 0) {
		        	try {
		        		JSONObject jObj = new JSONObject();
						
						jObj.putOpt("merchant_id", info.optString("id"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("id", info.opt("id"));
						jObj.putOpt("status", "134");
						
						String urlStr;
						urlStr = AppConstant.baseURL + "/merchants/flagMerchant.json" ;
						new ReportProblemTask().execute(urlStr, jObj.toString());
		        	}
		        	catch (Exception e) {				
					}		        	
		        }
		        else if (item == 1) {
		        	// This prompt is not a managed dialog; it is built and shown anew each time
		        	// and reads the merchant from info when Report is pressed.
		        	AlertDialog.Builder builder = new AlertDialog.Builder(MerchantPageActivity.this);
		        	builder.setTitle("Briefly describe what is wrong with this business ...");
		        	LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					final View layout = inflater.inflate(R.layout.auto_complete_text_view, (ViewGroup) findViewById(R.id.autocomplete_textview_linear_layout));
					builder.setView(layout);
					
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int id) {
					        dialog.cancel();
					    }
					});
					
					builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							AutoCompleteTextView tv = (AutoCompleteTextView) layout.findViewById(R.id.autocomplete_textview);
	        				String msg = tv.getText().toString();
	        				
	        				try {
								JSONObject jObj = new JSONObject();
													
								jObj.putOpt("merchant_id", info.optString("id"));
								jObj.putOpt("facebook_userid", prefs.facebookID);
								jObj.putOpt("facebook_token", prefs.facebookToken);
								jObj.putOpt("id", info.opt("id"));
								jObj.putOpt("status", "125");
								jObj.putOpt("status_msg", msg);
								
								String urlStr;
								urlStr = AppConstant.baseURL + "/merchants/flagMerchant.json" ;
								new ReportProblemTask().execute(urlStr, jObj.toString());
						   	}
							catch (Exception e) {				
							}
						}
					});
		        	
		        	AlertDialog alert = builder.create();
		        	alert.show();
		        }     
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});		
		
		alert = builder.create();		
		return alert;
	}	
	
	/**
	 * Downsamples a bitmap by encoding it to PNG bytes, reading the size with a bounds-only
	 * decode, then decoding again with the same 576-pixel sample rule that onActivityResult uses.
	 */
	private Bitmap convertBitmap(Bitmap photo) {
		int targetW = 576;
		int targetH = 576; 
		
	    // Get the dimensions of the bitmap
	    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);
	    int photoW = bmOptions.outWidth;
	    int photoH = bmOptions.outHeight;
	    
	    // Determine how much to scale down the image
	    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
	    
	    // Decode the image file into a Bitmap sized to fill the view
	    bmOptions.inJustDecodeBounds = false;
	    // Integer division gives the sample size: a 2592x1944 source gives max(4, 3) = 4 and
	    // decodes to about 648x486. Sources under 1152 pixels on both sides give 0 or 1, which the
	    // decoder treats as no scaling, and a non-power of two such as 3 is rounded down to 2.
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;
	    
	    Bitmap scaled = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);	    
		
		return scaled;
	}
	
	/**
	 * Each of the three image sources is handled the same way: a bounds-only decode, a sample size
	 * toward 576 pixels, a second decode from a new stream, then uploadImage.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                try {
					// The camera writes into the file given as EXTRA_OUTPUT, so the URI saved
					// before launching is read rather than the result intent.
					Uri chosenImageUri = capturedImageUri;
				    
				    // Get the dimensions of the bitmap
				    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				    bmOptions.inJustDecodeBounds = true;
				    InputStream in;
					in = getContentResolver().openInputStream(chosenImageUri);				
				    // A bounds-only decode fills just outWidth and outHeight but consumes the
				    // stream, so it is reopened for the real decode.
				    BitmapFactory.decodeStream(in, null, bmOptions);
				    in.close();
				    int photoW = bmOptions.outWidth;
				    int photoH = bmOptions.outHeight;
				    
				    int targetW = 576;
					int targetH = 576;

				    // Determine how much to scale down the image
				    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
				    
				    // Decode the image file into a Bitmap sized to fill the view
				    bmOptions.inJustDecodeBounds = false;
				    bmOptions.inSampleSize = scaleFactor;
				    bmOptions.inPurgeable = true;
				    				    
				    in = getContentResolver().openInputStream(chosenImageUri);
				    convphoto = BitmapFactory.decodeStream(in, null, bmOptions);
				    in.close();
				    uploadImage();
				} catch (Exception e) {		
					Toast.makeText(MerchantPageActivity.this, "Error: Could not capture the image", Toast.LENGTH_LONG).show();
				}							
            }				
        } else if (requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE) {
        	if (resultCode == RESULT_OK) {
        		// The gallery returns the chosen content URI in the result intent's data.
        		Uri chosenImageUri = data.getData();
        		try {					
				    InputStream in = getContentResolver().openInputStream(chosenImageUri);
				    
				    // Get the dimensions of the bitmap
				    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				    bmOptions.inJustDecodeBounds = true;
				    BitmapFactory.decodeStream(in, null, bmOptions);
				    in.close();
				    int photoW = bmOptions.outWidth;
				    int photoH = bmOptions.outHeight;
				    
				    int targetW = 576;
					int targetH = 576;

				    // Determine how much to scale down the image
				    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
				    
				    // Decode the image file into a Bitmap sized to fill the view
				    bmOptions.inJustDecodeBounds = false;
				    bmOptions.inSampleSize = scaleFactor;
				    bmOptions.inPurgeable = true;
				    				    
				    in = getContentResolver().openInputStream(chosenImageUri);
				    convphoto = BitmapFactory.decodeStream(in, null, bmOptions);
				    in.close();
				    uploadImage();
				} catch (Exception e) {	
					Toast.makeText(MerchantPageActivity.this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
				}	
            }				
        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
       	    if (resultCode == RESULT_OK) {
       	    	try {					
   				    // The crop output was written to the file named when the crop was requested.
   				    Uri chosenImageUri = croppedImageUri;
   				    InputStream in = getContentResolver().openInputStream(chosenImageUri);
   				    
   				    // Get the dimensions of the bitmap
   				    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
   				    bmOptions.inJustDecodeBounds = true;
   				    BitmapFactory.decodeStream(in, null, bmOptions);
   				    in.close();
   				    int photoW = bmOptions.outWidth;
   				    int photoH = bmOptions.outHeight;
   				    
   				    int targetW = 576;
   					int targetH = 576;

   				    // Determine how much to scale down the image
   				    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
   				    
   				    // Decode the image file into a Bitmap sized to fill the view
   				    bmOptions.inJustDecodeBounds = false;
   				    bmOptions.inSampleSize = scaleFactor;
   				    bmOptions.inPurgeable = true;
   				    				    
   				    in = getContentResolver().openInputStream(chosenImageUri);
   				    convphoto = BitmapFactory.decodeStream(in, null, bmOptions);
   				    in.close();
   				    uploadImage();
   				} catch (Exception e) {	
   					Toast.makeText(MerchantPageActivity.this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
   				}	
            }
        }        
        
        // Runs for every request and result code, including cancels: the temp camera and crop
        // files are deleted and their URIs cleared. uploadImage has already copied the pixels into
        // byte arrays by then.
        try {
			if (capturedImageUri != null) {
				File imgFile = new File(capturedImageUri.getPath());
				imgFile.delete();
				capturedImageUri = null;
			}
			
			if (croppedImageUri != null) {
				File imgFile = new File(croppedImageUri.getPath());
				imgFile.delete();
				croppedImageUri = null;
			}
		} catch (Exception e) {}
    }	
	
	/**
	 * Encodes convphoto as the full image and a quarter-size thumbnail, both JPEG at quality 70,
	 * and shows the thumbnail in the open message dialog.
	 */
	private void uploadImage() {
		int wRatio = 4;
		int hRatio = 4;
		Bitmap imgPhoto;
		Bitmap thPhoto;
		
		imgPhoto = convphoto;
		
		// Width and height are each divided by 4 with integer division: a 648x486 photo gives a
		// 162x121 thumbnail.
		thPhoto = Bitmap.createScaledBitmap(convphoto, convphoto.getWidth()
										/wRatio, convphoto.getHeight()/hRatio, false);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imgPhoto.compress(Bitmap.CompressFormat.JPEG, 70, baos); 
		image = baos.toByteArray();
		
		ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
		thPhoto.compress(Bitmap.CompressFormat.JPEG, 70, thumbBaos);
		thumbnail = thumbBaos.toByteArray();
		
		AsyncImageView img = (AsyncImageView)postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
		img.setImageBitmap(thPhoto);
		// set the tag for validation when uploading
        img.setTag("AsyncImageView");
        // imageView being non-null is one of the three conditions PostMessageTask checks before
        // sending multipart.
        imageView = img;
	}	
	
	/**
	 * True when at least one installed activity handles the bare action in the default category;
	 * it decides whether the camera is offered.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
	            PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
	/**
	 * Null from getOutputMediaFile passes through, which callers treat as no place to save.
	 */
	private static Uri getOutputMediaFileUri(int type){
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
		 
	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type){
		// Returns null when external storage is not mounted, the app folder cannot be created, or
		// the type is neither image nor video.
		String state;
	    state = Environment.getExternalStorageState();
	    
		File mediaStorageDir = null;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Neeru's");
	    
			// Create the storage directory if it does not exist
			if (! mediaStorageDir.exists() ) {
				if (! mediaStorageDir.mkdirs()) {
					return null;
				}	        
			}
		}
		else {
			return null;
		}			

        // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());	    
	    File mediaFile = null;
	    // Names are IMG_ or VID_ plus a yyyyMMdd_HHmmss timestamp, so two calls in the same second
	    // yield the same path.
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }

		return mediaFile;
	}
	/**
	 * Request codes matched in onActivityResult for camera, gallery and crop results.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
	/**
	 * Thumbnail view of the current message dialog, set when it is tapped or an image is loaded,
	 * and cleared when a write dialog is built.
	 */
	private AsyncImageView imageView;
	/**
	 * Type selectors for getOutputMediaFile.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	
	/**
	 * Creates the output file first; with none available the camera is not launched and
	 * capturedImageUri is cleared. The URI is kept so onActivityResult, or a recreated activity
	 * through saved state, can read the photo.
	 */
	public void startCameraActivity(View v) {		
	    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
	    // create a file to save the image
		if (fileUri != null) {	// has found a suitable image location
		    capturedImageUri = fileUri;
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
	        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		else {
			capturedImageUri = null;
		}					
	}
	
	/**
	 * Opens any content picker for images; the chosen URI comes back in onActivityResult.
	 */
	public void startPhotoPickerActivity(View v) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	    photoPickerIntent.setType("image/*");
	    startActivityForResult(photoPickerIntent, PICKER_IMAGE_ACTIVITY_REQUEST_CODE);			
	}
	
	/**
	 * Requests a 1:1 crop of the captured photo at 256x256 into a new file. If no file can be made
	 * or no crop activity starts, the captured file is deleted and a toast is shown.
	 */
	private void performCrop() {
		// take user to crop screen		
		try {			
			// call the standard crop action intent 
			Intent cropIntent = new Intent ("com.android.camera.action.CROP");									
			// indicate image type and Uri
			cropIntent.setDataAndType(capturedImageUri, "image/*");
			// set crop properties
			cropIntent.putExtra("crop", "true");
			// indicate aspect ratio 1:1
			cropIntent.putExtra("aspectX", 1);
			cropIntent.putExtra("aspectY", 1);
			// indicate output X and Y
			cropIntent.putExtra("outputX", 256);
			cropIntent.putExtra("outputY", 256);		
					
			// Throwing here sends a missing output file down the same cleanup path as a missing
			// crop activity.
			Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		    // create a file to save the image
			if (fileUri != null) {
			    croppedImageUri = fileUri;			    
			}
			else {	// has not found a suitable image location
				croppedImageUri = null;
				throw new Exception();
			}
					
			cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);
			// start the activity - we handle returning in onActivityResult
        	startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);  
		} 
		catch (Exception anfe) {
			
			File imgFile = new File(capturedImageUri.getPath());
			imgFile.delete();
			capturedImageUri = null;
			
			// display an error message
	    	String errorMessage = "Whoops - your device doesn't support the crop action!";
	    	Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
	    	toast.show();
		}
	}
	
	/**
	 * Offers gallery and camera; the dialog is removed before the chosen activity starts so it is
	 * rebuilt unchecked next time.
	 */
	protected Dialog createChooseImageSourceDialog() {
		AlertDialog alert;
		final CharSequence[] items = {"Gallery", "Camera"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an image source");
		
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	removeDialog(MerchantPageActivity.DIALOG_CHOOSE_IMAGE_SOURCE_ID);
		        if (item == 0) { // gallery selected
		        	startPhotoPickerActivity(imageView);
			    }
		        else if (item == 1) { // camera selected
		        	startCameraActivity(imageView);
		        }
		    }
		});
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});		
		
		alert = builder.create();		
		return alert;
	}
	
	/**
	 * Shown when the camera is unavailable; Yes removes the dialog and opens the gallery picker.
	 */
	protected Dialog createChooseGalleryImageDialog() {
		AlertDialog alert;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Choose Image From Gallery?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   removeDialog(MerchantPageActivity.DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		        	   startPhotoPickerActivity(imageView);		        	        	   
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		alert = builder.create();		
		return alert;
	}
	
	/**
	 * Reads enlargeImageUrl only while building the dialog, so callers remove the cached dialog
	 * first to load a new image.
	 */
	protected Dialog createEnlargeImageDialog() {	    
	    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.enlarge_image, 
				(ViewGroup) findViewById(R.id.enlarge_image_root_layout));
		AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.enlarged_image);
		img.setUrl(enlargeImageUrl);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        removeDialog(DIALOG_ENLARGE_IMAGE_ID);
		    }
		});
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * Offers camera or gallery only when the device reports a camera and an activity handles image
	 * capture; otherwise it only asks whether to pick from the gallery.
	 */
	public void onClickWriteMsgThumbnail(View v) {
		imageView = (AsyncImageView)v;	
		
		if ( (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) && 
				(isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) ) {
			showDialog(MerchantPageActivity.DIALOG_CHOOSE_IMAGE_SOURCE_ID);
		}
		else {
			showDialog(MerchantPageActivity.DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		}
	}	
	
	/**
	 * Opens the reviews screen for this merchant, with item type "44" and the merchant's name as
	 * the title.
	 */
	public void onClickReviews(View v) {
		Intent intent = new Intent(getApplicationContext(), ReviewsActivity.class);
		
		intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", info.optString("name"));
		intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.itemID", info.optInt("id"));
		intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.itemType", "44");
		startActivity(intent);
	}
	
	/**
	 * A signed-out user gets the settings dialog instead.
	 */
	public void onClickWriteReview(View v) {
		if (prefs.loggedIn == false) {
			// go to settings dialog
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else {			
			showDialog(DIALOG_REVIEW_ID);
		}
	}
	public void onClickDetailDescription(View v) {
		Toast.makeText(MerchantPageActivity.this, "Detailed description", Toast.LENGTH_SHORT).show();
	}
	public void onClickLike(View v) {
		Toast.makeText(MerchantPageActivity.this, "Like", Toast.LENGTH_SHORT).show();
	}
	/**
	 * When the merchant has reviews, the user's own review is fetched first and GetMyReviewTask
	 * opens the rate dialog afterwards. With no_reviews at 0 the dialog opens at once with an
	 * empty form.
	 */
	public void onClickRate(View v) {
		if (prefs.loggedIn == false) {
			// go to settings dialog
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else {
			// Cleared first so a review from an earlier request does not prefill the form.
			myReview = null;
			if (info.optInt("no_reviews") > 0) {
				List<NameValuePair> params = populateBasicHTTPParams();					
				params.add(new BasicNameValuePair("itemID", Integer.toString(info.optInt("id"))));
				params.add(new BasicNameValuePair("item_type", "44"));
				params.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
				params.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
					
				String paramStr = URLEncodedUtils.format(params, "UTF-8");
								
				String urlStr = AppConstant.baseURL + "/reviews/getMyReview.json?" + paramStr;							
				showProgressDialog(this, "", "Getting my own review ...", true);
				new GetMyReviewTask().execute(urlStr);
			}
			else {
				showDialog(DIALOG_RATE_ID);
			}			
		}
	}
	
	/**
	 * The view's tag is the chain index stored in section.tag, and the opening message's image_url
	 * is enlarged.
	 */
	public void onClickUpdateThumbnail(View v) {	
		enlargeImageUrl = null;
		
        int tagId = (Integer)v.getTag();
        JSONArray jArray =	updates.optJSONArray(tagId);
        
        // load first msg (mother) image in the chain
		JSONObject firstMsg = jArray.optJSONObject(jArray.length()-1);
		enlargeImageUrl = firstMsg.optString("image_url");
		removeDialog(DIALOG_ENLARGE_IMAGE_ID);
		showDialog(DIALOG_ENLARGE_IMAGE_ID);
	}
	/**
	 * Nothing opens when info has no image_url.
	 */
	public void onClickThumbnail(View v) {	
		if (info.has("image_url")) {
			enlargeImageUrl = info.optString("image_url");
			removeDialog(DIALOG_ENLARGE_IMAGE_ID);
			showDialog(DIALOG_ENLARGE_IMAGE_ID);
		}
	}
	
	/**
	 * Grid halves carry the entry id as their tag (leftTag or rightTag), so the id comes from the
	 * view rather than a list position; mSegmentIndex decides between the offer and product pages.
	 */
	public void onClickGridThumbnail(View v) {		
		if (mSegmentIndex == 1) {
			int promId = (Integer)v.getTag();
			Intent intent = new Intent(getApplicationContext(), PromotionPageActivity.class);
			
			intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Offer Details");			
			intent.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", promId);
			intent.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.goToBusiness", false);
			startActivity(intent);
		}
		else if (mSegmentIndex == 2) {
			int prodId = (Integer)v.getTag();
			Intent intent = new Intent(getApplicationContext(), ProductPageActivity.class);
			        	
			if (categoryClass.equalsIgnoreCase("142")) {
				intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Item Details");
			}
			else {
				intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Product Details");
			}
			
			intent.putExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", prodId);
			startActivity(intent);
		}
	}
	
	/**
	 * no is the gallery index, 0 to 4, matching the five thumbnail slots filled in
	 * GetMerchantDetailsTask.
	 */
	public void onClickGalleryThumbnail(View v, int no) {		
		enlargeImageUrl = info.optJSONArray("Gallery").optJSONObject(no).optString("image_url");
		removeDialog(DIALOG_ENLARGE_IMAGE_ID);
		showDialog(DIALOG_ENLARGE_IMAGE_ID);		
	}
	
	/**
	 * Each numbered handler passes its slot's zero-based index.
	 */
	public void onClickGalleryThumbnail1(View v) {
		onClickGalleryThumbnail(v, 0);
	}	
	
	public void onClickGalleryThumbnail2(View v) {
		onClickGalleryThumbnail(v, 1);
	}	
	
	public void onClickGalleryThumbnail3(View v) {
		onClickGalleryThumbnail(v, 2);
	}	
	
	public void onClickGalleryThumbnail4(View v) {
		onClickGalleryThumbnail(v, 3);
	}	
	
	public void onClickGalleryThumbnail5(View v) {
		onClickGalleryThumbnail(v, 4);
	}	
	
	public void onClickSubscribe(View v) {
		if (prefs.loggedIn == false) {
			// go to settings dialog
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else {
			showDialog(DIALOG_SUBSCRIBE_ID);
		}
	}	
	
	/**
	 * Shares the merchant itself with item_type "44"; its id serves as both merchant_id and
	 * itemID.
	 */
	public void onClickShare(View v) {
		shareObj = info;
		shareObjType = "merchant";
		
		try {
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", shareObj.opt("id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "44");
		}
		catch(Exception e) {
			postShareSendObj = null;
		}
		
		// share dialog
		showDialog(DIALOG_SHARE_ID);
	}	
	
	public void onClickMember(View v) {
		Toast.makeText(MerchantPageActivity.this, "Member", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Builds a geo URI with zoom 10: latitude 12.5 and longitude 77.5 give "geo:12.5,77.5?z=10",
	 * and missing coordinates appear as NaN.
	 */
	public void onClickMap(View v) {
		String uri = "geo:"+info.optDouble("latitude")+","+info.optDouble("longitude")+"?z=10";
    	openMapView(uri);
	}
	/**
	 * The start point is the current location stored in prefs and the destination the merchant's
	 * coordinates.
	 */
	public void onClickDirection(View v) {
		String url = 
		"http://maps.google.com/maps?saddr=" + prefs.currLatitude + "," + prefs.currLongitude + "&daddr=" + info.optDouble("latitude")+","+info.optDouble("longitude");
		
    	openDirectionView(url);		
	}
	public void onClickNearbyMerchants(View v) {
		Toast.makeText(MerchantPageActivity.this, "Nearby merchants", Toast.LENGTH_SHORT).show();
	}
	
	public void onClickRow(View v) {
	}
	
	/**
	 * Buttons routed here carry an Integer action id as their tag, set on the detail rows in
	 * GetMerchantDetailsTask.
	 */
	public void onClickButton(View v) {
		Button btn = (Button)v;
		int tag = (Integer)btn.getTag();
		
		switch (tag) {
		case R.id.onclik_action_report_problem:			
			if (prefs.loggedIn == false) {
				// go to settings dialog
				showDialog(DIALOG_GO_TO_SETTINGS_ID);
			}
			else {					
				showDialog(DIALOG_REPORT_PROBLEM_ID);				
			}
			break;
		case R.id.onclik_action_contact_call:
			makeCall(info.optString("phone", ""));
			break;
		// msg is cleared so the write dialog treats this as a new message and shows the image
		// picker.
		case R.id.onclik_action_contact_message:
			if (prefs.loggedIn == false) {
				// go to settings dialog
				showDialog(DIALOG_GO_TO_SETTINGS_ID);					
			}
			else {
				msg = null;
				showDialog(DIALOG_WRITE_MESSAGE_OPTIONS_ID);
			}
			break;
		case R.id.onclik_action_contact_email:
			sendEmail(info.optString("email", ""), "", "");
			break;
		case R.id.onclik_action_more_offers:
			Toast.makeText(MerchantPageActivity.this, "More offers from merchant", Toast.LENGTH_SHORT).show();
			break;
		case R.id.onclik_action_contact:
			Toast.makeText(MerchantPageActivity.this, "Contact merchant", Toast.LENGTH_SHORT).show();
			break;
		case R.id.onclik_action_facebook_post:
			Toast.makeText(MerchantPageActivity.this, "Post on facebook wall", Toast.LENGTH_SHORT).show();	
			break;
		case R.id.onclik_action_tweet:
			Toast.makeText(MerchantPageActivity.this, "Tweet this information", Toast.LENGTH_SHORT).show();
			break;
		case R.id.onclik_action_share_message:
			Toast.makeText(MerchantPageActivity.this, "SMS this information", Toast.LENGTH_SHORT).show();
			break;	
		case R.id.onclik_action_webpage:
			openURL(info.optString("url"));
			break;
		default:
			Toast.makeText(MerchantPageActivity.this, "No valid button pressed", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	/**
	 * Product rows map to products[group].products[child], and offer rows use the child index
	 * alone since offers share one group. Returning false leaves the default child-click handling
	 * in place.
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		int vid = v.getId();
		Intent intent;
		
		if (vid == R.id.merchant_page_product_root_view_id) {
			JSONObject product = products.optJSONObject(groupPosition).optJSONArray(
										"products").optJSONObject(childPosition);
		
			intent = new Intent(getApplicationContext(), ProductPageActivity.class);
	        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Product Details");
	        intent.putExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", 
	        						product.optInt("id", 0));
	        startActivity(intent);
		}
		else if (vid == R.id.merchant_page_promotion_root_view_id) {
			JSONObject promotion = promotions.optJSONObject(childPosition);
			
			intent = new Intent(getApplicationContext(), PromotionPageActivity.class);
	        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Offer Details");
	        intent.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", 
	        						promotion.optInt("id", 0));
	        intent.putExtra("com.talnotia.neerus.ui.PromotionPageActivity.goToBusiness", false);
	        startActivity(intent);
		}        
		
		return false;
	}
	
	/**
	 * setIntent makes later getIntent calls return this intent before handleIntent looks at it.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			intent.getData();
		} 
		else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {			
		}
	}	
	
	/**
	 * Stores the user's review in myReview when the request succeeds; any failure leaves it null,
	 * as onClickRate set it.
	 */
	private class GetMyReviewTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {	
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {	
					String buffer = NetworkHandler.getInstance().getData(MerchantPageActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);
					
					if (response.getString("code").equalsIgnoreCase("FAIL")) {
						String resMsg = response.getString("message");
						showDialogOnUIThread(MerchantPageActivity.this, "Request Failed", resMsg, true);
					}
					else {
						// Written from the background thread and read when onPostExecute shows the
						// rate dialog.
						myReview = response.getJSONObject("data");
					}									
				}
				else {
					showNetworkErrorDialogOnUIThread(MerchantPageActivity.this);
				}
		    } catch (Exception e) {
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String status)	{
			dismissProgressDialog();			
			// This runs whether or not the review was found, so the rate dialog always follows the
			// request. A rate dialog kept from an earlier cancel is dropped, so the form shows
			// myReview.
			removeDialog(MerchantPageActivity.DIALOG_RATE_ID);
			showDialog(MerchantPageActivity.DIALOG_RATE_ID);			
		}
	}
	
	/**
	 * Returns "code - message" from the server, a network-unavailable text or the exception
	 * message, for onPostExecute to show.
	 */
	private class PostReviewTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {
			String s;
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {							
					JSONObject info = new JSONObject(urls[1]);							
					String buffer = NetworkHandler.getInstance().postData(MerchantPageActivity.this, urls[0], info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					JSONObject jObj = new JSONObject(buffer);					
					s = jObj.getString("code") + " - " + jObj.getString("message");					
				}
				else {
					s = "Error: Network Unavailable";
				}
		    } catch (Exception e) {
		    	s = e.getLocalizedMessage();
			}		
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String status)	{
			showResponseDialog(MerchantPageActivity.this, "", status, true);
			// Details are reloaded so the rating and review count reflect the new post.
			getMerchantDetails();			
		}
	}
	
	
	/**
	 * Posts a report and returns the same "code - message" text as the other post tasks.
	 */
	private class ReportProblemTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {
			String s;
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {											
					JSONObject jObj = new JSONObject(urls[1]);
					// The progress dialog is posted to the UI thread only after the network check
					// passes.
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							showProgressDialog(MerchantPageActivity.this, "Reporting Issue", "Please wait ...", true);							
						}
					});					
					
					String buffer = NetworkHandler.getInstance().postData(MerchantPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					JSONObject response = new JSONObject(buffer);			
					s = response.getString("code") + " - " + response.getString("message");
				}
				else {
					s = "Error: Network Unavailable";
				}
		    } catch (Exception e) {
		    	s = e.getLocalizedMessage();
			}		
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String status)	{
			dismissProgressDialog();			
			showResponseDialog(MerchantPageActivity.this, "", status, true);			
		}
	}	
	
	/**
	 * Posts a message or comment either as JSON alone or as a multipart form with images, showing
	 * a progress dialog meanwhile.
	 */
	private class PostMessageTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {
			String s;
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {							
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showProgressDialog(MerchantPageActivity.this, "Posting message", "Please wait ...", true);							
						}
					});
					// Multipart is used only when uploadImage has set the thumbnail view and both
					// byte arrays since the dialog was built.
					if (imageView != null && thumbnail != null && 
							image != null) {
						// pass both json and the image as a multipart form
						JSONObject jObj = new JSONObject(urls[1]);
						
						MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				        // Each JSON key becomes a UTF-8 text part with its string value, so the
				        // form carries the same fields as the JSON body.
				        Iterator iterator = jObj.keys();
				        while (iterator.hasNext()) {
				             String key = (String) iterator.next();	             
				             multipartEntity.addPart(key, new StringBody(jObj.getString(key), Charset.forName("UTF-8")));	
				        }
				        
						AsyncImageView img = (AsyncImageView) postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
						// The image parts are added only when the tag set in uploadImage is
						// present on the dialog's thumbnail view.
						if (img.getTag() != null) {
							multipartEntity.addPart("thumbnail", new ByteArrayBody(thumbnail, "image/jpeg", "thumbnail.jpeg"));
							multipartEntity.addPart("image", new ByteArrayBody(image, "image/jpeg", "image.jpeg"));
						}
				        
						String buffer = NetworkHandler.getInstance().postData(MerchantPageActivity.this, urls[0], multipartEntity, NetworkHandler.DataType.DATA_TYPE_MULTI_PART_FORM);
				        JSONObject response = new JSONObject(buffer);			
						s = response.getString("code") + " - " + response.getString("message");
					}
					else {
						// pass only json
						JSONObject jObj = new JSONObject(urls[1]);
																						
						// Without an image the JSON is posted as is.
						String buffer = NetworkHandler.getInstance().postData(MerchantPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
						JSONObject response = new JSONObject(buffer);			
						s = response.getString("code") + " - " + response.getString("message");
					}
				}
				else {
					s = "Error: Network Unavailable";
				}
		    } catch (Exception e) {
		    	s = e.getLocalizedMessage();
			}		
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String status)	{
			dismissProgressDialog();			
			showResponseDialog(MerchantPageActivity.this, "", status, true);			
		}
	}

	/**
	 * Posts the subscribe request and returns the server's "code - message", a network-unavailable
	 * text or the exception message.
	 */
	private class SubscribeTask extends AsyncTask<String, Void, String> {
		@Override
	    protected String doInBackground(String... urls) {
			String s;
			try {
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {							
					JSONObject info = new JSONObject(urls[1]);							
					String buffer = NetworkHandler.getInstance().postData(MerchantPageActivity.this, urls[0], info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
					JSONObject jObj = new JSONObject(buffer);					
					s = jObj.getString("code") + " - " + jObj.getString("message");					
				}
				else {
					s = "Error: Network Unavailable";
				}
		    } catch (Exception e) {
		    	s = e.getLocalizedMessage();
			}		
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String result)	{
			// The result text is shown in a response dialog.
			showResponseDialog(MerchantPageActivity.this, "", result, true);			
		}
	}
}
