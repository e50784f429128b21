/*
 * Shows one product's details as a list fetched by id from the server, and lets a logged-in user
 * rate the product, report a problem with it, share it and message its merchant, optionally with a
 * photo. onCreate reads the id from the intent or from saved state and starts
 * GetProductDetailTask, which fills productDetails and merchantDetails off the UI thread and hands
 * the list rows to the adapter; most click handlers and dialogs read those two objects afterwards.
 * Dialogs are built by onCreateDialog through showDialog and stay cached until removeDialog
 * discards them, which is how several forms reset. Photos flow from the camera, gallery or crop
 * activity through onActivityResult and uploadImage into the image and thumbnail byte arrays,
 * which PostMessageTask can send as a multipart form. The three posting tasks check connectivity,
 * send JSON and join the reply's code and message into one line shown in a response dialog.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;
import ch.boye.httpclientandroidlib.entity.mime.content.ByteArrayBody;
import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.AppUtil;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowSingleButtonItem;
import com.talnotia.neerus.widget.item.PageImageItem;
import com.talnotia.neerus.widget.item.ProductPageDescriptionItem;
import com.talnotia.neerus.widget.item.ProductPageOfferItem;
import com.talnotia.neerus.widget.item.ShareItem;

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
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends UserListActivity and relies on inherited members not declared here, such as the
 * progress, response and share dialogs, the settings and share dialog ids,
 * populateBasicHTTPParams, convertDateTime, openURL, makeCall and sendEmail.
 */
public class ProductPageActivity extends UserListActivity {
	private static final String DEBUG_TAG = "ProductPageActivity";
	
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells camera, gallery and
     * crop results apart by them, so the three values must stay distinct.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 200;
    private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;

    /**
     * Kinds accepted by getOutputMediaFile: 1 gives a .jpg name with an IMG_ prefix, 2 an .mp4
     * name with a VID_ prefix, and any other value yields null.
     */
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

	/**
	 * Dialog ids handled by onCreateDialog alongside the inherited settings and share ids;
	 * showDialog with one of them builds the dialog once and reuses it until removeDialog is
	 * called with the same id.
	 */
	static final int DIALOG_RATE_ID = 7;
	static final int DIALOG_REVIEW_ID = 6;	
	static final int DIALOG_WRITE_MSG_ID = 8;	
	static final int DIALOG_REPORT_PROBLEM_ID = 9;	
	static final int DIALOG_ENLARGE_IMAGE_ID = 10;	
	static final int DIALOG_CHOOSE_IMAGE_SOURCE_ID = 11;	
	static final int DIALOG_CHOOSE_GALLERY_IMAGE_ID = 12;	

	
	/**
	 * The product's data object from the server, assigned in GetProductDetailTask; null until the
	 * first load succeeds, and the click handlers that read it assume it is loaded. onClickShare
	 * also adds fields to this same object.
	 */
	private JSONObject productDetails = null;
	/**
	 * The Merchant object nested in the product data; kept across recreation as a JSON string
	 * through onSaveInstanceState, and read for the category class, name, id, phone and email.
	 */
	private JSONObject merchantDetails = null;

	private ItemAdapter mAdapter = null;
	/**
	 * Server id of the product, 0 when the intent carries no id extra. Sent as id when loading
	 * details and as itemID when fetching the user's own review.
	 */
	private int productID = 0;
	/**
	 * Preferences holding the login state, the user's name and the social login id and token sent
	 * with each post; onCreate initialises the singleton when it has no preferences yet.
	 */
	private AppPreferences.AppPrefs prefs =  null;
	/**
	 * The user's earlier review, filled by GetMyReviewTask and used to prefill the rate form;
	 * onClickRate clears it first so a review from an earlier fetch is not shown again.
	 */
	private JSONObject myReview = null;
	/**
	 * Root view of the current write-message form; uploadImage and PostMessageTask look up its
	 * thumbnail view, so that form must have been built before a photo is processed.
	 */
	private View postMessageLayout = null;
	/**
	 * JPEG bytes of the quarter-size thumbnail and of the full photo, produced by uploadImage and
	 * sent by PostMessageTask; both are reset to null whenever the write-message form is rebuilt.
	 */
	private byte[] thumbnail = null;
	private byte[] image = null;
	/**
	 * Thumbnail view of the write-message form; non-null once the thumbnail is tapped or a photo
	 * processed, which lets PostMessageTask consider the multipart path.
	 */
	private AsyncImageView imageView;
	/**
	 * File Uris handed to the camera and crop activities for their output; saved in
	 * onSaveInstanceState because the activity may be recreated while those run, and deleted and
	 * cleared after every activity result.
	 */
	private Uri capturedImageUri = null;
	private Uri croppedImageUri = null;
	private Bitmap origPhoto = null;
	/**
	 * The photo after downsampling in onActivityResult, and the only input uploadImage reads.
	 */
	private Bitmap convphoto = null;
	private String enlargeImageUrl = null;
	/**
	 * Root view of the rate form, used by onClickCheckedTextView to uncheck the other choices; set
	 * when the form is built and cleared on Submit.
	 */
	private View rateReviewLayout = null;
	/**
	 * Selected rating, 1 to 5, with 0 meaning none; the rate form's Submit refuses to post while
	 * it is 0.
	 */
	private int rating = 0;
	
	/**
	 * Order matters here: prefs and productID must be set before getProductDetails builds its URL
	 * at the end. On recreation the saved id and Uris are used and handleIntent is skipped; the
	 * product is fetched again in both branches.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Share button in the action bar; onHandleActionBarItemClick routes its id to
		// inviteFriendsDialog.
		addActionBarItem(ActionBarItem.Type.Share, R.id.action_bar_share);
		
		prepareQuickActionBar();

		// Left empty until GetProductDetailTask's onPostExecute picks a title from the merchant's
		// category class.
		setTitle("");

		if (savedInstanceState != null) {
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();
			// Defaults to 0 when the key is absent from the saved bundle.
			productID = savedInstanceState.getInt("productID", 0);
			capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
			croppedImageUri = savedInstanceState.getParcelable("croppedImageUri");
			String merchantStr = savedInstanceState.getString("merchantDetails");
			if (merchantStr != null) {
				try {
					// A saved string that fails to parse leaves merchantDetails null; the reload
					// below assigns it again on success.
					merchantDetails = new JSONObject(merchantStr);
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

            // With no extra the id stays 0 and the details request is sent with id 0.
            productID = getIntent().getIntExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", 0);
			// Handle search or view intent
			handleIntent(getIntent());
		}

		// Black background with no divider between rows, set before the adapter arrives from
		// GetProductDetailTask.
		getListView().setBackgroundResource(R.color.black);
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		
		// Runs after both branches, so a recreated activity, for example after rotation, reloads
		// the product from the server.
		getProductDetails();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

		// The id, pending image URIs and merchant data are saved. Product and merchant data are
		// still fetched again in onCreate.
		outState.putInt("productID", productID);
		outState.putParcelable("capturedImageUri", capturedImageUri);
		outState.putParcelable("croppedImageUri", croppedImageUri);
		if (merchantDetails != null) {
			outState.putString("merchantDetails", merchantDetails.toString());
		}
	}

	
	/**
	 * Builds the two-entry quick action bar that onShowBar displays; mActionListener receives the
	 * clicked position, 0 for the first entry and 1 for the second.
	 */
	private void prepareQuickActionBar() {

		mBar = new QuickActionBar(this);
		mBar.addQuickAction(new MyQuickAction(this, R.drawable.sms, R.string.action_sms));
		mBar.addQuickAction(new MyQuickAction(this, R.drawable.email, R.string.action_email));

		mBar.setOnQuickActionClickListener(mActionListener);

	}

	/**
	 * Builds a GET URL from the inherited basic parameters plus id, URL-encoded as UTF-8, shows
	 * the progress dialog and starts GetProductDetailTask, whose onPostExecute dismisses it.
	 * PostReviewTask calls this again after a rating is posted so the page is reloaded.
	 */
	private void getProductDetails() {
		List<NameValuePair> params = populateBasicHTTPParams();
		params.add(new BasicNameValuePair("id", Integer.toString(this.productID)));
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL + "/products/getProductDetails.json?" + paramStr;

		// fetch data
	    showProgressDialog(this, "", "Getting product details ...", true);
		new GetProductDetailTask().execute(urlStr);
	}

	/**
	 * Click handler that shows the quick action bar anchored on the tapped view.
	 */
	public void onShowBar(View v) {
		mBar.show(v);
	}

    private QuickActionWidget mBar;
    /**
     * Shows a toast with the clicked position, e.g. 'Item 1 clicked' for the second entry.
     */
    private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {

        @Override
        public void onQuickActionClicked(QuickActionWidget widget, int position) {

            Toast.makeText(ProductPageActivity.this, "Item " + position + " clicked", Toast.LENGTH_SHORT).show();
        }
    };
    
	/**
	 * Returning true marks the click as handled; any other id goes to the superclass and its
	 * result is returned as is.
	 */
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		switch (item.getItemId()) {
		case R.id.action_bar_share:
            inviteFriendsDialog();
			break;
		case R.id.action_bar_estore:
			// Opens the product's url field, so productDetails must already be loaded.
			openURL(this.productDetails.optString("url"));
			break;
		default:
			return super.onHandleActionBarItemClick(item, position);
		}

		return true;
	}

	// helper class to define quickaction items
	private static class MyQuickAction extends QuickAction {

        /**
         * Resolves the icon from its drawable resource id and passes it, with the title resource
         * id, to QuickAction.
         */
        public MyQuickAction(Context ctx, int drawableId, int titleId) {
            super(ctx, buildDrawable(ctx, drawableId), titleId);
        }

        private static Drawable buildDrawable(Context ctx, int drawableId) {
            Drawable d = ctx.getResources().getDrawable(drawableId);
            return d;
        }
    }

	/**
	 * Called by showDialog for an id that has no cached dialog; an id not listed below gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// The login and share dialogs come from inherited builders.
		case DIALOG_GO_TO_SETTINGS_ID: // login required
			dialog = createGoToSettingsDialog();
			break;
		case DIALOG_SHARE_ID: // share
			dialog = createShareDialog();
			break;
		case DIALOG_RATE_ID:
			dialog = createRateReviewDialog();
			break;
		case DIALOG_REVIEW_ID:
			dialog = createReviewCustomDialog();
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
		default:
			break;
		}
		return dialog;
	}

    /**
     * Click handler for the five choices of the rate form. Maps the clicked id to a score, 5 for
     * rating_awesome down to 1 for rating_pathetic, checks the clicked view and unchecks the other
     * four so only one stays checked. An unknown id gives 0 and unchecks all five. Needs
     * rateReviewLayout, so it works only while the rate form exists.
     */
    public void onClickCheckedTextView(View v) {
    	
    	CheckedTextView ctv = (CheckedTextView) v;
    	ctv.setChecked(true);
    	int id = v.getId();
	    switch(id) {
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
	    }

    	// Each block unchecks one choice unless it is the one just clicked; e.g. clicking
    	// rating_good leaves it checked and clears the other four.
    	if (id != R.id.rating_awesome) {
    		CheckedTextView old_ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_awesome);
	    	old_ctv.setChecked(false);
    	}

    	if (id != R.id.rating_good) {
    		CheckedTextView old_ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_good);
	    	old_ctv.setChecked(false);
    	}

    	if (id != R.id.rating_average) {
    		CheckedTextView old_ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_average);
	    	old_ctv.setChecked(false);
    	}

    	if (id != R.id.rating_poor) {
    		CheckedTextView old_ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_poor);
	    	old_ctv.setChecked(false);
    	}

    	if (id != R.id.rating_pathetic) {
    		CheckedTextView old_ctv = (CheckedTextView) rateReviewLayout.findViewById(R.id.rating_pathetic);
	    	old_ctv.setChecked(false);
    	}

    }
    
	/**
	 * Builds the custom message form addressed to the merchant. Building it resets the photo
	 * state, so a new form never carries a photo from the last one; Cancel and a sent message
	 * remove the dialog so the next showDialog builds a fresh form.
	 */
	protected Dialog createWriteMessageDialog() {
		
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.messages_write_msg,
                                       (ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
        layout.setBackgroundResource(R.color.foreground1);

        postMessageLayout = layout;
        
        
        // A null imageView keeps PostMessageTask on the plain JSON path until a photo is chosen
        // for this form.
        imageView = null;
        thumbnail = null;
        image = null;

        AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.messages_write_msg_thumbnail);
        img.setVisibility(View.VISIBLE);
        // Placeholder image shown until uploadImage puts the chosen photo's thumbnail in this
        // view.
        img.setImageResource(R.drawable.noimage);

        EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
        et.setHint("Subject (3-4 words only)");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		// merchantDetails must be loaded before this form is shown, because its name goes into the
		// title.
		builder.setTitle("Send a new message to: " + this.merchantDetails.optString("name"));
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ProductPageActivity.this.removeDialog(DIALOG_WRITE_MSG_ID);
							}
						});
		builder.setPositiveButton("Send",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						EditText et = (EditText) layout.findViewById(R.id.messages_write_msg_message_et);
						String msgStr = et.getText().toString();

						et = (EditText) layout.findViewById(R.id.messages_write_msg_subject_et);
						String subStr = et.getText().toString();
						// An empty subject posts nothing; the dialog is not removed in this
						// branch, so it stays cached with the typed text for the next showDialog.
						if (subStr.length() == 0) {
							Toast.makeText(ProductPageActivity.this, "Subject should not be empty", Toast.LENGTH_SHORT).show();
						} else {
							// send it to server
							try {
								// Posted fields are the subject, the body, the merchant id, the
								// user's social login id and token, the full name as first plus
								// last name, and the fixed sender_type 99 and message_type 94. The
								// two-element argument array lets PostMessageTask attach a photo.
								JSONObject jObj = new JSONObject();
								jObj.putOpt("subject", subStr);
								jObj.putOpt("message", msgStr);
								jObj.putOpt("merchant_id", merchantDetails.optString("id"));
								jObj.putOpt("facebook_userid", prefs.facebookID);
								jObj.putOpt("facebook_token", prefs.facebookToken);
								jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
								jObj.putOpt("sender_type", "99");
								jObj.putOpt("message_type", "94"); // normal

								String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
								
								PostMessageTask senderTask = new PostMessageTask();
								senderTask.execute(new String[] {urlStr, jObj.toString()});
							} catch (Exception e) {
								Toast.makeText(ProductPageActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
							}

							// Removed even when building the JSON fails, so the form resets after
							// every send attempt with a subject.
							ProductPageActivity.this.removeDialog(DIALOG_WRITE_MSG_ID);
						}
					}
				});

		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * Builds the rate form: five checkable choices plus a short review box. The hint and title
	 * depend on the merchant's category class, 141 or 142; for any other class neither is set. The
	 * form is prefilled from myReview when GetMyReviewTask found one.
	 */
	protected Dialog createRateReviewDialog() {
		
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.rating_micro_review,
                                       (ViewGroup) findViewById(R.id.rating_micro_review_root_scroll_view));
        rateReviewLayout = layout;
        // Reset each time the form is built, so a new form starts with nothing selected unless
        // myReview sets a value below.
        rating = 0;

        int categoryId = this.merchantDetails.optInt("categoryID");
        EditText et = (EditText) layout.findViewById(R.id.rating_microreview);
        if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("141")) { // product
                et.setHint(getResources().getString(R.string.product_microreview_hint));
        } else if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("142")) { // item
                et.setHint(getResources().getString(R.string.item_microreview_hint));
        }

        if (myReview != null) {
	        et.setText(myReview.optString("micro_review"));
	        // e.g. a stored rating of 4 checks rating_good and sets rating to 4, so Submit works
	        // without a new tap.
	        rating = myReview.optInt("rating");
	        switch(rating) {
	        case 5:
	        	CheckedTextView ctv = (CheckedTextView) layout.findViewById(R.id.rating_awesome);
	        	ctv.setChecked(true);
	        	break;
	        case 4:
	        	ctv = (CheckedTextView) layout.findViewById(R.id.rating_good);
	        	ctv.setChecked(true);
	        	break;
	        case 3:
	        	ctv = (CheckedTextView) layout.findViewById(R.id.rating_average);
	        	ctv.setChecked(true);
	        	break;
	        case 2:
	        	ctv = (CheckedTextView) layout.findViewById(R.id.rating_poor);
	        	ctv.setChecked(true);
	        	break;
	        case 1:
	        	ctv = (CheckedTextView) layout.findViewById(R.id.rating_pathetic);
	        	ctv.setChecked(true);
	        	break;
	        }
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
        if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("141")) { // product
                builder.setTitle("Rate Your Experience With This Product");
        } else if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("142")) { // item
                builder.setTitle("Rate Your Experience With This Item");
        }
		// Cancel keeps the dialog cached with its choices; GetMyReviewTask removes it before
		// showing it again.
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.setPositiveButton("Submit",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Posts the rating, itemID and fixed item_type 45 with the login id and
						// token; the review text is sent even when empty. PostReviewTask reloads
						// the product afterwards.
						if (rating != 0) {
							try {
								JSONObject jObj = new JSONObject();
								jObj.putOpt("facebook_userid", prefs.facebookID);
								jObj.putOpt("facebook_token", prefs.facebookToken);
								jObj.putOpt("itemID", productDetails.optString("id"));
								jObj.putOpt("item_type", "45");
								jObj.putOpt("rating", rating);

								EditText et = (EditText) layout.findViewById(R.id.rating_microreview);
								String microreview = et.getText().toString();
								jObj.putOpt("micro_review", microreview);
								
								String urlStr = AppConstant.baseURL + "/reviews/postReview.json";
								
						        showProgressDialog(ProductPageActivity.this, "Posting Rating", "Please wait ...", true);

								// add data
								PostReviewTask postReviewTask = new PostReviewTask();
								postReviewTask.execute(new String[] {urlStr, jObj.toString()});
							} catch (Exception e) {
								
							}

						} else {
							Toast.makeText(ProductPageActivity.this, "A rating must be selected.", Toast.LENGTH_SHORT).show();
						}
						// Reset after either branch and the dialog removed, so the next open
						// rebuilds from myReview or from blank.
						rating = 0;
						rateReviewLayout = null;
						ProductPageActivity.this.removeDialog(DIALOG_RATE_ID);
					}
				});

		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}

	/**
	 * Builds a rating picker with five labels in descending order, posting as soon as one is
	 * tapped. The index maps to a score of 5 minus the index, e.g. 'Average' at index 2 posts 3.
	 * Unlike the rate form, no review text is sent.
	 */
	protected Dialog createRateDialog() {
		final CharSequence[] items = {"Awesome", "Good", "Average", "Poor", "Pathetic"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int categoryId = this.merchantDetails.optInt("categoryID");
        if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("141")) { // product
                builder.setTitle("Rate your experience with this product ...");
        } else if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("142")) { // item
                builder.setTitle("Rate your experience with this item ...");
        }
		// -1 means no entry is preselected.
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	dialog.dismiss();
		    	int rating = 0;
		    	switch(item) {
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
					jObj.putOpt("itemID", productDetails.optString("id"));
					jObj.putOpt("item_type", "45");
					jObj.putOpt("rating", rating);

					String urlStr = AppConstant.baseURL + "/reviews/postReview.json";
					
			        showProgressDialog(ProductPageActivity.this, "", "Posting rating ...", true);

					// add data
					PostReviewTask postReviewTask = new PostReviewTask();
					postReviewTask.execute(new String[] {urlStr, jObj.toString()});
				} catch (Exception e) {
					
				}
		    }
		});
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		
		return alert;
	}
	
	/**
	 * Builds a dialog around the rate_review_page layout; neither button reads the layout, Submit
	 * dismisses and Cancel cancels, and the cached dialog is kept in both cases.
	 */
	protected Dialog createReviewCustomDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.rate_review_page,
                                       (ViewGroup) findViewById(R.id.rate_review_page_linear_layout));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder.setTitle("Draft a micro review !");
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.setPositiveButton("Submit",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}

	/**
	 * Offers two issue types. Out of stock posts at once with status 71; incorrect information
	 * opens a second dialog to collect text and posts status 121 with it as status_msg. Both go to
	 * flagProduct through ReportProblemTask, which shows its own progress and reply.
	 */
	protected Dialog createReportProblemDialog() {
		final CharSequence[] items = {"Out of stock", "Incorrect information"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Report an Issue With This Product ...");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	// Removed on the first tap so the next report opens with no item preselected.
		    	ProductPageActivity.this.removeDialog(DIALOG_REPORT_PROBLEM_ID);

		    	if (item == 0) { // Out of stock
		    		try {
						JSONObject jObj = new JSONObject();
						jObj.putOpt("merchant_id", merchantDetails.optString("id"));
						jObj.putOpt("facebook_userid", prefs.facebookID);
						jObj.putOpt("facebook_token", prefs.facebookToken);
						// opt keeps the id's JSON type, number or string, rather than converting
						// it to a string as optString does for merchant_id.
						jObj.putOpt("id", productDetails.opt("id"));
						jObj.putOpt("status", "71");

						String urlStr = AppConstant.baseURL + "/products/flagProduct.json";

						new ReportProblemTask().execute(new String[] {urlStr, jObj.toString()});
					} catch (Exception e) {
					}

		    	} else if (item == 1) { // Incorrect information 
					// This inner dialog is built and shown directly rather than through
					// showDialog, so each time a new one with an empty text box is made.
					AlertDialog.Builder builder = new AlertDialog.Builder(ProductPageActivity.this);
					builder.setTitle("Briefly describe what is wrong with this product ...");

			        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			        final View layout = inflater.inflate(R.layout.auto_complete_text_view,
			                                       (ViewGroup) findViewById(R.id.autocomplete_textview_linear_layout));

					builder.setView(layout);
					builder
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					builder.setPositiveButton("Report",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									AutoCompleteTextView tv = (AutoCompleteTextView) layout.findViewById(R.id.autocomplete_textview);
									String msg = tv.getText().toString();
						    		try {
										JSONObject jObj = new JSONObject();
										jObj.putOpt("merchant_id", merchantDetails.optString("id"));
										jObj.putOpt("facebook_userid", prefs.facebookID);
										jObj.putOpt("facebook_token", prefs.facebookToken);
										jObj.putOpt("id", productDetails.opt("id"));
										jObj.putOpt("status", "121");
										jObj.putOpt("status_msg", msg);
										
										String urlStr = AppConstant.baseURL + "/products/flagProduct.json";

										new ReportProblemTask().execute(new String[] {urlStr, jObj.toString()});
									} catch (Exception e) {
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
		    	}
		    }
		});
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	/**
	 * Downsamples a bitmap by decoding it again: compresses it to PNG, reads only its size with
	 * inJustDecodeBounds, then decodes once more with inSampleSize chosen against a 576 pixel
	 * target. e.g. 1200 by 900 gives max(1200/576, 900/576) = max(2, 1) = 2, about 600 by 450.
	 */
	private Bitmap convertBitmap(Bitmap photo) {
        // Get the dimensions of the View
        int targetW = 576;
        int targetH = 576;

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;

        // convert to stream
        ByteArrayOutputStream stream = new ByteArrayOutputStream(); 
        // PNG is lossless and ignores the quality value, so the encoded bytes keep every pixel
        // before sampling.
        photo.compress(Bitmap.CompressFormat.PNG, 100, stream);        
        byte[] byteArray = stream.toByteArray();
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);

        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale down the image
        int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

        // Decode the image file into a Bitmap sized to fill the view
        bmOptions.inJustDecodeBounds = false;
        // Integer division makes the factor 0 when both sides are under 576; the decoder treats
        // values below 1 as 1, so such images decode at full size.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap1 = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);

        return bitmap1;
	}

    /**
     * Handles the three image results the same way: reads the image size without decoding pixels,
     * picks a sample size against a 576 pixel target, decodes again into convphoto and calls
     * uploadImage. A cancelled or failed activity leaves the earlier photo in place. After any
     * result, including other request codes, the temporary camera and crop files are deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
            	// called when an image is captured from camera
                try
                {
                	// the camera wrote the photo to the file created by getOutputMediaFileUri
                	Uri chosenImageUri   = capturedImageUri;
                    // The stored file Uri is read rather than data, since startCameraActivity told
                    // the camera to write to that file.
                    InputStream in = getContentResolver().openInputStream(chosenImageUri);

                    // read the dimensions of the image bitmap
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    // A stream is used up by one decode, so the image is opened twice: once for
                    // its size and once for its pixels.
                    bmOptions.inJustDecodeBounds = true;
                    Bitmap b = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();

                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    // Get the dimensions of the View
                    int targetW = 576;
                    int targetH = 576;

                    // Determine how much to scale down the image
                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

                    // Decode the image file into a Bitmap sized to fill the view
                    bmOptions.inJustDecodeBounds = false;
                    // e.g. a 4000 by 3000 photo gives max(4000/576, 3000/576) = max(6, 5) = 6 as
                    // the sample size.
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    in = getContentResolver().openInputStream(chosenImageUri);
                    b = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();

                	// store the scaled version in the class
                    convphoto = b;
                    
                    // uploadImage needs postMessageLayout; any exception from it is caught below
                    // and reported as a capture error.
                    uploadImage();
                }
                catch (Exception e)
                {
                	Toast.makeText(this, "Error: Could not capture the image" ,  Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The gallery returns the picked image's content Uri in data.
            if (resultCode == RESULT_OK) {
            	// Called when an image is picked from gallery.
				Uri chosenImageUri   = data.getData();
                
                try
                {
                    InputStream in = getContentResolver().openInputStream(chosenImageUri);

                    // read the dimensions of the image bitmap
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    Bitmap b = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();

                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    // Get the dimensions of the View
                    int targetW = 576;
                    int targetH = 576;

                    // Determine how much to scale down the image
                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

                    // Decode the image file into a Bitmap sized to fill the view
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    in = getContentResolver().openInputStream(chosenImageUri);
                    b = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();

                	// store the scaled version in the class
                    convphoto = b;
					
					uploadImage();
					
                }
                catch (Exception e)
                {
                	Toast.makeText(this, "Error: Could not read the image file" ,  Toast.LENGTH_LONG).show();
                }
            }
        } else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop activity writes its result to croppedImageUri, which performCrop sets
            // before starting it.
            if (resultCode == RESULT_OK) {
            	// Called when a cropped image is returned.
				Uri chosenImageUri   = croppedImageUri;
                
                try
                {
                    InputStream in = getContentResolver().openInputStream(chosenImageUri);

                    // read the dimensions of the image bitmap
                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                    bmOptions.inJustDecodeBounds = true;
                    Bitmap b = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();

                    int photoW = bmOptions.outWidth;
                    int photoH = bmOptions.outHeight;

                    // Get the dimensions of the View
                    int targetW = 576;
                    int targetH = 576;

                    // Determine how much to scale down the image
                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

                    // Decode the image file into a Bitmap sized to fill the view
                    bmOptions.inJustDecodeBounds = false;
                    bmOptions.inSampleSize = scaleFactor;
                    bmOptions.inPurgeable = true;

                    in = getContentResolver().openInputStream(chosenImageUri);
                    b = BitmapFactory.decodeStream(in, null, bmOptions);
                    in.close();

                	// store the scaled version in the class
                    convphoto = b;
					
					uploadImage();
					
                }
                catch (Exception e)
                {
                	Toast.makeText(this, "Error: Could not read the image file" ,  Toast.LENGTH_LONG).show();
                }
            }
        }
        
        // Runs after every result so the temporary files are removed; the gallery image is never
        // deleted because neither field holds its Uri. Exceptions, e.g. a Uri with no path, are
        // ignored.
        try {
            if(capturedImageUri != null) {
            	File f = new File(capturedImageUri.getPath());
            	f.delete();
            	capturedImageUri = null;
            }
        	if(croppedImageUri != null) {
            	File f = new File(croppedImageUri.getPath());
            	f.delete();
            	croppedImageUri = null;
            }
        } catch (Exception e) {
        }
    	
    }

    /**
     * Encodes convphoto as JPEG at quality 70 into image, and a copy scaled to a quarter of each
     * side, e.g. 576 by 432 down to 144 by 108, into thumbnail. It then shows the thumbnail on the
     * form and tags its view; PostMessageTask attaches the two byte arrays only when that tag is
     * present.
     */
    private void uploadImage() {
        final int wRatio = 4;
        final int hRatio = 4;
        
        AsyncImageView img = null;
		Bitmap imgPhoto = convphoto;
		Bitmap thPhoto = Bitmap.createScaledBitmap(convphoto, 
												(int)(convphoto.getWidth() / wRatio), 
												(int)(convphoto.getHeight() / hRatio), 
												false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		imgPhoto.compress(Bitmap.CompressFormat.JPEG, 70, baos);  
		image = baos.toByteArray();

		ByteArrayOutputStream baos1 = new ByteArrayOutputStream();  
		thPhoto.compress(Bitmap.CompressFormat.JPEG, 70, baos1);  
		thumbnail = baos1.toByteArray();
		
		img = (AsyncImageView) postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
		img.setImageBitmap(thPhoto);
		img.setTag("AsyncImageView");
		imageView = img;
    }
	
	/**
	 * True when at least one activity can handle the action with the default category;
	 * onClickWriteMsgThumbnail uses it to decide whether the camera choice is offered.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
            packageManager.queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /** Create a file Uri for saving an image or video */
    private static Uri getOutputMediaFileUri(int type){
          // Null when no file could be named, so callers must check before launching an activity.
          File mediaFile = getOutputMediaFile(type);
          return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /** Create a File for saving an image or video */
    private static File getOutputMediaFile(int type){
        File mediaFile = null;
        // Returns null unless external storage is mounted and the folder exists or can be created.
        // The name uses the current time to the second, so two calls in the same second give the
        // same file.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        	File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Neeru's");

        	// Create the storage directory if it does not exist
        	if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
        		// Create a media file name
        		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        		if (type == MEDIA_TYPE_IMAGE){
        			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        		} else if(type == MEDIA_TYPE_VIDEO) {
        			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
        		}
        	}
        }

        return mediaFile;
    }


    /**
     * Launches the camera to write a full-size photo into a new file, keeping its Uri in
     * capturedImageUri for onActivityResult. When no file can be made nothing is launched. The
     * view argument is not read.
     */
    public void startCameraActivity(View v)  {
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
    	if(fileUri != null ) {
    		capturedImageUri = fileUri;
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        	startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        	
    	} else {
    		capturedImageUri = null;
    	}
        
    }

    /**
     * Opens an activity that returns content of an image type; its Uri comes back in
     * onActivityResult's data. The view argument is not read.
     */
    public void startPhotoPickerActivity(View v)  {
	    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	    photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, PICKER_IMAGE_ACTIVITY_REQUEST_CODE);
    }
    
    /**
     * Launches the crop action on the captured photo, asking for a square 256 by 256 result
     * written to a new file kept in croppedImageUri. If no file can be made, or starting the
     * activity throws, for example when no app handles the action, the captured file is deleted
     * and a toast shown. capturedImageUri must be set before this is called.
     */
    private void performCrop(){
        try {
            // Pass the captured image to the crop activity
        	Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(capturedImageUri, "image/*");
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 256);
            cropIntent.putExtra("outputY", 256);
            
        	Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
            if(fileUri == null) {
            	croppedImageUri = null;
            	throw new Exception();
            }
        	croppedImageUri = fileUri;
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        } catch(Exception e) {
        	File f = new File(capturedImageUri.getPath());
        	f.delete();
        	capturedImageUri = null;
            String errorMessage = "Whoops - your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    
	/**
	 * Index 0 opens the gallery and 1 the camera; the dialog is removed on the tap so the next one
	 * starts with nothing selected.
	 */
	protected Dialog createChooseImageSourceDialog() {
		final CharSequence[] items = {"Gallery", "Camera"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an image source");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	ProductPageActivity.this.removeDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
		    	
		    	if (item == 0) { // gallery
					startPhotoPickerActivity(imageView);
		    	} else if (item == 1) { // camera
					startCameraActivity(imageView);
		    	}
		    }
		});
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		return alert;

	}
	
	/**
	 * Shown instead of the source chooser when the device cannot take photos. setCancelable(false)
	 * means only the buttons close it, and No keeps it cached.
	 */
	protected Dialog createChooseGalleryImageDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Choose Image From Gallery?")
		       .setCancelable(false)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
			    	ProductPageActivity.this.removeDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
					startPhotoPickerActivity(imageView);
		           }
		       })
		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Shows the product's main image, which AsyncImageView loads from its URL. The URL is read
	 * when the dialog is built; Cancel removes the dialog so a reopened one reads it again.
	 */
	protected Dialog createEnlargeImageDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.enlarge_image,
                                       (ViewGroup) findViewById(R.id.enlarge_image_root_layout));

        AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.enlarged_image);
        img.setUrl(productDetails.optString("image_url"));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		builder
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ProductPageActivity.this.removeDialog(DIALOG_ENLARGE_IMAGE_ID);
							}
						});

		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}
	
	/**
	 * Entry point for adding a photo to a message: stores the tapped view, then offers gallery or
	 * camera when the device has a camera and an app for image capture, otherwise asks about the
	 * gallery only.
	 */
	public void onClickWriteMsgThumbnail(View v) {
		imageView = (AsyncImageView) v;
		// Offer the camera only when the device has one and can capture images
		if ( getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
				isIntentAvailable(ProductPageActivity.this, "android.media.action.IMAGE_CAPTURE")) {
        	showDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
		} else {
        	showDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		}
	}

	/**
	 * Opens the reviews screen with the product title, id, fixed item type 45 and, for category
	 * class 141 or 142, that class; any other class sends no class extra.
	 */
	public void onClickReviews(View v) {
		Intent intent = new Intent(getApplicationContext(), ReviewsActivity.class);
		intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", this.productDetails.optString("title"));
		intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.itemID", this.productDetails.optInt("id"));
		intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.itemType", "45");
		int categoryId = this.merchantDetails.optInt("categoryID");
		if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("141")) { // product
		        intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.categoryClass", "141");
		} else if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("142")) { // item
		        intent.putExtra("com.talnotia.neerus.ui.ReviewsActivity.categoryClass", "142");
		}
		startActivity(intent);
	}

	/**
	 * Collects the main image followed by every gallery image and opens the paged viewer. e.g. an
	 * image_url plus a two-entry Gallery gives three URLs in that order; with neither, nothing
	 * opens. The counting pass and the filling pass use the same tests, so the array is filled
	 * exactly.
	 */
	public void onClickThumbnail(View v) {
		int count = 0;
		// product image
		if (productDetails.optString("image_url").length() > 0) {
			count++;
		}
		// gallery
		JSONArray galleryArray = productDetails.optJSONArray("Gallery");
		if (galleryArray != null && galleryArray.length() > 0) {
			count += galleryArray.length();
		}
		
		if (count > 0 ) {
			String[] images = new String[count];
			int no = 0;
			
    		// product image
			if (productDetails.optString("image_url").length() > 0) {
				images[no++] = productDetails.optString("image_url");
			}
    		// gallery
    		if (galleryArray != null && galleryArray.length() > 0) {
    			for(int i = 0; i < galleryArray.length(); i++) {
    				images[no++] = galleryArray.optJSONObject(i).optString("image_url");
    			}
    		}
			
			Intent intent = new Intent(getApplicationContext(), PagedImageViewActivity.class);
			intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", this.productDetails.optString("title"));
			intent.putExtra("com.talnotia.neerus.ui.PagedImageViewActivity.images", images);
			startActivity(intent);
		}
	}

	/**
	 * Opens the dialog built by createReviewCustomDialog.
	 */
	public void onClickWriteReview(View v) {
		showDialog(DIALOG_REVIEW_ID);
	}

	/**
	 * Logged-out users get the settings dialog. Otherwise, when the product has reviews, the
	 * user's own review is fetched first and GetMyReviewTask opens the form; with none the form
	 * opens at once without prefill.
	 */
	public void onClickRate(View v) {
		
		if (prefs.loggedIn == false) { // you must be logged in
    		showDialog(DIALOG_GO_TO_SETTINGS_ID);

		} else {
			myReview = null;
			// Get review if it exists
			if (productDetails.optInt("no_reviews") > 0) {
				List<NameValuePair> params = populateBasicHTTPParams();
				params.add(new BasicNameValuePair("itemID", Integer.toString(productID)));
				params.add(new BasicNameValuePair("item_type", "45"));
				params.add(new BasicNameValuePair("facebook_userid", prefs.facebookID));
				params.add(new BasicNameValuePair("facebook_token", prefs.facebookToken));
				
				String paramStr = URLEncodedUtils.format(params, "UTF-8");
				String urlStr = AppConstant.baseURL + "/reviews/getMyReview.json?" + paramStr;

				showProgressDialog(this, "", "Getting my own review ...", true);
				// fetch data
			    new GetMyReviewTask().execute(urlStr);
			} else {
				showDialog(DIALOG_RATE_ID);
			}
		} 
	}
	
	public void onClickMap(View v) {
		
	}

	public void onClickDirection(View v) {
		
	}

	public void onClickRow(View v) {
		
	}

	public void onClickLike(View v) {
		Toast.makeText(this, "Like", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Prepares the inherited share state and shows the share dialog. shareObj is the same object
	 * as productDetails, so the address, url and thumbnail_url added here stay on the product
	 * data. e.g. merchant name 'Shop', empty area and city 'Town' give the address 'Shop Town'.
	 * The product's own url and thumbnail are kept; the merchant's fill in only when they are
	 * empty.
	 */
	public void onClickShare(View v) {
		shareObj = this.productDetails;
		shareObjType = "product";

		try {
			shareObj.putOpt("address", this.merchantDetails.optString("name") + " " + ((this.merchantDetails.optString("area").length() > 0) ? this.merchantDetails.optString("area") : this.merchantDetails.optString("city")));
			if (shareObj.optString("url").length() == 0 && this.merchantDetails.optString("url").length() > 0) {
				shareObj.putOpt("url", this.merchantDetails.optString("url"));
			}
			if (shareObj.optString("thumbnail_url").length() == 0 && this.merchantDetails.optString("thumbnail_url").length() > 0) {
				shareObj.putOpt("thumbnail_url", this.merchantDetails.optString("thumbnail_url"));
			}

			// helper send obj for posting to merchant
			postShareSendObj = new JSONObject();
			postShareSendObj.putOpt("merchant_id", this.merchantDetails.opt("id"));
			postShareSendObj.putOpt("itemID", shareObj.opt("id"));
			postShareSendObj.putOpt("item_type", "45");

		} catch (Exception e) {
			// A failure leaves postShareSendObj null, yet the share dialog is still shown.
			postShareSendObj = null;
		}
		showDialog(DIALOG_SHARE_ID);
	}
	

	/**
	 * Dispatches on the Integer tag stored on the button, e.g. the Buy Now row carries
	 * R.id.onclik_action_webpage; a button without a tag throws when the tag is unboxed.
	 */
	public void onClickButton(View v) {
		Button btn = (Button)v;
		int tag = (Integer) btn.getTag();
    	switch(tag) {
    		case R.id.onclik_action_more_offers:
    			Toast.makeText(this, "More offers from merchant", Toast.LENGTH_SHORT).show();
    			break;

    		case R.id.onclik_action_report_problem:
    			if (prefs.loggedIn == false) { // you must be logged in
    	    		showDialog(DIALOG_GO_TO_SETTINGS_ID);

        		} else {
        			showDialog(DIALOG_REPORT_PROBLEM_ID);
    			}
     			break;

    		case R.id.onclik_action_contact:
    			Toast.makeText(this, "Contact merchant", Toast.LENGTH_SHORT).show();
    			break;

    		// Normalises the merchant phone: a leading 0 is dropped and 91 is prefixed when
    		// missing, e.g. 0123456789 becomes 91123456789. An empty phone becomes just 91.
    		case R.id.onclik_action_contact_call:
    			String phone = this.merchantDetails.optString("phone", "");
    			if (phone.startsWith("0"))
    				phone = phone.substring(1);
    			if (!phone.startsWith("91"))
    				phone = "91" + phone; 
    			makeCall(phone);
    			break;

    		case R.id.onclik_action_contact_message:
    			if (prefs.loggedIn == false) { // you must be logged in
    	    		showDialog(DIALOG_GO_TO_SETTINGS_ID);

        		} else {
					// Offers a fixed stock question, posted at once, or the custom form from
					// DIALOG_WRITE_MSG_ID. This list is built and shown directly, so a new dialog
					// is made on each tap.
					final CharSequence[] items = {"Is this product in stock?", "Write a custom message"};

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Send a Standard Message or Write a Custom Message");
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int item) {
					    	dialog.dismiss();
					    	
					    	if (item == 0) { // send standard message
					    		try {
									JSONObject jObj = new JSONObject();
									// The standard message puts the product title and brand in its
									// text, and adds the product's image URLs only when they are
									// non-empty.
									jObj.putOpt("subject", "Product Availability");
									jObj.putOpt("message", "Is the product [ " + productDetails.optString("title") + " ] by " + productDetails.optString("brand") + " in stock?");
									jObj.putOpt("merchant_id", merchantDetails.optString("id"));
									jObj.putOpt("facebook_userid", prefs.facebookID);
									jObj.putOpt("facebook_token", prefs.facebookToken);
									jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
									jObj.putOpt("sender_type", "99");
									jObj.putOpt("message_type", "94"); // normal
									if (productDetails.optString("thumbnail_url").length() > 0)
										jObj.putOpt("thumbnail_url", productDetails.optString("thumbnail_url"));
									if (productDetails.optString("image_url").length() > 0)
										jObj.putOpt("image_url", productDetails.optString("image_url"));

									String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
									
									// The third argument marks a standard message, so a photo left from a
									// custom message is not attached.
									new PostMessageTask().execute(new String[] {urlStr, jObj.toString(), "standard"});
								} catch (Exception e) {
									Toast.makeText(ProductPageActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
								}

					    	} else if (item == 1) { // write custom message
								showDialog(DIALOG_WRITE_MSG_ID);
					    	}
					    }
					});
					builder
							.setNegativeButton("Cancel",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
        		}
    			break;

    		case R.id.onclik_action_contact_email:
    			// Hands the merchant's email, empty when absent, to the inherited sendEmail along
    			// with two empty strings.
    			sendEmail(this.merchantDetails.optString("email", ""), "", "");
    			break;

    		case R.id.onclik_action_facebook_post:
    			Toast.makeText(this, "Post on facebook wall", Toast.LENGTH_SHORT).show();
    			break;

    		case R.id.onclik_action_tweet:
    			Toast.makeText(this, "Tweet this information", Toast.LENGTH_SHORT).show();
    			break;

    		case R.id.onclik_action_share_message:
    			Toast.makeText(this, "SMS this information", Toast.LENGTH_SHORT).show();
    			break;

    		case R.id.onclik_action_webpage:
    			// The Buy Now row's tag lands here and opens the product's url.
    			openURL(this.productDetails.optString("url"));
        		break;
        		
    		default:
        		Toast.makeText(this, "No valid button pressed", Toast.LENGTH_SHORT).show();
        		break;
    	}
	}
	
	/**
	 * Loads the product, filling productDetails and merchantDetails from the background thread.
	 * Rows are added in order: image if any, description, Buy Now button, then offer separator and
	 * offer. Any exception shows a dialog, and the rows built so far are still shown. A FAIL code or
	 * no network gives an empty list plus a dialog.
	 */
	private class GetProductDetailTask extends AsyncTask<String, Void, List<Item>> {
		
		@Override
		protected List<Item> doInBackground(String... urls) {
			// Dialogs are shown through the OnUIThread helpers because this runs off the UI
			// thread. Unless the code is FAIL, the reply must hold a data object with a Merchant
			// object; a missing one throws into the catch below.
			List<Item> items = new ArrayList<Item>();

			try {
		        ConnectivityManager connMgr = (ConnectivityManager) ProductPageActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected()) {
		        	NetworkHandler theHandler = NetworkHandler.getInstance();
		    		String buffer = theHandler.getData(ProductPageActivity.this, urls[0]);
		    		
		    		JSONObject response = new JSONObject(buffer);
		    		String code = response.getString("code");
		    		if (code.equalsIgnoreCase("FAIL")) {
		    			// show message dialog
		    			String resMsg = response.getString("message");
		    			showDialogOnUIThread(ProductPageActivity.this, "Request Failed", resMsg, true);

		    		} else {
		    			// merchantDetails is assigned before productDetails, so a reply with no
		    			// Merchant leaves both fields as they were.
		    			JSONObject data = response.getJSONObject("data");
		    			// get merchant details
		    			merchantDetails = data.getJSONObject("Merchant");
		    			productDetails = data;
		    			
		    			ProductPageDescriptionItem productPageItem = new ProductPageDescriptionItem();
		                
		    			productPageItem.productTitle = productDetails.optString("title", "");
		    			productPageItem.productVariants = productDetails.optString("variants", "");
		                // price
		                if (!(productDetails.isNull("minPrice") && productDetails.isNull("maxPrice")) ) {
		                	productPageItem.productPrice = "";
		                    Double minprice = productDetails.optDouble("minPrice", 0.0);
		                    Double maxprice = productDetails.optDouble("maxPrice", 0.0);
		                    Double mrp = productDetails.optDouble("mrp", 0.0);

		                	// The .00 pattern always shows two decimals and drops a leading zero,
		                	// e.g. 0.5 becomes '.50'.
		                	DecimalFormat df = new DecimalFormat(".00"); 
		                    if (minprice > 0.0) {
		                        if ("102".equalsIgnoreCase("101")) {
		                            productPageItem.productPrice = "$" + df.format(minprice);
		                        } else if ("102".equalsIgnoreCase("102")) {
		                            productPageItem.productPrice = "Rs " + df.format(minprice);
		                        }
		                    }
		                    if (maxprice > 0.0) { 
		                        if ("102".equalsIgnoreCase("101")) {
		                            productPageItem.productPrice += (minprice > 0.0)? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice));
		                        } else if ("102".equalsIgnoreCase("102")) {
		                            productPageItem.productPrice += (minprice > 0.0)? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice));
		                        }
		                    }
		                }
		                // product image
		                if (!(productDetails.isNull("image_url"))) {
		                	PageImageItem imgItem = new PageImageItem();
		                	imgItem.imageURL = productDetails.optString("image_url");
		                	if (imgItem.imageURL.length() > 0) {
		                		items.add(imgItem);
		                	}
		                }

		                // add the product
		    			items.add(productPageItem);
		    			
		    			// add the action button
		    			ListRowSingleButtonItem btnItem = new ListRowSingleButtonItem();
		    			btnItem.title = "Buy Now";
		    			// The tag routes the Buy Now tap to onClickButton's webpage case.
		    			btnItem.tag = R.id.onclik_action_webpage;
		    			items.add(btnItem);
		    			
		    			// current offer
		                if (productDetails.has("Promotion")) {
		                    items.add(new SeparatorItem("Current Offer"));

		    	    		ProductPageOfferItem offerItem = new ProductPageOfferItem();
		    	    		
		    	    		offerItem.title = productDetails.getJSONObject("Promotion").optString("promotion_title"); 
		    	    		offerItem.validity = "valid: " + convertDateTime(productDetails.getJSONObject("Promotion").optString("valid_from"), null) + " - " +
		    	    				convertDateTime(productDetails.getJSONObject("Promotion").optString("valid_to") , null);
		    	    		// recipient_type defaults to 66 when absent; only 65 marks the offer
		    	    		// as member-only.
		    	    		if (productDetails.getJSONObject("Promotion").optString("recipient_type" , "66").equalsIgnoreCase("65")) {
		    	    			offerItem.memberOnly = true;
		    	    		} else {
		    	    			offerItem.memberOnly = false;
		    	    		}
		    	    		items.add(offerItem);
		                }
		    			
		    		}
		        	
		        } else {
    				showNetworkErrorDialogOnUIThread(ProductPageActivity.this);
		        }
			} catch (Exception e) {
				showDialogOnUIThread(ProductPageActivity.this, "Request Failed", "Could not load product details", true);
			}
			return items;
		}

		/**
		 * Runs on the UI thread. The title depends on the merchant's category class and stays
		 * empty for other classes or when no load has succeeded. The adapter is replaced even by
		 * an empty list, so a failed reload clears the page.
		 */
		@Override
		protected void onPostExecute(List<Item> items) {
			dismissProgressDialog();

			// set the page title
			if (ProductPageActivity.this.merchantDetails != null) {
		        int categoryId = ProductPageActivity.this.merchantDetails.optInt("categoryID");
		        if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("141")) {
                        ProductPageActivity.this.setTitle("Product Details");
		        } else if (AppUtil.getCategoryClass(categoryId).equalsIgnoreCase("142")) {
                        ProductPageActivity.this.setTitle("Item Details");
		        }
			}

			mAdapter = new ItemAdapter(ProductPageActivity.this, items);
			setListAdapter(mAdapter);
		}
	}
	
	/**
	 * Fetches the user's own review for this product; the result reaches the rate form through the
	 * myReview field rather than the return value.
	 */
	private class GetMyReviewTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			String data = null;

			try {
		        ConnectivityManager connMgr = (ConnectivityManager) ProductPageActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected()) {
		        	NetworkHandler theHandler = NetworkHandler.getInstance();
		    		String buffer = theHandler.getData(ProductPageActivity.this, urls[0]);
		    		
		    		JSONObject response = new JSONObject(buffer);
		    		String code = response.getString("code");
		    		if (code.equalsIgnoreCase("FAIL")) {
		    			// show message dialog
		    			String resMsg = response.getString("message");
		    			showDialogOnUIThread(ProductPageActivity.this, "Request Failed", resMsg, true);

		    		} else {
	        			// Assigned here, off the UI thread, before onPostExecute shows the form
	        			// that reads it.
	        			myReview = response.getJSONObject("data");
		    		}
		        } else {
    				showNetworkErrorDialogOnUIThread(ProductPageActivity.this);
		        }
			} catch (Exception e) {
			}
			// Parse and network exceptions are swallowed above, so the form still opens, only
			// without prefill.
			return data;
		}

		/**
		 * Runs after a FAIL reply or a lost network too, so the rate form opens in every case.
		 */
		@Override
		protected void onPostExecute(String status) {
			dismissProgressDialog();
			
			// A rate dialog kept from an earlier cancel is dropped, so the form shows myReview.
			removeDialog(DIALOG_RATE_ID);
			showDialog(DIALOG_RATE_ID);
		}
	}

	/**
	 * Posts a message either as JSON or, with a photo, as a multipart form whose text parts are
	 * the JSON fields. The arguments are the URL, the JSON text and an optional third marker; the
	 * result is the reply's code and message joined with ' - ', or an exception or network
	 * message.
	 */
	private class PostMessageTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			String data = null;
			try {
		        ConnectivityManager connMgr = (ConnectivityManager) ProductPageActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected()) {
        	        // The progress dialog is UI work, so it is posted to the UI thread;
        	        // onPostExecute dismisses it.
        	        runOnUiThread(new Runnable() {
        				@Override
        	            public void run() {
		    		        showProgressDialog(ProductPageActivity.this, "Posting message", "Please wait ...", true);
        	            }
        	        });
		        	
	        		// imageView is set when the write-message thumbnail is tapped or a photo is
	        		// processed, and createWriteMessageDialog clears it. While it is null, or
	        		// either byte array is missing, or for a standard message (a third argument),
	        		// the message is posted as plain JSON rather than multipart.
	        		if (imageView != null && urls.length < 3) {
		        		if (thumbnail == null || image == null) {
		        			//text only
			        		JSONObject jObj = new JSONObject(urls[1]);
			        		String buffer = NetworkHandler.getInstance().postData(ProductPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
			    			JSONObject response = new JSONObject(buffer);
			    			data = response.getString("code") + " - " + response.getString("message");
		        		} else {
		        			// includes image - create multi-part form
		                    JSONObject jObj = new JSONObject(urls[1]);
		                    MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		            		Iterator<?> keys  = jObj.keys();
		            		// Each JSON key becomes a UTF-8 text part holding its string value, so
		            		// the server gets the same fields as on the JSON path.
		            		while(keys.hasNext()) {
	            		    	String key = (String)keys.next();
	            		    	multipartEntity.addPart(key, new StringBody(jObj.getString(key), Charset.forName("UTF-8")));
		            		}
		            		
		            		AsyncImageView img = (AsyncImageView)postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
		            		// The tag set by uploadImage marks that a photo was shown on this
		            		// form; without it only the text parts are sent.
		            		if (img.getTag() != null) {
		            			multipartEntity.addPart("thumbnail", new ByteArrayBody(thumbnail, "image/jpeg", "thumbnail.jpeg"));
		            			multipartEntity.addPart("image", new ByteArrayBody(image, "image/jpeg", "image.jpeg"));
		            		}

		            		String buffer = NetworkHandler.getInstance().postData(ProductPageActivity.this, urls[0], multipartEntity, NetworkHandler.DataType.DATA_TYPE_MULTI_PART_FORM);
	    	    			JSONObject response = new JSONObject(buffer);
	    	    			data = response.getString("code") + " - " + response.getString("message");
		        		}
	        		} else {
	        			// this is for text only option
		        		JSONObject jObj = new JSONObject(urls[1]);
		        		String buffer = NetworkHandler.getInstance().postData(ProductPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
    	    			JSONObject response = new JSONObject(buffer);
    	    			data = response.getString("code") + " - " + response.getString("message");
	        		}
		        } else {
		        	// Without a network no progress dialog was shown, but onPostExecute still
		        	// dismisses and reports this text.
		        	data = "Error: Network Unavailable";
		        }
			} catch(Exception e) {
				data = e.getLocalizedMessage();
			}
			
			return data;
		}
		
		@Override
		protected void onPostExecute(String status) {
			dismissProgressDialog();
			showResponseDialog(ProductPageActivity.this, "", status, true);
		}
	}
	
	/**
	 * Posts a rating as JSON and returns the reply's code and message joined with ' - ', or an
	 * exception or network message.
	 */
	private class PostReviewTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String data = null;
			try {
		        ConnectivityManager connMgr = (ConnectivityManager) ProductPageActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected()) {
        			//this is for text only option
	        		JSONObject jObj = new JSONObject(urls[1]);
	        		String buffer = NetworkHandler.getInstance().postData(ProductPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
	    			JSONObject response = new JSONObject(buffer);
	    			data = response.getString("code") + " - " + response.getString("message");
		        } else {
		        	data = "Error: Network Unavailable";
		        }
			} catch(Exception e) {
				data = e.getLocalizedMessage();
			}
			
			return data;
		}
		
		@Override
		protected void onPostExecute(String status) {
			showResponseDialog(ProductPageActivity.this, "", status, true);
			
			// Reloads the page so it shows the data after the rating; the reload's task ends by
			// dismissing the progress dialog.
			getProductDetails();
		}
	}

	/**
	 * Posts a product flag as JSON. The progress dialog appears only once the network check
	 * passes, posted to the UI thread; onPostExecute dismisses it and shows the reply in either
	 * case.
	 */
	private class ReportProblemTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			String data = null;
			try {
		        ConnectivityManager connMgr = (ConnectivityManager) ProductPageActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		        if (networkInfo != null && networkInfo.isConnected()) {
        			//this is for text only option
	        		JSONObject jObj = new JSONObject(urls[1]);
	        		ProductPageActivity.this.runOnUiThread(new Runnable() {
	        			@Override
	        		        public void run() {
	        			        showProgressDialog(ProductPageActivity.this, "Reporting Issue", "Please wait ...", true);
	        		        }
	        		    });
	        		String buffer = NetworkHandler.getInstance().postData(ProductPageActivity.this, urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
	    			JSONObject response = new JSONObject(buffer);
	    			data = response.getString("code") + " - " + response.getString("message");
		        } else {
		        	data = "Error: Network Unavailable";
		        }
			} catch(Exception e) {
				data = e.getLocalizedMessage();
			}
			
			return data;
		}
		
		@Override
		protected void onPostExecute(String status) {
			dismissProgressDialog();
			showResponseDialog(ProductPageActivity.this, "", status, true);
		}
	}

	/**
	 * Adapter for share rows; each ShareItem is used as a greendroid Item, so every row's view
	 * comes from the item itself.
	 */
	static class ShareListAdapter extends ArrayAdapter<ShareItem> {
		
		private Context mContext;
	
		public ShareListAdapter(Context context, ShareItem[] objects) {
			super(context, R.layout.share_row , objects);
			mContext = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as an ItemView and only rebound with setObject; a new one
			// is created and prepared once.
			Item item = getItem(position);
			ItemView cell = ((ItemView)convertView);
			if (cell == null) {
				cell = item.newView(this.mContext, null);
				cell.prepareItemView();
			}
			cell.setObject(item);
			return (View) cell;
		}
	}
	
	/**
	 * Keeps getIntent in step with the latest intent; productID is not read again here, so the
	 * page keeps the product it loaded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Get intent, it's action and type
		String action = intent.getAction();

		if (Intent.ACTION_VIEW.equals(action)) {
			Uri data = intent.getData();
			
		} else if (Intent.ACTION_SEARCH.equals(action)) {
			Uri data = intent.getData();
		}
	}

	/**
	 * Each resume, including a return from the camera or gallery, sends one screen view named for
	 * this activity to both the global and the app tracker; '&cd' is the screen name parameter.
	 */
	@Override
	protected void onResume() {
	    super.onResume();

	    // Get tracker.
	    Tracker gt = ((TalnotiaApplication) getApplication()).getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);
	    Tracker t = ((TalnotiaApplication) getApplication()).getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);
	    // Set screen name.
	    gt.send(MapBuilder
	        .createAppView()
	        .set("&cd", "ProductPageActivity")
	        .build());
	    t.send(MapBuilder
		        .createAppView()
		        .set("&cd", "ProductPageActivity")
		        .build());
	}
	
}
