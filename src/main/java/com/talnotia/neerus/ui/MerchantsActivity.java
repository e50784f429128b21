/*
 * Loads stores from the server and shows them in an expandable list grouped into five fixed city
 * sections plus a fixed "Central - MBO" section, and lets the user open a map, get directions,
 * call or email a store, or write it a message with an optional photo. getStores builds the
 * request and starts GetStoresTask, which rebuilds the shared merchants array off the UI thread
 * and hands an ordered section-to-rows map to a new adapter. Messaging runs through dialogs: a
 * subject dialog, then the compose dialog, then an image-source choice, the camera or picker,
 * onActivityResult, uploadImage, and finally PostMessageTask. Each dialog is removed after use so
 * the next showDialog builds it again from current fields.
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
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.StoreListItem;
import com.talnotia.neerus.widget.item.StoreSectionItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.AsyncImageView;
import greendroid.widget.ExpandableItemAdapter;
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

public class MerchantsActivity extends UserExpandableListActivity {
	private static final String DEBUG_TAG = "MerchantsActivity";

	/**
	 * Ids for the managed dialogs built in onCreateDialog.
	 */
	static final int DIALOG_WRITE_MSG_ID = 10;
	static final int DIALOG_WRITE_MESSAGE_OPTIONS_ID = 14;
	static final int DIALOG_CHOOSE_IMAGE_SOURCE_ID = 15;
	static final int DIALOG_CHOOSE_GALLERY_IMAGE_ID = 16;
	static final int DIALOG_ENLARGE_IMAGE_ID = 17;

	/**
	 * Request codes that onActivityResult uses to tell which activity returned, and so where the
	 * chosen image lives.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	private static final int PICKER_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 300;

	/**
	 * Rebuilt by GetStoresTask as six section objects, each holding "section" and "stores". Read
	 * by the map action, the compose dialog and the direction and contact handlers.
	 */
	private JSONArray merchants = null;
	private ExpandableItemAdapter mAdapter = null;
	private ExpandableItemAdapter mEmptyAdapter = new ExpandableItemAdapter(this);
	private AppPreferences.AppPrefs prefs = null;
	
	private String writeMessageSubject = null;
	/**
	 * Position in merchants whose "id", "name", "area" and "city" the compose dialog and its Send
	 * button read.
	 */
	private int selectedIndex = 0;

	/**
	 * Root view of the latest compose dialog. uploadImage and PostMessageTask look up the
	 * thumbnail view through it, so a dialog must exist before an image result comes back.
	 */
	private View postMessageLayout = null;

	/**
	 * Set when the compose thumbnail is tapped and cleared when a compose dialog is built.
	 * PostMessageTask sends a plain JSON post when it is null.
	 */
	private AsyncImageView imageView;

	/**
	 * JPEG bytes produced by uploadImage and sent as multipart parts. Both are reset to null for
	 * each new compose dialog.
	 */
	private byte[] thumbnail = null, image = null;

	private Bitmap origPhoto = null;
	/**
	 * Downscaled bitmap decoded in onActivityResult and then encoded by uploadImage.
	 */
	private Bitmap convphoto = null;

	private String enlargeImageUrl = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addActionBarItem(ActionBarItem.Type.Share, R.id.action_bar_share);
		addActionBarItem(ActionBarItem.Type.IE, R.id.action_bar_internet_explorer);
		

		// A saved state means the activity was recreated, for example while the camera app ran.
		// The pending capture URI is restored so onActivityResult can still find the photo, and
		// preferences are reloaded from disk.
		if (savedInstanceState != null) {
			capturedImageUri = savedInstanceState.getParcelable("capturedImageUri");
			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();

		}		
		else {
			// On a fresh start the cached preferences are used and are only read from disk when
			// the cache is empty.
			prefs = AppPreferences.getInstance().getPreferences();

			if (prefs == null) {
				// error, so read again from disk
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
			}

			Intent intent = getIntent();
			handleIntent(intent);

		}
		
		getExpandableListView().setBackgroundResource(R.color.black);
			
		// Runs on every create, including a recreation, so the list is always fetched again.
		getStores();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onActivityResult reads the captured photo from this field and not from the result
		// intent, so the field must survive recreation.
		outState.putParcelable("capturedImageUri", capturedImageUri);
	}

	private void getStores() {


		// The base parameters come from the parent class. The request asks for results ordered by
		// distance within prefs.searchWithin. For example, a value of 10 adds "range=10" to the
		// query string.
		List<NameValuePair> params = populateBasicHTTPParams();
		params.add(new BasicNameValuePair("order", "distance"));
		params.add(new BasicNameValuePair("range", Integer
				.toString(prefs.searchWithin)));
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = AppConstant.baseURL
				+ "/merchants/getMerchants.json?" + paramStr;

		// The progress dialog is dismissed in GetStoresTask.onPostExecute, whether or not the load
		// succeeded.
		showProgressDialog(this, "Getting Stores", "Please wait ...", true);
		new GetStoresTask().execute(urlStr);

	}

	protected void onListItemClick(ListView l, View v, int position, long id) {

	}

	@Override
	public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {

		boolean status = true;
		switch (item.getItemId()) {
		
		case R.id.action_bar_map:
			// The map action does nothing until at least one section has been loaded.
			if (merchants != null && merchants.length() > 0) {
				// Check if Google Maps API Exists
				try {
					// Probes for the maps library class. If it is absent this throws, and the
					// catch below shows a toast instead of starting MapViewActivity.
					Class.forName("com.google.android.maps.MapActivity");
					Intent intent = new Intent(getApplicationContext(),
							MapViewActivity.class);
					intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE",
							"Stores");
					// The whole merchants array, including the central section of plain strings,
					// is passed as a JSON string together with the item type "merchant".
					intent.putExtra("com.talnotia.neerus.ui.MapViewActivity.mapItems", merchants
							.toString());
					intent.putExtra("com.talnotia.neerus.ui.MapViewActivity.mapItemType", "merchant");
					startActivity(intent);
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(),
							"Google map is not supported on this device",
							Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.action_bar_share:
			inviteFriendsDialog();
			break;

		case R.id.action_bar_estore:
			openURL("http://www.store.example");
			break;
			
		case R.id.action_bar_internet_explorer:
			openURL("http://www.store.example");
			break;


		default:
			// Unhandled items go to the parent, and its result is returned as the handled flag.
			status = super.onHandleActionBarItemClick(item, position);
			break;
		}
		return status;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		// Returns null for an unknown id. Dialogs created here are cached until removeDialog
		// discards them.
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
			break;
		}

		return dialog;
	}
	
	protected Dialog createWriteMessageOptionsDialog() {
		final CharSequence[] items = { "Concerns", "Compliments",
				"Return/Exchange", "Business Hours", "Custom Subject" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select a Standard Subject or Write a Custom Subject ....");
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// Choosing "Custom Subject" clears the subject so the compose dialog shows
						// an editable field. Any other choice becomes the fixed subject.
						if (items[item].toString().equalsIgnoreCase("Custom Subject")) {
							writeMessageSubject = null;
						}
						else {
							writeMessageSubject = items[item].toString();
						}
						// The options dialog is removed before the compose dialog is shown, so
						// each later showing is built again. The compose dialog reads
						// writeMessageSubject while it is being built.
						removeDialog(DIALOG_WRITE_MESSAGE_OPTIONS_ID);
						showDialog(DIALOG_WRITE_MSG_ID);
						
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});

		AlertDialog alert = builder.create();
		return alert;
	}
	
	protected Dialog createWriteMessageDialog() {

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.messages_write_msg,
				(ViewGroup) findViewById(R.id.messages_write_msg_root_scroll_view));
		layout.setBackgroundResource(R.color.foreground1);
		// Resetting the image fields here keeps a photo picked for an earlier message from being
		// attached to this one.
		postMessageLayout = layout;
		imageView = null;
		thumbnail = null;
		image = null;
		AsyncImageView img = (AsyncImageView) layout
				.findViewById(R.id.messages_write_msg_thumbnail);
		img.setVisibility(View.VISIBLE);
		img.setImageResource(R.drawable.noimage);
		TextView tv = (TextView) layout
				.findViewById(R.id.messages_write_msg_subject_tv);
		
		EditText et = (EditText) layout
				.findViewById(R.id.messages_write_msg_subject_et);
		et.setHint("Subject (3-4 words only)");
		
		// With a preset subject the edit field is hidden but still given the text, because the
		// Send handler always reads the subject from the edit field.
		if (writeMessageSubject != null) {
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

		// The title shows the name followed by the area, or by the city when the area is empty.
		// For example, name "X" with area "" and city "Y" gives "X Y".
		String name = merchants.optJSONObject(selectedIndex).optString("name");
		if (merchants.optJSONObject(selectedIndex).optString("area").length() > 0)
			name = name + " "
			+ merchants.optJSONObject(selectedIndex).optString("area");
		else
			name = name + " "
			+ merchants.optJSONObject(selectedIndex).optString("city");

		builder.setTitle("Send a new message to: " + name);

		
		

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_WRITE_MSG_ID);
					}
				});

		builder.setPositiveButton("Send",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						EditText messageEt = (EditText) layout
								.findViewById(R.id.messages_write_msg_message_et);
						String msgStr = messageEt.getText().toString();

						EditText subjectEt = (EditText) layout
								.findViewById(R.id.messages_write_msg_subject_et);
						String subStr = subjectEt.getText().toString();

						// An empty subject shows a toast and closes the dialog, and the typed
						// message is discarded.
						if (subStr.length() == 0) {
							Toast.makeText(MerchantsActivity.this,
									"Subject should not be empty",
									Toast.LENGTH_SHORT).show();
							removeDialog(DIALOG_WRITE_MSG_ID);
							return;
						}

						// The payload combines the message, the merchant id and the user's social
						// identity from prefs with fixed sender and message type codes.
						// PostMessageTask parses this JSON string back into an object.
						try {
							JSONObject jObj = new JSONObject();
							jObj.putOpt("subject", subStr);
							jObj.putOpt("message", msgStr);
							jObj.putOpt("merchant_id",
									merchants.optJSONObject(selectedIndex)
											.optString("id"));
							jObj.putOpt("facebook_userid", prefs.facebookID);
							jObj.putOpt("facebook_token", prefs.facebookToken);
							jObj.putOpt("user_name", prefs.firstName + " "
									+ prefs.lastName);
							jObj.putOpt("sender_type", "99");
							jObj.putOpt("message_type", "94");

							String urlStr = AppConstant.baseURL
									+ "/messages/addMessage.json";

							new PostMessageTask().execute(urlStr, jObj
									.toString());

						} catch (Exception e) {
							Toast.makeText(MerchantsActivity.this,
									e.getLocalizedMessage(), Toast.LENGTH_SHORT)
									.show();
						}
						// Runs after both a successful start and a failure, so the dialog is
						// rebuilt fresh next time.
						removeDialog(DIALOG_WRITE_MSG_ID);
					}
				});

		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}

	public void onClickNeerus(View v) {
		openURL("http://www.store.example/pages/store-page.aspx");

	}

	public void onClickDirection(View v) {
		// The button's tag holds a store id. The search covers the "stores" array of every section
		// and stops at the first store whose "id" matches.
		int mId = Integer.parseInt(v.getTag().toString());

		JSONArray jArray;

		for (int i = 0; i < merchants.length(); i++) {
			jArray = merchants.optJSONObject(i).optJSONArray("stores");

			for (int j = 0; j < jArray.length(); j++) {

				JSONObject jObj = jArray.optJSONObject(j);
				int sId = jObj.optInt("id");

				if (mId == sId) {
					// Builds a maps URL that routes from the user's saved location to the store's
					// coordinates.
					String uri = "http://maps.google.com/maps?" + "saddr="
							+ prefs.currLatitude + "," + prefs.currLongitude
							+ "&daddr=" + jObj.optDouble("latitude") + ","
							+ jObj.optDouble("longitude");
					openDirectionView(uri);
					return;
				}

			}

		}

		return;
	}

	public void onClickContact(View v) {
		// The id is found the same way as in onClickDirection. The first match opens a Call or
		// Email chooser for that store.
		int mId = Integer.parseInt(v.getTag().toString());

		JSONArray jArray;

		for (int i = 0; i < merchants.length(); i++) {
			jArray = merchants.optJSONObject(i).optJSONArray("stores");

			for (int j = 0; j < jArray.length(); j++) {

				final JSONObject jObj = jArray.optJSONObject(j);
				int sId = jObj.optInt("id");

				if (mId == sId) {
					// Popup Dialog to call phone or send email
					final CharSequence[] items = { "Call", "Email" };

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setSingleChoiceItems(items, -1,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int item) {

									dialog.dismiss();

									if (item == 0) {
										// Normalises the number to a 91 prefix. For example,
										// "04012345678" loses its leading 0 to give "4012345678",
										// then becomes "914012345678". A number that already
										// starts with 91 is left unchanged.
										String phone = jObj.optString("phone");
										if (phone.startsWith("0"))
											phone = phone.substring(1);
										if (!phone.startsWith("91"))
											phone = "91" + phone;

										makeCall(phone);
									}
									else if (item == 1) {
										// The address defaults to an empty string when the store
										// has none, and the subject and body are empty.
										sendEmail(jObj
												.optString("email", ""), "", "");
									}
								}
							});

					builder.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}

							});

					AlertDialog alert = builder.create();
					alert.show();

					return;
				}
			}

		}

		return;
	}

	/**
	 * Round-trips the bitmap through PNG bytes so BitmapFactory can first read its bounds and then
	 * decode it subsampled toward 576 pixels.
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
		int scaleFactor = Math.max(photoW / targetW, photoH / targetH);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap scaledBitmap = BitmapFactory.decodeByteArray(byteArray, 0,
				byteArray.length, bmOptions);

		return scaledBitmap;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// All three branches decode in two passes. The first pass uses inJustDecodeBounds to read
		// only the dimensions, and the stream is then reopened because that pass has consumed it.
		// They differ only in where the URI comes from.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Get the full size image
				try {
					// The camera wrote the full-size photo to the file named in EXTRA_OUTPUT, so
					// the URI comes from the field and not from the intent.
					Uri chosenImageUri = capturedImageUri;
					InputStream in = getContentResolver().openInputStream(
							chosenImageUri);
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true;
					try {
						BitmapFactory.decodeStream(in, null, bmOptions);
					} finally {
						in.close();
					}

					int photoW = bmOptions.outWidth;
					int photoH = bmOptions.outHeight;

					int targetW = 576;
					int targetH = 576;

					// Determine how much to scale down the image
					int scaleFactor = Math.max(photoW / targetW, photoH
							/ targetH);

					// Decode the image file into a Bitmap sized to fill the
					// view
					bmOptions.inJustDecodeBounds = false;
					bmOptions.inSampleSize = scaleFactor;
					bmOptions.inPurgeable = true;

					InputStream in2 = getContentResolver().openInputStream(
							chosenImageUri);
					try {
						convphoto = BitmapFactory.decodeStream(in2, null, bmOptions);
					} finally {
						in2.close();
					}

					uploadImage();

				} catch (Exception e) {
					Toast.makeText(this,
							"Error: Could not capture the image",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == PICKER_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				// The picker returns the chosen content URI in the result intent.
				Uri chosenImageUri = data.getData();

				try {
					InputStream in = getContentResolver().openInputStream(
							chosenImageUri);
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, bmOptions);
					in.close();

					int photoW = bmOptions.outWidth;
					int photoH = bmOptions.outHeight;

					int targetW = 576;
					int targetH = 576;

					// Determine how much to scale down the image
					int scaleFactor = Math.max(photoW / targetW, photoH
							/ targetH);

					// Decode the image file into a Bitmap sized to fill the
					// view
					bmOptions.inJustDecodeBounds = false;
					bmOptions.inSampleSize = scaleFactor;
					bmOptions.inPurgeable = true;

					InputStream in2 = getContentResolver().openInputStream(
							chosenImageUri);
					try {
						convphoto = BitmapFactory.decodeStream(in2, null, bmOptions);
					} finally {
						in2.close();
					}

					uploadImage();

				} catch (Exception e) {
					Toast.makeText(this,
							"Error: Could not read the image file",
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {

				// The crop activity wrote its output to the file reserved in performCrop.
				Uri chosenImageUri = croppedImageUri;

				try {
					InputStream in = getContentResolver().openInputStream(
							chosenImageUri);
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					bmOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(in, null, bmOptions);
					in.close();

					int photoW = bmOptions.outWidth;
					int photoH = bmOptions.outHeight;

					int targetW = 576;
					int targetH = 576;

					// Determine how much to scale down the image
					int scaleFactor = Math.max(photoW / targetW, photoH
							/ targetH);

					// Decode the image file into a Bitmap sized to fill the
					// view
					bmOptions.inJustDecodeBounds = false;
					bmOptions.inSampleSize = scaleFactor;
					bmOptions.inPurgeable = true;

					InputStream in2 = getContentResolver().openInputStream(
							chosenImageUri);
					try {
						convphoto = BitmapFactory.decodeStream(in2, null, bmOptions);
					} finally {
						in2.close();
					}

					uploadImage();

				} catch (Exception e) {
					Toast.makeText(this,
							"Error: Could not read the image file",
							Toast.LENGTH_LONG).show();
				}
			}
		}
		
		// Runs after every result, including a cancel. It deletes any temporary capture or crop
		// file and clears the fields, since the image is already decoded into memory by this
		// point.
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
		} catch (Exception e) {
			// Do nothing
		}
	}

	/**
	 * Splits the decoded photo into a full image and a thumbnail a quarter of its size on each
	 * axis, both as JPEG at quality 70. A 576x432 photo gives a 144x108 thumbnail.
	 */
	private void uploadImage() {
		int wRatio = 4, hRatio = 4;
		Bitmap imgPhoto = convphoto;
		Bitmap thPhoto = Bitmap.createScaledBitmap(convphoto,
				convphoto.getWidth() / wRatio, convphoto.getHeight() / hRatio,
				false);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		imgPhoto.compress(Bitmap.CompressFormat.JPEG, 70, baos);
		image = baos.toByteArray();

		ByteArrayOutputStream thumbBaos = new ByteArrayOutputStream();
		thPhoto.compress(Bitmap.CompressFormat.JPEG, 70, thumbBaos);
		thumbnail = thumbBaos.toByteArray();

		AsyncImageView img = (AsyncImageView) postMessageLayout
				.findViewById(R.id.messages_write_msg_thumbnail);
		img.setImageBitmap(thPhoto);
		// A non-null tag tells PostMessageTask that the thumbnail now shows a real photo, so both
		// image parts are attached.
		img.setTag("AsyncImageView");
	}

	/**
	 * Returns true when at least one activity can handle the action with the default category.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Fetches the store list and turns it into an ordered map of section header to rows. The map
	 * is empty when the response is a failure, when there is no network, or when an error occurs.
	 */
	private class GetStoresTask extends
			AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {

		@Override
		protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {
			LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();
			try {
				// check if we can connect
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				// With no active connection, a network error dialog is shown and the empty map is
				// returned.
				if (networkInfo != null && networkInfo.isConnected()) {

					String buffer = NetworkHandler.getInstance().getData(
							MerchantsActivity.this, urls[0]);
					JSONObject response = new JSONObject(buffer);

					if (!response.getString("code")
							.equalsIgnoreCase("FAIL")) {

						JSONArray tmpMerchants = response.getJSONArray("data");
						// The field is replaced before parsing, with sections in fixed order:
						// indices 0 to 4 are cities and index 5 is the central section. The build
						// loops below depend on that last position.
						merchants = new JSONArray();
						JSONObject hydMerchants = new JSONObject();
						hydMerchants.put("section", "Hyderabad");
						JSONArray stores = new JSONArray();
						// Reserve the first slot for the flagship store
						stores.put(0, new JSONObject());
						hydMerchants.put("stores", stores);
						merchants.put(0, hydMerchants);

						JSONObject bngMerchants = new JSONObject();
						bngMerchants.put("section", "Bangalore");
						bngMerchants.put("stores", new JSONArray());
						merchants.put(1, bngMerchants);

						JSONObject vizagMerchants = new JSONObject();
						vizagMerchants.put("section", "Vizag");
						vizagMerchants.put("stores", new JSONArray());
						merchants.put(2, vizagMerchants);

						JSONObject vijaywadaMerchants = new JSONObject();
						vijaywadaMerchants.put("section", "Vijayawada");
						vijaywadaMerchants.put("stores", new JSONArray());
						merchants.put(3, vijaywadaMerchants);

						JSONObject mysoreMerchants = new JSONObject();
						mysoreMerchants.put("section", "Mysore");
						mysoreMerchants.put("stores", new JSONArray());
						merchants.put(4, mysoreMerchants);
						
						JSONObject centralMerchants = new JSONObject();
						centralMerchants.put("section", "Central - MBO");
						JSONArray centralstores = new JSONArray();
						centralstores.put(0, "Hyderabad Central");
						centralstores.put(1, "Bangalore Central");
						centralstores.put(2, "Pune Central");
						centralstores.put(3, "Vizag Central");
						centralstores.put(4, "Mumbai Central");
						centralstores.put(5, "Gurgaon Central");
						centralstores.put(6, "Cochi Central");
						
						centralMerchants.put("stores", centralstores);
						merchants.put(5, centralMerchants);

						// Each store is sorted into a section by a case-insensitive city match.
						// Stores whose city matches none of the five sections are not listed.
						for (int i = 0; i < tmpMerchants.length(); i++) {

							JSONObject jObj = tmpMerchants.getJSONObject(i);

							String city = jObj.optString("city");
							JSONArray mstores;

							if (city.equalsIgnoreCase("Hyderabad")) {
								mstores = merchants.getJSONObject(0)
										.getJSONArray("stores");

								String name = jObj.optString("name");
								if (name.equalsIgnoreCase("Sample's Boutique")) {
									// put at index 0 replaces the placeholder. Any other store is
									// appended after it.
									mstores.put(0, jObj);
								}
								else
									mstores.put(jObj);
							}
							else if (city.equalsIgnoreCase("Bangalore")) {
								mstores = merchants.getJSONObject(1)
										.getJSONArray("stores");

								mstores.put(jObj);
							}
							else if (city.equalsIgnoreCase("Vizag")) {
								mstores = merchants.getJSONObject(2)
										.getJSONArray("stores");

								mstores.put(jObj);
							}
							else if (city.equalsIgnoreCase("Vijayawada")) {
								mstores = merchants.getJSONObject(3)
										.getJSONArray("stores");

								mstores.put(jObj);
							}
							else if (city.equalsIgnoreCase("Mysore")) {
								mstores = merchants.getJSONObject(4)
										.getJSONArray("stores");

								mstores.put(jObj);
							}
						}
						// No flagship came back: drop its reserved slot so the other stores show.
						if (stores.getJSONObject(0).length() == 0)
							stores.remove(0);

						List<Item> secItems;
						JSONArray jArray;
						StoreSectionItem section;
						int i, j;

						// Covers every section except the last, whose stores are plain names and
						// not objects.
						for (i = 0; i < merchants.length() - 1; i++) {
							JSONObject mStores = merchants.getJSONObject(i);

							section = new StoreSectionItem();
							section.sectionName = mStores.optString("section");

							secItems = new ArrayList<Item>();

							jArray = mStores.optJSONArray("stores");
							for (j = 0; j < jArray.length(); j++) {
								JSONObject jObj = jArray.getJSONObject(j);
								StoreListItem it = new StoreListItem();
								it.name = jObj.getString("name");
								String name = it.name;
								// The row title is the name plus the area, or the city when the
								// area is empty.
								it.name = name
										+ " "
										+ (jObj.optString("area").length() > 0 ? jObj
												.optString("area")
												: jObj.optString("city"));

								// Joins street, area, city, state and pin with ", ", skipping
								// empty parts. For example, street "", area "A", city "B", state
								// "" and pin "500001" gives "A, B, 500001".
								it.address = (jObj.optString("street").length() > 0 ? jObj
										.optString("street")
										: "");
								
								if (jObj.optString("area").length() > 0) {
									String address = it.address;
									it.address = address
											+ (it.address.length() == 0 ? jObj
													.optString("area")
													: ", "
															+ jObj
																	.optString("area"));
								}
								if (jObj.optString("city").length() > 0) {
									String address = it.address;
									it.address = address
											+ (it.address.length() == 0 ? jObj
													.optString("city")
													: ", "
															+ jObj
																	.optString("city"));
								}
								if (jObj.optString("state").length() > 0) {
									String address = it.address;
									it.address = address
											+ (it.address.length() == 0 ? jObj
													.optString("state")
													: ", "
															+ jObj
																	.optString("state"));
								}
								if (jObj.optString("pin").length() > 0) {
									String address = it.address;
									it.address = address
											+ (it.address.length() == 0 ? jObj
													.optString("pin")
													: ", "
															+ jObj
																	.optString("pin"));
								}

								it.drawableId = 0;
								// isNull covers both a missing key and a JSON null, and an empty
								// URL leaves imageURL unset.
								if (!jObj.isNull("thumbnail_url")) {
									String thurl = jObj.optString("thumbnail_url");
									if (thurl != null && !thurl.equalsIgnoreCase(""))
										it.imageURL = jObj.getString("thumbnail_url");
								}
								// The store id becomes the row tag. The direction and contact
								// buttons read it back from their views' tags.
								it.tag = jObj.optInt("id");


								secItems.add(it);

							}
							// LinkedHashMap keeps the sections in insertion order, so they appear
							// in the list as built here.
							items.put(section, secItems);
						}

						JSONObject mStores = merchants.getJSONObject(merchants
								.length() - 1);

						section = new StoreSectionItem();
						section.sectionName = mStores.optString("section");

						secItems = new ArrayList<Item>();

						jArray = mStores.optJSONArray("stores");
						// Central rows have no title. The entry text becomes the address, and a
						// bundled image is chosen by a case-insensitive name match.
						for (j = 0; j < jArray.length(); j++) {
							String name = jArray.getString(j);
							StoreListItem it = new StoreListItem();
							it.address = name;
						
							it.name = null;
							if (name.equalsIgnoreCase( "Hyderabad Central" )) {
								it.drawableId = R.drawable.hyderabad_central;
							}
							else if (name.equalsIgnoreCase( "Bangalore Central" )) {
								it.drawableId = R.drawable.bangalore_central;
							}
							else if (name.equalsIgnoreCase( "Pune Central" )) {
								it.drawableId = R.drawable.pune_central;
							}
							else if (name.equalsIgnoreCase( "Vizag Central" )) {
								it.drawableId = R.drawable.vizag_central;
							}
							else if (name.equalsIgnoreCase( "Mumbai Central" )) {
								it.drawableId = R.drawable.bombay_central;
							}
							else if (name.equalsIgnoreCase( "Gurgaon Central" )) {
								it.drawableId = R.drawable.gurgaon_central;
							}
							else if (name.equalsIgnoreCase( "Cochi Central" )) {
								it.drawableId = R.drawable.cochi_central;
							}

							secItems.add(it);

						}
						items.put(section, secItems);

					} else {

						// A "FAIL" code shows the server's message, and the empty map leaves the
						// current adapter in place.
						final String resMsg = response.getString("message");

						showDialogOnUIThread(MerchantsActivity.this,
								"Request Failed", resMsg, true);

					}
				} else {
					showNetworkErrorDialogOnUIThread(MerchantsActivity.this);
				}
			} catch (Exception e) {
				showDialogOnUIThread(MerchantsActivity.this,
						"Request Failed", "Could not load the stores", true);
			}
			return items;
		}

		@Override
		protected void onPostExecute(LinkedHashMap<Item, List<Item>> items) {
			dismissProgressDialog();

			// An adapter is only installed when at least one section was built, so a failed reload
			// keeps the previous list.
			if (items != null && items.size() > 0) {
				mAdapter = new ExpandableItemAdapter(MerchantsActivity.this,
						items);

				setListAdapter(mAdapter);
			}

		}
	}
	
	private static final int MEDIA_TYPE_IMAGE = 1;
	private static final int MEDIA_TYPE_VIDEO = 2;
	
	private Uri capturedImageUri = null;

	private static Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		// Passes on null when no file could be reserved.
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}
	
	/** Create a File for saving an image or video */
	private static File getOutputMediaFile(int type) {
		File mediaFile = null;
		String state = Environment.getExternalStorageState();
		// Returns null when external storage is not mounted, when the folder cannot be created, or
		// when the type matches neither constant.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File mediaStorageDir = new File(
					Environment.getExternalStorageDirectory(), "Sample's");

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					return mediaFile;	
				}
			}

			// Create a media file name
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			
			if (type == MEDIA_TYPE_IMAGE) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
			} else if (type == MEDIA_TYPE_VIDEO) {
				mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
			}
		}

		return mediaFile;
	}
	public void startCameraActivity(View v) {

		// Launch camera to take a photo
		Intent intent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera only starts when a target file could be reserved. Otherwise the field is
		// cleared and nothing opens.
		Uri fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		if (fileUri != null) {
			capturedImageUri = fileUri;
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);	
		}
		else {
			capturedImageUri = null;
		}

	}
	
	public void startPhotoPickerActivity(View v) {
		Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
		// Lets any app that supplies images answer, and the result arrives under
		// PICKER_IMAGE_ACTIVITY_REQUEST_CODE.
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent,
				PICKER_IMAGE_ACTIVITY_REQUEST_CODE);
	}
	
	private Uri croppedImageUri = null;
	/**
	 * Asks a crop activity to produce a square 256x256 crop of the captured photo in a new file.
	 * capturedImageUri must already be set, because the error path deletes that file.
	 */
	private void performCrop() {
	    try {
	    	//call the standard crop action intent 
	    	Intent cropIntent = new Intent("com.android.camera.action.CROP");
	        //indicate image type and Uri of image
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
	    	
			// When no output file can be reserved, an exception is thrown so that the shared catch
			// cleans up and shows the toast.
			if (fileUri != null) {
				croppedImageUri = fileUri;
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			}
			else {
				croppedImageUri = null;
				// Throw exception
				throw new Exception();
			}

	    	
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
	
	protected Dialog createChooseImageSourceDialog() {
		final CharSequence[] items = { "Gallery", "Camera" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select an image source");
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						// The dialog removes itself first so the next tap builds it again. Item 0
						// opens the gallery and item 1 the camera.
						removeDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);

						if (item == 0)
							// Gallery
							startPhotoPickerActivity(imageView);
						else if (item == 1)
							// Camera
							startCameraActivity(imageView);
					}
				});

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}

				});

		AlertDialog alert = builder.create();
		return alert;
	}
	
	protected Dialog createChooseGalleryImageDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Shown when no camera capture is available. It cannot be dismissed by the back key, only
		// by Yes or No.
		builder.setMessage("Choose Image From Gallery?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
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
	
	public void onClickWriteMsgThumbnail(View v) {
		// Recording the tapped view also sets one of the conditions PostMessageTask checks before
		// sending images.
		imageView = (AsyncImageView) v;
		// Offers the camera only when the device has one and some activity handles
		// ACTION_IMAGE_CAPTURE. Otherwise only the gallery is offered.
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)
				&& isIntentAvailable(this,
						MediaStore.ACTION_IMAGE_CAPTURE)) {
			showDialog(DIALOG_CHOOSE_IMAGE_SOURCE_ID);
		} else {
			showDialog(DIALOG_CHOOSE_GALLERY_IMAGE_ID);
		}
	}
	
	protected Dialog createEnlargeImageDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.enlarge_image,
				(ViewGroup) findViewById(R.id.enlarge_image_root_layout));
		
		AsyncImageView img = (AsyncImageView) layout.findViewById(R.id.enlarged_image);
		// Loads whatever URL enlargeImageUrl holds when the dialog is built. Removing the dialog
		// on Cancel makes the next showing load the current URL.
		img.setUrl(enlargeImageUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						removeDialog(DIALOG_ENLARGE_IMAGE_ID);
					}
				});

		AlertDialog alertDialog = builder.create();

		return alertDialog;
	}
	
	/**
	 * Sends the composed message. Its arguments are the endpoint URL and the payload JSON as a
	 * string. It returns "code - message" from the server, an exception's message, or a
	 * network-unavailable text, and onPostExecute shows that result.
	 */
	private class PostMessageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {
			try {
				// check if we can connect
				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
				if (networkInfo != null && networkInfo.isConnected()) {
					// The progress dialog is shown from the UI thread, and only once a connection
					// is known to exist. onPostExecute dismisses it in every case.
					runOnUiThread(new Runnable() {
						public void run() {
							showProgressDialog(MerchantsActivity.this,
									"Posting message", "Please wait ...", true);
						}
					});

					// Without a tapped thumbnail and both byte arrays, the payload goes as a JSON
					// body.
					if (imageView == null || thumbnail == null || image == null) {
						JSONObject jObj = new JSONObject(urls[1]);

						String buffer = NetworkHandler.getInstance().postData(
								MerchantsActivity.this, urls[0], jObj,
								NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);
						JSONObject response = new JSONObject(buffer);

						return response.getString("code") + " - "
								+ response.getString("message");
					}
					
					else {
						JSONObject jObj = new JSONObject(urls[1]);

						MultipartEntity mEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);

						// Each JSON field becomes a UTF-8 text part with the same name, so the
						// server receives the same fields as in the JSON post.
						Iterator<?> keys = jObj.keys();
						while (keys.hasNext()) {
							String key = (String) keys.next();
							mEntity.addPart(key, new StringBody(jObj
									.getString(key), Charset.forName("UTF-8")));
						}

						AsyncImageView img = (AsyncImageView) postMessageLayout
								.findViewById(R.id.messages_write_msg_thumbnail);

						// The image parts are added only when uploadImage has tagged the thumbnail
						// view.
						if (img.getTag() != null) {
							mEntity.addPart("thumbnail", new ByteArrayBody(
									thumbnail, "image/jpeg", "thumbnail.jpeg"));
							mEntity.addPart("image", new ByteArrayBody(image,
									"image/jpeg", "image.jpeg"));
						}
						String buffer = NetworkHandler.getInstance().postData(
								MerchantsActivity.this, urls[0], mEntity,
								NetworkHandler.DataType.DATA_TYPE_MULTI_PART_FORM);
						JSONObject response = new JSONObject(buffer);

						return response.getString("code") + " - "
								+ response.getString("message");

					}

				}
			}

			catch (Exception e) {
				return e.getLocalizedMessage();
			}

			// Reached only when there was no active connection, since both branches above return.
			return "Error: Network Unavailable";
		}

		@Override
		protected void onPostExecute(String status) {
			dismissProgressDialog();

			showResponseDialog(MerchantsActivity.this, "", status,
					true);

		}

	}
	
	public void onClickThumbnail(View v) {
		// Do nothing
		return;
	}

	public void onClickRow(View v) {
		// Do nothing
		return;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Replacing the stored intent makes later getIntent calls return this newer one.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Get tracker.
		Tracker t = ((TalnotiaApplication) getApplication())
				.getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);
		// Get tracker.
		Tracker r = ((TalnotiaApplication) getApplication())
				.getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);
		t.send(MapBuilder.createAppView().set("&cd", "MerchantsActivity").build());
		r.send(MapBuilder.createAppView().set("&cd", "MerchantsActivity").build());
	}
}
