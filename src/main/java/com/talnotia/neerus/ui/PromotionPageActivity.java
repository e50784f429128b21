/*
 * Shows one promotion (offer) and the actions a user can take on it. onCreate reads the promotion
 * id from the intent or from saved state, and GetPromotionDetailTask then fetches the details JSON
 * in the background and turns it into list rows. Almost every click handler and dialog builder
 * then reads the two shared fields promotionDetails and merchantDetails, so they depend on that
 * fetch having succeeded. The rating, report, subscribe and message dialogs each post a JSON body
 * through their own AsyncTask. A photo for a custom message travels from the thumbnail tap to the
 * source chooser, then to the camera or picker, then to onActivityResult for downsampling, then to
 * uploadImage for JPEG bytes, and finally to PostMessageTask, which sends it as a multipart form.
 */
package com.talnotia.neerus.ui;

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
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import com.talnotia.neerus.util.AppUtil;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowSingleButtonTextViewItem;
import com.talnotia.neerus.widget.item.ListRowSingleTextViewItem;
import com.talnotia.neerus.widget.item.PageImageItem;
import com.talnotia.neerus.widget.item.PromotionPageAddressItem;
import com.talnotia.neerus.widget.item.PromotionPageDescriptionItem;
import com.talnotia.neerus.widget.item.ReviewRateShareItem;
import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.widget.ActionBar;
import greendroid.widget.ActionBarItem;
import greendroid.widget.AsyncImageView;
import greendroid.widget.ItemAdapter;
import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;
import greendroid.widget.item.Item;
import greendroid.widget.item.SeparatorItem;
import greendroid.widget.itemview.ItemView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance fields below carry state from one callback or dialog to the next, because each of
 * these steps runs as a separate callback.
 */
@SuppressWarnings("deprecation")
public class PromotionPageActivity extends UserListActivity {
	/**
	 * Every DIALOG_ id in this class is a case label in onCreateDialog, next to the inherited
	 * DIALOG_GO_TO_SETTINGS_ID and DIALOG_SHARE_ID, so each value must differ from the others; a
	 * repeated value does not compile.
	 */
	static final int DIALOG_REPORT_PROBLEM_ID = 12;
	
	private static final String DEBUG_TAG = "PromotionPageActivity";
    static final int DIALOG_REVIEW_ID = 6;
    static final int DIALOG_BOOKMARK_ID = 7;
    static final int DIALOG_CONTACT_ID = 8;
    static final int DIALOG_SUBSCRIBE_ID = 9;
    static final int DIALOG_RATE_ID = 10;
    static final int DIALOG_WRITE_MSG_ID = 11;
    static final int DIALOG_ENLARGE_IMAGE_ID = 13;
    static final int DIALOG_CHOOSE_IMAGE_SOURCE_ID = 14;
    static final int DIALOG_CHOOSE_GALLERY_IMAGE_ID = 15;
	
	// activity request codes
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * These request codes tell onActivityResult which started activity is returning. Any new code
	 * must differ from these three, or its result would go down the wrong decode branch.
	 */
	private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
	
	// Media types that can be captured
    private static final int MEDIA_TYPE_IMAGE = 1;
    /**
     * These types pick the file-name branch in getOutputMediaFile: 1 gives an IMG_…jpg name and 2
     * gives a VID_…mp4 name. Any other value makes that method return null.
     */
    private static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Holds the thumbnail view of the write-message dialog once it is tapped, or once uploadImage
	 * has filled it. createWriteMessageDialog sets it back to null, and PostMessageTask reads null
	 * as "no photo chosen".
	 */
	private AsyncImageView imageView;
	/**
	 * A quick-action bar with SMS and email entries. The share action-bar item opens it, anchored
	 * to that item's view.
	 */
	private QuickActionWidget mBar;
	
	/**
	 * The "data" object from the details response. It stays null until the first successful fetch
	 * and is replaced on every reload. onClickShare also writes extra keys into this same object.
	 */
	private JSONObject promotionDetails = null;
	/**
	 * The nested "Merchant" object of the details. It is also written to the saved instance state
	 * as a string, so dialogs rebuilt after recreation can read the merchant id and name.
	 */
	private JSONObject merchantDetails = null;
	private ItemAdapter mAdapter = null;
	/**
	 * Stays 0 when neither the intent extra nor the saved state supplies an id; the details
	 * request is then sent with id=0.
	 */
	private int promotionID = 0;
	private AppPreferences.AppPrefs prefs = null;
	/**
	 * The user's own review of this promotion. onClickRate clears it, GetMyReviewTask fills it,
	 * and createRateReviewDialog uses it to prefill the form.
	 */
	private JSONObject myReview = null;
	/**
	 * The view of the e-store action-bar item. onCreate looks it up by id, and
	 * GetPromotionDetailTask shows it only when the offer has a non-empty url.
	 */
	private View estoreActionBarItem = null;
	/**
	 * The root view of the most recently built write-message dialog. uploadImage and
	 * PostMessageTask both look up the thumbnail view inside it.
	 */
	private View postMessageLayout = null;
	private byte[] thumbnail = null;
	/**
	 * uploadImage writes these as JPEG bytes at quality 70. image holds the full downsampled photo
	 * and thumbnail holds a copy a quarter as wide and a quarter as high. createWriteMessageDialog
	 * resets both to null.
	 */
	private byte[] image = null;
	/**
	 * The file the camera is asked to write into. It is saved across recreation, because the
	 * activity can be recreated while the camera app is in front. onActivityResult deletes the
	 * file and clears the field after every result.
	 */
	private Uri capturedImageUri = null;
	/**
	 * The output file for the crop activity. It is deleted and cleared at the end of
	 * onActivityResult, just like capturedImageUri.
	 */
	private Uri croppedImageUri = null;
	private Bitmap origPhoto = null;
	/**
	 * The last bitmap decoded and downsampled in onActivityResult. uploadImage reads it straight
	 * away.
	 */
	private Bitmap convphoto = null;
	private String enlargeImageUrl = null;
	/**
	 * The layout of the rate dialog while it is built. onClickCheckedTextView needs it to uncheck
	 * the other choices, and the Submit handler sets it back to null.
	 */
	private View rateReviewLayout = null;
	/**
	 * The selected score, from 5 (awesome) down to 1 (pathetic). A value of 0 means nothing is
	 * selected, and Submit rejects that.
	 */
	private int rating = 0;
	/**
	 * Decides whether onClickMerchantMore opens the merchant page (true, the default) or just
	 * finishes this activity.
	 */
	private boolean goToBusiness = true;
	
    /**
     * The order of steps matters here. The e-store item must be added before the action-bar loop
     * further down searches for its view, and promotionID must be set before getPromotionDetails
     * builds the request. The details themselves are not saved, so a recreated activity fetches
     * them again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addActionBarItem(ActionBarItem.Type.EStore, R.id.action_bar_estore);

        prepareQuickActionBar();
        
        // After recreation, the preferences manager is always initialised again with the
        // application context. On a fresh start this happens only when getPreferences returns
        // null.
        if(savedInstanceState != null)
        {
        	AppPreferences prefMgr = AppPreferences.getInstance(); 
        	prefMgr.init(getApplicationContext());
            prefs = prefMgr.getPreferences();
            promotionID = savedInstanceState.getInt("promotionID", 0);
            goToBusiness = savedInstanceState.getBoolean("goToBusiness", true);
            // The camera file and the merchant, which a restored write-message dialog needs,
            // come back as well.
            capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
            String merchantStr = savedInstanceState.getString("merchantDetails");
            if(merchantStr != null)
            {
            	// If the saved string does not parse, merchantDetails stays null until the new
            	// fetch sets it.
            	try { merchantDetails = new JSONObject(merchantStr); } catch(Exception e) { }
            }
        }
        else
        {
        	prefs = AppPreferences.getInstance().getPreferences();
        	if(prefs == null)
        	{
        		AppPreferences prefMgr = AppPreferences.getInstance(); 
            	prefMgr.init(getApplicationContext());
                prefs = prefMgr.getPreferences();
        	}
            // Get the intent, verify the action and get the query
            Intent intent = getIntent();
            // Both extras use fully qualified keys. A caller that leaves them out gets promotion 0
            // and goToBusiness true.
            promotionID = intent.getIntExtra("com.talnotia.neerus.ui.PromotionPageActivity.promotionID", 0);
            goToBusiness = intent.getBooleanExtra("com.talnotia.neerus.ui.PromotionPageActivity.goToBusiness", true);
            handleIntent(getIntent());
        }
	    
	    ActionBar aBar = getActionBar_2();
	    // Scans the action-bar items for the one with the e-store id to get hold of its view. The
	    // loop bound comes from getChildCount and each item is read with getItem, so an item slot
	    // that returns null is skipped.
	    for (int i=0; i < aBar.getChildCount(); i++) {
	    	  ActionBarItem barItem = aBar.getItem(i);
			  if (barItem != null) {
				if(barItem.getItemId()==R.id.action_bar_estore)
				{
					estoreActionBarItem = barItem.getItemView();
				}
			  }
		}
	    
	    // This depends on the scan finding the item added at the top of onCreate. The item stays
	    // hidden until the details show a url.
	    estoreActionBarItem.setVisibility(View.GONE);
	    
        // Runs on every create, including after recreation, because promotionDetails is not part
        // of the saved state.
        getPromotionDetails();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the id and the flag are saved. The details are fetched again after recreation
		// rather than restored.
		outState.putInt("promotionID", promotionID);
		outState.putBoolean("goToBusiness", goToBusiness);
		// Saved so that a camera result arriving after recreation can still find and delete the
		// file the camera wrote.
		outState.putParcelable("capturedImageUri", capturedImageUri);
		// Saved so that the write-message dialog, if restored by the framework, can still build
		// its title and merchant id.
		if(merchantDetails != null)
			outState.putString("merchantDetails", merchantDetails.toString());
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void prepareQuickActionBar() {

		// Both quick actions only lead to mActionListener, which shows a toast with the clicked
		// position.
		mBar = new QuickActionBar(this);
		mBar.addQuickAction(new MyQuickAction(this, R.drawable.sms, R.string.action_sms));
		mBar.addQuickAction(new MyQuickAction(this, R.drawable.email, R.string.action_email));

		mBar.setOnQuickActionClickListener(mActionListener);
    }
	
	private void getPromotionDetails()
    {
		// populateBasicHTTPParams supplies the common request parameters, and the promotion id is
		// added to them. The list is then URL-encoded as UTF-8 and appended as a GET query string.
		List<NameValuePair> params = populateBasicHTTPParams();
		params.add(new BasicNameValuePair("id", Integer.toString(promotionID)));
		String paramStr =  URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL + "/promotions/getPromotionDetails.json?" + paramStr;
		// The progress dialog shown here stays up until GetPromotionDetailTask.onPostExecute calls
		// dismissProgressDialog.
		showProgressDialog(this, "Getting Offer Details", "Please wait ...", true);
		new GetPromotionDetailTask().execute(urlStr);
    }
	
	private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {
		public void onQuickActionClicked(QuickActionWidget widget, int position) {
			Toast.makeText(PromotionPageActivity.this, "Item " + position +" clicked", Toast.LENGTH_SHORT).show();
		}
	};
	
	public void onShowBar(View v) {
		mBar.show(v);
	}
	
	/**
	 * A quick action whose icon is loaded from a drawable resource id and whose title comes from a
	 * string resource id.
	 */
	private static class MyQuickAction extends QuickAction {

		public MyQuickAction(Context ctx, int drawableId, int titleId) {
			super(ctx, buildDrawable(ctx, drawableId), titleId);
		}

		private static Drawable buildDrawable(Context ctx, int drawableId) {
			Drawable d = ctx.getResources().getDrawable(drawableId);
			return d;
		}
	}
	
	@Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        // Returns true for the ids handled here. Any other id goes to the superclass, and its
        // result is returned.
        switch (item.getItemId()) {
            case R.id.action_bar_share:
            	onShowBar(item.getItemView());
                break;
            case R.id.action_bar_bookmark:
                showDialog(DIALOG_BOOKMARK_ID);
                break;
            case R.id.action_bar_qrcode:
                // resolveActivity is checked first, because startActivity throws when no installed
                // activity handles the encode action. Without a handler, the user is offered a
                // market: link to install one instead.
                Intent intent = new Intent("com.google.zxing.client.android.ENCODE");

            	// Check for existence of Barcode Scanner before attempting share
            	PackageManager pm = getPackageManager();
            	if(pm.resolveActivity(intent,PackageManager.MATCH_DEFAULT_ONLY) != null)
        		{
                    // The QR code encodes the coupon text when it is present and non-empty, and
                    // the promotion id otherwise. For example, with no coupon and id 57, the
                    // encoded text is "57".
                    String urlStr = promotionDetails.optString("coupon",null);
                    if(urlStr == null || urlStr.length() == 0)
                    {
                    	urlStr = promotionDetails.optString("id", "0");
                    }
                	intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
                	intent.putExtra("ENCODE_DATA", urlStr);
                	intent.putExtra("ENCODE_FORMAT", "QR_CODE");
                	intent.putExtra("ENCODE_SHOW_CONTENTS", false);
                    startActivity(intent);
        		}
            	else
            	{
            		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    				builder.setTitle("Missing App")
    				       .setMessage("Barcode Scanner app is required to generate QR code. Please go to Play Store and install this app.")
    				       .setPositiveButton("Install", new DialogInterface.OnClickListener() {
    				           public void onClick(DialogInterface dialog, int id) {
    				                dialog.cancel();
    				                Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
    				                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
    				                startActivity(marketIntent);
    				           }
    				       })
    				       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    				           public void onClick(DialogInterface dialog, int id) {
    				                dialog.cancel();
    				           }
    				       }); 
    				AlertDialog alert = builder.create();
    				alert.show();
    				
            	}
                break;
            case R.id.action_bar_estore:
            	// The e-store item is only made visible when url is non-empty, so this normally
            	// opens a real address.
            	openURL(promotionDetails.optString("url"));
                break;
            default:
                return super.onHandleActionBarItemClick(item, position);
        }

        return true;
    }
	
	/**
	 * A logged-out user is sent to the settings dialog. Otherwise the user and merchant ids are
	 * posted through SubscribeTask. The method returns true either way, and an error while
	 * building the JSON is swallowed without any message.
	 */
	private boolean addTofavorite(ExpandableListView.ExpandableListContextMenuInfo menuinfo)
	{	
			if(!prefs.loggedIn)
			{
				showDialog(DIALOG_GO_TO_SETTINGS_ID);
			}
			else
			{
				try
				{
					JSONObject jObj = new JSONObject();
					// putOpt skips null values, so a missing id or token is left out of the body
					// instead of being sent as null.
					jObj.putOpt("facebook_userid", prefs.facebookID);
					jObj.putOpt("facebook_token", prefs.facebookToken);
					
					jObj.putOpt("merchant_id", promotionDetails.optString("merchant_id"));
					
					String urlStr = AppConstant.baseURL + "/merchant_followers/subscribe.json";
					showProgressDialog(this, "", "Adding to favorite list ...", true);
					// SubscribeTask expects two parameters: the URL and the JSON body as a string.
					new SubscribeTask().execute(urlStr,jObj.toString());
				}
				catch(Exception e)
				{
				}
			}
		
		return true;
	}
	
	/**
	 * These are managed dialogs. The framework calls this once per id and keeps the dialog until
	 * removeDialog is called. A builder therefore reads the current fields only on first show,
	 * which is why several handlers call removeDialog so that the next show builds the dialog
	 * again.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) 
        {
            case DIALOG_GO_TO_SETTINGS_ID:
                dialog = createGoToSettingsDialog();
                break;
            case DIALOG_SHARE_ID:
                dialog = createShareDialog();
                break;
            case DIALOG_REVIEW_ID:
                dialog = createReviewCustomDialog();
                break;
            case DIALOG_BOOKMARK_ID:
                dialog = createAddBookmarkDialog();
                break;
            case DIALOG_CONTACT_ID:
                dialog = createContactDialog();
                break;
            case DIALOG_SUBSCRIBE_ID:
                dialog = createSubscribeMerchantDialog();
                break;
            case DIALOG_RATE_ID:
                dialog = createRateReviewDialog();
                break;
            case DIALOG_WRITE_MSG_ID:
                dialog = createWriteMessageDialog();
                break;
            case DIALOG_REPORT_PROBLEM_ID:
                dialog = createReportProblemDialog();
                break;
            case DIALOG_ENLARGE_IMAGE_ID:
                dialog = createEnlargeImageDialog();
                break;
            case DIALOG_CHOOSE_IMAGE_SOURCE_ID:
                dialog = createChooseImageSourceDialog();
                break;
            case DIALOG_CHOOSE_GALLERY_IMAGE_ID:
                dialog = createChooseGalleryImageDialog();
                break;
            // For an unknown id this returns null, which tells the framework that no dialog could
            // be created.
            default:
                dialog = null;
                break;
        }

        return dialog;
    }
	
	/**
	 * Both buttons only close the dialog. No listener here reads what was typed into the inflated
	 * layout.
	 */
	protected Dialog createReviewCustomDialog() {
        
		// Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rate_review_page,(ViewGroup) findViewById(R.id.rate_review_page_linear_layout) );
        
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
	 * setCancelable(false) means the back key cannot close this dialog; only its two buttons can.
	 * "Add to Favorite" hands over to addTofavorite, which checks the login.
	 */
	protected Dialog createSubscribeMerchantDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add to favorite list")
		       .setMessage("Notify when a new promotion or update is posted ...")
		       .setCancelable(false)
		       .setPositiveButton("Add to Favorite", new DialogInterface.OnClickListener() {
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
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * Bookmarks are kept as a JSON array string in the default shared preferences. Duplicates are
	 * detected by the "id" field. Any exception, for example a stored entry without an int id, is
	 * swallowed: the dialog closes and no toast appears.
	 */
	protected Dialog createAddBookmarkDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Save Offer ?")
		       .setCancelable(false)
		       .setPositiveButton("Save", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   try
		   			   {
		   				   SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(PromotionPageActivity.this);
		   				   String bookmarkedJson = sharedPrefs.getString("pref_key_bookmarked_promotions", null);
		   			   
		   				   JSONArray bookmarkedPromotions;
		   				   if(bookmarkedJson != null)
		   					   bookmarkedPromotions = new JSONArray(bookmarkedJson);
		   				   else
		   					   bookmarkedPromotions = new JSONArray();
		   				   
		   				   boolean alreadyExist = false;

		   				   for(int i=0; i < bookmarkedPromotions.length(); i++)
		   				   {
		   					   // For example, if the stored ids are 3 and 8 and this offer is 8,
		   					   // the loop stops at index 1 and the "already saved" toast is shown.
		   					   // If this offer is 5, it is appended and the array grows to three
		   					   // entries.
		   					   int id1 = bookmarkedPromotions.getJSONObject(i).getInt("id");
		   					   int id2 = promotionDetails.getInt("id");
	           		   
		   					   if(id1 == id2)
		   					   {
		   						   alreadyExist = true;
		   						   break;
		   					   }
		   				   }
	           	
		   				   if(alreadyExist == false)
		   				   {
		   					   // Only a subset of the detail fields is stored. Each one is copied
		   					   // with opt and putOpt, so a field missing from the details is
		   					   // simply left out of the bookmark.
		   					   JSONObject promotion = new JSONObject();
		   					   promotion.putOpt("id", promotionDetails.opt("id"));
		   					   promotion.putOpt("promotion_title", promotionDetails.opt("promotion_title"));
		   					   promotion.putOpt("valid_from", promotionDetails.opt("valid_from"));
		   					   promotion.putOpt("valid_to", promotionDetails.opt("valid_to"));
		   					   promotion.putOpt("merchant_id", promotionDetails.opt("merchant_id"));
		   					   promotion.putOpt("address", promotionDetails.opt("address"));
		   					   promotion.putOpt("latitude", promotionDetails.opt("latitude"));
		   					   promotion.putOpt("longitude", promotionDetails.opt("longitude"));
		   					   promotion.putOpt("promotion_type", promotionDetails.opt("promotion_type"));
		   					   promotion.putOpt("categoryID", promotionDetails.opt("categoryID"));
		   					   promotion.putOpt("thumbnail_url", promotionDetails.opt("thumbnail_url"));

		   					   bookmarkedPromotions.put(promotion);
	                
		   					   SharedPreferences.Editor editor = sharedPrefs.edit();

		   					   // commit writes the preferences synchronously before the success
		   					   // toast is shown.
		   					   editor.putString("pref_key_bookmarked_promotions", bookmarkedPromotions.toString()).commit();
		   					   Toast.makeText(PromotionPageActivity.this, "Success: offer saved", Toast.LENGTH_SHORT).show();
		   				   }
		   				   else
		   				   {
		   					   Toast.makeText(PromotionPageActivity.this, "Fail: offer is already saved", Toast.LENGTH_SHORT).show();
		   				   }
		   			   }
		   			   catch(Exception e)
		   			   {
		   			   }
		           	dialog.dismiss();
		           }
		       })
		       .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       }); 
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * No option is preselected (-1). Picking one removes this managed dialog at once, so the next
	 * show starts with nothing selected. "Message" needs a login, while "Call" and "Email" use the
	 * merchant phone and email, falling back to "".
	 */
	protected Dialog createContactDialog()
	{
		final CharSequence[] items = {"Message", "Call", "Email"};

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Choose a contact option");
	    
	    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	removeDialog(DIALOG_CONTACT_ID);
	        	if(item == 0)
	        	{
	        		if(!prefs.loggedIn)
	        		{
	        			showDialog(DIALOG_GO_TO_SETTINGS_ID);
	        		}
	        		else
	        		{
	    	        	// This second chooser is not managed and is built again on each pick. Its
	    	        	// first option posts a fixed question, and its second opens the
	    	        	// write-message dialog.
	    	        	final CharSequence[] items = {"Is this offer still running?", "Write a custom message"};
	    	        	
	    				AlertDialog.Builder builder = new AlertDialog.Builder(PromotionPageActivity.this);
	    				builder.setTitle("Send a Standard Message or Write a Custom Message");
	    				builder.setItems(items, new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog, int item) {
	    				    	dialog.dismiss();
	    						if(item == 0)
	    						{
			    					try
			    					{
			    						JSONObject jObj = new JSONObject();
			    						jObj.putOpt("subject", "Offer Status");
			    						// The text includes the promotion title and the "created"
			    						// value after it passes through convertDateTime.
			    						jObj.putOpt("message", "Is the offer [ " + promotionDetails.optString("promotion_title") + 
			    								" ] posted on "  + convertDateTime(promotionDetails.optString("created"), null) + " still running?");
			    						jObj.putOpt("merchant_id", merchantDetails.optString("id"));
			    						jObj.putOpt("facebook_userid", prefs.facebookID);
			    						jObj.putOpt("facebook_token", prefs.facebookToken);
			    						jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
			    						jObj.putOpt("sender_type", "99");
			    						jObj.putOpt("message_type", "94");
			    						// Image links are added only when non-empty, so a
			    						// promotion without images sends a body without those
			    						// keys.
			    						if(promotionDetails.optString("thumbnail_url").length() > 0)
			    							jObj.putOpt("thumbnail_url", promotionDetails.optString("thumbnail_url"));
			    						if(promotionDetails.optString("image_url").length() > 0)
			    							jObj.putOpt("image_url", promotionDetails.optString("image_url"));
			    						
			    						String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
			    						// The third argument marks a standard message, so a photo left
			    						// from a custom message is not attached.
			    						new PostMessageTask().execute(urlStr,jObj.toString(),"standard");			    							
			    							
			    					}
			    					catch(Exception e)
			    					{
			    						Toast.makeText(PromotionPageActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();							
			    					}
			            		}
		    					else if(item == 1)
		    					{
		    						showDialog(DIALOG_WRITE_MSG_ID);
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
	        	}
	        	else if(item == 1)
	        	{
	        		makeCall(merchantDetails.optString("phone",""));
	        	}
	        	else if(item == 2)
	        	{
	        		sendEmail(merchantDetails.optString("email",""), "", "");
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
	 * Clears the photo state first, so a picture chosen for an earlier message is not sent again.
	 * Both buttons remove the dialog, so the next show rebuilds it with the current merchant name
	 * and an empty form.
	 */
	protected Dialog createWriteMessageDialog() 
	{
	    // Get the layout inflater..
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.messages_write_msg,(ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
		layout.setBackgroundResource(R.color.foreground1);
		// Recorded so that uploadImage and PostMessageTask can find the thumbnail inside this
		// dialog later.
		postMessageLayout = layout;

		imageView = null;
		thumbnail = null;
		image = null;
	    AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.messages_write_msg_thumbnail);
	    img.setVisibility(View.VISIBLE);
	    // The placeholder has no tag. Only uploadImage sets a tag on it, and PostMessageTask
	    // checks that tag before attaching the image parts.
	    img.setImageResource(R.drawable.noimage);
	    
	    EditText subjectEt = (EditText)layout.findViewById(R.id.messages_write_msg_subject_et);
	    subjectEt.setHint("Subject (3-4 words only)");
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    // The merchant name is read when the dialog is built, so merchantDetails must already be
	    // set, either by the fetch or from saved state.
	    builder.setTitle("Send a new message to: " + merchantDetails.optString("name"));
	    
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   	   public void onClick(DialogInterface dialog, int id) {
	   		   removeDialog(DIALOG_WRITE_MSG_ID);
	   	   }
	    });
	    	
	    builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
	   	   public void onClick(DialogInterface dialog, int id) {
	   		   EditText messageEt = (EditText)layout.findViewById(R.id.messages_write_msg_message_et);
	   		   String msgStr = messageEt.getText().toString();
	   		   EditText subjectEt = (EditText)layout.findViewById(R.id.messages_write_msg_subject_et);
	   		   String subStr = subjectEt.getText().toString();
	   		   
	   		   // The AlertDialog closes on any button. With an empty subject nothing is sent and
	   		   // removeDialog is not called, so the same instance, with the typed text, comes back
	   		   // the next time it is shown.
	   		   if(subStr.length() == 0)
	   		   {
	   			   Toast.makeText(PromotionPageActivity.this, "Subject should not be empty", Toast.LENGTH_SHORT).show();
	   		   }
	   		   else
	   		   {
	   			   try
	   			   {
	   				   JSONObject jObj = new JSONObject();
	   				   jObj.putOpt("subject", subStr);
	   				   jObj.putOpt("message", msgStr);
	   				   jObj.putOpt("merchant_id", merchantDetails.optString("id"));
	   				   jObj.putOpt("facebook_userid", prefs.facebookID);
	   				   jObj.putOpt("facebook_token", prefs.facebookToken);
	   				   jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
	   				   jObj.putOpt("sender_type", "99");
	   				   jObj.putOpt("message_type", "94");
	   				   
	   				   String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
	   				   // Only two parameters are passed, so PostMessageTask may send a multipart
	   				   // form with the chosen photo.
	   				   new PostMessageTask().execute(urlStr,jObj.toString());
	   			   }
	   			   catch(Exception e)
	   			   {
	   				   Toast.makeText(PromotionPageActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();							
	   			   }

	   			   removeDialog(DIALOG_WRITE_MSG_ID);
	   		   }
	       	}
	    });
	    
	    AlertDialog alertDialog = builder.create();

	    return alertDialog;
	}
	
	/**
	 * "Not available" sends a flag with status "67" straight away. "Incorrect information" first
	 * asks for a free-text reason and sends status "133" together with that text in status_msg.
	 */
	protected Dialog createReportProblemDialog()
	{
    	final CharSequence[] items = {"Not available", "Incorrect information"};

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Report an Issue With This Offer ...");
	    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	// Removed at once, so the next show starts with nothing selected.
	        	removeDialog(DIALOG_REPORT_PROBLEM_ID);
	        	if(item == 0)
	        	{
	        		try
					{
						JSONObject jObj = new JSONObject();
						jObj.putOpt("merchant_id", merchantDetails.optString("id"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						
						jObj.putOpt("id", promotionDetails.opt("id"));
						jObj.putOpt("status", "67");
						
						String urlStr = AppConstant.baseURL + "/promotions/flagPromotion.json";
						new ReportProblemTask().execute(urlStr,jObj.toString());
					}
					catch(Exception e)
					{
					}
	        	}
	        	else if(item == 1)
	        	{
	        		
					AlertDialog.Builder builder = new AlertDialog.Builder(PromotionPageActivity.this);
				    builder.setTitle("Briefly describe what is wrong with this offer ...");
					
					// Get the layout inflater
				    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				    
				    // The reason is entered in an AutoCompleteTextView inflated fresh for each
				    // report.
				    final View layout = inflater.inflate(R.layout.auto_complete_text_view,(ViewGroup) findViewById(R.id.autocomplete_textview_linear_layout) );
				    
				    builder.setView(layout);
				    
				    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					   	   public void onClick(DialogInterface dialog, int id) {
					   		   dialog.cancel();
					   	   }
				    });
				    	
				    builder.setPositiveButton("Report", new DialogInterface.OnClickListener() {
					   	   public void onClick(DialogInterface dialog, int id) {
					   		   dialog.dismiss();
					   		   AutoCompleteTextView tv = (AutoCompleteTextView)layout.findViewById(R.id.autocomplete_textview);
					   		   String msg = tv.getText().toString();
					   		   try
								{
									JSONObject jObj = new JSONObject();
									jObj.putOpt("merchant_id", merchantDetails.optString("id"));
									jObj.putOpt("facebook_userid", prefs.facebookID);
									jObj.putOpt("facebook_token", prefs.facebookToken);
									
									jObj.putOpt("id", promotionDetails.opt("id"));
									jObj.putOpt("status", "133");
									jObj.putOpt("status_msg", msg);
									
									String urlStr = AppConstant.baseURL + "/promotions/flagPromotion.json";
									new ReportProblemTask().execute(urlStr,jObj.toString());
								}
								catch(Exception e)
								{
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
		AlertDialog alert = builder.create();
	    return alert;
	}
	
	/**
	 * Compresses the bitmap to PNG bytes and reads only the dimensions from them. It then decodes
	 * those bytes again with a sample size that shrinks the longer side towards 576. The decoder
	 * rounds the sample size down to a power of two, and values of 1 or less mean no scaling.
	 */
	private Bitmap convertBitmap(Bitmap photo)
	{
		int targetW = 576;
	    int targetH = 576;
	    Bitmap scaledBitmap = null;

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
	    // For example, a 2000x1500 photo gives max(3, 2) = 3. The decoder rounds this to 2, so the
	    // result is 1000x750. A 400x300 photo gives 0, and it is decoded at full size.
	    bmOptions.inSampleSize = scaleFactor;
	    bmOptions.inPurgeable = true;

	    scaledBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length,bmOptions);
	    
	    return scaledBitmap;
	}
	
    /**
     * Each of the three branches follows the same two-pass decode: read the bounds, pick a sample
     * size, decode, and then pass the bitmap to uploadImage. A cancelled or failed result decodes
     * nothing. The temporary-file cleanup at the end runs for every call, whatever the request
     * code or result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) 
		{
			// Check Camera
		    if (resultCode == Activity.RESULT_OK)
		    {
		    	try 
		    	{
		    		// The camera was given an output file, so the saved URI is read instead of the
		    		// returned intent.
		    		Uri chosenImageUri = capturedImageUri;
		    		
		    		InputStream in = getContentResolver().openInputStream(chosenImageUri);

		    		// First decode with inJustDecodeBounds=true to check dimensions
		    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    		bmOptions.inJustDecodeBounds = true;
		    		BitmapFactory.decodeStream(in, null, bmOptions);
		    		// The first pass reads the stream through, so it is closed and a new stream is
		    		// opened for the real decode.
		    		in.close();
		    		
		    		// Get the dimensions of the View
		    		int photoW = bmOptions.outWidth;
		    		int photoH = bmOptions.outHeight;
		    		
		    		int targetW = 576;
		    		int targetH = 576;
		    		
		    		// Determine how much to scale down the image
		    		int scaleFactor = Math.max(photoW/targetW, photoH/targetH);
		    		
		    		// Decode the image file into a Bitmap sized to fill the view
		    		bmOptions.inJustDecodeBounds = false;
		    		// For example, a 3264x2448 photo gives max(5, 4) = 5. The decoder uses 4,
		    		// which yields 816x612.
		    		bmOptions.inSampleSize = scaleFactor;
		    		bmOptions.inPurgeable = true;

		    		in = getContentResolver().openInputStream(chosenImageUri);
		    		convphoto = BitmapFactory.decodeStream(in,null,bmOptions);
		    		in.close();
		    		uploadImage();
		    		
		        } catch (Exception e) {
		        	// Any failure here, including uploadImage when postMessageLayout is not set,
		        	// ends up in this toast and leaves the message without a photo.
		        	Toast.makeText(this, "Error: Could not capture the image", Toast.LENGTH_LONG).show();
		        }
		    }
		}
		else if (requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE) 
		{
		    if (resultCode == Activity.RESULT_OK)
		    {
		    	// The picker returns the chosen image as the data URI of the result intent.
		    	Uri chosenImageUri = data.getData();
		    	try  {
		    		InputStream in = getContentResolver().openInputStream(chosenImageUri);

		    		// First decode with inJustDecodeBounds=true to check dimensions
		    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    		bmOptions.inJustDecodeBounds = true;
		    		BitmapFactory.decodeStream(in, null, bmOptions);
		    		in.close();
		    		
		    		// Get the dimensions of the View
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
		    		convphoto = BitmapFactory.decodeStream(in,null,bmOptions);
		    		in.close();
		    		uploadImage();
		    		
		    	} catch (Exception e) {
		    		Toast.makeText(this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
		    	}
		    }
		}
		else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) 
		{
			// get the returned data
		    if(resultCode == Activity.RESULT_OK)
		    {
		    	try 
		    	{
		    		// The crop output was sent to the file in croppedImageUri, so that file is
		    		// decoded.
		    		Uri chosenImageUri = croppedImageUri;
					InputStream in = getContentResolver().openInputStream(chosenImageUri);
		    		
		    		// First decode with inJustDecodeBounds=true to check dimensions
		    		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    		bmOptions.inJustDecodeBounds = true;
		    		BitmapFactory.decodeStream(in, null, bmOptions);
		    		in.close();
		    		// Get the dimensions of the View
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
		    		convphoto = BitmapFactory.decodeStream(in,null,bmOptions);
		    		in.close();
		    		uploadImage();

		    	} catch (Exception e) {
		    		Toast.makeText(this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
		    	}
		    	
		    }
		}
    	// Deleting here means the camera and crop files do not pile up in shared storage. Both
    	// fields are set to null so that a later result cannot delete the same path again. Errors
    	// during cleanup are ignored.
    	try
    	{
    		if(capturedImageUri != null)
    		{
		    	File imgFile = new  File(capturedImageUri.getPath());
		    	imgFile.delete();
		    	capturedImageUri = null;
    		}
    		
    		if(croppedImageUri != null)
    		{
		    	File imgFile = new  File(croppedImageUri.getPath());
		    	imgFile.delete();
		    	croppedImageUri = null;
    		}
    	}
    	catch(Exception e)
    	{
    	}
	}
    
	/**
	 * Prepares the chosen photo for sending; it does no network work itself. It needs convphoto
	 * and postMessageLayout to be set. For example, a 816x612 bitmap gets a 204x153 thumbnail.
	 * Setting the tag and imageView is what later makes PostMessageTask attach the photo.
	 */
	private void uploadImage()
	{
		int wRatio = 4;
		int hRatio = 4;
		Bitmap imgPhoto = convphoto;
		Bitmap thPhoto = Bitmap.createScaledBitmap(convphoto, convphoto.getWidth()/wRatio, convphoto.getHeight()/hRatio, false);
		
	  	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    // JPEG at quality 70 is used for both byte arrays, whatever the source format was.
	    imgPhoto.compress(Bitmap.CompressFormat.JPEG, 70 , baos);
	    image = baos.toByteArray();
	    
	    ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
	    thPhoto.compress(Bitmap.CompressFormat.JPEG, 70 , thumbBaos);
	    thumbnail = thumbBaos.toByteArray();
        
	    AsyncImageView img = (AsyncImageView)postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
	    img.setImageBitmap(thPhoto);
	    img.setTag("AsyncImageView");
	    imageView = img;
	}
	
	/**
	 * Returns true when at least one installed activity matches the bare action under
	 * MATCH_DEFAULT_ONLY.
	 */
	public static boolean isIntentAvailable(Context context, String action) 
	{
	    final PackageManager packageManager = context.getPackageManager();
	    final Intent intent = new Intent(action);
	    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
	    return list.size() > 0;
	}
	
    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type)
    {
          File mediaFile = getOutputMediaFile(type);
          if(mediaFile != null)
          {
        	  return Uri.fromFile(mediaFile);
          }
          else
          {
        	  return null;
          }
    }
    
    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type)
    {
		// Works only with mounted external storage, and creates the folder under the storage root
		// if needed. File names carry a timestamp down to the second, so two calls within the same
		// second get the same path.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) 
    	{
            // This location works best if you want the created images to be shared
            // between applications and persist after your app has been uninstalled.
	        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),"Neeru's");
	
	          // Create the storage directory if it does not exist
	          if (! mediaStorageDir.exists()){
	              // If the folder cannot be created, null is returned and the caller does not
	              // start the camera or crop activity.
	              if (! mediaStorageDir.mkdirs())
	            	  {
	                  return null;
	            	  }
	          }
	
	          // Create a media file name
	          String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	          File mediaFile = null;
	          if (type == MEDIA_TYPE_IMAGE)
	          {
	              mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
	          } else if(type == MEDIA_TYPE_VIDEO) 
	          {
	              mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
	          } 
	
	          return mediaFile;
		}
    	else
    	{
    		return null;
    	}
    }
    
	/**
	 * The camera is started only when an output file could be made. Otherwise capturedImageUri is
	 * cleared and nothing happens, with no message to the user.
	 */
	public void startCameraActivity(View v)
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
		if(fileUri != null)
		{
			capturedImageUri = fileUri;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
		else
		{
			capturedImageUri = null;
		}
	}
	
	public void startPhotoPickerActivity(View v){

		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PICKER_IMAGE_ACTIVITY_REQUEST_CODE);

	}

	/**
	 * Asks a crop activity for a square 256x256 crop of the captured photo, written to a new file.
	 * When no output file can be made, an exception is thrown on purpose, so that case shares the
	 * catch path: the camera file is deleted and an error toast is shown.
	 */
	private void performCrop(){
	    try 
	    {
	        //call the standard crop action intent (the user device may not support it)
	    	Intent cropIntent = new Intent("com.android.camera.action.CROP"); 
	        //indicate image type and Uri
	    	cropIntent.setDataAndType(capturedImageUri, "image/*");
	        //set crop properties
	    	cropIntent.putExtra("crop", "true");
	        //indicate aspect of desired crop
	    	cropIntent.putExtra("aspectX", 1);
	    	cropIntent.putExtra("aspectY", 1);
	        //indicate output X and Y
	    	
	    	cropIntent.putExtra("outputX", 256);
	    	cropIntent.putExtra("outputY", 256);
	    	
	    	Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
			if(fileUri != null)
			{
				croppedImageUri = fileUri;
				cropIntent.putExtra("output", croppedImageUri);
			}
			else
			{
				croppedImageUri = null;
				throw new Exception();
			}
	    	
	        //start the activity - we handle returning in onActivityResult
	        startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
	    }
	    catch(Exception anfe)
	    {
	    	File imgFile = new  File(capturedImageUri.getPath());
	    	imgFile.delete();
	    	capturedImageUri = null;
	        //display an error message
	        String errorMessage = "Whoops - your device doesn't support the crop action!";
	        Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
	        toast.show();
	    }
	}
	
	/**
	 * Removed as soon as a choice is made, so the next show starts with nothing selected. The
	 * current imageView is passed along as the view argument.
	 */
	protected Dialog createChooseImageSourceDialog()
	{
    	final CharSequence[] items = {"Gallery", "Camera"};

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Select an image source");
	    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	removeDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
	        	if(item == 0)
	        	{
					startPhotoPickerActivity(imageView);

	        	}
	        	else if(item == 1)
	        	{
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
	
	/**
	 * Shown instead of the source chooser on devices without a usable camera. It is removed on
	 * "Yes" but only cancelled on "No".
	 */
	protected Dialog createChooseGalleryImageDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Choose Image From Gallery?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, final int id) {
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
	
	/**
	 * The image URL is read once, when the dialog is built. The Cancel button removes the dialog,
	 * so the next show loads the URL again.
	 */
	protected Dialog createEnlargeImageDialog() 
	{
	    // Get the layout inflater.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    View layout = inflater.inflate(R.layout.enlarge_image,(ViewGroup) findViewById(R.id.enlarge_image_root_layout));
	    
	    AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.enlarged_image);
	    img.setUrl(promotionDetails.optString("image_url"));
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   	   public void onClick(DialogInterface dialog, int id) {
	   		   removeDialog(DIALOG_ENLARGE_IMAGE_ID);
	   	   }
	    });

	    return builder.create();
	}
	
	/**
	 * The camera is offered only when the device reports a camera and some activity handles image
	 * capture. Otherwise only the gallery is offered.
	 */
	public void onClickWriteMsgThumbnail(View v)
	{
		imageView = (AsyncImageView) v;
		if( ((PackageManager)this.getPackageManager()).hasSystemFeature(PackageManager.FEATURE_CAMERA) && 
				isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE))
	    {
			showDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
	    }
		else
		{
			showDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		}

	}

	/**
	 * Makes the five checked views act like a radio group: the tapped one is checked, its id sets
	 * the rating, and the other four are unchecked. For example, tapping "poor" sets rating 2 and
	 * unchecks awesome, good, average and pathetic. rateReviewLayout must already hold the rate
	 * dialog's layout.
	 */
	public void onClickCheckedTextView(View v)
	{
		CheckedTextView ctv = (CheckedTextView)v;
		ctv.setChecked(true);
		int id = v.getId();
		switch (id) {
		    case R.id.rating_awesome:
		        rating = 5;
		        break;
		    case R.id.rating_good:
		        rating = 4;
		        break;
		    case R.id.rating_average:
		        rating = 3;
		        break;
		    case R.id.rating_poor:
		        rating = 2;
		        break;
		    case R.id.rating_pathetic:
		        rating = 1;
		        break;
		    default:
		    	rating = 0;
		        break;
		}
		
		if(id != R.id.rating_awesome)
		{
			ctv = (CheckedTextView)rateReviewLayout.findViewById(R.id.rating_awesome);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_good)
		{
			ctv = (CheckedTextView)rateReviewLayout.findViewById(R.id.rating_good);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_average)
		{
			ctv = (CheckedTextView)rateReviewLayout.findViewById(R.id.rating_average);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_poor)
		{
			ctv = (CheckedTextView)rateReviewLayout.findViewById(R.id.rating_poor);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_pathetic)
		{
			ctv = (CheckedTextView)rateReviewLayout.findViewById(R.id.rating_pathetic);
			ctv.setChecked(false);
		}
	}
	
	/**
	 * Each build starts with rating 0. When myReview is set, its text and score are filled in and
	 * the matching box is checked.
	 */
	protected Dialog createRateReviewDialog() 
	{
	    // Get the layout inflater.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	    final View layout = inflater.inflate(R.layout.rating_micro_review,(ViewGroup) findViewById(R.id.rating_micro_review_root_scroll_view));
	    rateReviewLayout = layout;
	    rating = 0;
	    EditText et = (EditText)layout.findViewById(R.id.rating_microreview);
	    et.setHint(getResources().getString(R.string.offer_microreview_hint));
	    
	    if(myReview != null)
	    {
		    et.setText( myReview.optString("micro_review"));
		    // optInt returns 0 when "rating" is missing. No box is checked then, and the user must
		    // pick one before Submit is accepted.
		    rating = myReview.optInt("rating");
		    CheckedTextView ctv;
		    switch (rating) {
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
			    default:
			        break;
			}
	    
	    }
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    builder.setTitle("Rate Your Experience With This Offer");
	    
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	   	   public void onClick(DialogInterface dialog, int id) {
	   		   dialog.cancel();
	   	   }
	    });
	    	
	    builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
	       	   public void onClick(DialogInterface dialog, int id) {
				// Either way, the rating and the layout reference are cleared and the dialog is
				// removed, so the next open builds the form again from myReview.
				if(rating != 0)
				{
		    		try
					{
						JSONObject jObj = new JSONObject();
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						jObj.putOpt("itemID", promotionDetails.optString("id"));
						jObj.putOpt("item_type", "42");
						jObj.putOpt("rating", rating);
						
						EditText et = (EditText)layout.findViewById(R.id.rating_microreview);
						String microreview = et.getText().toString();
						jObj.putOpt("micro_review", microreview);
						
						String urlStr = AppConstant.baseURL + "/reviews/postReview.json";
						// PostReviewTask does not dismiss this progress dialog itself. The details
						// reload it starts ends with dismissProgressDialog.
						showProgressDialog(PromotionPageActivity.this, "Posting Rating", "Please wait ...", true);
						new PostReviewTask().execute(urlStr,jObj.toString());
					}
					catch(Exception e)
					{
					}
				}
				else
				{
					Toast.makeText(PromotionPageActivity.this, "A rating must be selected.", Toast.LENGTH_SHORT).show();
				}
				rating = 0;
	       		rateReviewLayout = null;
	       		removeDialog(DIALOG_RATE_ID);
	       	   }
	    });
	    AlertDialog alertDialog = builder.create();
	    return alertDialog;
	}
	
	/**
	 * Maps list position to score in reverse order: 0 gives 5 and 4 gives 1. For example,
	 * "Average" at position 2 posts rating 3. The score is posted as soon as an item is picked.
	 */
	protected Dialog createRateDialog()
	{
    	final CharSequence[] items = {"Awesome", "Good", "Average", "Poor", "Pathetic"};

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Rate your experience with this offer ...");
	    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	dialog.dismiss();
	            int rating;
	            switch (item) { 
	                case(0) : rating = 5; break; 
	                case(1) : rating = 4; break; 
	                case(2) : rating = 3; break; 
	                case(3) : rating = 2; break; 
	                case(4) : rating = 1; break; 
	                default: rating = 0; break; 
	                 	
	            }
	        	try
				{
					JSONObject jObj = new JSONObject();
					jObj.putOpt("facebook_userid", prefs.facebookID);
					jObj.putOpt("facebook_token", prefs.facebookToken);
					jObj.putOpt("itemID", promotionDetails.optString("id"));
					jObj.putOpt("item_type", "42");
					jObj.putOpt("rating", rating);
					
					String urlStr = AppConstant.baseURL + "/reviews/postReview.json";
					showProgressDialog(PromotionPageActivity.this, "Posting Rating", "Please wait ...", true);
					new PostReviewTask().execute(urlStr,jObj.toString());
				}
				catch(Exception e)
				{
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
	 * The main image_url, if present, goes first, followed by each Gallery entry's image_url. For
	 * example, a main image plus two gallery entries gives a 3-element array. If there are no
	 * images, nothing is opened.
	 */
	public void onClickThumbnail(View v)
	{
		int count = 0;
		String[] images;
		if(promotionDetails.optString("image_url").length() > 0)
			count++;
		
		JSONArray galleryArray = promotionDetails.optJSONArray("Gallery");
	    if(galleryArray != null && galleryArray.length() > 0)
	    {
	    	count = count + galleryArray.length();
	    }
	    
	    if(count > 0)
	    {
	    	images = new String[count];
	    	int no = 0;
			if(promotionDetails.optString("image_url").length() > 0)
			{
				images[no++] = promotionDetails.optString("image_url");
			}

		    if(galleryArray != null && galleryArray.length() > 0)
		    {
		    	for (int i = 0; i < galleryArray.length() ; i++)
		    	{
		    		images[no++] = galleryArray.optJSONObject(i).optString("image_url");
		    	}
		    }

			Intent intent = new Intent(getApplicationContext(), PagedImageViewActivity.class);
			intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", promotionDetails.optString("promotion_title"));
			intent.putExtra("com.talnotia.neerus.ui.PagedImageViewActivity.images", images);
			startActivity(intent);
	    }
	}
	
	public void onClickRow(View v)
	{
	}
	
	public void onClickDetailDescription(View v)
	{
		Toast.makeText(this, "Detailed description", Toast.LENGTH_SHORT).show();
	}
	
	public void onClickLike(View v)
	{
		Toast.makeText(this, "Like", Toast.LENGTH_SHORT).show();
	}
	
	public void onClickRate(View v)
	{
		// Rating needs the stored user id and token, so a logged-out user is sent to the settings
		// dialog first.
		if(!prefs.loggedIn)
		{
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else
		{
			myReview = null;
			// The own-review lookup runs only when the promotion already has reviews. Otherwise
			// the rate dialog opens at once, with myReview null and an empty form.
			if(promotionDetails.optInt("no_reviews") > 0)
			{
				List<NameValuePair> params = populateBasicHTTPParams();
				// This request uses the promotionID field, while the posted review uses the id
				// inside promotionDetails.
				params.add(new BasicNameValuePair("itemID", Integer.toString(promotionID)));
				params.add(new BasicNameValuePair("item_type", "42"));
				params.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
				params.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
				String paramStr =  URLEncodedUtils.format(params, "UTF-8");
				String urlStr = AppConstant.baseURL + "/reviews/getMyReview.json?" + paramStr;
				showProgressDialog(this, "", "Getting my own review ...", true);
				new GetMyReviewTask().execute(urlStr);
			}
			else
			{
				showDialog(DIALOG_RATE_ID);
			}
		}
	}

	public void onClickShare(View v)
	{
		// shareObj refers to the same JSONObject as promotionDetails, so the keys added below also
		// change the details that other handlers read, such as "url".
		shareObj = promotionDetails;
		shareObjType = "promotion";
		
		try
		{
			// Builds "name area" from the merchant, or "name city" when area is empty. For
			// example, name N with an empty area and city C gives "N C".
			shareObj.putOpt("address", 
    			new StringBuilder().append(merchantDetails.optString("name"))
    			.append(" ")
    			.append((merchantDetails.optString("area").length() > 0)?merchantDetails.optString("area"):merchantDetails.optString("city"))
    			.toString());

			if(shareObj.optString("url").length() == 0)
			{
				if(merchantDetails.optString("url").length() > 0)
				{
					shareObj.putOpt("url", merchantDetails.optString("url"));
				}
			}
				
			if(shareObj.optString("thumbnail_url").length() == 0)
			{
				if(merchantDetails.optString("thumbnail_url").length() > 0)
				{
					shareObj.putOpt("thumbnail_url", merchantDetails.optString("thumbnail_url"));
				}
			}
			
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", merchantDetails.opt("id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "42");
		}
		catch(Exception e)
		{
			// If building the JSON fails, no post-share body is set, but the share dialog still
			// opens.
			postShareSendObj = null;
		}
		
		showDialog(DIALOG_SHARE_ID);
	}
	
	public void onClickMap(View v)
	{
		// Uses zoom 10. optDouble returns NaN for missing coordinates, and that text goes into the
		// URI unchanged.
		String uri = "geo:" + promotionDetails.optDouble("latitude") + "," + promotionDetails.optDouble("longitude") + "?z=10";
	    
		openMapView(uri);
	}
	
	public void onClickDirection(View v)
	{
	    // The start point is the current position stored in prefs, and the destination is the
	    // promotion's coordinates.
	    String uri = "http://maps.google.com/maps?saddr=" + prefs.currLatitude + "," + prefs.currLongitude + 
	    		"&daddr=" + promotionDetails.optDouble("latitude")  + "," + promotionDetails.optDouble("longitude");
	    
	    openDirectionView(uri);
	}
	
	public void onClickSubscribe(View v)
	{
		if(!prefs.loggedIn)
		{
			showDialog(DIALOG_GO_TO_SETTINGS_ID);
		}
		else
		{
			showDialog(DIALOG_SUBSCRIBE_ID);
		}
	}
	
	public void onClickMerchantMore(View v)
	{
		// When goToBusiness is false, this activity just finishes instead of opening a new
		// merchant page.
		if(goToBusiness)
		{
			int merchantID = promotionDetails.optInt("merchant_id");
			int categoryId = merchantDetails.optInt("categoryID");
			String merchantName = merchantDetails.optString("name");
			Intent intent = new Intent(getApplicationContext(), MerchantPageActivity.class);
			intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", merchantName);
			intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.merchantID", merchantID);
			// The category class is taken from the merchant's categoryID through AppUtil, and the
			// merchant page is asked to open segment 1.
			intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.categoryClass", AppUtil.getCategoryClass(categoryId));
			intent.putExtra("com.talnotia.neerus.ui.MerchantPageActivity.segmentIndex", Integer.valueOf(1));
			startActivity(intent);
		}
		else
		{
			finish();
		}
	}
	

	public void onClickButton(View v)
	{
		Button btn = (Button)v;
		// The button's tag must be an Integer matching one of the onclik_action ids below. A
		// missing tag makes this cast throw, and an unknown value falls through to the default
		// toast.
		int tag = ((Integer) btn.getTag()).intValue();

		switch (tag) 
		{
			case R.id.onclik_action_contact:
				showDialog(DIALOG_CONTACT_ID);
				break;
			case R.id.onclik_action_report_problem:
				if(!prefs.loggedIn)
				{
					showDialog(DIALOG_GO_TO_SETTINGS_ID);
				}
				else
				{
		    		showDialog(DIALOG_REPORT_PROBLEM_ID);
				}
				break;
				
			case R.id.onclik_action_facebook_post:
				Toast.makeText(this, "Post on facebook wall", Toast.LENGTH_SHORT).show();
				break;
				
			case R.id.onclik_action_tweet:
				Toast.makeText(this, "Tweet this information", Toast.LENGTH_SHORT).show();
				break;
				
			case R.id.onclik_action_contact_call:
				makeCall(merchantDetails.optString("phone",""));
				break;
				
			case R.id.onclik_action_contact_message:
				if(!prefs.loggedIn)
				{
					showDialog(DIALOG_GO_TO_SETTINGS_ID);
				}
				else
				{
		        	// This repeats the message chooser from createContactDialog, but the standard
		        	// message here does not include the promotion's image links.
		        	final CharSequence[] items = {"Is this offer still running?", "Write a custom message"};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Send a Standard Message or Write a Custom Message");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					    	dialog.dismiss();
							if(item == 0)
							{
		    					try
		    					{
		    						JSONObject jObj = new JSONObject();
		    						jObj.putOpt("subject", "Offer Status");
		    						jObj.putOpt("message", "Is the offer [ " + promotionDetails.optString("promotion_title") + 
		    								" ] posted on "  + convertDateTime(promotionDetails.optString("created"), null) + " still running?");
		    						jObj.putOpt("merchant_id", merchantDetails.optString("id"));
		    						jObj.putOpt("facebook_userid", prefs.facebookID);
		    						jObj.putOpt("facebook_token", prefs.facebookToken);
		    						jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
		    						jObj.putOpt("sender_type", "99");
		    						jObj.putOpt("message_type", "94");
		    						
		    						String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
		    						// The third argument marks a standard message, so a photo left
		    						// from a custom message is not attached.
		    						new PostMessageTask().execute(urlStr,jObj.toString(),"standard");
		    					}
		    					catch(Exception e)
		    					{
		    						Toast.makeText(PromotionPageActivity.this, 
		    								e.getLocalizedMessage(), 
		    								Toast.LENGTH_SHORT).show();							
		    					}
		            		}
							else if(item == 1)
							{
								showDialog(DIALOG_WRITE_MSG_ID);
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
				break;
			case R.id.onclik_action_contact_email:
				sendEmail(merchantDetails.optString("email",""), "", "");
	    		break;
	    	case R.id.onclik_action_share_message:
	    		Toast.makeText(PromotionPageActivity.this, "SMS this information", Toast.LENGTH_SHORT).show();
	    		break;
	    	case R.id.onclik_action_webpage:
	    		openURL(promotionDetails.optString("url"));
	    		break;
	    	case R.id.onclik_action_more_offers:
	    		onClickMerchantMore(v);
	    		break;
			default:
				Toast.makeText(this, "No valid button pressed", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	public void onClickReviews(View v)
	{
		// The reviews list is opened for this promotion's id, with item type "42".
		Intent intent = new Intent(getApplicationContext(),ReviewsActivity.class);
		intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", promotionDetails.optString("promotion_title"));
		intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.itemID", promotionDetails.optInt("id"));
		intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.itemType", "42");
		startActivity(intent);
	}
	
	public void onClickWriteReview(View v)
	{
		showDialog(DIALOG_REVIEW_ID);
	}

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the intent returned by getIntent. promotionID and the details shown are not
        // refreshed here.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent.getData();
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            intent.getData();
        }
    }
    
    /**
     * Runs the details request off the UI thread and builds the rows there. When a request or
     * parse fails, an error dialog is posted to the UI thread and whatever rows were built so far
     * are returned, which can be an empty list.
     */
    private class GetPromotionDetailTask extends AsyncTask<String, Void, List<Item>> {
    	
        @Override
        protected List<Item> doInBackground(String... urls) {

   		 List<Item> items = new ArrayList<Item>();
   		 
     	 try 
     	   {
     		   //Get a ConnectivityManager
     		   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
     		   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
     		   // Without an active connected network, no request is made and a network error
     		   // dialog is shown instead.
     		   if (networkInfo != null && networkInfo.isConnected()) 
     		   {
     			  String buffer = NetworkHandler.getInstance().getData(PromotionPageActivity.this, urls[0]);
     			   
   			      JSONObject response = new JSONObject(buffer);
   	            
   			      // A response whose "code" is "FAIL" (in any letter case) shows the server's
   			      // message and leaves the row list empty.
   			      if(response.getString("code").equalsIgnoreCase("FAIL"))
   			      {
   			    	 String resMsg = response.getString("message");
   		     		 showDialogOnUIThread(PromotionPageActivity.this, 
   		     				"Request Failed", 
   		     				resMsg, 
   		     				true);
     			  }
     			  else
     			  {
     				 promotionDetails = response.getJSONObject("data");
     				 // promotionDetails is set before this line. If "Merchant" is missing, the
     				 // thrown exception leaves the details set but merchantDetails unchanged.
     				 merchantDetails = promotionDetails.getJSONObject("Merchant");

	        		 PageImageItem imgItem;
		     		 // An image row is added only when image_url is present, not JSON null and
		     		 // non-empty.
		     		 if (!promotionDetails.isNull("image_url")) 
		     		 {
		     			 imgItem= new PageImageItem();
		     			 imgItem.imageURL = promotionDetails.optString("image_url");
		     			if(imgItem.imageURL.length() > 0)
		     				items.add(imgItem);
		     		 }
		     		 
		     		PromotionPageDescriptionItem desItem = new PromotionPageDescriptionItem();
		     		 
		     		desItem.promotion = promotionDetails.optString("promotion_title","");

		     		// With an end date the text is "Valid: <from> - <to>". Without one it is
		     		// "Active from <from>", with both dates passed through convertDateTime.
		     		if(promotionDetails.optString("valid_to").length() > 0)
		     		{
		     			desItem.validity= "Valid: " + convertDateTime(promotionDetails.optString("valid_from"), null) + " - " + 
		     		 			convertDateTime(promotionDetails.optString("valid_to"), null);
		     		}
		     		else
		     		{
		     			desItem.validity= "Active from " + convertDateTime(promotionDetails.optString("valid_from"), null);
		     		}
		     		
		     		 items.add(desItem);

		     		ReviewRateShareItem rlsItem = new ReviewRateShareItem();
		     		 rlsItem.noReviews = promotionDetails.optInt("no_reviews",0);
		     		 rlsItem.rating = (float)promotionDetails.optDouble("rating",0);
		     		 items.add(rlsItem);
		     		 
		     		PromotionPageAddressItem addrItem = new PromotionPageAddressItem();
		     		 addrItem.merchant = merchantDetails.optString("name");
		     		 
		     		// Each address field present in the merchant is appended: street followed by a
		     		// newline, every other field followed by a space. For example, street S, city
		     		// C and pin P give "S\nC P ".
		     		String address = 
		     			new StringBuilder().append((merchantDetails.has("street"))?
		     					new StringBuilder().append(merchantDetails.optString("street","")).append("\n").toString():"")
		     			.append((merchantDetails.has("area"))?
		     					new StringBuilder().append(merchantDetails.optString("area","")).append(" ").toString():"")
		     			.append((merchantDetails.has("city"))?
		     					new StringBuilder().append(merchantDetails.optString("city","")).append(" ").toString():"")
		     			.append((merchantDetails.has("state"))?
		     					new StringBuilder().append(merchantDetails.optString("state","")).append(" ").toString():"")
		     			.append((merchantDetails.has("country"))?
		     					new StringBuilder().append(merchantDetails.optString("country","")).append(" ").toString():"")
		     			.append((merchantDetails.has("pin"))?
		     					new StringBuilder().append(merchantDetails.optString("pin","")).append(" ").toString():"")
		     			.toString();
		     			
		     		 addrItem.address = address;
		     		 addrItem.offerTitle = new StringBuilder()
		     		 	.append(merchantDetails.optString("no_promotions"))
		     		 	.append(" Active Offer(s)").toString();

		     		 items.add(addrItem);
		     		 
		     		 items.add(new SeparatorItem("Contact Merchant"));
		     		 
		     		// The message row is always added. The call and email rows depend on the
		     		// merchant having those keys, and the web row depends on a non-empty promotion
		     		// url. Each row's tagButton value is the id that onClickButton switches on.
		     		ListRowSingleButtonTextViewItem msgItem = new ListRowSingleButtonTextViewItem();
		     		 msgItem.ButtonTitle = "Msg";
		     		 msgItem.text = "send in-app message";
		     		 msgItem.drawableId = R.drawable.message_icon;
		     		 msgItem.tagButton = R.id.onclik_action_contact_message;
		     		 items.add(msgItem);
		     		 
		     		if (merchantDetails.has("phone")) 
			     	{
			     		ListRowSingleButtonTextViewItem msgItem1 = new ListRowSingleButtonTextViewItem();
			     		msgItem1.ButtonTitle = "Call";
			     		msgItem1.text = merchantDetails.optString("phone","");
			     		msgItem1.drawableId = R.drawable.phone_icon;
			     		msgItem1.tagButton = R.id.onclik_action_contact_call;
			     		items.add(msgItem1);

			     	}
		     		
		     		if (merchantDetails.has("email")) 
			     	{
			     		ListRowSingleButtonTextViewItem msgItem1 = new ListRowSingleButtonTextViewItem();
			     		msgItem1.ButtonTitle = "Email";
			     		msgItem1.text = merchantDetails.optString("email","");
			     		msgItem1.drawableId = R.drawable.email_icon;
			     		msgItem1.tagButton = R.id.onclik_action_contact_email;
			     		items.add(msgItem1);
			     	}
		     		
		     		if(promotionDetails.optString("url").length() > 0)
		     		{
		     			ListRowSingleButtonTextViewItem msgItem1 = new ListRowSingleButtonTextViewItem();
			     		msgItem1.ButtonTitle = "Web";
			     		msgItem1.text = promotionDetails.optString("url");
			     		msgItem1.drawableId = R.drawable.internet_icon;
			     		msgItem1.tagButton = R.id.onclik_action_webpage;
			     		items.add(msgItem1);
		     		}
		     		
		     		// Restrictions and description each get a separator and a text row only when
		     		// their key is present.
		     		if(promotionDetails.has("restrictions"))
		     		{
		     			items.add(new SeparatorItem("Restrictions"));
		     			
		     			ListRowSingleTextViewItem resItem = new ListRowSingleTextViewItem();
			     		resItem.text = promotionDetails.getString("restrictions");
			     		items.add(resItem);
			     		
		     		}
		     		
	 				if(promotionDetails.has("description"))
	 				{
	 					items.add(new SeparatorItem("Detailed Description"));
	 					
	 					ListRowSingleTextViewItem detailItem = new ListRowSingleTextViewItem();
	 					detailItem.text = promotionDetails.getString("description");
	 					items.add(detailItem);
	 				}
     			  }
          		}
          		else 
          		{
          			showNetworkErrorDialogOnUIThread(PromotionPageActivity.this);
          		}
          	} 
     		catch (Exception e) {
     			showDialogOnUIThread(PromotionPageActivity.this, 
     					"Request Failed", 
     					"Could not load the offer details.", 
     					true);
     		}
     		return items;
        }

        @Override
        protected void onPostExecute(List<Item> items) {

		   // Each reload replaces the adapter with a new one, so any earlier rows are dropped. The
		   // e-store item is shown again only when the latest details have a url.
		   dismissProgressDialog();
 			
		   mAdapter = new ItemAdapter(PromotionPageActivity.this, items);
		   setListAdapter(mAdapter);
           
		   if(promotionDetails != null && promotionDetails.optString("url").length() > 0)
		   {
		    	estoreActionBarItem.setVisibility(View.VISIBLE);
		   }
		   else
		   {
			   estoreActionBarItem.setVisibility(View.GONE);
		   }
        }
     }
    
    /**
     * Always returns null. Its only lasting result is myReview, which is set only when the
     * response does not report a failure. Exceptions are swallowed.
     */
    private class GetMyReviewTask extends AsyncTask<String, Void, String> {
    	
        @Override
        protected String doInBackground(String... urls) {
        	try
	   		 {
	        	 //Get a ConnectivityManager
	        	 ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        	 NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	        	 if (networkInfo != null && networkInfo.isConnected()) 
	        	 {
	        		String buffer = NetworkHandler.getInstance().getData(PromotionPageActivity.this, urls[0]);
	        		
		        	JSONObject response = new JSONObject(buffer);
		        	
			        if(response.getString("code").equalsIgnoreCase("FAIL"))
			        {
		         		String resMsg = response.getString("message");
		         		showDialogOnUIThread(PromotionPageActivity.this, 
			         				"Request Failed", 
			         				resMsg, 
			         				true);
			        }
			        else
		         	{
		         		myReview = response.getJSONObject("data");
			        }
	        	 }
	        	 else 
	        	 {
	        		 showNetworkErrorDialogOnUIThread(PromotionPageActivity.this);
			     }
	        } 
			catch(Exception e)
			{
			}
			return null;
      }

      @Override
       protected void onPostExecute(String status) {

		  dismissProgressDialog();
		  // The rate dialog opens whatever the outcome. When the fetch failed or the user had no
		  // review, myReview stays null and the form starts empty. A rate dialog kept from an
		  // earlier cancel is dropped, so the form shows myReview.
		  removeDialog(DIALOG_RATE_ID);
		  // The rate dialog is always shown, so the user can still rate even when the lookup
		  // failed.
		  showDialog(DIALOG_RATE_ID);
      }
   }
    
    /**
     * Builds each share row from its item through the item's own newView. A recycled convertView
     * is reused as it is, so every item in this adapter should produce the same kind of view.
     */
    static class ShareListAdapter extends ArrayAdapter<ShareItem> {

        private Context mContext;

        public ShareListAdapter(Context context, ShareItem[] objects) {
            super(context, R.layout.share_row, objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Item item = getItem(position);
            ItemView cell = (ItemView) convertView;

            if (cell == null) {
                cell = item.newView(mContext, null);
                cell.prepareItemView();
            }

            cell.setObject(item);
            return (View) cell;
        }
    }
    
    /**
     * Parameters are the URL, the JSON body as a string, and an optional third marker for standard
     * messages. It returns a "code - message" string, or an error text, for onPostExecute to show.
     */
    private class PostMessageTask extends AsyncTask<String, Void, String> 
    {
		
		@Override
        protected String doInBackground(String... urls) 
		{
        	try
  		    {
  			   //Get a ConnectivityManager
    		   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    		   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    		   if (networkInfo != null && networkInfo.isConnected()) 
    		   {
    			   // The progress dialog must be shown on the UI thread. onPostExecute dismisses
    			   // it on every path, including failures.
    			   runOnUiThread(new Runnable() {
  		        	    public void run() {
  		        	    	showProgressDialog(PromotionPageActivity.this, 
  		        	    			"Posting message", "Please wait ...", true);
  		        	    }
  		        	});
    			   
   				// A plain JSON post is used when no picture was chosen or for a standard message
   				// (a third argument). Otherwise the same fields go out as a multipart form
   				// together with the JPEG bytes.
   				if(imageView == null || urls.length > 2 || (thumbnail == null || image == null))
      			{
   					JSONObject jObj = new JSONObject(urls[1]);
      			
		    		String buffer = NetworkHandler.getInstance().postData(PromotionPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
      			
		    		JSONObject response = new JSONObject(buffer);

		    		return new StringBuilder().append(response.getString("code")).append(" - ").append(response.getString("message")).toString();
      			}
      			else
      			{
      				JSONObject jObj = new JSONObject(urls[1]);

      				MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		    		// Each JSON key becomes a UTF-8 text part, with its value turned into a
		    		// string.
		    		Iterator<?> iter = jObj.keys();
		    		while(iter.hasNext())
		    		{
		    			String key = (String)iter.next();
		    			multipartEntity.addPart(key, new StringBody(jObj.getString(key), Charset.forName("UTF-8"))); 	
		    		}
					    		 
    				// This is the thumbnail of the latest write-message dialog. That dialog has
    				// already been removed, but its views are still referenced.
    				AsyncImageView img = (AsyncImageView)postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
      				
    				// The tag is set once a picked image has been loaded into the thumbnail
    				if (img.getTag() != null) 
      				{
      					// Both parts are sent as image/jpeg with fixed file names, using the bytes
      					// that uploadImage wrote.
      					multipartEntity.addPart("thumbnail", new ByteArrayBody(thumbnail, "image/jpeg", "thumbnail.jpeg"));
       					multipartEntity.addPart("image", new ByteArrayBody(image, "image/jpeg", "image.jpeg"));
				    } 
		    		String buffer = NetworkHandler.getInstance().postData(PromotionPageActivity.this, urls[0], multipartEntity, NetworkHandler.DataType.DATA_TYPE_MULTI_PART_FORM);
		    		JSONObject response = new JSONObject(buffer);
		    		
		    		return new StringBuilder().append(response.getString("code")).append(" - ").append(response.getString("message")).toString();
      			}
    		   }
    		   else
    		   {
    			   // This text and any exception message are returned in place of a server reply,
    			   // and onPostExecute shows them the same way.
    			   return "Error: Network Unavailable";
    		   }
  			}
  			catch(Exception e)
  			{
  				return e.getLocalizedMessage();							
  			}
        }
     
        @Override
        protected void onPostExecute(String status) 
        {
        	dismissProgressDialog();
        	showResponseDialog(PromotionPageActivity.this, "", status, true);
        }
     }

    /**
     * After showing the server's reply, it fetches the details again, so the row with the review
     * count and rating shows the new values.
     */
    private class PostReviewTask extends AsyncTask<String, Void, String> {
    	
        @Override
        protected String doInBackground(String... urls) {
        	try
			   {
        		   //Get a ConnectivityManager
        		   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        		   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        		   if (networkInfo != null && networkInfo.isConnected()) 
        		   {
        			   JSONObject info = new JSONObject(urls[1]);
		        		
        			   String buffer = NetworkHandler.getInstance().postData(PromotionPageActivity.this, urls[0], info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
        			   
        			   JSONObject jObj = new JSONObject(buffer);
				       return new StringBuilder().append(jObj.getString("code")).append(" - ").append(jObj.getString("message")).toString();
        		   }
        		   else
        		   {
        			   return "Error: Network Unavailable";
        		   }
			   } catch (Exception e) {
					return e.getLocalizedMessage();							
			   }
      }

      @Override
       protected void onPostExecute(String status) 
      {
    	showResponseDialog(PromotionPageActivity.this, "", status, true);
    	
    	getPromotionDetails();
      }
   }
    
    /**
     * The progress dialog is shown only after the network check and the body parse succeed.
     * Earlier failures return their text without one.
     */
    private class ReportProblemTask extends AsyncTask<String, Void, String> {
    	
        @Override
        protected String doInBackground(String... urls) {
        	try
			   {
        		//Get a ConnectivityManager
        		   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        		   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        		   if (networkInfo != null && networkInfo.isConnected()) 
        		   {
		      			JSONObject jObj = new JSONObject(urls[1]);
		      			
		      			// Shown through runOnUiThread because doInBackground runs on a worker
		      			// thread.
		      			runOnUiThread(new Runnable() {
			        	    public void run() {
			        	    	showProgressDialog(PromotionPageActivity.this, 
			        	    			"Reporting Issue", "Please wait ...", true);
			        	    }
			        	});
		      			
			    		String buffer = NetworkHandler.getInstance().postData(PromotionPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
			    		JSONObject response = new JSONObject(buffer);
			       
			    		return new StringBuilder().append(response.getString("code")).append(" - ").append(response.getString("message")).toString();
        		   }
        		   else
        		   {
        			   return "Error: Network Unavailable";
        		   }
			   } catch (Exception e) {
					return e.getLocalizedMessage();
			   }
      }

      @Override
       protected void onPostExecute(String status) {
        dismissProgressDialog();
	    showResponseDialog(PromotionPageActivity.this, "", status, true);
      }
   }
    
    /**
     * Posts the subscribe body and hands back a "code - message" string or an error text.
     * onPostExecute only shows that text in a response dialog.
     */
    private class SubscribeTask extends AsyncTask<String, Void, String> {
    	
        @Override
        protected String doInBackground(String... urls) {
        	try
			   {
        		//Get a ConnectivityManager
        		   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        		   NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        		   if (networkInfo != null && networkInfo.isConnected()) 
        		   {
		      			JSONObject info = new JSONObject(urls[1]);
		        		
        			   String buffer = NetworkHandler.getInstance().postData(PromotionPageActivity.this, urls[0], info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
        			   
        			   JSONObject jObj = new JSONObject(buffer);
				       return new StringBuilder().append(jObj.getString("code")).append(" - ").append(jObj.getString("message")).toString();
        		   }
        		   else
        		   {
        			   return "Error: Network Unavailable";
        		   }
			   } catch (Exception e) {
					return e.getLocalizedMessage();
			   }
      }

      @Override
       protected void onPostExecute(String status) 
      {
	    showResponseDialog(PromotionPageActivity.this, "", status, true);
	    
      }
   }
}
