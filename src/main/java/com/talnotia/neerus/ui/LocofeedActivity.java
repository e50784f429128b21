/*
 * Collects a user's feedback on one merchant and posts it to the server, with an optional Facebook
 * share of the items bought. onCreate parses the merchant JSON from the intent extra, labels the
 * three rating bars by category class, and starts GetMerchantProductsTask, which fills products in
 * the background. onClickAddItem offers those products as suggestions in a dialog, and each added
 * item goes both to the purchases text view and to selectedProducts. onClickSubmit checks the
 * ratings, may call shareRecommendation, and then hands a JSON payload to SubmitFeedbackTask,
 * which shows the server's reply and closes the activity.
 */
package com.talnotia.neerus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.talnotia.neerus.FacebookPostActivity;
import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.AppUtil;
import com.talnotia.neerus.util.AutoCompleteAdapter;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ShareItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocofeedActivity extends UserActivity {
	private static final String DEBUG_TAG = "LocofeedActivity";

	/**
	 * Supplies facebookID and facebookToken, which onClickSubmit copies into the feedback payload.
	 */
	private AppPreferences.AppPrefs prefs = null;
	/**
	 * Parsed from the intent extra; the fields read are id, categoryID, name, area, city, url and
	 * thumbnail_url. Stays null when the extra is absent, empty or not valid JSON.
	 */
	private JSONObject merchant = null;
	/**
	 * Groups taken from the server's "data" array, each holding its own "products" array of
	 * objects with id, title, url, image_url and thumbnail_url. Null until GetMerchantProductsTask
	 * succeeds, and assigned from its background thread.
	 */
	private JSONArray products = null;

	/**
	 * Id of the suggestion last picked in the add-item dialog; 0 means the text was typed rather
	 * than picked. Reset each time the dialog opens and on clear.
	 */
	private int selectedProductId = 0;
	/**
	 * One object per added item, either {"product_id": id} or {"item": text}. Null before the
	 * first add and after clear; feeds both the Purchase field and the share message.
	 */
	private JSONArray selectedProducts = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarContentView(R.layout.locofeed);

		// On a restore the preferences are rebuilt first. The merchant extra is read on every
		// creation, so merchant and products are loaded again after recreation.
		if (savedInstanceState != null) {

			AppPreferences appPrefs = AppPreferences.getInstance();
			appPrefs.init(getApplicationContext());
			prefs = appPrefs.getPreferences();

		} else {

			// A fresh start reuses the singleton's preferences and initialises them with the
			// application context only if none exist yet.
			prefs = AppPreferences.getInstance().getPreferences();
			if (prefs == null) {
				AppPreferences appPrefs = AppPreferences.getInstance();
				appPrefs.init(getApplicationContext());
				prefs = appPrefs.getPreferences();
			}

		}

			// Retrieve information from the merchant object passed onto the
			// activity
			String merchantBuffer = getIntent().getStringExtra(
					"com.talnotia.neerus.ui.LocofeedActivity.buffer");
			// A null or empty extra skips all parsing, so merchant stays null and the layout's
			// default feature titles remain.
			if (merchantBuffer != null) {

				if (merchantBuffer.length() > 0) {

					// A parse failure leaves this block without error, and the product fetch is
					// then never started.
					try {

						merchant = new JSONObject(merchantBuffer);
						TextView feature1 = (TextView) findViewById(R.id.locofeed_rate_feature1_title);
						TextView feature2 = (TextView) findViewById(R.id.locofeed_rate_feature2_title);
						TextView feature3 = (TextView) findViewById(R.id.locofeed_rate_feature3_title);
						// The category class chooses the three labels; any class other than these
						// two keeps the layout's titles. onClickSubmit makes the same comparison
						// to pick the rating keys, so the labels and keys must stay paired.
						if (AppUtil.getCategoryClass(
								merchant.optInt("categoryID"))
								.equalsIgnoreCase("141")) {
							feature1.setText("Service");
							feature2.setText("Collection");
							feature3.setText("Bang-4-Buck");
						} else if (AppUtil.getCategoryClass(
								merchant.optInt("categoryID"))
								.equalsIgnoreCase("142")) {
							feature1.setText("Service");
							feature2.setText("Food");
							feature3.setText("Hygiene");
						}
						// The fetch is asynchronous, so products may still be null when the user
						// first opens the add-item dialog.
						getMerchantProducts(merchant.optInt("id"));

					} catch (Exception e) {

					}

				}

			}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void getMerchantProducts(int merchantID) {
		// The merchant id is appended to the base parameters and everything is URL-encoded as
		// UTF-8 into the GET query. For example, merchant 42 ends the URL with "merchant_id=42".
		List<NameValuePair> params = populateBasicHTTPParams();
		params.add(new BasicNameValuePair("merchant_id", Integer
				.toString(merchantID)));
		String paramStr = URLEncodedUtils.format(params, "UTF-8");
		String urlStr = new StringBuilder(AppConstant.baseURL)
				.append("/products/getProducts.json?").append(paramStr)
				.toString();

		new GetMerchantProductsTask().execute(urlStr);
	}

	public void onClickAddItem(View v) {

		// Without this reset, text typed after an earlier pick would be stored under the previous
		// product id.
		selectedProductId = 0;

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.auto_complete_text_view,
				(ViewGroup) findViewById(R.id.autocomplete_textview_linear_layout));

		final AutoCompleteTextView textView = (AutoCompleteTextView) layout
				.findViewById(R.id.autocomplete_textview);
		textView.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_WORDS
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Flattens every group into one suggestion list; two groups of 3 and 2 products give 5
		// suggestions. If products has not loaded yet, no adapter is set and only free text can be
		// entered.
		if (products != null && products.length() > 0) {

			JSONArray jProductsArray = new JSONArray();
			for (int i = 0; i < products.length(); i++) {

				JSONArray jArray = products.optJSONObject(i).optJSONArray(
						"products");
				for (int j = 0; j < jArray.length(); j++) {

					jProductsArray.put(jArray.optJSONObject(j));

				}

			}

			final AutoCompleteAdapter adapter = new AutoCompleteAdapter(this,
					R.layout.share_row, jProductsArray, "Product");
			textView.setAdapter(adapter);

		}
		textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long id) {

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

				ShareItem item = (ShareItem) listView
						.getItemAtPosition(position);
				textView.setText(item.name);

				// Reads the product id from the clicked row's tag; parseInt throws if the tag is
				// not numeric.
				selectedProductId = Integer.parseInt(view.getTag().toString());

			}

		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

						dialog.cancel();
					}

				});

		builder.setPositiveButton("Add",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);

						dialog.dismiss();

						// Empty input adds nothing, so neither the text view nor selectedProducts
						// changes.
						if (textView.getText().toString().length() != 0) {

							TextView tv = (TextView) findViewById(R.id.locofeed_purchases_tv);
							String txt = tv.getText().toString();
							// The first item also ticks the share checkbox. Later items follow a
							// blank line, so "Tea" then "Cake" shows as "Tea\n\nCake".
							if ((txt == null) || (txt.length() == 0)) {

								txt = textView.getText().toString();

								CheckBox cb = (CheckBox) findViewById(R.id.locofeed_share_facebook_cb);
								cb.setChecked(true);

							} else {

								txt += "\n\n" + textView.getText().toString();

							}
							tv.setText(txt);

							if (selectedProducts == null) {

								selectedProducts = new JSONArray();

							}

							JSONObject jObj;
							try {

								jObj = new JSONObject();
								// A picked suggestion is stored by id; otherwise the typed text is
								// stored as a free-text item.
								if (selectedProductId > 0) {

									jObj.put("product_id", selectedProductId);

								} else if (textView.getText().toString()
										.length() > 0) {

									jObj.put("item", textView.getText()
											.toString());

								}

								selectedProducts.put(jObj);

							} catch (Exception e) {
							}

						}
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	public void onClickClearItem(View v) {

		TextView tv = (TextView) findViewById(R.id.locofeed_purchases_tv);
		tv.setText("");

		// Clearing also unticks sharing, so a later submit shares nothing until another item is
		// added.
		selectedProducts = null;
		selectedProductId = 0;

		CheckBox cb = (CheckBox) findViewById(R.id.locofeed_share_facebook_cb);
		cb.setChecked(false);

	}

	/**
	 * Nothing happens on click; onClickSubmit reads the checkbox state directly.
	 */
	public void onClickFacebookShareCheckbox(View v) {

	}

	public void onClickSubmit(View v) {

		RatingBar featureValue1 = (RatingBar) findViewById(R.id.locofeed_rate_feature1_ratingbar);
		RatingBar featureValue2 = (RatingBar) findViewById(R.id.locofeed_rate_feature2_ratingbar);
		RatingBar featureValue3 = (RatingBar) findViewById(R.id.locofeed_rate_feature3_ratingbar);

		EditText comment = (EditText) findViewById(R.id.locofeed_comment_et);
		TextView purchases = (TextView) findViewById(R.id.locofeed_purchases_tv);

		CheckBox facebookShare = (CheckBox) findViewById(R.id.locofeed_share_facebook_cb);

		// Submission proceeds as soon as any one of the three bars is non-zero; only all three at
		// zero shows the prompt.
		if ((featureValue1.getRating() == 0.0f)
				&& (featureValue2.getRating() == 0.0f)
				&& (featureValue3.getRating() == 0.0f)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Please select the appropriate rating.")
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();

		} else {

			if (facebookShare.isChecked()) {

				// Sharing needs at least one added item as well as the ticked checkbox.
				if ((selectedProducts != null) && (selectedProducts.length() > 0)) {

					shareObj = new JSONObject();
					try {

						// Address is the name plus the area, or the city when the area is empty.
						// For example, name "Cafe" and area "Central" give "Cafe Central".
						String address = merchant.optString("name");
						if (merchant.optString("area").length() > 0) {
							address += " " + merchant.optString("area");
						} else if (merchant.optString("city").length() > 0) {
							address += " " + merchant.optString("city");
						}
						shareObj.putOpt("address", address);

						// Only the first added item decides the link and picture. A free-text
						// entry has no product_id, so optInt yields 0 and the lookup matches only
						// a product whose id also reads as 0.
						JSONObject product = findProductForId(selectedProducts
								.optJSONObject(0).optInt("product_id"));
						// The link falls back from the product url to the merchant url. The
						// picture falls back from image_url to the product's thumbnail_url and
						// then to the merchant's thumbnail.
						if (product != null && product.optString("url").length() > 0) {
							shareObj.putOpt("url", product.optString("url"));
						} else if (merchant.optString("url").length() > 0) {
							shareObj.putOpt("url", merchant.optString("url"));
						}
						if (product != null && product.optString("image_url").length() > 0) {
							shareObj.putOpt("thumbnail_url",
									product.optString("image_url"));
						} else if (product != null && product.optString("thumbnail_url").length() > 0) {
							shareObj.putOpt("thumbnail_url",
									product.optString("thumbnail_url"));
						} else if (merchant.optString("thumbnail_url").length() > 0) {
							shareObj.putOpt("thumbnail_url",
									merchant.optString("thumbnail_url"));
						}

						String message = "I just bagged \"";
						for (int i = 0; i < selectedProducts.length(); i++) {

							product = findProductForId(selectedProducts
									.optJSONObject(i).optInt("product_id"));
							// The catalogue title is used when the id matches a product; otherwise
							// the typed text is used.
							String title = (product != null) ? product.optString("title")
									: selectedProducts.optJSONObject(i).optString("item");
							if (i == 0) {

								message += title;

							} else {

								message += ", " + title;

							}

						}
						message += "\"";

						shareObj.putOpt("message", message);

					} catch (Exception e) {

						postShareSendObj = null;

					}

					// Sharing starts its own activity before the feedback request is sent, so both
					// run independently.
					shareRecommendation(shareObj);

				}

			}

			// Fields that are always present come first; comment and items are added only when not
			// empty.
			try {

				JSONObject jObj = new JSONObject();
				jObj.putOpt("merchant_id", merchant.optString("id"));
				jObj.putOpt("facebook_userid", prefs.facebookID);
				jObj.putOpt("facebook_token", prefs.facebookToken);

				if (comment.getText().toString().length() > 0) {
					jObj.putOpt("comment", comment.getText().toString());
				}
				if (purchases.getText().toString().length() > 0) {
					jObj.putOpt("items", purchases.getText().toString());
				}

				// Rating keys depend on the category class and only non-zero bars are included.
				// Each value is truncated to a whole number, so 3.5 stars is sent as "3". Rating
				// is stored as JSON text inside the payload.
				if (AppUtil.getCategoryClass(merchant.optInt("categoryID"))
						.equalsIgnoreCase("141")) {

					JSONObject rating = new JSONObject();
					if (featureValue1.getRating() > 0.0f) {
						rating.put("146",
								Integer.toString((int) featureValue1
										.getRating()));
					}
					if (featureValue2.getRating() > 0.0f) {
						rating.put(
								"147",
								Integer.toString((int) featureValue2
										.getRating()));
					}
					if (featureValue3.getRating() > 0.0f) {
						rating.put("150",
								Integer.toString((int) featureValue3
										.getRating()));
					}
					jObj.putOpt("Rating", rating.toString());

				} else if (AppUtil.getCategoryClass(
						merchant.optInt("categoryID")).equalsIgnoreCase(
						"142")) {

					JSONObject rating = new JSONObject();
					if (featureValue1.getRating() > 0.0f) {
						rating.put("146",
								Integer.toString((int) featureValue1
										.getRating()));
					}
					if (featureValue2.getRating() > 0.0f) {
						rating.put("148",
								Integer.toString((int) featureValue2
										.getRating()));
					}
					if (featureValue3.getRating() > 0.0f) {
						rating.put("149",
								Integer.toString((int) featureValue3
										.getRating()));
					}
					jObj.putOpt("Rating", rating.toString());

				}

				// Like Rating, Purchase is sent as a JSON string rather than a nested array.
				if ((selectedProducts != null) && (selectedProducts.length() > 0)) {

					jObj.putOpt("Purchase", selectedProducts.toString());

				}

				String urlStr = new StringBuilder(AppConstant.baseURL).append(
						"/locofeeds/postFeedback.json").toString();
				// The URL and the serialised payload are passed as the two varargs, and
				// doInBackground parses the payload again from urls[1].
				new SubmitFeedbackTask().execute(urlStr, jObj.toString());

			} catch (Exception e) {

			}

		}

	}

	/**
	 * Maps shareObj onto FacebookPostActivity extras. The caption is "at " plus the address, the
	 * description is always empty, and a missing url falls back to a fixed site link. With no
	 * active connection, the network error dialog is shown instead.
	 */
	protected void shareRecommendation(JSONObject shareObj) {

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {

			String description = "";
			String link;
			String picture = "";

			String name = shareObj.optString("message");
			String caption = "at " + shareObj.optString("address");
			if (shareObj.optString("url").length() > 0) {
				link = shareObj.optString("url");
			} else {
				link = "http://www.neighbourhood-app.example";
			}
			if (shareObj.optString("thumbnail_url").length() > 0) {

				picture = shareObj.optString("thumbnail_url");

			}

			Intent intent = new Intent(getApplicationContext(),
					FacebookPostActivity.class);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.name",
					name);
			intent.putExtra(
					"com.talnotia.neerus.FacebookPostActivity.caption", caption);
			intent.putExtra(
					"com.talnotia.neerus.FacebookPostActivity.description",
					description);
			intent.putExtra("com.talnotia.neerus.FacebookPostActivity.link",
					link);
			intent.putExtra(
					"com.talnotia.neerus.FacebookPostActivity.picture", picture);
			startActivity(intent);

		} else {

			showNetworkErrorDialogOnUIThread(this);

		}

	}

	/**
	 * Scans every group in order and returns the first product whose id equals the argument.
	 * Returns null when products is not loaded or nothing matches.
	 */
	private JSONObject findProductForId(int id) {

		JSONObject product = null;
		if (products != null && products.length() > 0) {

			for (int i = 0; i < products.length(); i++) {

				JSONArray jArray = products.optJSONObject(i).optJSONArray(
						"products");
				for (int j = 0; j < jArray.length(); j++) {

					product = jArray.optJSONObject(j);
					int pId = product.optInt("id");
					if (pId == id) {
						return product;
					}

				}

			}

		}

		return null;
	}

	/**
	 * Stores the server's data array in products unless the response code is "FAIL". No network, a
	 * parse error or a missing code all leave products unchanged. onPostExecute does nothing,
	 * because products is only read later, on demand.
	 */
	private class GetMerchantProductsTask extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			try {

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {

					// Retrieving the merchant's products
					String buffer = NetworkHandler.getInstance().getData(
							LocofeedActivity.this, urls[0]);

					JSONObject response = new JSONObject(buffer);
					// getString throws when "code" is missing; the outer catch then leaves
					// products as it was.
					if (!response.getString("code").equalsIgnoreCase("FAIL")) {

						products = response.getJSONArray("data");

					}

				}

			} catch (Exception e) {

			}
			return null;
		}

		@Override
		protected void onPostExecute(String buffer) {

		}
	}

	/**
	 * Takes the URL and the JSON payload and returns the text shown in the result dialog.
	 */
	private class SubmitFeedbackTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			String finalMessage;

			try {

				ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

				if (networkInfo != null && networkInfo.isConnected()) {

					// doInBackground runs on a worker thread, so the progress dialog has to be
					// posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							showProgressDialog(LocofeedActivity.this,
									"Submitting Feedback", "Please wait ...",
									true);
						}
					});

					JSONObject jObj = new JSONObject(urls[1]);

					String buffer = NetworkHandler.getInstance()
							.postData(
									LocofeedActivity.this,
									urls[0],
									jObj,
									NetworkHandler.DataType.DATA_TYPE_JSON_OBJECT);

					JSONObject response = new JSONObject(buffer);
					// The server's "message" is shown whatever the outcome, and is empty when the
					// reply has no such field.
					finalMessage = response.optString("message");

				} else {

					// Return error indicating no network connection
					finalMessage = "Error: Network Unavailable";

				}

			} catch (Exception e) {

				// An exception's message becomes the dialog text, and may be null.
				finalMessage = e.getLocalizedMessage();

			}

			return finalMessage;
		}

		@Override
		protected void onPostExecute(String status) {

			// Closes the progress dialog that doInBackground opened.
			dismissProgressDialog();

			AlertDialog.Builder builder = new AlertDialog.Builder(
					LocofeedActivity.this);
			builder.setMessage(status).setNegativeButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.cancel();
							// Pressing OK closes the activity after every outcome, errors
							// included.
							finish();

						}
					});
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

}
