/*
 * Shows a list of stores fetched from the server, sorted by distance, under a fixed header, and
 * lets the user get directions to a store, call or email it, enlarge its image, open a map, or
 * compose a message with an optional photo. onCreate loads preferences and restores saved state,
 * then GetStoresTask downloads the merchants JSON array into the merchants field and builds list
 * rows tagged with each merchant's index, which the click handlers read back. Dialogs are managed
 * by id through showDialog, onCreateDialog and removeDialog, and removing one before showing it
 * forces a rebuild from the current fields. A chosen photo goes from the camera or gallery
 * activity into onActivityResult, is downsampled into convphoto, and uploadImage turns it into
 * JPEG bytes that PostMessageTask sends as a multipart form alongside the message fields.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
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
import com.talnotia.neerus.util.GreatCircleDistance;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.StoreListItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.AsyncImageView;
import greendroid.widget.ItemAdapter;
import greendroid.widget.item.Item;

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
 * The screen adds store-specific header, dialog and image-upload behaviour to UserListActivity. It
 * relies on inherited helpers for progress dialogs, URL opening, calls, email and basic HTTP
 * parameters.
 */
public class EmporioActivity extends UserListActivity {
	
	private static final String DEBUG_TAG = "EmporioActivity";
	
	/**
	 * Ids passed to showDialog and removeDialog. onCreateDialog maps each id to its builder
	 * method, and any other id yields no dialog.
	 */
	static final int DIALOG_WRITE_MSG_ID = 10;
	static final int DIALOG_CHOOSE_IMAGE_SOURCE_ID = 15;
	static final int DIALOG_WRITE_MESSAGE_OPTIONS_ID = 14;
	static final int DIALOG_CHOOSE_GALLERY_IMAGE_ID = 16;
	static final int DIALOG_ENLARGE_IMAGE_ID = 17;
	
	/**
	 * File kinds understood by getOutputMediaFile, which picks the file prefix and extension from
	 * them.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	/**
	 * Request codes let onActivityResult tell which launched activity is returning, so it knows
	 * where to read the image from: the saved camera Uri, the returned data Uri, or the saved crop
	 * Uri.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;
		
	/**
	 * Merchant objects from the last successful fetch, or restored from saved state. List rows,
	 * the map intent and the click handlers index into it through view tags, so it must stay in
	 * the same order as the displayed rows.
	 */
	private JSONArray merchants = null;
		
	private ItemAdapter mAdapter = null;
	/**
	 * Shown while the store request runs, so the list has an adapter and the header view shows
	 * before any rows exist.
	 */
	private ItemAdapter mEmptyAdapter = new ItemAdapter(this);
		
	private AppPreferences.AppPrefs prefs = null;
			
	/**
	 * Subject picked in the options dialog, or null for a custom subject. createWriteMessageDialog
	 * reads it to decide whether the subject is fixed text or an editable field.
	 */
	private String writeMessageSubject = null;
	/**
	 * Index into merchants of the store the write-message dialog addresses and posts to. It is
	 * kept across recreation in the saved state.
	 */
	private int selectedIndex = 0;
	/**
	 * Layout of the write-message dialog currently built. uploadImage and PostMessageTask look up
	 * the thumbnail view in it, so it must be set before either of them runs.
	 */
	private View postMessageLayout = null;
	/**
	 * JPEG bytes made by uploadImage. createWriteMessageDialog clears both, so a new message
	 * carries no image until one is picked again.
	 */
	private byte[] thumbnail = null, image = null;
	private AsyncImageView imageView;
	/**
	 * Temporary file Uris handed to the camera and crop activities. They are kept in saved state
	 * because the activity can be recreated while the other app is in front, and they are deleted
	 * after the result arrives.
	 */
	private Uri capturedImageUri = null, croppedImageUri = null;
	private Bitmap convphoto = null;
	private String enlargeImageUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// On restore, preferences are always re-initialised, since the process may have been
		// restarted and the singleton left empty. Merchants, selected index and image Uris come
		// back from the bundle.
		super.onCreate(savedInstanceState);
				
		addActionBarItem(ActionBarItem.Type.Share, R.id.action_bar_share);
		addActionBarItem(ActionBarItem.Type.IE, R.id.action_bar_internet_explorer);
				
		if(savedInstanceState != null)
		{
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();
			
			String merchantsStr = savedInstanceState.getString("merchants");
			if(merchantsStr != null)
			{
				// A malformed saved string is ignored, which leaves merchants null until getStores
				// refills it.
				try { merchants = new JSONArray(merchantsStr); } catch(Exception e) { }
			}
			selectedIndex = savedInstanceState.getInt("selectedIndex", 0);
			capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
			croppedImageUri = savedInstanceState.getParcelable("croppedImageUri");
		
		}
		else 
		{
			// On a fresh start, the singleton is initialised only when it holds no preferences
			// yet.
			prefs = AppPreferences.getInstance().getPreferences();
			if(prefs == null)
			{
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
			}
			
			handleIntent(getIntent());			
		}
		
		
		LayoutInflater header_inflater = 
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		
		// The inflated header is given the header layout as its parent. The returned view is then
		// added as the list's header.
		View layout = header_inflater.inflate(R.layout.stores_header,
			(ViewGroup) findViewById(R.id.stores_header_linear_layout));
		
		Button header_btn = (Button)layout.findViewById(R.id.stores_header_neerus_btn);
		header_btn.setText("Maple’s presents its signature store MAPLE’S BOUTIQUE, a luxurious 30,000 sq.ft. Of wedding bliss. " +
				"Located in the most celebrated Jubilee Hills – India’s answer to Paris’ Champs-Élysées, the store is a " +
				"global destination for Indian wear." +
				" \n\nMAPLE’S BOUTIQUE, The Wedding Galleria has marked a new phase in the ethnic fashion trends of not " +
				"only Hyderabad and South India but whole of India and Indians across the World.");
		
		header_btn = (Button)layout.findViewById(R.id.stores_header_neerus_address_btn);
		header_btn.setText("Maple's Boutique\n12 Sample Road, Sample City");
		
		// The header is added before any adapter is set, since older ListView versions reject
		// addHeaderView after setAdapter.
		getListView().addHeaderView(layout);
		
		setListAdapter(mEmptyAdapter);
		// Runs on both fresh start and restore, so the list is always refetched, even when
		// merchants came back from the bundle.
		getStores();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(merchants != null)
			outState.putString("merchants", merchants.toString());
		outState.putInt("selectedIndex", selectedIndex);
		outState.putParcelable("capturedImageUri", capturedImageUri);
		outState.putParcelable("croppedImageUri", croppedImageUri);
		
	}
	
	private void getStores()
	{
		// Adds distance ordering and the user's search radius from preferences to the base
		// parameters, then URL-encodes them as UTF-8 into the query string.
		List<NameValuePair> params = populateBasicHTTPParams();		
		params.add(new BasicNameValuePair("order", "distance"));
		params.add(new BasicNameValuePair("range", Integer.toString(prefs.searchWithin)));
		
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		
		String urlStr = AppConstant.baseURL + "/merchants/getMerchants.json?" + paramStr;
		
		// The progress dialog stays up until GetStoresTask.onPostExecute dismisses it.
		showProgressDialog(this, "Getting Stores", "Please wait ...", true);
		
		new GetStoresTask().execute(urlStr);
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
	}
	
	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
		// Every case handled here returns true. Unknown ids fall to the parent class, and its
		// answer is returned.
		boolean ret_value = true;

		switch (item.getItemId()) {
		case R.id.action_bar_map:
		{
			// The map opens only when at least one store is loaded. Otherwise the tap does
			// nothing.
			if(merchants != null && merchants.length() > 0)
			{	
				try
				{
					// Looking up the maps library class throws when the device lacks it. The catch
					// then shows a toast instead of starting MapViewActivity.
					Class.forName("com.google.android.maps.MapActivity"); 
					
					Intent intent = new Intent(getApplicationContext(), MapViewActivity.class);
					
					intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Stores");
					// The whole merchants array is passed as a JSON string, with the item type
					// telling MapViewActivity how to read it.
					intent.putExtra("com.talnotia.neerus.ui.MapViewActivity.mapItems", 
									merchants.toString());
					intent.putExtra("com.talnotia.neerus.ui.MapViewActivity.mapItemType", "merchant");
					
					startActivity(intent);
				}
				catch(Exception e)
				{
					Toast.makeText(getApplicationContext(), "Google map is not supported on this device", Toast.LENGTH_LONG).show();
				}
			}	
		}
		break;
		
		case R.id.action_bar_share:
		{
			inviteFriendsDialog();
		}
		break;
		
		case R.id.action_bar_estore:
		{
			openURL("http://www.store.example");
		}
		break;
		
		case R.id.action_bar_internet_explorer:
		{
			openURL("http://www.store.example");
		}
		break;		
		
		default:
			ret_value = super.onHandleActionBarItemClick(item, position);
			break;
		}
		
		return ret_value;
	}

	@Override 
	protected Dialog onCreateDialog(int id) 
	{
	    Dialog dialog;
	    // Called once per id until removeDialog discards the cached dialog. This is why callers
	    // remove and then show again when the content depends on fields that changed.
	    switch(id) {
	    case DIALOG_WRITE_MSG_ID:
	        dialog = createWriteMessageDialog();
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
	    case DIALOG_ENLARGE_IMAGE_ID:
	        dialog = createEnlargeImageDialog();
	        break;
	    default:
	        dialog = null;	       
	    }
	    return dialog;
	}
		
	protected Dialog createWriteMessageOptionsDialog() 
	{
		// Choosing "Custom Subject" sets the subject to null, and the next dialog then shows an
		// editable subject field. Any other entry becomes the fixed subject text.
		final CharSequence[] items = {"Concerns", "Compliments", "Return/Exchange", "Business Hours", "Custom Subject"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a Standard Subject or Write a Custom Subject ....");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {			    	
		    	if(items[item].toString().equalsIgnoreCase("Custom Subject") == true)
		    	{
		    		writeMessageSubject = null;
		    	}
		    	else
		    	{
		    		writeMessageSubject = items[item].toString();
		    	}
		    	
		    	// This dialog is removed, and the message dialog is shown in its place, built
		    	// fresh from the new writeMessageSubject.
		    	removeDialog(DIALOG_WRITE_MESSAGE_OPTIONS_ID);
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
	
	protected Dialog createWriteMessageDialog() 
	{
		LayoutInflater inflater = 
			(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
	
		// Each build makes a new layout and stores it in postMessageLayout. It also clears the
		// previously picked image and target view, so an old photo is not attached to a new
		// message.
		final View layout = inflater.inflate(R.layout.messages_write_msg,
			(ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
		
		layout.setBackgroundResource(R.color.foreground1);
		postMessageLayout = layout;
		
		//set the layout data
		imageView = null;
		thumbnail = null;
		image = null;
		
		AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.messages_write_msg_thumbnail);
		img.setVisibility(View.VISIBLE);
		img.setImageResource(R.drawable.noimage);
				
		TextView tv = (TextView)layout.findViewById(R.id.messages_write_msg_subject_tv);		
		EditText et = (EditText)layout.findViewById(R.id.messages_write_msg_subject_et);		
		et.setHint("Subject (3-4 words only)");
		// With a fixed subject, the text view displays it and the hidden edit text also holds it.
		// The Send handler can then always read the subject from the edit text, whichever mode is
		// shown.
		if(writeMessageSubject != null)
		{
			//show the subject in tv			
			et.setVisibility(View.GONE);
			tv.setVisibility(View.VISIBLE);
			tv.setText("Sub: " + writeMessageSubject);
			et.setText(writeMessageSubject);
		}
		else
		{
			et.setVisibility(View.VISIBLE);
			tv.setVisibility(View.GONE);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
	
		// The title is the store name plus its area, or its city when the area is empty. For
		// example, name "Store" with area "" and city "C" gives "Store C".
		String name = merchants.optJSONObject(selectedIndex).optString("name");
		if(merchants.optJSONObject(selectedIndex).optString("area").length() > 0)
			name += " " + merchants.optJSONObject(selectedIndex).optString("area");
		else
			name += " " + merchants.optJSONObject(selectedIndex).optString("city");
		
		builder.setTitle("Send a new message to: " + name);
		
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   // The dialog is removed rather than dismissed, so the next showDialog rebuilds
	        	   // it with a clean layout.
	        	   removeDialog(DIALOG_WRITE_MSG_ID);
	           }
	    });
		
		builder.setPositiveButton("Send", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   EditText et = (EditText)layout.findViewById(R.id.messages_write_msg_message_et);
	        	   String msgStr = et.getText().toString();
	        	   
	        	   et = (EditText)layout.findViewById(R.id.messages_write_msg_subject_et);
	        	   String subStr = et.getText().toString();
	        	   
	        	   // An empty subject cancels the send: a toast is shown and the dialog is
	        	   // discarded, which also loses the typed message.
	        	   if(subStr.length() == 0)
	        	   {
	        		   Toast.makeText(EmporioActivity.this, "Subject should not be empty", Toast.LENGTH_SHORT).show();
	        		   EmporioActivity.this.removeDialog(DIALOG_WRITE_MSG_ID);
	        		   return;
	        	   }
	        	   
	        	   // The body combines the message and subject with the selected merchant's id and
	        	   // the user's identity from preferences. PostMessageTask later sends it either
	        	   // as JSON or as multipart form fields.
	        	   JSONObject jObj = new JSONObject();
	        	   
	        	   try
	        	   {
	        		   jObj.putOpt("subject", subStr);
	        		   jObj.putOpt("message", msgStr);
	        		   jObj.putOpt("merchant_id", merchants.optJSONObject(selectedIndex).optString("id"));
	        		   jObj.putOpt("facebook_userid", prefs.facebookID);
					   jObj.putOpt("facebook_token", prefs.facebookToken);
					   jObj.putOpt("user_name", prefs.firstName + " " + prefs.lastName);
					   jObj.putOpt("sender_type", "99");
					   jObj.putOpt("message_type", "94");
					   
					   String urlStr = AppConstant.baseURL + "/messages/addMessage.json";
								   
					   // Passes the URL and the serialized JSON as the task's two arguments. The
					   // task chooses JSON or multipart from the image fields at run time.
					   new PostMessageTask().execute(urlStr, jObj.toString());
	        	   }
	        	   catch(Exception e)
	        	   {
	        		   Toast.makeText(EmporioActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	        	   }
	        	   
	        	   // Runs after the task starts. PostMessageTask still reaches the layout through
	        	   // postMessageLayout, which this removal does not clear.
	        	   EmporioActivity.this.removeDialog(DIALOG_WRITE_MSG_ID);
	           }
	    });
		
		AlertDialog alertDialog = builder.create();
		return alertDialog;
	}	
	
	public void onClickNeerus(View v)
	{
	}
	
	public void onClickNeerusAddress(View v)
	{
		openURL("http://www.store.example/pages/flagship-store/pgid-336223.aspx");	
	}
	
	public void onClickDirection(View v)
	{
		// The row's view tag holds the merchant index as set by GetStoresTask, parsed from its
		// string form.
		int mId = Integer.parseInt(v.getTag().toString());
		JSONObject jObj = merchants.optJSONObject(mId);
		// Builds a directions URL from the user's saved coordinates to the store's coordinates. A
		// missing store coordinate reads as NaN from optDouble.
		final String uri = "http://maps.google.com/maps?saddr=" + prefs.currLatitude +
				"," + prefs.currLongitude + "&daddr="  + 
				jObj.optDouble("latitude") + "," + jObj.optDouble("longitude");
		
		openDirectionView(uri);
	}
	
	public void onClickContact(View v)
	{			
		int mId = Integer.parseInt(v.getTag().toString());
		final JSONObject jObj = merchants.optJSONObject(mId);
		CharSequence[] items = {"Call", "Email"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        dialog.dismiss();
		        // Call strips one leading 0 and prefixes 91 when it is absent. For example, "0123"
		        // becomes "123" and then "91123", while "91123" is left as is.
		        if(item == 0) //call
		        {
		        	String phone = jObj.optString("phone");
		        	if(phone.startsWith("0"))
		        		phone = phone.substring(1);
		        	
		        	if(phone.startsWith("91") == false)
		        		phone = "91" + phone;
		        	
		        	makeCall(phone);
		        }
		        else if(item == 1)
		        {
		        	// Email uses the store's address, or an empty string when it has none, with
		        	// empty subject and body.
		        	sendEmail(jObj.optString("email", ""), "", "");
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
		
	private Bitmap convertBitmap(Bitmap photo)
	{
		// The target bounds the downsampled size. The integer division below gives the sample
		// factor; for example, 2592x1944 yields max(4, 3) = 4, which decodes to about 648x486.
		int targetW = 576;
		int targetH = 576;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// The first decode reads only the dimensions, which fills outWidth and outHeight without
		// allocating pixels.
		bmOptions.inJustDecodeBounds = true;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bitmap is round-tripped through lossless PNG bytes, so BitmapFactory can decode it
		// again with a sample size.
		photo.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);
		
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		// A photo smaller than the target gives a factor of 0, which the decoder treats as 1, so
		// it is not enlarged.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		photo = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, bmOptions);
		return photo;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	   
	    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
	        if (resultCode == RESULT_OK) 
	        {	       
	        	try
	        	{
	        		// The camera writes to the file Uri saved in startCameraActivity, so the image
	        		// is read from there rather than from the result intent.
	        		Uri  chosenImageUri = capturedImageUri;
	                InputStream in = getContentResolver().openInputStream(chosenImageUri);

	                // Decode image size
	                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	        		bmOptions.inJustDecodeBounds = true;
	                // The stream is read twice because the bounds pass consumes it. It is closed
	                // and reopened for the real decode.
	                BitmapFactory.decodeStream(in, null, bmOptions);
	                in.close();


	                int photoW = bmOptions.outWidth;
	        		int photoH = bmOptions.outHeight;

	        		int targetW = 576;
	        		int targetH = 576;
	        		
	                // The sample factor is the larger of the two integer ratios to 576. For
	                // example, 4000x3000 gives max(6, 5) = 6; the decoder rounds this down to a
	                // power of two, 4, giving about 1000x750.
	                int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

	                // Decode with inSampleSize
	                bmOptions.inJustDecodeBounds = false;
	                bmOptions.inSampleSize = scaleFactor;
	                bmOptions.inPurgeable = true;

	                in = getContentResolver().openInputStream(chosenImageUri);
	                convphoto = BitmapFactory.decodeStream(in, null, bmOptions);
	                in.close();
	                
	                // Builds the JPEG bytes and shows the thumbnail only after a successful
	                // decode. Any failure in this block ends in the toast instead.
	                uploadImage();
	            }
	        	catch(Exception e)
	        	{
	        		Toast.makeText(EmporioActivity.this, "Error: Could not capture the image", Toast.LENGTH_LONG).show();
	        	}
	        	
	        } 
	    }	    
	    else if(requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE)
	    {
	    	if (resultCode == RESULT_OK) 
	        {	       
	    		// The gallery returns a content Uri in the result data, so no saved Uri is
	    		// involved for this path.
	    		Uri chosenImageUri = data.getData();		
	    		
	                try {
	                    InputStream in = getContentResolver().openInputStream(chosenImageUri);

	                    // Decode image size
	                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	            		bmOptions.inJustDecodeBounds = true;
	                    BitmapFactory.decodeStream(in, null, bmOptions);
	                    in.close();


	                    int photoW = bmOptions.outWidth;
	            		int photoH = bmOptions.outHeight;

	            		int targetW = 576;
	            		int targetH = 576;
	            		
	                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

	                    // Decode with inSampleSize
	                    bmOptions.inJustDecodeBounds = false;
	                    bmOptions.inSampleSize = scaleFactor;
	                    bmOptions.inPurgeable = true;

	                    in = getContentResolver().openInputStream(chosenImageUri);
	                    convphoto = BitmapFactory.decodeStream(in, null, bmOptions);
	                    in.close();
	                    
	                    uploadImage();
	                    
	                } catch (Exception e) {
	                	Toast.makeText(EmporioActivity.this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
	                }
	      } 
	    }	    
	    else if(requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE)
	    {
	    	if (resultCode == RESULT_OK) 
	        {	       
	                try {
	                	// The crop activity writes to the Uri prepared in performCrop.
	                	Uri  chosenImageUri = croppedImageUri;
	                    InputStream in = getContentResolver().openInputStream(chosenImageUri);

	                    // Decode image size
	                    BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	            		bmOptions.inJustDecodeBounds = true;
	                    BitmapFactory.decodeStream(in, null, bmOptions);
	                    in.close();


	                    int photoW = bmOptions.outWidth;
	            		int photoH = bmOptions.outHeight;

	            		int targetW = 576;
	            		int targetH = 576;
	            		
	                    int scaleFactor = Math.max(photoW/targetW, photoH/targetH);

	                    // Decode with inSampleSize
	                    bmOptions.inJustDecodeBounds = false;
	                    bmOptions.inSampleSize = scaleFactor;
	                    bmOptions.inPurgeable = true;

	                    in = getContentResolver().openInputStream(chosenImageUri);
	                    convphoto = BitmapFactory.decodeStream(in, null, bmOptions);
	                    in.close();
	                    
	                    uploadImage();
	                    
	                } catch (Exception e) {
	                	Toast.makeText(EmporioActivity.this, "Error: Could not read the image file", Toast.LENGTH_LONG).show();
	                }
	      } 
	    }	    
	    
	    // remove the temporary image files
	    try
	    {
	    	// Runs after every result, whether it succeeded, failed or was cancelled, so the
	    	// temporary camera and crop files do not pile up on storage. Clearing the Uris also
	    	// keeps them from being saved again.
	    	if(capturedImageUri != null)
        	{
	    		File imgFile = new File(capturedImageUri.getPath());
	    		imgFile.delete();
	    		capturedImageUri = null;
        	}
	    	
	    	if(croppedImageUri != null)
        	{
	    		File imgFile = new File(croppedImageUri.getPath());
	    		imgFile.delete();
	    		croppedImageUri = null;
        	}
	    }catch(Exception e) {
	    	
	    }
	    
	}
	
	private void uploadImage()
	{
        // The thumbnail is a quarter of each side of the downsampled photo; for example, 1000x750
        // gives 250x187.
        int wRatio = 4;
        int hRatio = 4;
                	                    
        Bitmap imgPhoto = convphoto;
        Bitmap thPhoto = Bitmap.createScaledBitmap(convphoto, convphoto.getWidth()/wRatio, 
        		convphoto.getHeight()/hRatio, false);                    
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();	                    
                  
        // Both the full image and the thumbnail are compressed as JPEG at quality 70. The bytes
        // are kept in image and thumbnail for PostMessageTask.
        imgPhoto.compress(Bitmap.CompressFormat.JPEG, 70, baos);	                    
        image = baos.toByteArray();
        
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();	 
        thPhoto.compress(Bitmap.CompressFormat.JPEG, 70, baos1);
        thumbnail = baos1.toByteArray();
        
        AsyncImageView img = (AsyncImageView)postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
        img.setImageBitmap(thPhoto);
        // The tag marks the thumbnail as holding a picked image. PostMessageTask attaches the
        // image parts only when this tag is non-null.
        img.setTag("AsyncImageView");     
	}
	
	/**
	* Indicates whether the specified action can be used as an intent. This
	* method queries the package manager for installed packages that can
	* respond to an intent with the specified action. If no suitable package is
	* found, this method returns false.
	*
	* @param context
	* The application's environment.
	* @param action
	* The Intent action to check for availability.
	*
	* @return True if an Intent with the specified action can be sent and
	* responded to, false otherwise.
	*/
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that startActivity could resolve for a plain
		// intent.
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
		PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	/** Create a file Uri for saving an image or video */
	private static Uri getOutputMediaFileUri(int type){
	      File mediaFile = getOutputMediaFile(type);
	      // Returns null when no file could be made, and callers check for that before launching
	      // an activity.
	      return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type)
	{
	    File mediaFile = null;
	    
	    String state = Environment.getExternalStorageState();

	    // Files go in a folder under external storage, so a null result means storage is not
	    // mounted, the folder could not be made, or the type is unknown.
	    if (Environment.MEDIA_MOUNTED.equals(state)) 
	    {
	    	File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), 
	    		"Maple's");
	    	
	    	// Create the storage directory if it does not exist
	        if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) 
	        {
	        	// Create a media file name
		        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		        
		        if(type == MEDIA_TYPE_IMAGE)
		        {
		        	mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
		        }
		        else if(type == MEDIA_TYPE_VIDEO) 
		        {	            
		        	mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");
		        }
	    	}
	    }
	    
	    return mediaFile;
	}
	
	public void startCameraActivity(View v){
	    String action = MediaStore.ACTION_IMAGE_CAPTURE;
	    
	    Intent intent = new Intent(action);
        
        // The Uri is stored before launching because the camera writes the full image there, and
        // onActivityResult reads it back. No camera is started when storage is unavailable.
        Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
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
	
	public void startPhotoPickerActivity(View v)
	{
		// Any app that returns image content can answer the picker, and the result arrives under
		// the picker request code.
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
	    photoPickerIntent.setType("image/*");
	    startActivityForResult(photoPickerIntent, PICKER_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	private void performCrop()
	{
		try {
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
		      
		  	 Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		  	 if(fileUri == null)
	         {
	         	croppedImageUri = null;
	         	// Without an output file, an exception is thrown to reach the same cleanup and
	         	// message path as a device without a crop activity.
	         	throw new Exception();
	         }
	         
	         croppedImageUri = fileUri;
		      
		      cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		      //start the activity - we handle returning in onActivityResult         
		      startActivityForResult(cropIntent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}        
		catch(Exception anfe){
		    //display an error message 
			File imgFile = new File(capturedImageUri.getPath());
			imgFile.delete();
			capturedImageUri = null;
			
		    String errorMessage = "Whoops - your device doesn't support the crop action!";
		    Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
		    toast.show();
		}

	}
	
	protected Dialog createChooseImageSourceDialog() 
	{
		final CharSequence[] items = {"Gallery", "Camera"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an image source");
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	removeDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
		    	
		    	// Both paths receive imageView, the thumbnail view stored by
		    	// onClickWriteMsgThumbnail.
		    	if(item == 0)
		    		startPhotoPickerActivity(imageView);
		    	else if(item == 1)
		    		startCameraActivity(imageView);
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
	
	protected Dialog createChooseGalleryImageDialog() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown when no camera is usable; the only source offered is the gallery.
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
	
	public void onClickWriteMsgThumbnail(View v)
	{
		// Records the tapped thumbnail. PostMessageTask requires it to be non-null before sending
		// an image.
		imageView = (AsyncImageView)v;
		
		// The camera option is offered only when the device has a camera and some activity handles
		// image capture. Otherwise only the gallery prompt appears.
		if(getPackageManager().
		         hasSystemFeature(PackageManager.FEATURE_CAMERA) == true &&
		         isIntentAvailable(EmporioActivity.this, MediaStore.ACTION_IMAGE_CAPTURE) == true)
	    {
			showDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
	    }
		else
		{
			showDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		}
	}
	
	protected Dialog createEnlargeImageDialog() 
	{
		LayoutInflater inflater = 
				(LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		final View layout = inflater.inflate(R.layout.enlarge_image,
				(ViewGroup) findViewById(R.id.enlarge_image_root_layout));
		
		AsyncImageView img = (AsyncImageView)layout.findViewById(R.id.enlarged_image);
		// The URL is read when the dialog is built. Each tap removes the old dialog first, so it
		// is built with the new URL.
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
	
	public void onClickThumbnail(View v)
	{
		enlargeImageUrl = null;
		// The row's tag is read as an Integer merchant index. A missing image_url gives an empty
		// URL string.
		int tagId = (Integer)v.getTag();
		try
		{
			enlargeImageUrl = 
				merchants.optJSONObject(tagId).optString("image_url");
			
			// Removing first discards any cached dialog, so onCreateDialog rebuilds it with the
			// new URL.
			removeDialog(DIALOG_ENLARGE_IMAGE_ID);
			showDialog(DIALOG_ENLARGE_IMAGE_ID);
		}
		catch(Exception e)
		{
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		
		// Replacing the stored intent makes getIntent return the newest one after the activity is
		// reused.
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent)
	{
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		// Reports a screen view named after this activity to both the global and the app tracker
		// each time it comes to the front.
		Tracker t = ((TalnotiaApplication)getApplication()).getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);
		Tracker t1 = ((TalnotiaApplication)getApplication()).getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);
		t.send(MapBuilder.createAppView().set("&cd", "EmporioActivity").build());
		t1.send(MapBuilder.createAppView().set("&cd", "EmporioActivity").build());
    }
	
	private class GetStoresTask extends AsyncTask<String, Void, List<Item>> 
	{		
       /**
        * Runs off the UI thread and returns the rows to show. Any exception or lack of network
        * leaves the list empty or partly filled, and onPostExecute then shows the no-results row
        * when it is empty.
        */
       protected List<Item> doInBackground(String... urls) 
       {
    	   List<Item> items = new ArrayList<Item>();
    	   
    	   try
           {
               ConnectivityManager connMgr = (ConnectivityManager) 
                   getSystemService(Context.CONNECTIVITY_SERVICE);
               
               NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
               
               if (networkInfo != null && networkInfo.isConnected()) 
               {
	               String buffer = NetworkHandler.getInstance().getData(EmporioActivity.this, urls[0]);
	                        	                                               	              
                   // convert String to JSONObject
       			   JSONObject response = new JSONObject (buffer); 
       				
       			   // A "FAIL" code shows the server's message on the UI thread and returns no
       			   // rows.
       			   if(response.getString("code").equalsIgnoreCase("FAIL"))
       			   {
       					// response failed
       					String resMsg = response.getString("message");
       					showDialogOnUIThread(EmporioActivity.this, "Request Failed", resMsg, true);
       			   }
       			   else
       			   {		
       					// response success
       					merchants = response.getJSONArray("data");
       					for (int i = 0; i < merchants.length(); i++) 
       					{
       						JSONObject jObj = new JSONObject(merchants.getString(i));
       						
       						StoreListItem it = new StoreListItem();
       						
       						it.name = jObj.getString("name");
       						// The row title is the name plus the area, falling back to the city
       						// when the area is empty.
       						it.name += " " + (jObj.optString("area").length() > 0 ? jObj.optString("area") : jObj.optString("city") );
       						
       						// The address joins the non-empty parts among street, area, city,
       						// state and pin with ", ". For example, street "", area "A", city "C",
       						// state "", pin "5" gives "A, C, 5".
       						it.address = (jObj.optString("street").length() > 0 ? jObj.optString("street") : "");
       						it.address += (jObj.optString("area").length() > 0 ? 
       								(it.address.length() == 0 ? jObj.optString("area") : ", " + jObj.optString("area")) :
       								"");
       						
       						it.address += (jObj.optString("city").length() > 0? 
       								(it.address.length() == 0 ? jObj.optString("city") : ", " + jObj.optString("city")) : 
       								"");
       						
       						it.address += (jObj.optString("state").length() > 0 ? 
       								(it.address.length() == 0 ? jObj.optString("state") : ", " + jObj.optString("state")) :
       								"");
       						
       						it.address += (jObj.optString("pin").length() > 0 ? 
       								(it.address.length() == 0 ? jObj.optString("pin") : ", " + jObj.optString("pin")) :
       								"");
       						
       						// Non-numeric coordinates throw here, which stops the loop, and the
       						// rows built so far are still returned.
       						double lat = Double.parseDouble(jObj.getString("latitude"));
       	        			double lng = Double.parseDouble(jObj.getString("longitude"));
       	        			
       	        			if(prefs.distanceUnit.equalsIgnoreCase("105")) // miles
       	        			{       	        			
       	        				// Distance from the user's saved position, shown with one decimal
       	        				// place; for example, 3.456 shows as "3.5 mi".
       	        				double d = GreatCircleDistance.getDistanceInMile(prefs.currLatitude, prefs.currLongitude, lat, lng);
       	        				it.distance = String.format("%.1f", d) + " mi";
       	        			}
       	        			else //km
       	        			{       	        				
       	        				double d = GreatCircleDistance.getDistanceInKM(prefs.currLatitude, prefs.currLongitude, lat, lng);
       	        				it.distance = String.format("%.1f", d) + " km";
       	        			}
       						
 	       					// A thumbnail URL is set only when the field is present, not JSON
 	       					// null, and not empty.
 	       					if(jObj.isNull("thumbnail_url") == false)
 	       					{
 	       						String thurl = jObj.optString("thumbnail_url");
							 	if(thurl != null && (thurl.equalsIgnoreCase("") == false))
							 	{
							 		it.imageURL = jObj.getString("thumbnail_url");
							 	}
 	       					}
 	       					
 	       					// The tag is the index into merchants, and the row handlers read it
 	       					// back to find the store.
 	       					it.tag = i;
       			        	
       			        	items.add(it);						            
       					}
       			   }
               }
           }
           catch(Exception e)
           {
           }
    	   
    	   return items;
       }

       protected void onPostExecute(List<Item> items) 
       {       	   
    	   // Closes the dialog opened in getStores before the rows are shown.
    	   dismissProgressDialog();
    	   
    	   if(items == null || items.size() == 0)
    	   {
				ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
				tv.text = "No store found";
				items.add(tv);
		   }
    	   
    	   // Replaces the empty adapter set in onCreate. The header added there stays above the
    	   // rows.
    	   mAdapter = new ItemAdapter(EmporioActivity.this, items);
		   setListAdapter(mAdapter);
       }
	}
	
	private class PostMessageTask extends AsyncTask<String, Void, String> 
	{
       protected String doInBackground(String... urls) 
       {
    	   // The result is either "code - message" from the server or an error text, and
    	   // onPostExecute shows it in a dialog.
    	   String result = "";
    	   
           try
           {
               ConnectivityManager connMgr = (ConnectivityManager) 
                   getSystemService(Context.CONNECTIVITY_SERVICE);
               
               NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
               
               if (networkInfo != null && networkInfo.isConnected()) 
               {                   
            	   // Progress UI must be shown on the main thread, so it is posted there from this
            	   // background method.
            	   runOnUiThread(new Runnable() {
            		   public void run() {
            			   showProgressDialog(EmporioActivity.this, "Posting message", "Please wait ...", true);
            		   }
            	   });
            	   
            	   //if AsyncImageView is null send JSON object otherwise send image/JSON body
            	   if(imageView != null && thumbnail != null && image != null)
            	   {
            		   // Each key of the message JSON becomes a UTF-8 form field, so the server
            		   // receives the same fields as in the JSON path.
            		   JSONObject jObj = new JSONObject(urls[1]);
            		   
            		   //add string/image post data
            		   MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            		   Iterator<?> keys = jObj.keys();
            		   while (keys.hasNext()) {
            			   String key = (String) keys.next();

            			   multipartEntity.addPart(key, new StringBody(jObj.getString(key), Charset.forName("UTF-8")));
            		   }   
            		   	            		   
            		   AsyncImageView img = (AsyncImageView)postMessageLayout.findViewById(R.id.messages_write_msg_thumbnail);
            		   // The image parts are added only when uploadImage has tagged the thumbnail,
            		   // which means a photo was actually picked for this dialog.
            		   if(img.getTag() != null)
            		   {
            			   //add image data
            			   multipartEntity.addPart("thumbnail", new ByteArrayBody(thumbnail, "image/jpeg", "thumbnail.jpeg"));
            			   multipartEntity.addPart("image", new ByteArrayBody(image, "image/jpeg", "image.jpeg"));
            		   }
            		   
            		   String buffer = NetworkHandler.getInstance().postData(EmporioActivity.this, 
                               urls[0], multipartEntity, NetworkHandler.DataType.DATA_TYPE_MULTI_PART_FORM);
            		   
            		   JSONObject response = new JSONObject(buffer);
                	   
                       result = response.getString("code") + " - " + response.getString("message");
            	   }
            	   else
            	   {
            		   // Without an image, the JSON built by the Send handler is posted as is.
            		   JSONObject jObj = new JSONObject(urls[1]);
            		   String buffer = NetworkHandler.getInstance().postData(EmporioActivity.this, 
                                                      urls[0], jObj, NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
            		   
                        JSONObject response = new JSONObject(buffer);
                        result = response.getString("code") + " - " + response.getString("message");
            	   }
               }
               else 
               {
            	   result = "Error: Network Unavailable";
               }
           }
           catch(Exception e)
           {
        	   // Network, parse and missing-field errors all end here. Their message becomes the
        	   // text shown to the user.
        	   result = e.getLocalizedMessage();
           }
           
           return result;
       }

       protected void onPostExecute(String status) 
       {
    	   dismissProgressDialog();    	   
    	   // Always shows the outcome, success or failure, with an empty title after the progress
    	   // dialog closes.
    	   showResponseDialog(EmporioActivity.this, "", status, true);
		}
	}
}
