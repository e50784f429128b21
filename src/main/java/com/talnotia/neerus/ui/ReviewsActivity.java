/*
 * Shows the reviews of one item, loaded page by page from the server, and lets the user sort them
 * and post a rating or a written review. onCreate recovers the item id, type and category class
 * from saved state or the launching intent, then calls refreshReviews, which builds a GET URL and
 * runs GetReviewsTask to fill the shared reviews array and rebuild the list adapter. The edit
 * action first runs GetMyReviewTask to load the user's own review into myReview, then opens the
 * rating dialog prefilled from it. Submitting runs PostReviewTask, which reloads from offset 0.
 * Dialogs are removed after use, so each showDialog rebuilds them from the current fields.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.ListRowSingleButtonItem;
import com.talnotia.neerus.widget.item.ReviewListItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers such as populateBasicHTTPParams, showProgressDialog, the UI-thread dialog helpers and
 * DIALOG_GO_TO_SETTINGS_ID are not declared here, so they come from UserListActivity.
 */
public class ReviewsActivity extends UserListActivity {

	private static final String DEBUG_TAG = "ReviewsActivity";
	
	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog to the matching create method.
	 */
	static final int DIALOG_WRITE_REVIEW_ID = 6;
	static final int DIALOG_FILTER_REVIEWS_ID = 7;
	static final int DIALOG_DETAIL_REVIEW_ID = 8;
	static final int DIALOG_RATE_ID = 9;
	
	/**
	 * Every review loaded so far, across pages, in server order; null until the first successful
	 * load. Its length becomes the next offset when "More reviews" is pressed.
	 */
	private JSONArray reviews = null;
	/**
	 * Source of the texts and the title in the detailed review dialog.
	 */
	private JSONObject review = null;
	/**
	 * The user's own review as returned by getMyReview. When it is null, the rating form and the
	 * review form open blank.
	 */
	private JSONObject myReview = null;
	
	private ItemAdapter mAdapter = null;
	
	// User preferences
	private AppPreferences.AppPrefs prefs = null;
	
	/**
	 * Index of the first review requested. 0 replaces the list; any other value appends the
	 * returned page to reviews.
	 */
	private int offset = 0;
	/**
	 * Sent as the "order" parameter; the sort dialog switches it between "posted" and "rating".
	 */
	private String orderBy = "posted";
	
	private int itemID = 0;
	/**
	 * Compared against "44", "42" and "45" to pick the hint and title of the rating dialog;
	 * categoryClass only matters when the type is "45".
	 */
	private String itemType = null;
	private String categoryClass = "140";
	
	/**
	 * View of the open rating dialog. onClickCheckedTextView searches it to uncheck the other
	 * options, so createRateReviewDialog must set it before any option is tapped.
	 */
	private View rateReviewLayout = null;
	/**
	 * 1 to 5 once an option is chosen; 0 means none, and Submit refuses 0.
	 */
	private int rating = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addActionBarItem(ActionBarItem.Type.SortBySize, R.id.action_bar_filter);
		addActionBarItem(ActionBarItem.Type.Edit, R.id.action_bar_edit);
		
		// Restore path: prefs are always reinitialised and only the three keys written by
		// onSaveInstanceState are read. offset and orderBy are not saved, so a restored screen
		// starts from the first page sorted by post date.
		if(savedInstanceState != null)
		{
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			this.prefs = appPrefs.getPreferences();
			
			int savedItemID = savedInstanceState.getInt("itemID", 0);
			String savedItemType = savedInstanceState.getString("itemType");
			String savedCatClass = savedInstanceState.getString("categoryClass");
			
			this.itemID = savedItemID;
			this.itemType = savedItemType;
			this.categoryClass = savedCatClass;
		}
		else
		{
			// Fresh start: the preferences singleton is reused if it already holds preferences,
			// otherwise it is initialised with the application context.
			this.prefs = AppPreferences.getInstance().getPreferences();
			if(this.prefs == null)
			{
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				this.prefs = appPrefs.getPreferences();
			}
			
			Intent intent = getIntent();
			// A missing itemID extra gives 0, and missing string extras give null, which
			// overwrites the "140" default. The rating dialog calls equalsIgnoreCase on itemType,
			// so callers must supply it.
			this.itemID = intent.getIntExtra("com.talnotia.neerus.ui.ReviewsActivity.itemID", 0);
			this.itemType = intent.getStringExtra("com.talnotia.neerus.ui.ReviewsActivity.itemType");
			this.categoryClass = intent.getStringExtra("com.talnotia.neerus.ui.ReviewsActivity.categoryClass");
			
			// handle the intent
			handleIntent(getIntent());
		}
		// Both paths load the first page.
		refreshReviews();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the
		// process is killed and restarted.
		outState.putInt("itemID", this.itemID);
		outState.putString("itemType", this.itemType);
		outState.putString("categoryClass", this.categoryClass);
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {        
        // Returning true marks the filter and edit items as handled; any other id is passed to the
        // superclass.
        switch (item.getItemId()) {
        case R.id.action_bar_filter:
        	showDialog(DIALOG_FILTER_REVIEWS_ID);
            break;
        case R.id.action_bar_edit:
        	// A logged-out user is sent to the settings dialog. A logged-in user gets the rating
        	// dialog, after a fetch of their own review when reviews are already shown.
        	if(!this.prefs.loggedIn)
        		showDialog(DIALOG_GO_TO_SETTINGS_ID);
        	else
        	{
        		// Get the user's own review for the item before rating
        		this.myReview = null;
        		// With no reviews loaded, or an empty array, the user cannot have one yet, so the
        		// rating dialog opens at once with myReview null. GetMyReviewTask opens it
        		// otherwise.
        		if(reviews != null && reviews.length()>0)
        		{
        			List<NameValuePair> params = populateBasicHTTPParams();
        			
        			params.add(new BasicNameValuePair("itemID", Integer.toString(this.itemID)));
	        		params.add(new BasicNameValuePair("item_type", this.itemType));
	        		params.add(new BasicNameValuePair("facebook_userid", this.prefs.facebookID));
	        		params.add(new BasicNameValuePair("facebook_token", this.prefs.facebookToken));
	        		
	        		// The parameters are URL-encoded as UTF-8 and appended as the query string of
	        		// the GET URL.
	        		String paramStr = URLEncodedUtils.format(params, "UTF-8");
	
					String getStr = AppConstant.baseURL + "/reviews/getMyReview.json"+"?"+paramStr;
					showProgressDialog(this, "Getting Review", "Please wait ...", true);
        		
					AsyncTask<String, Void, String> task = new GetMyReviewTask();
					task.execute(getStr);
        			
        		}
        		else
        		{
        			showDialog(DIALOG_RATE_ID);
        		}
        	}
            break;
        default:
            return super.onHandleActionBarItemClick(item, position);
        }

        return true;
    }
	
	// Functions
	private void refreshReviews()
	{
		// The progress dialog shown here is dismissed by GetReviewsTask.onPostExecute. Callers set
		// offset and orderBy before calling: 0 for a fresh list, reviews.length() for the next
		// page.
		List<NameValuePair> params = populateBasicHTTPParams();
				
		params.add(new BasicNameValuePair("itemID", Integer.toString(this.itemID)));
		params.add(new BasicNameValuePair("item_type", this.itemType));
		params.add(new BasicNameValuePair("offset", Integer.toString(this.offset)));
		params.add(new BasicNameValuePair("order", this.orderBy));
		
		String paramStr = URLEncodedUtils.format(params, "UTF-8");

		String getStr = AppConstant.baseURL + "/reviews/getReviews.json"+"?"+paramStr;
		
		showProgressDialog(this, "", "Getting reviews ...", true);
		AsyncTask<String, Void, List<Item>> task = new GetReviewsTask();
		task.execute(getStr);
	}
	
	// UI BUILDERS
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// Unknown ids yield null. The dialogs built here read fields such as myReview and review
		// when created, so callers remove them after use to force a fresh build next time.
		switch(id) {
		
		case DIALOG_FILTER_REVIEWS_ID:
			dialog = createFilterReviewsDialog();
	        break;

		case DIALOG_WRITE_REVIEW_ID:
			dialog = createReviewCustomDialog();
	        break;
		
		case DIALOG_DETAIL_REVIEW_ID:
			dialog = createDetailedReviewDialog();
	        break;
	        
		case DIALOG_RATE_ID:
			dialog = createRateReviewDialog();
	        break;
	        
        case DIALOG_GO_TO_SETTINGS_ID:
			dialog = createGoToSettingsDialog();
	        break;
			
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	// Callback for handling mutually exclusive checked text view
	public void onClickCheckedTextView(View v)
	{
		// Makes the five rating options act as one radio group. Tapping rating_good, for example,
		// checks it, sets rating to 4 and unchecks the other four inside rateReviewLayout.
		CheckedTextView ctv = (CheckedTextView)v;
		ctv.setChecked(true);

		int id = v.getId();
		switch(id)
		{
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
		
		// Each option other than the tapped one is unchecked. An unknown id sets rating to 0 and
		// unchecks all five.
		if(id != R.id.rating_awesome)
		{
			ctv = (CheckedTextView)this.rateReviewLayout.findViewById(R.id.rating_awesome);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_good)
		{
			ctv = (CheckedTextView)this.rateReviewLayout.findViewById(R.id.rating_good);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_average)
		{
			ctv = (CheckedTextView)this.rateReviewLayout.findViewById(R.id.rating_average);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_poor)
		{
			ctv = (CheckedTextView)this.rateReviewLayout.findViewById(R.id.rating_poor);
			ctv.setChecked(false);
		}
		if(id != R.id.rating_pathetic)
		{
			ctv = (CheckedTextView)this.rateReviewLayout.findViewById(R.id.rating_pathetic);
			ctv.setChecked(false);
		}
	}
	
	protected Dialog createRateReviewDialog()
	{
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.rating_micro_review,
		                               (ViewGroup) findViewById(R.id.rating_micro_review_root_scroll_view));
		
		// Stored for onClickCheckedTextView. rating is reset so a value left over from an earlier
		// dialog is never submitted.
		this.rateReviewLayout = layout;
		this.rating = 0;
		
		EditText et = (EditText)layout.findViewById(R.id.rating_microreview);
		
		// The hint depends on itemType and, for "45", on categoryClass. Combinations not listed
		// keep the layout's own hint.
		if(this.itemType.equalsIgnoreCase("44"))
		{
			et.setHint(getResources().getString(R.string.business_microreview_hint));
		}
		else if(this.itemType.equalsIgnoreCase("42"))
		{
			et.setHint(getResources().getString(R.string.offer_microreview_hint));
		}
		else if(this.itemType.equalsIgnoreCase("45"))
		{
			if(this.categoryClass != null && this.categoryClass.equalsIgnoreCase("141"))
			{
				et.setHint(getResources().getString(R.string.product_microreview_hint));
			}
			else if(this.categoryClass != null && this.categoryClass.equalsIgnoreCase("142"))
			{
				et.setHint(getResources().getString(R.string.item_microreview_hint));
			}
		}
		
		// Prefills the text and the rating from the user's existing review. optInt gives 0 when
		// "rating" is absent, so nothing is checked and Submit refuses until an option is chosen.
		// Any value outside 1 to 5 also checks nothing, but rating keeps it.
		if(this.myReview != null)
		{
			et.setText(myReview.optString("micro_review"));
			
			this.rating = this.myReview.optInt("rating");
			switch(this.rating)
			{
			case 1:
				CheckedTextView ctv2 = (CheckedTextView)layout.findViewById(R.id.rating_pathetic);
				ctv2.setChecked(true);
				break;
			case 2:
				CheckedTextView ctv3 = (CheckedTextView)layout.findViewById(R.id.rating_poor);
				ctv3.setChecked(true);
				break;
			case 3:
				CheckedTextView ctv4 = (CheckedTextView)layout.findViewById(R.id.rating_average);
				ctv4.setChecked(true);
				break;
			case 4:
				CheckedTextView ctv5 = (CheckedTextView)layout.findViewById(R.id.rating_good);
				ctv5.setChecked(true);
				break;
			case 5:
				CheckedTextView ctv6 = (CheckedTextView)layout.findViewById(R.id.rating_awesome);
				ctv6.setChecked(true);
				break;
			}
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    
		// The title uses the same selection as the hint; unlisted combinations get no title.
		if(this.itemType.equalsIgnoreCase("44"))
		{
			builder.setTitle("Rate Your Experience With This Business");
		}
		else if(this.itemType.equalsIgnoreCase("42"))
		{
			builder.setTitle("Rate Your Experience With This Offer");
		}
		else if(this.itemType.equalsIgnoreCase("45"))
		{
			if(this.categoryClass != null && this.categoryClass.equalsIgnoreCase("141"))
			{
				builder.setTitle("Rate Your Experience With This Product");
			}
			else if(this.categoryClass != null && this.categoryClass.equalsIgnoreCase("142"))
			{
				builder.setTitle("Rate Your Experience With This Item");
			}
		}
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    // Cancel, Back or a touch outside: the next showDialog rebuilds the form from the current
	    // myReview.
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	               public void onCancel(DialogInterface dialog) {
	                    removeDialog(DIALOG_RATE_ID);
	               }
	           });
	    builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	
            	// The review is posted only when a rating is set. PostReviewTask receives the URL
            	// and the JSON body as two strings. An exception while building the body is
            	// swallowed, and then nothing is posted.
            	if(rating != 0)
            	{
            		try{
    			    	JSONObject jObj = new JSONObject();
    					jObj.putOpt("facebook_userid", prefs.facebookID);
    					jObj.putOpt("facebook_token", prefs.facebookToken);
    					jObj.putOpt("itemID", itemID);
    					jObj.putOpt("item_type", itemType);
    					jObj.putOpt("rating", rating);
    					
    					EditText et = (EditText)layout.findViewById(R.id.rating_microreview);
    					String microreview = et.getText().toString();
    					jObj.putOpt("micro_review", microreview);
    
    					// Perform action on click
    					String postStr = AppConstant.baseURL + "/reviews/postReview.json";
    					
    					showProgressDialog(ReviewsActivity.this, "Posting Review", "Please wait ...", true);
    					AsyncTask<String, Void, String> task = new PostReviewTask();
    					task.execute(postStr, jObj.toString());
    		    	} catch(Exception e){}
            	}
            	else
            	{
            		Toast.makeText(ReviewsActivity.this, 
                			"Failed: a rating must be selected.", 
                			Toast.LENGTH_SHORT).show();
            	}
		    	
            	// These steps run whichever branch ran, so a Submit with no rating still closes
            	// the form, and the user must reopen it.
            	rating = 0;

    			// Nullify the review layout reference after processing
            	rateReviewLayout = null;
            	
            	// Removing the dialog discards the cached instance, so the next open inflates a
            	// fresh layout from myReview.
            	removeDialog(DIALOG_RATE_ID);
            }
        });

	    AlertDialog alertDialog = builder.create();
	    return alertDialog;
	}
	
	protected Dialog createFilterReviewsDialog()
	{
		// Neither choice is preselected (-1). Index 0 sorts by "posted", any other by "rating".
		final CharSequence[] items = {"Post Date", "Rating"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sort Reviews By ...");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int item) {
		    	// Both choices reset offset to 0, so a page in the new order is never appended to
		    	// rows sorted the old way.
		    	if(item==0) // Post date
		    	{
		    		orderBy = "posted";
		    		offset = 0;
		    		refreshReviews();
		    	}
		    	else
		    	{
		    		orderBy = "rating";
		    		offset = 0;
					refreshReviews();
		    	}
		    	
		        // The dialog is discarded once a choice reloads the list.
		        removeDialog(DIALOG_FILTER_REVIEWS_ID);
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
	
	protected Dialog createDetailedReviewDialog()
	{	
		// review must be set before this dialog is shown; optString fills missing fields with
		// empty text.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.detailed_review,
		                               (ViewGroup) findViewById(R.id.detailed_review_root_scroll_view));
		layout.setBackgroundResource(R.color.foreground1);
		
		TextView microTv = (TextView)layout.findViewById(R.id.detailed_review_micro_review);
		microTv.setText(this.review.optString("micro_review"));
		
		TextView detailTv = (TextView)layout.findViewById(R.id.detailed_review_detail_review);
		detailTv.setText(this.review.optString("detailed_review"));
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    builder.setTitle("Review by "+this.review.optString("name"));
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   // Removing rather than only dismissing lets the next open show the review
	            	   // that is current then.
	            	   removeDialog(DIALOG_DETAIL_REVIEW_ID);
	               }
	           });

	    AlertDialog alertDialog = builder.create();
	    return alertDialog;
	}
	
	
	protected Dialog createReviewCustomDialog()
	{	
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// Form for a micro review and a detailed review, prefilled from myReview when one was
		// loaded.
		final View layout = inflater.inflate(R.layout.rate_review_page,
		                               (ViewGroup) findViewById(R.id.rate_review_page_linear_layout));
		if(this.myReview != null)
		{
			EditText microEt = (EditText)layout.findViewById(R.id.rate_review_page_microreview);
			microEt.setText(this.myReview.optString("micro_review"));
			
			EditText detailEt = (EditText)layout.findViewById(R.id.rate_review_page_review);
			detailEt.setText(this.myReview.optString("detailed_review"));
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setView(layout);
	    builder.setTitle("Draft your review ... ");
	    // Cancel only cancels, with no cancel listener, so the cached dialog is reused and the
	    // next open shows the same texts.
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	               }
	           });
	    builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Posts both texts without a rating field. A failure while building the body is
            	// swallowed, and the dialog is still removed.
            	try{
            		EditText microEt = (EditText)layout.findViewById(R.id.rate_review_page_microreview);
            		String microReview = microEt.getText().toString();
            		
            		EditText detailEt = (EditText)layout.findViewById(R.id.rate_review_page_review);
            		String detailedReview = detailEt.getText().toString();
		        	
		        	JSONObject jObj = new JSONObject();
					jObj.putOpt("facebook_userid", prefs.facebookID);
					jObj.putOpt("facebook_token", prefs.facebookToken);
					jObj.putOpt("itemID", itemID);
					jObj.putOpt("item_type", itemType);
					jObj.putOpt("micro_review", microReview);
					jObj.putOpt("detailed_review", detailedReview);
	
					// Perform action on click
					String postStr = AppConstant.baseURL + "/reviews/postReview.json";
					
					showProgressDialog(ReviewsActivity.this, "", "Posting review ...", true);
					AsyncTask<String, Void, String> task = new PostReviewTask();
					task.execute(postStr, jObj.toString());
		    	} catch(Exception e){}
            	removeDialog(DIALOG_WRITE_REVIEW_ID);
            }
        });

	    AlertDialog alertDialog = builder.create();
	    return alertDialog;
		
	}
	
	// ON CLICK FUNCTIONS
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}
	
	public void onClickRow(View v)
	{
	}
	
	public void onClickButton(View v)
	{
		// The tag is an Integer set by GetReviewsTask on its "More reviews" row; other tags only
		// show a toast.
		Button btn = (Button)v;
		int tag = (Integer)btn.getTag();
		switch(tag)
		{
		case R.id.onclik_action_more_reviews:
			// Requests the page after the rows already held. With 20 reviews loaded, offset
			// becomes 20 and the next page is appended.
			offset = reviews.length();
			refreshReviews();
			break;
		default:
			Toast.makeText(this, "No valid button pressed",
    			Toast.LENGTH_SHORT).show();
			break;
		}
	}
	
	// MUST FOR HANDLING intents
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls return the new one.
		setIntent(intent);
	    handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
	    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
	        intent.getData();
	    }
	    else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	        intent.getData();
	    }
	}
	
	// ASYNC TASK
	
	private class GetMyReviewTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) 
        {
            try
            {
            	// Runs off the UI thread. Without a connection, or when the server answers "FAIL",
            	// myReview stays null and a dialog is posted to the UI thread. Any exception is
            	// swallowed the same way.
            	ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	        if (networkInfo != null && networkInfo.isConnected()) 
    	        {
    	        	String buffer = NetworkHandler.getInstance().getData(ReviewsActivity.this, urls[0]);
    	        	JSONObject response = new JSONObject(buffer);

    			    if(response.getString("code").equalsIgnoreCase("FAIL"))
    	        	{
    	        		String resMsg = response.getString("message");
    	        		showDialogOnUIThread(ReviewsActivity.this, "Request Failed", resMsg, true);
    	        	}
    			    else
    			    {
    			    	// The "data" object becomes the source for prefilling the rating form.
    			    	myReview = response.getJSONObject("data");
    			    }
    	        }
    	        else
    	        {
    	        	showNetworkErrorDialogOnUIThread(ReviewsActivity.this);
    	        }
                
            }catch(Exception e){}
            return null;
        }
       
        @Override
        protected void onPostExecute(String status) {
        	
        	// The rating dialog opens even after a failed fetch, then with a blank form when
        	// myReview is null.
        	dismissProgressDialog();
        	showDialog(DIALOG_RATE_ID);
        }
    }
	
    private class GetReviewsTask extends AsyncTask<String, Void, List<Item>> {
        @Override
        protected List<Item> doInBackground(String... urls) 
        {	
        	// Rows for the adapter. On no network, a "FAIL" code or an exception the list is
        	// returned empty or partly filled, which onPostExecute handles.
        	List<Item> items = new ArrayList<Item>();

            try
            {
            	ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
    	        if (networkInfo != null && networkInfo.isConnected()) 
    	        {
    	        	String buffer = NetworkHandler.getInstance().getData(ReviewsActivity.this, urls[0]);
    	        	JSONObject response = new JSONObject(buffer);

    			    if(response.getString("code").equalsIgnoreCase("FAIL"))
    	        	{
    	        		String resMsg = response.getString("message");
    	        		showDialogOnUIThread(ReviewsActivity.this, "Request Failed", resMsg, true);
    	        	}
    			    else
    			    {
    			    	// A later page (offset not 0) is appended to reviews; the first page
    			    	// replaces it.
    			    	if(offset!=0)
    	        		{
    	        			JSONArray jArray = response.getJSONArray("data");
    	        			for(int i=0; i<jArray.length(); i++)
    	        			{
    	        				reviews.put(jArray.getJSONObject(i));
    	        			}
    	        		}
    	        		else
    	        		{
    	        			reviews = response.getJSONArray("data");
    	        		}
    	        		
    	        		// Rows are rebuilt from the whole reviews array, not just the new page,
    	        		// because onPostExecute replaces the adapter with these items.
    	        		for(int i=0; i<reviews.length(); i++)
	        			{
	        				JSONObject jObj = new JSONObject(reviews.getString(i));

		        			ReviewListItem rItem = new ReviewListItem();
		        			
		        			rItem.postedBy = jObj.optString("name");
							rItem.review = jObj.optString("micro_review");
		        			// optDouble gives NaN when "rating" is missing.
		        			rItem.rating = (float)jObj.optDouble("rating");
							// getString throws when "modified" is absent, and the catch below then
							// returns the rows built up to that review.
							rItem.postedAt = convertDateTime(jObj.getString("modified"), null);
							
							// The image URL is set only when the key is present and not JSON null.
							if(jObj.isNull("thumbnail_url") == false)
							{
								rItem.imageURL = jObj.optString("thumbnail_url");
							}

		        			items.add(rItem);
	        			}
    	        			
    	        		// Add the load more button
    		        	if(reviews.length() == offset+prefs.searchLimit)
    		        	{
    		        		ListRowSingleButtonItem singleBtn = new ListRowSingleButtonItem();
    		        		singleBtn.title = "More reviews";
    		        		singleBtn.tag = R.id.onclik_action_more_reviews;
    		        		items.add(singleBtn);
    		        	}
    	        	}
    	        	// This return and the one below yield the same list; the one below is reached
    	        	// on no network or after an exception.
    	        	return items;
    	        }
    	        else
    	        {
    	        	showNetworkErrorDialogOnUIThread(ReviewsActivity.this);
    	        }      
    			
            }catch(Exception e){}

            return items;
        }
       
        @Override
        protected void onPostExecute(List<Item> items) {
			// An empty later page keeps the rows already shown.
			if((items == null || items.size() == 0) && offset != 0)
			{
				dismissProgressDialog();
				return;
			}
			// An empty first page gets a single placeholder row instead of a blank list.
			if(items == null || items.size() == 0)
        	{
        		// doInBackground never returns null, so in practice items is the empty list here,
        		// and the placeholder is added to it.
        		ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
        		tv.text = "No reviews found";
        		items.add(tv);
        	}
			// A new adapter replaces the old one, so the list shows exactly the rows built in
			// doInBackground.
			mAdapter = new ItemAdapter(ReviewsActivity.this, items);
			setListAdapter(mAdapter);
			
			dismissProgressDialog();
        }
	}
    
    private class PostReviewTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) 
        {
        	// urls[0] is the post URL and urls[1] the JSON body as a string. The status is "code -
        	// message" from the server, a fixed text when offline, or the exception's localized
        	// message, which may be null.
        	String status = null;
        	try{
	        	ConnectivityManager connMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    		if (networkInfo != null && networkInfo.isConnected()) 
	    		{
	    			// JSON objects passed as parameters
	    			JSONObject info = new JSONObject(urls[1]);

					String buffer = NetworkHandler.getInstance().postData(ReviewsActivity.this, urls[0], info, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
    				JSONObject jObj = new JSONObject(buffer);
    				status = jObj.getString("code") + " - " + jObj.getString("message");
	    		}
	    		else
	    		{
	    			status = "Error: Network Unavailable";
	    		}
		    	} catch(Exception e)
		        {
		    		status = e.getLocalizedMessage();
		    	}
            return status;
        }
       
        @Override
        protected void onPostExecute(String status) {
        	// The list is reloaded from the first page after every post, whether it succeeded or not.
        	showResponseDialog(ReviewsActivity.this, "", status, true);
        	// Refresh the reviews
        	offset = 0;
        	// refreshReviews shows its own progress dialog and starts GetReviewsTask.
        	refreshReviews();
        }
    }
    
}
