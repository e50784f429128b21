/*
 * Shows one merchant's product catalogue in an expandable list grouped by section, with a live
 * search header, a price sort dialog, product sharing, and links to a product page and an image
 * gallery. onCreate sets up the search header and starts GetProductsTask. That task downloads the
 * sections, puts them in a fixed section order, sorts each one by price and builds the rows off
 * the UI thread; onPostExecute then installs them as mAdapter. The downloaded JSON stays in
 * products, which searching, re-sorting, sharing and child clicks all read, so those only act once
 * a load has filled it. Typing swaps the list to a search adapter built from searchResults, and
 * clearing the field restores mAdapter.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.utils.URLEncodedUtils;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talnotia.neerus.R;
import com.talnotia.neerus.util.AppConstant;
import com.talnotia.neerus.util.AppPreferences;
import com.talnotia.neerus.util.NetworkHandler;
import com.talnotia.neerus.widget.item.ListRowNoResultsFoundTextViewItem;
import com.talnotia.neerus.widget.item.MerchantPageHiddenSectionItem;
import com.talnotia.neerus.widget.item.MerchantPageProductItem;
import com.talnotia.neerus.widget.item.MerchantPageProductSectionItem;
import com.talnotia.neerus.widget.item.ProductGridItem;

import greendroid.widget.ActionBarItem;
import greendroid.widget.ExpandableItemAdapter;
import greendroid.widget.item.Item;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every list shown here is an ExpandableItemAdapter built from a LinkedHashMap of section item to
 * row items, so the map's insertion order is the group order on screen.
 */
public class ProductsActivity extends UserExpandableListActivity {

    /**
     * Also used as the screen name sent to both analytics trackers in onResume.
     */
    private static final String DEBUG_TAG = "ProductsActivity";

    /**
     * Adapter for the full catalogue, replaced by GetProductsTask, refreshTableView and
     * changeDisplayLayout. The search watcher puts it back when the field is cleared; while it is
     * still null, clearing the field leaves the search list in place.
     */
    private ExpandableItemAdapter mAdapter = null;
    /**
     * Adapter for the current search, rebuilt on every text change; it holds one hidden group
     * whose children line up index for index with searchResults.
     */
    private ExpandableItemAdapter mSearchResultsAdapter = null;
    /**
     * Preferences taken in onCreate from the AppPreferences singleton, which is initialised first
     * when needed.
     */
    private AppPreferences.AppPrefs prefs = null;
    /**
     * Downloaded sections in display order, each a JSON object with a section name and a products
     * array. GetProductsTask writes it and the filter dialog re-sorts it in place. Search, sharing
     * and child clicks all index into it, and it is null until the first successful load.
     */
    private JSONArray products = null;
    /**
     * Sent as the merchant_id request parameter and put into the share post object.
     */
    private int merchantId = Integer.valueOf("61");
    /**
     * Chooses between grid rows holding two products and list rows holding one. Nothing in this
     * class assigns it after initialisation, so rows are built as pairs.
     */
    private boolean gridLayout = true;
    /**
     * Current price sort direction. It drives the sort after each download, the filter dialog sets
     * it, and the dialog's checked choice is derived from it.
     */
    private boolean ascending = true;
    /**
     * Flat list of matching product objects from the last non-empty search; position i in the
     * search adapter is element i here, which onChildClick relies on.
     */
    private JSONArray searchResults = null;
    /**
     * Header search field. Whether its text is empty is how the rest of the class tells whether
     * the search list or the full catalogue is on screen.
     */
    private AutoCompleteTextView searchView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addActionBarItem(ActionBarItem.Type.Share, R.id.action_bar_share);
        addActionBarItem(ActionBarItem.Type.IE, R.id.action_bar_internet_explorer);

        registerForContextMenu(getExpandableListView());

        // When the activity is recreated from saved state, the preferences singleton is
        // re-initialised unconditionally; on a fresh start it is initialised only if it has no
        // preferences yet.
        if (savedInstanceState != null) {
            AppPreferences appPrefs = AppPreferences.getInstance();
            appPrefs.init(this.getApplicationContext());
            prefs = appPrefs.getPreferences();
        } else {
            prefs = AppPreferences.getInstance().getPreferences();
            if (prefs == null) {
                AppPreferences appPrefs = AppPreferences.getInstance();
                appPrefs.init(this.getApplicationContext());
                prefs = appPrefs.getPreferences();
            }
        }

        // set the background for the expandable list view
        getExpandableListView().setBackgroundResource(R.color.black);

        // inflate and display the list header view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the header's root as parent, so layout parameters come from that view
        // group; the returned view is the header added to the list further down.
        View layout = inflater.inflate(R.layout.list_header_search_view,
                (ViewGroup) findViewById(R.id.list_header_search_view_linear_layout));
        searchView = (AutoCompleteTextView) layout.findViewById(R.id.list_header_search_view);
        searchView.setHint("Search");
        // Filters on every change rather than on submit, so each keystroke rebuilds the search
        // adapter from products.
        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field means the search was cleared, which falls through to restoring
                // the full catalogue adapter.
                if (s.length() > 0) {
                    // search the activity data source/contents for the search string

                    String text = s.toString();

                    // Nothing is searched before a download has filled products, and the list
                    // keeps whatever it already shows.
                    if ((products != null) && (products.length() > 0)) {
                        // A fresh array per keystroke, so results never pile up across edits.
                        searchResults = new JSONArray();

                        for (int i=0; i<products.length(); i++) {
                            JSONObject section = products.optJSONObject(i);
                            // Sections that are not objects or have no products array are skipped
                            // instead of throwing.
                            JSONArray jArray = (section != null) ? section.optJSONArray("products") : null;
                            if (jArray == null) {
                                continue;
                            }
                            for (int j=0; j<jArray.length(); j++) {
                                JSONObject jObj = jArray.optJSONObject(j);

                                String title = jObj.optString("title");
                                String brand = jObj.optString("brand");

                                // Pattern.quote makes typed characters such as a dot or bracket
                                // match literally. A title matches if it contains the text
                                // anywhere, ignoring case, but a brand only if the whole brand
                                // equals the text. Typing silk matches the title Pure Silk Saree
                                // and the brand SILK, but not the brand Silk House.
                                if (title.matches("(?i).*"+Pattern.quote(text)+".*")
                                        || brand.matches("(?i)"+Pattern.quote(text))) {
                                    searchResults.put(jObj);
                                }
                            }
                        }

                        // Results keep section order, then the order inside each section, because
                        // sections are walked front to back.
                        displaySearchResults();
                    }
                } else {
                    // Restores the full catalogue without rebuilding it, so the sort and rows from
                    // the last rebuild come back as they were.
                    if (mAdapter != null) {
                        setListAdapter(mAdapter);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Only the keyboard's search action is handled, and it just hides the keyboard, because
        // filtering already happened as the text changed. Returning true consumes that action;
        // false leaves any other action to the default handling.
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // hide the soft input panel (virtual keyboard)
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Added before any adapter is set, which ListView required on older platform versions.
        getExpandableListView().addHeaderView(layout);

        // handle the incoming intent
        handleIntent(getIntent());

        // refresh the list of products
        refreshProducts();
    }

    /**
     * Nothing of the catalogue is saved. onCreate always calls refreshProducts, so a recreated
     * activity downloads the products again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Offers the share menu only for product rows of the full catalogue.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // product menu only for non-searched views
        if (searchView.getText().length() <= 0) {
            // shareProduct finds the row in products by group and child position, which only fits
            // the full catalogue, so the search field must be empty.
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

            int type = ExpandableListView.getPackedPositionType(info.packedPosition);
            // Group headers and other child views get no menu; only a child whose root view
            // carries the product row id inflates it.
            int vid = info.targetView.getId();

            // child menu
            if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                if (vid == R.id.merchant_page_product_root_view_id) {
                    MenuInflater mi = this.getMenuInflater();
                    mi.inflate(R.menu.merchant_page_product_row_menu, menu);
                }
            }
        }
    }

    /**
     * The share entry goes to shareProduct with the list position info. Any other entry goes to
     * the superclass, and the returned flag tells whether the selection was consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = false;
        ExpandableListView.ExpandableListContextMenuInfo menuinfo = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        switch(item.getItemId()) {
            case R.id.merchant_page_product_row_menu_share_product: {
                rc = shareProduct(menuinfo);
                break;
            }
            default: {
                rc = super.onContextItemSelected(item);
                break;
            }
        }

        return rc;
    }

    /**
     * Clearing the text fires the watcher, which puts the full catalogue adapter back.
     */
    public void onClickCancel(View v) {
        searchView.setText("");
    }

    /**
     * Builds the request from the common HTTP parameters plus merchant_id, URL-encoded as UTF-8
     * and appended to AppConstant.baseURL after /products/getProducts.json?.
     */
    private void refreshProducts() {
        List<NameValuePair> params = populateBasicHTTPParams();
        params.add(new BasicNameValuePair("merchant_id", Integer.toString(merchantId)));
        String paramStr = URLEncodedUtils.format(params, "UTF-8");

        StringBuilder builder = new StringBuilder();
        builder.append(AppConstant.baseURL).append("/products/getProducts.json?").append(paramStr);
        String urlStr = builder.toString();

        // The progress dialog is shown before the task starts, so onPostExecute always has one to
        // dismiss.
        showProgressDialog(this, "Getting Products", "Please wait ...", true);
        new GetProductsTask().execute(urlStr);
    }

    /**
     * Returns a new array with the objects ordered by minPrice, then by maxPrice where minPrice
     * ties; a missing price counts as 0. Any failure, including a null array or a non-object
     * element, is swallowed and gives null, which every caller treats as keeping the current
     * order. The input array is only read.
     */
    public static JSONArray sortJsonArray(JSONArray array, final boolean ascending) {
        JSONArray result = null;

        try {
            List<JSONObject> jsons = new ArrayList<JSONObject>();

            for (int i = 0; i < array.length(); i++) {
                jsons.add(array.getJSONObject(i));
            }

            // Collections.sort is stable, so products with equal min and max prices keep their
            // server order.
            Collections.sort(jsons, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int result = 1;
                    Double lhsminprice = lhs.optDouble("minPrice", 0);
                    Double lhsmaxprice = lhs.optDouble("maxPrice", 0);
                    Double rhsminprice = rhs.optDouble("minPrice", 0);
                    Double rhsmaxprice = rhs.optDouble("maxPrice", 0);

                    // Example, ascending: min 100 against min 200 gives -1, so the 100 product
                    // comes first; descending flips this to 1.
                    if (lhsminprice.doubleValue() != rhsminprice.doubleValue()) {
                        // sort by minPrice
                        if (ascending) {
                            result = ((lhsminprice > rhsminprice) ? 1 : -1);
                        } else {
                            result = ((lhsminprice > rhsminprice) ? -1 : 1);
                        }
                    } else {
                        // minPrice is equal for the two objects, sort by maxPrice
                        if (ascending) {
                            // Example, ascending with both mins at 500: max 900 against max 700
                            // gives 1, so the 700 product comes first; equal maxima give 0.
                            result = ((lhsmaxprice.doubleValue() == rhsmaxprice.doubleValue()) ? 0 : ((lhsmaxprice > rhsmaxprice) ? 1 : -1));
                        } else {
                            result = ((lhsmaxprice.doubleValue() == rhsmaxprice.doubleValue()) ? 0 : ((lhsmaxprice > rhsmaxprice) ? -1 : 1));
                        }
                    }

                    return result;
                }
            });

            // The sorted list is wrapped in a new JSONArray, which callers store back under the
            // products key.
            result = new JSONArray(jsons);
        } catch (Exception e) {
            // NOP
        }

        return result;
    }

    /**
     * Turns searchResults into one-product list rows under a single hidden section and shows them
     * expanded. The rows are list rows whatever gridLayout says, so child positions equal indexes
     * into searchResults.
     */
    private void displaySearchResults() {
        if (searchView.getText().length() > 0) {

            LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();

            MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();

            List<Item> secItems = new ArrayList<Item>();
            for (int i=0; i<searchResults.length(); i++) {
                JSONObject jObj = searchResults.optJSONObject(i);

                {
                    // add product item
                    MerchantPageProductItem productItem = new MerchantPageProductItem();

                    productItem.productTitle = jObj.optString("title");
                    productItem.productBrand = jObj.optString("brand");
                    productItem.productVariants = jObj.optString("variants");

                    // Status codes map to string resources: 70 to available, 144 to limited stock
                    // and 71 to out of stock. Anything else, including a missing status, maps to
                    // unknown.
                    String avlStr = jObj.optString("status", "");
                    if (avlStr.equalsIgnoreCase("70")) {
                        // available
                        productItem.productAvailability = getResources().getString(R.string.available);
                    } else if (avlStr.equalsIgnoreCase("144")) {
                        productItem.productAvailability = getResources().getString(R.string.limited_stock);
                    } else if (avlStr.equalsIgnoreCase("71")) {
                        productItem.productAvailability = getResources().getString(R.string.out_of_stock);
                    } else {
                        productItem.productAvailability = getResources().getString(R.string.unknown);
                    }

                    // A price line is built only if at least one of minPrice and maxPrice is
                    // present and not null; otherwise productPrice keeps its default.
                    if ((!jObj.isNull("minPrice")) || (!jObj.isNull("maxPrice"))) {
                        productItem.productPrice = "";

                        Double minprice = jObj.optDouble("minPrice", 0);
                        Double maxprice = jObj.optDouble("maxPrice", 0);
                        Double mrp = jObj.optDouble("mrp", 0);

                        // The pattern requires no integer digits, so 499 prints as 499.00 and 0.5
                        // as .50.
                        DecimalFormat df = new DecimalFormat(".00");

                        if (minprice > 0) {
                            // The search list takes the prefix from the chain's currency unit,
                            // as the main list and grid do, whatever the stored currency is.
                            if (AppConstant.chainCurrencyUnit.equalsIgnoreCase("101")) {
                                productItem.productPrice = "$" + df.format(minprice);
                            } else if (AppConstant.chainCurrencyUnit.equalsIgnoreCase("102")) {
                                productItem.productPrice = "Rs " + df.format(minprice);
                            }
                        }

                        // Example with unit 102: min 499 and max 999 give Rs 499.00 - Rs 999.00,
                        // and min 0 with max 999 gives Rs 999.00. With a unit other than 101 or
                        // 102, no amount is added.
                        if (maxprice > 0) {
                            if (AppConstant.chainCurrencyUnit.equalsIgnoreCase("101")) {
                                productItem.productPrice = productItem.productPrice +
                                        ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                            } else if (AppConstant.chainCurrencyUnit.equalsIgnoreCase("102")) {
                                productItem.productPrice = productItem.productPrice +
                                        ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                            }
                        }

                        // The discount uses minPrice when it is positive, otherwise maxPrice,
                        // rounded to a whole percent. Mrp 1000 with min 750 gives (250 × 100) /
                        // 1000 = 25, so (25% off MRP) is appended. A price at or above mrp gives
                        // zero or less, and nothing is appended.
                        if (mrp > 0) {
                            long discount = 0;
                            if (minprice > 0) {
                                discount = Math.round(((mrp-minprice) * 100) / mrp);
                            } else if (maxprice > 0) {
                                discount = Math.round(((mrp-maxprice) * 100) / mrp);
                            }

                            if (discount > 0) {
                                productItem.productPrice = productItem.productPrice + " (" + discount + "% off MRP)";
                            }
                        }
                    }

                    // The image URL is set only when thumbnail_url is present and not empty.
                    if (!jObj.isNull("thumbnail_url")) {
                        String thurl = jObj.optString("thumbnail_url");
                        if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                            productItem.imageURL = jObj.optString("thumbnail_url");
                        }
                    }

                    secItems.add(productItem);
                }
            }

            // The map always has this one entry, so the adapter is always replaced; an empty
            // result shows an expanded group with no rows.
            items.put(section, secItems);

            if (!items.isEmpty()) {
                mSearchResultsAdapter = new ExpandableItemAdapter(this, items);
                setListAdapter(mSearchResultsAdapter);
                // Group 0 is the hidden section, and expanding it is what makes the results
                // visible.
                getExpandableListView().expandGroup(0);

                // Focus goes back to the field after the adapter swap, so typing can go on.
                searchView.requestFocus();
            }
        }
    }

    /**
     * Rebuilds mAdapter from products in the current layout without re-sorting. It returns at once
     * when nothing is loaded. Any JSON or null error later in the rebuild is swallowed and leaves
     * the previous adapter on screen.
     */
    private void changeDisplayLayout() {
        try {
            if ((products == null) || products.length() == 0) {
                return;
            }

            LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();

            for (int i=0; i<products.length(); i++) {
                JSONObject jObj = products.getJSONObject(i);

                MerchantPageProductSectionItem section = new MerchantPageProductSectionItem();
                section.sectionName = jObj.optString("section");

                List<Item> secItems = new ArrayList<Item>();
                // A section without a products array throws at the length call below and abandons
                // the whole rebuild.
                JSONArray jArray = jObj.optJSONArray("products");
                // count is the number of products in the section, not the number of rows: 5
                // products in grid layout still give count 5 over 3 rows.
                section.count = jArray.length();

                if (gridLayout) {
                    int len = jArray.length();

                    // Steps two products at a time. With 5 products, rows start at 0, 2 and 4, and
                    // the last row has only a left product.
                    for (int j=0; j<len; j+=2) {
                        JSONObject jobj = jArray.getJSONObject(j);

                        // add grid item
                        ProductGridItem gridItem = new ProductGridItem();

                        gridItem.productLeftTitle = jobj.optString("title");
                        // The product id goes on the grid item, or 0 when it is missing.
                        gridItem.leftTag = jobj.optInt("id", 0);

                        // Same price presence rule as the search rows: at least one of the two
                        // prices must be non-null.
                        if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                            gridItem.productLeftPrice = "";

                            Double minprice = jobj.optDouble("minPrice", 0);
                            Double maxprice = jobj.optDouble("maxPrice", 0);
                            Double mrp = jobj.optDouble("mrp", 0);

                            DecimalFormat df = new DecimalFormat(".00");

                            if (minprice > 0) {
                                // Both sides of this test are literals, so the dollar branch never
                                // runs and every price in this layout gets the Rs prefix, whatever
                                // AppConstant.chainCurrencyUnit holds.
                                if ("102".equalsIgnoreCase("101")) {
                                    gridItem.productLeftPrice = "$" + df.format(minprice);
                                } else if ("102".equalsIgnoreCase("102")) {
                                    gridItem.productLeftPrice = "Rs " + df.format(minprice);
                                }
                            }

                            if (maxprice > 0) {
                                if ("102".equalsIgnoreCase("101")) {
                                    gridItem.productLeftPrice = gridItem.productLeftPrice +
                                            ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                } else if ("102".equalsIgnoreCase("102")) {
                                    gridItem.productLeftPrice = gridItem.productLeftPrice +
                                            ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                }
                            }

                            // Same discount rule as the search rows, computed against the left
                            // product's own prices.
                            if (mrp > 0) {
                                long discount = 0;
                                if (minprice > 0) {
                                    discount = Math.round(((mrp-minprice) * 100) / mrp);
                                } else if (maxprice > 0) {
                                    discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                }

                                if (discount > 0) {
                                    gridItem.productLeftPrice = gridItem.productLeftPrice + " (" + discount + "% off MRP)";
                                }
                            }
                        }

                        // The URL is read again with getString, which throws if the value is not a
                        // string and so ends the rebuild.
                        if (!jobj.isNull("thumbnail_url")) {
                            String thurl = jobj.optString("thumbnail_url");
                            if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                gridItem.imageLeftURL = jobj.getString("thumbnail_url");
                            }
                        }

                        // The right half is filled only when a next product exists; otherwise its
                        // fields keep their defaults.
                        if ((j+1) < len) {
                            jobj = jArray.getJSONObject(j + 1);

                            gridItem.productRightTitle = jobj.optString("title");
                            gridItem.rightTag = jobj.optInt("id", 0);

                            if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                                gridItem.productRightPrice = "";

                                Double minprice = jobj.optDouble("minPrice", 0);
                                Double maxprice = jobj.optDouble("maxPrice", 0);
                                Double mrp = jobj.optDouble("mrp", 0);

                                DecimalFormat df = new DecimalFormat(".00");

                                if (minprice > 0) {
                                    if ("102".equalsIgnoreCase("101")) {
                                        gridItem.productRightPrice = "$" + df.format(minprice);
                                    } else if ("102".equalsIgnoreCase("102")) {
                                        gridItem.productRightPrice = "Rs " + df.format(minprice);
                                    }
                                }

                                if (maxprice > 0) {
                                    if ("102".equalsIgnoreCase("101")) {
                                        gridItem.productRightPrice = gridItem.productRightPrice +
                                                ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                    } else if ("102".equalsIgnoreCase("102")) {
                                        gridItem.productRightPrice = gridItem.productRightPrice +
                                                ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                    }
                                }

                                if (mrp > 0) {
                                    long discount = 0;
                                    if (minprice > 0) {
                                        discount = Math.round(((mrp-minprice) * 100) / mrp);
                                    } else if (maxprice > 0) {
                                        discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                    }

                                    if (discount > 0) {
                                        gridItem.productRightPrice = gridItem.productRightPrice + " (" + discount + "% off MRP)";
                                    }
                                }
                            }

                            if (!jobj.isNull("thumbnail_url")) {
                                String thurl = jobj.optString("thumbnail_url");
                                if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                    gridItem.imageRightURL = jobj.getString("thumbnail_url");
                                }
                            }
                        }

                        secItems.add(gridItem);
                    }
                } else {
                    // One row per product, with brand, variants and availability shown, which grid
                    // rows do not carry.
                    for (int j=0; j<jArray.length(); j++) {
                        JSONObject jobj = jArray.getJSONObject(j);

                        // add product item
                        MerchantPageProductItem productItem = new MerchantPageProductItem();

                        productItem.productTitle = jobj.optString("title");
                        productItem.productBrand = jobj.optString("brand");
                        productItem.productVariants = jobj.optString("variants");

                        // Same status-to-resource mapping as the search rows.
                        String avlStr = jobj.optString("status", "");
                        if (avlStr.equalsIgnoreCase("70")) {
                            // available
                            productItem.productAvailability = getResources().getString(R.string.available);
                        } else if (avlStr.equalsIgnoreCase("144")) {
                            productItem.productAvailability = getResources().getString(R.string.limited_stock);
                        } else if (avlStr.equalsIgnoreCase("71")) {
                            productItem.productAvailability = getResources().getString(R.string.out_of_stock);
                        } else {
                            productItem.productAvailability = getResources().getString(R.string.unknown);
                        }

                        if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                            productItem.productPrice = "";

                            Double minprice = jobj.optDouble("minPrice", 0);
                            Double maxprice = jobj.optDouble("maxPrice", 0);
                            Double mrp = jobj.optDouble("mrp", 0);

                            DecimalFormat df = new DecimalFormat(".00");

                            if (minprice > 0) {
                                // Literal comparison again: these list prices always get the Rs
                                // prefix.
                                if ("102".equalsIgnoreCase("101")) {
                                    productItem.productPrice = "$" + df.format(minprice);
                                } else if ("102".equalsIgnoreCase("102")) {
                                    productItem.productPrice = "Rs " + df.format(minprice);
                                }
                            }

                            if (maxprice > 0) {
                                if ("102".equalsIgnoreCase("101")) {
                                    productItem.productPrice = productItem.productPrice +
                                            ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                } else if ("102".equalsIgnoreCase("102")) {
                                    productItem.productPrice = productItem.productPrice +
                                            ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                }
                            }

                            if (mrp > 0) {
                                long discount = 0;
                                if (minprice > 0) {
                                    discount = Math.round(((mrp-minprice) * 100) / mrp);
                                } else if (maxprice > 0) {
                                    discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                }

                                if (discount > 0) {
                                    productItem.productPrice = productItem.productPrice + " (" + discount + "% off MRP)";
                                }
                            }
                        }

                        if (!jobj.isNull("thumbnail_url")) {
                            String thurl = jobj.optString("thumbnail_url");
                            if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                productItem.imageURL = jobj.getString("thumbnail_url");
                            }
                        }

                        secItems.add(productItem);
                    }
                }

                items.put(section, secItems);
            }

            // With no sections, a single hidden group holds a No products found row, and it is
            // expanded so the message is visible.
            if (items.isEmpty()) {
                MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();
                List<Item> secItems = new ArrayList<Item>();

                ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
                tv.text = "No products found";

                secItems.add(tv);
                items.put(section, secItems);

                mAdapter = new ExpandableItemAdapter(this, items);
                setListAdapter(mAdapter);

                getExpandableListView().expandGroup(0);
            } else {
                // Replacing mAdapter here also changes what the search watcher restores when the
                // field is next cleared.
                mAdapter = new ExpandableItemAdapter(this, items);
                setListAdapter(mAdapter);
            }
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * Same rebuild as changeDisplayLayout, but without the empty check. A null products throws at
     * products.length(), and like any other failure here it is swallowed, leaving the previous
     * adapter. The filter dialog calls this after re-sorting.
     */
    private void refreshTableView() {
        try {
            LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();

            for (int i=0; i<products.length(); i++) {
                JSONObject jObj = products.getJSONObject(i);

                MerchantPageProductSectionItem section = new MerchantPageProductSectionItem();
                section.sectionName = jObj.optString("section");

                List<Item> secItems = new ArrayList<Item>();
                JSONArray jArray = jObj.optJSONArray("products");
                // A section lacking a products array throws here and abandons the whole rebuild.
                section.count = jArray.length();

                if (gridLayout) {
                    int len = jArray.length();

                    // Pairs products into rows as in changeDisplayLayout: 7 products give 4 rows,
                    // the last with only a left half.
                    for (int j=0; j<len; j+=2) {
                        JSONObject jobj = jArray.getJSONObject(j);

                        // add grid item
                        ProductGridItem gridItem = new ProductGridItem();

                        gridItem.productLeftTitle = jobj.optString("title");
                        gridItem.leftTag = jobj.optInt("id", 0);

                        if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                            gridItem.productLeftPrice = "";

                            Double minprice = jobj.optDouble("minPrice", 0);
                            Double maxprice = jobj.optDouble("maxPrice", 0);
                            Double mrp = jobj.optDouble("mrp", 0);

                            DecimalFormat df = new DecimalFormat(".00");

                            if (minprice > 0) {
                                // Both sides are literals, so every price here gets the Rs prefix.
                                if ("102".equalsIgnoreCase("101")) {
                                    gridItem.productLeftPrice = "$" + df.format(minprice);
                                } else if ("102".equalsIgnoreCase("102")) {
                                    gridItem.productLeftPrice = "Rs " + df.format(minprice);
                                }
                            }

                            if (maxprice > 0) {
                                if ("102".equalsIgnoreCase("101")) {
                                    gridItem.productLeftPrice = gridItem.productLeftPrice +
                                            ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                } else if ("102".equalsIgnoreCase("102")) {
                                    gridItem.productLeftPrice = gridItem.productLeftPrice +
                                            ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                }
                            }

                            // Discount against the left product's own mrp, using its min price
                            // when positive, otherwise its max price.
                            if (mrp > 0) {
                                long discount = 0;
                                if (minprice > 0) {
                                    discount = Math.round(((mrp-minprice) * 100) / mrp);
                                } else if (maxprice > 0) {
                                    discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                }

                                if (discount > 0) {
                                    gridItem.productLeftPrice = gridItem.productLeftPrice + " (" + discount + "% off MRP)";
                                }
                            }
                        }

                        if (!jobj.isNull("thumbnail_url")) {
                            String thurl = jobj.optString("thumbnail_url");
                            if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                gridItem.imageLeftURL = jobj.getString("thumbnail_url");
                            }
                        }

                        // The odd last product of a section sits alone on the left.
                        if ((j+1) < len) {
                            jobj = jArray.getJSONObject(j + 1);

                            gridItem.productRightTitle = jobj.optString("title");
                            gridItem.rightTag = jobj.optInt("id", 0);

                            if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                                gridItem.productRightPrice = "";

                                Double minprice = jobj.optDouble("minPrice", 0);
                                Double maxprice = jobj.optDouble("maxPrice", 0);
                                Double mrp = jobj.optDouble("mrp", 0);

                                DecimalFormat df = new DecimalFormat(".00");

                                if (minprice > 0) {
                                    if ("102".equalsIgnoreCase("101")) {
                                        gridItem.productRightPrice = "$" + df.format(minprice);
                                    } else if ("102".equalsIgnoreCase("102")) {
                                        gridItem.productRightPrice = "Rs " + df.format(minprice);
                                    }
                                }

                                if (maxprice > 0) {
                                    if ("102".equalsIgnoreCase("101")) {
                                        gridItem.productRightPrice = gridItem.productRightPrice +
                                                ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                    } else if ("102".equalsIgnoreCase("102")) {
                                        gridItem.productRightPrice = gridItem.productRightPrice +
                                                ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                    }
                                }

                                if (mrp > 0) {
                                    long discount = 0;
                                    if (minprice > 0) {
                                        discount = Math.round(((mrp-minprice) * 100) / mrp);
                                    } else if (maxprice > 0) {
                                        discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                    }

                                    if (discount > 0) {
                                        gridItem.productRightPrice = gridItem.productRightPrice + " (" + discount + "% off MRP)";
                                    }
                                }
                            }

                            if (!jobj.isNull("thumbnail_url")) {
                                String thurl = jobj.optString("thumbnail_url");
                                if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                    gridItem.imageRightURL = jobj.getString("thumbnail_url");
                                }
                            }
                        }

                        secItems.add(gridItem);
                    }
                } else {
                    for (int j=0; j<jArray.length(); j++) {
                        JSONObject jobj = jArray.getJSONObject(j);

                        // add product item
                        MerchantPageProductItem productItem = new MerchantPageProductItem();

                        productItem.productTitle = jobj.optString("title");
                        productItem.productBrand = jobj.optString("brand");
                        productItem.productVariants = jobj.optString("variants");

                        String avlStr = jobj.optString("status", "");
                        // Same status-to-resource mapping as the search rows.
                        if (avlStr.equalsIgnoreCase("70")) {
                            // available
                            productItem.productAvailability = getResources().getString(R.string.available);
                        } else if (avlStr.equalsIgnoreCase("144")) {
                            productItem.productAvailability = getResources().getString(R.string.limited_stock);
                        } else if (avlStr.equalsIgnoreCase("71")) {
                            productItem.productAvailability = getResources().getString(R.string.out_of_stock);
                        } else {
                            productItem.productAvailability = getResources().getString(R.string.unknown);
                        }

                        if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                            productItem.productPrice = "";

                            Double minprice = jobj.optDouble("minPrice", 0);
                            Double maxprice = jobj.optDouble("maxPrice", 0);
                            Double mrp = jobj.optDouble("mrp", 0);

                            DecimalFormat df = new DecimalFormat(".00");

                            // Prices for this list layout are built the same way as in
                            // changeDisplayLayout.
                            if (minprice > 0) {
                                if ("102".equalsIgnoreCase("101")) {
                                    productItem.productPrice = "$" + df.format(minprice);
                                } else if ("102".equalsIgnoreCase("102")) {
                                    productItem.productPrice = "Rs " + df.format(minprice);
                                }
                            }

                            if (maxprice > 0) {
                                if ("102".equalsIgnoreCase("101")) {
                                    productItem.productPrice = productItem.productPrice +
                                            ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                } else if ("102".equalsIgnoreCase("102")) {
                                    productItem.productPrice = productItem.productPrice +
                                            ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                }
                            }

                            if (mrp > 0) {
                                long discount = 0;
                                // Example: mrp 2000 with no min price and max 1500 gives (500 ×
                                // 100) / 2000 = 25% off.
                                if (minprice > 0) {
                                    discount = Math.round(((mrp-minprice) * 100) / mrp);
                                } else if (maxprice > 0) {
                                    discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                }

                                if (discount > 0) {
                                    productItem.productPrice = productItem.productPrice + " (" + discount + "% off MRP)";
                                }
                            }
                        }

                        if (!jobj.isNull("thumbnail_url")) {
                            String thurl = jobj.optString("thumbnail_url");
                            if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                productItem.imageURL = jobj.getString("thumbnail_url");
                            }
                        }

                        secItems.add(productItem);
                    }
                }

                items.put(section, secItems);
            }

            // Empty only if products held no sections.
            if (items.isEmpty()) {
                MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();
                List<Item> secItems = new ArrayList<Item>();

                ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
                tv.text = "No products found";

                secItems.add(tv);
                items.put(section, secItems);

                mAdapter = new ExpandableItemAdapter(this, items);
                setListAdapter(mAdapter);

                getExpandableListView().expandGroup(0);
            } else {
                mAdapter = new ExpandableItemAdapter(this, items);
                setListAdapter(mAdapter);
            }
        } catch (Exception e) {
            // NOP
        }
    }

    /**
     * Unlike the action bar entry, this opens the sort dialog without clearing the search field.
     */
    public void onClickFilter(View v) {
        showFilterDialog();
    }

    /**
     * Every action bar click first clears the search field, which puts the full catalogue back
     * before the chosen action runs. A sort then rebuilds the list the user sees. Handled ids
     * return true; others go to the superclass.
     */
    @Override
    public boolean onHandleActionBarItemClick(ActionBarItem item, int position) {
        searchView.setText("");

        switch (item.getItemId()) {
            case R.id.action_bar_filter: {
                // show the filter dialog
                showFilterDialog();
                break;
            }
            case R.id.action_bar_share: {
                inviteFriendsDialog();
                break;
            }
            case R.id.action_bar_estore: {
                // The store item and the browser item open the same address.
                openURL("http://www.shop.example");
                break;
            }
            case R.id.action_bar_internet_explorer: {
                openURL("http://www.shop.example");
                break;
            }
            default: {
                return super.onHandleActionBarItemClick(item, position);
            }
        }

        return true;
    }

    /**
     * Offers low to high and high to low. Choosing one sets ascending, re-sorts every section's
     * products in place inside products and rebuilds the list with refreshTableView. The checked
     * choice is 0 for ascending and 1 for descending.
     */
    private void showFilterDialog() {
        final CharSequence[] items = {"Low to high", "High to low"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        int checkedItem = (!ascending) ? 1 : 0;
        builder.setTitle("Sort by price ...");
        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // dismiss the dialog as soon as an item is clicked
                dialog.dismiss();

                // Sorting runs after the dialog is dismissed. If products is still null the loop
                // throws, the error is swallowed and the list is left as it was.
                try {
                    // update the products array
                    if (item == 0) {
                        ascending = true;
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject jObj = products.getJSONObject(i);
                            JSONArray jArray = jObj.optJSONArray("products");

                            // Each sorted copy replaces the section's products array; a null
                            // result, from a missing array or a failed sort, leaves that section
                            // as it was.
                            JSONArray sortedArray = sortJsonArray(jArray, ascending);
                            if (sortedArray != null) {
                                jObj.put("products", sortedArray);
                            }
                        }
                    } else if (item == 1) {
                        ascending = false;
                        for (int i = 0; i < products.length(); i++) {
                            JSONObject jObj = products.getJSONObject(i);
                            JSONArray jArray = jObj.optJSONArray("products");

                            JSONArray sortedArray = sortJsonArray(jArray, ascending);
                            if (sortedArray != null) {
                                jObj.put("products", sortedArray);
                            }
                        }
                    }

                    // refresh the table view
                    refreshTableView();
                } catch (Exception e) {
                    // NOP
                }
            }
        });

        // Cancel closes the dialog without touching the sort direction or the list.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Group 11 opens the gallery screen on both collapse and expand instead of toggling.
     * groupPosition is the position in the current adapter, so this is the twelfth group shown.
     */
    @Override
    public void onGroupCollapse(int groupPosition) {
        if (groupPosition == 11) {
            // gallery section
            onClickYuvaByNeeruGallery();
        } else {
            super.onGroupCollapse(groupPosition);
        }
    }

    /**
     * Mirrors onGroupCollapse, so tapping the twelfth group's header opens the gallery either way.
     */
    @Override
    public void onGroupExpand(int groupPosition) {
        if (groupPosition == 11) {
            // gallery section
            onClickYuvaByNeeruGallery();
        } else {
            super.onGroupExpand(groupPosition);
        }
    }

    /**
     * Opens the product page for a tapped product row. In search mode the child position indexes
     * searchResults; otherwise it indexes the products array of section groupPosition. Any
     * failure, such as a missing section, is swallowed and nothing starts. Always returns false,
     * so the click is not reported as handled.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        try {
            // check if the click was for product view
            if ((v.getId() == R.id.merchant_page_product_root_view_id)) {
                JSONObject product;

                // is it a search view?
                if (searchView.getText().length() > 0) {
                    product = searchResults.optJSONObject(childPosition);
                } else {
                    product = products.optJSONObject(groupPosition).optJSONArray("products").optJSONObject(childPosition);
                }

                Intent intent = new Intent(this.getApplicationContext(), ProductPageActivity.class);
                intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Product Details");
                // The product id, or 0 when it is missing, is passed as an int extra.
                intent.putExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", product.optInt("id", 0));
                startActivity(intent);
            }
        } catch (Exception e) {
            // NOP
        }

        return false;
    }

    /**
     * Reads the product id from the clicked view's tag. A view without an Integer tag throws here,
     * since this method catches nothing.
     */
    public void onClickGridThumbnail(View v) {
        int prodId = (Integer)v.getTag();

        // start a new ProductPageActivity
        Intent intent = new Intent(this.getApplicationContext(), ProductPageActivity.class);
        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Product Details");
        intent.putExtra("com.talnotia.neerus.ui.ProductPageActivity.productID", prodId);
        startActivity(intent);
    }

    /**
     * Opens the paged image viewer on a fixed list of three image URLs, passed as a string array
     * extra, with a fixed title.
     */
    public void onClickYuvaByNeeruGallery() {
        String[] images = {
                "https://cdn.store.example/img/images/61/yuva/1.jpg",
                "https://cdn.store.example/img/images/61/yuva/2.jpg",
                "https://cdn.store.example/img/images/61/yuva/3.jpg"
        };

        Intent intent = new Intent(this.getApplicationContext(), PagedImageViewActivity.class);
        intent.putExtra("greendroid.app.ActionBarActivity.GD_ACTION_BAR_TITLE", "Yuva by Jane");
        intent.putExtra("com.talnotia.neerus.ui.PagedImageViewActivity.images", images);
        startActivity(intent);
    }

    /**
     * Takes the product at the context menu position from products, prepares the share fields,
     * then shows the share dialog. It counts on the full catalogue being on screen, which is why
     * onCreateContextMenu offers the menu only with an empty search and on product row views.
     * Always returns true.
     */
    private boolean shareProduct(ExpandableListView.ExpandableListContextMenuInfo menuinfo) {
        boolean rc = true;

        // Packed positions carry the group and child indexes of the visible adapter separately.
        int groupPos = ExpandableListView.getPackedPositionGroup(menuinfo.packedPosition);
        int childPos = ExpandableListView.getPackedPositionChild(menuinfo.packedPosition);

        // share the product
        shareObj = products.optJSONObject(groupPos).optJSONArray("products").optJSONObject(childPos);
        shareObjType = "product";

        // update shareObj with required keys
        try {
            // Afterwards address is always present, as an empty string when it was missing; url
            // and thumbnail_url keep their values and stay absent when absent or empty.
            shareObj.putOpt("address", shareObj.optString("address"));

            if (shareObj.optString("url").length() > 0) {
                shareObj.putOpt("url", shareObj.optString("url"));
            }

            if (shareObj.optString("thumbnail_url").length() > 0) {
                shareObj.putOpt("thumbnail_url", shareObj.optString("thumbnail_url"));
            }

            // The post object carries merchant_id, the product's id and item type 45; if building
            // it fails, it is set to null.
            postShareSendObj = new JSONObject();
            postShareSendObj.putOpt("merchant_id", merchantId);
            postShareSendObj.putOpt("itemID", shareObj.opt("id"));
            postShareSendObj.putOpt("item_type", "45");
        } catch (Exception e) {
            postShareSendObj = null;
        }

        // onCreateDialog runs only the first time this id is shown; later shows reuse the same
        // dialog object.
        showDialog(DIALOG_SHARE_ID);

        return rc;
    }

    /**
     * Only the share dialog id is built here; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_SHARE_ID:
                dialog = createShareDialog();
                break;

            default:
                dialog = null;
                break;
        }

        return dialog;
    }

    /**
     * Row clicks are ignored; product taps go through onChildClick and onClickGridThumbnail.
     */
    public void onClickRow(View v) {
        // NOP
    }

    /**
     * Stores the new intent so getIntent returns it, then handles it; the products are not
     * reloaded.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        handleIntent(intent);
    }

    /*
      Handle Intent.
     */
    private void handleIntent(Intent intent) {
        // Only view actions are looked at; the data URI is read, but nothing is done with it.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent.getData();
        }
    }

    /**
     * Sends a screen view named after DEBUG_TAG to both the global and the app tracker on every
     * resume, including returns from the product page.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Get tracker.
        Tracker gt = ((TalnotiaApplication) this.getApplication()).getTracker(TalnotiaApplication.TrackerName.GLOBAL_TRACKER);
        Tracker t = ((TalnotiaApplication) this.getApplication()).getTracker(TalnotiaApplication.TrackerName.APP_TRACKER);

        // Send a screen view.
        gt.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, DEBUG_TAG).build());
        t.send(MapBuilder.createAppView().set(Fields.SCREEN_NAME, DEBUG_TAG).build());
    }

    /**
     * Downloads the merchant's sections on a background thread, orders and sorts them into
     * products, and builds the list rows there. onPostExecute, on the UI thread, dismisses the
     * progress dialog and installs the adapter. An empty map from any failure becomes a No
     * products found row.
     */
    private class GetProductsTask extends AsyncTask<String, Void, LinkedHashMap<Item, List<Item>>> {
        @Override
        protected LinkedHashMap<Item, List<Item>> doInBackground(String... urls) {
            LinkedHashMap<Item, List<Item>> items = new LinkedHashMap<Item, List<Item>>();

            try {
                // check network connection
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // Without an active, connected network the request is not attempted and the
                // network error dialog is shown.
                if ((networkInfo != null) && (networkInfo.isConnected())) {
                    // urls[0] is the address built by refreshProducts, the only argument passed to
                    // execute.
                    String buffer = NetworkHandler.getInstance().getData(ProductsActivity.this, urls[0]);

                    JSONObject response = new JSONObject(buffer);

                    // Any code other than FAIL, in any letter case, counts as success. A missing
                    // "code" or "data" key throws, shows the network error dialog and ends up as
                    // an empty result.
                    if (!(response.getString("code").equalsIgnoreCase("FAIL"))) {
                        JSONArray tmpProducts = response.getJSONArray("data");
                        // products is replaced here, before the rows are built, so it already
                        // holds the new sections when onPostExecute runs.
                        products = new JSONArray();

                        for (int i=0; i<tmpProducts.length(); i++) {
                            JSONObject jObj = tmpProducts.getJSONObject(i);

                            // Each known section name, compared ignoring case, gets a fixed slot
                            // from 0 to 11; putting at an index pads the array with nulls up to
                            // it. A name not in the list is dropped, and two sections with the
                            // same name leave only the later one.
                            if (jObj.optString("section").equalsIgnoreCase("Jane Doe")) {
                                products.put(0, jObj);
                            }

                            // Saree
                            else if (jObj.optString("section").equalsIgnoreCase("Saree")) {
                                products.put(1, jObj);
                            }

                            // Ready To Wear
                            else if (jObj.optString("section").equalsIgnoreCase("Ready To Wear")) {
                                products.put(2, jObj);
                            }

                            // Mix & Match
                            else if (jObj.optString("section").equalsIgnoreCase("Mix & Match")) {
                                products.put(3, jObj);
                            }

                            // Dress Material
                            else if (jObj.optString("section").equalsIgnoreCase("Dress Material")) {
                                products.put(4, jObj);
                            }

                            // Silks
                            else if (jObj.optString("section").equalsIgnoreCase("Silks")) {
                                products.put(5, jObj);
                            }

                            // Lehenga
                            else if (jObj.optString("section").equalsIgnoreCase("Lehenga")) {
                                products.put(6, jObj);
                            }

                            // Gown
                            else if (jObj.optString("section").equalsIgnoreCase("Gown")) {
                                products.put(7, jObj);
                            }

                            // Menz
                            else if (jObj.optString("section").equalsIgnoreCase("Menz")) {
                                products.put(8, jObj);
                            }

                            // Kids
                            else if (jObj.optString("section").equalsIgnoreCase("Kids")) {
                                products.put(9, jObj);
                            }

                            // Accessories
                            else if (jObj.optString("section").equalsIgnoreCase("Accessories")) {
                                products.put(10, jObj);
                            }

                            // gallery section
                            else if (jObj.optString("section").equalsIgnoreCase("Yuva by Jane")) {
                                products.put(11, jObj);
                            }
                        }

                        // The later loops read every slot as an object, so the slots left empty
                        // by missing sections are dropped first. The remaining sections keep
                        // their relative order.
                        JSONArray filledProducts = new JSONArray();
                        // Example: if only slots 1, 4 and 11 are filled, the result has three
                        // entries in that order, at positions 0, 1 and 2.
                        for (int i=0; i<products.length(); i++) {
                            if (!products.isNull(i)) {
                                filledProducts.put(products.opt(i));
                            }
                        }
                        products = filledProducts;

                        // Every section is sorted with the current ascending flag before rows are
                        // built, so a fresh download starts in the chosen direction.
                        for (int i=0; i< products.length(); i++) {
                            JSONObject jObj = products.getJSONObject(i);
                            JSONArray jArray = jObj.optJSONArray("products");

                            JSONArray sortedArray = sortJsonArray(jArray, ascending);
                            if (sortedArray != null) {
                                jObj.put("products", sortedArray);
                            }
                        }

                        // Rows are built as in refreshTableView, but off the UI thread. A failure
                        // partway through shows the network error dialog, yet the sections already
                        // added to items are still returned.
                        for (int i=0; i<products.length(); i++) {
                            JSONObject jObj = products.getJSONObject(i);

                            MerchantPageProductSectionItem section = new MerchantPageProductSectionItem();
                            section.sectionName = jObj.optString("section");

                            List<Item> secItems = new ArrayList<Item>();
                            JSONArray jArray = jObj.optJSONArray("products");
                            // A section lacking a products array throws here.
                            section.count = jArray.length();

                            if (gridLayout) {
                                int len = jArray.length();

                                // Two products per row, as in the other grid builds.
                                for (int j=0; j<len; j+=2) {
                                    JSONObject jobj = jArray.getJSONObject(j);

                                    // add grid item
                                    ProductGridItem gridItem = new ProductGridItem();

                                    gridItem.productLeftTitle = jobj.optString("title");
                                    gridItem.leftTag = jobj.optInt("id", 0);

                                    if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                                        gridItem.productLeftPrice = "";

                                        Double minprice = jobj.optDouble("minPrice", 0);
                                        Double maxprice = jobj.optDouble("maxPrice", 0);
                                        Double mrp = jobj.optDouble("mrp", 0);

                                        DecimalFormat df = new DecimalFormat(".00");

                                        if (minprice > 0) {
                                            // Both sides are literals, so prices get the Rs prefix
                                            // here as in the other rebuilds.
                                            if ("102".equalsIgnoreCase("101")) {
                                                gridItem.productLeftPrice = "$" + df.format(minprice);
                                            } else if ("102".equalsIgnoreCase("102")) {
                                                gridItem.productLeftPrice = "Rs " + df.format(minprice);
                                            }
                                        }

                                        if (maxprice > 0) {
                                            if ("102".equalsIgnoreCase("101")) {
                                                gridItem.productLeftPrice = gridItem.productLeftPrice +
                                                        ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                            } else if ("102".equalsIgnoreCase("102")) {
                                                gridItem.productLeftPrice = gridItem.productLeftPrice +
                                                        ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                            }
                                        }

                                        // Example: mrp 800 with min 600 gives (200 × 100) / 800 =
                                        // 25, appended as (25% off MRP).
                                        if (mrp > 0) {
                                            long discount = 0;
                                            if (minprice > 0) {
                                                discount = Math.round(((mrp-minprice) * 100) / mrp);
                                            } else if (maxprice > 0) {
                                                discount = Math.round(((mrp - maxprice) * 100) / mrp);
                                            }

                                            if (discount > 0) {
                                                gridItem.productLeftPrice = gridItem.productLeftPrice + " (" + discount + "% off MRP)";
                                            }
                                        }
                                    }

                                    if (!jobj.isNull("thumbnail_url")) {
                                        String thurl = jobj.optString("thumbnail_url");
                                        if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                            gridItem.imageLeftURL = jobj.getString("thumbnail_url");
                                        }
                                    }

                                    // The right half stays at its defaults when the section has an
                                    // odd count and this is its last row.
                                    if ((j+1) < len) {
                                        jobj = jArray.getJSONObject(j + 1);

                                        gridItem.productRightTitle = jobj.optString("title");
                                        gridItem.rightTag = jobj.optInt("id", 0);

                                        if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                                            gridItem.productRightPrice = "";

                                            Double minprice = jobj.optDouble("minPrice", 0);
                                            Double maxprice = jobj.optDouble("maxPrice", 0);
                                            Double mrp = jobj.optDouble("mrp", 0);

                                            DecimalFormat df = new DecimalFormat(".00");

                                            if (minprice > 0) {
                                                if ("102".equalsIgnoreCase("101")) {
                                                    gridItem.productRightPrice = "$" + df.format(minprice);
                                                } else if ("102".equalsIgnoreCase("102")) {
                                                    gridItem.productRightPrice = "Rs " + df.format(minprice);
                                                }
                                            }

                                            if (maxprice > 0) {
                                                if ("102".equalsIgnoreCase("101")) {
                                                    gridItem.productRightPrice = gridItem.productRightPrice +
                                                            ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                                } else if ("102".equalsIgnoreCase("102")) {
                                                    gridItem.productRightPrice = gridItem.productRightPrice +
                                                            ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                                }
                                            }

                                            if (mrp > 0) {
                                                long discount = 0;
                                                if (minprice > 0) {
                                                    discount = Math.round(((mrp-minprice) * 100) / mrp);
                                                } else if (maxprice > 0) {
                                                    discount = Math.round(((mrp-maxprice) * 100) / mrp);
                                                }

                                                if (discount > 0) {
                                                    gridItem.productRightPrice = gridItem.productRightPrice + " (" + discount + "% off MRP)";
                                                }
                                            }
                                        }

                                        if (!jobj.isNull("thumbnail_url")) {
                                            String thurl = jobj.optString("thumbnail_url");
                                            if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                                gridItem.imageRightURL = jobj.getString("thumbnail_url");
                                            }
                                        }
                                    }

                                    secItems.add(gridItem);
                                }
                            } else {
                                // One list row per product, carrying availability as well as
                                // price.
                                for (int j=0; j<jArray.length(); j++) {
                                    JSONObject jobj = jArray.getJSONObject(j);

                                    // add product item
                                    MerchantPageProductItem productItem = new MerchantPageProductItem();

                                    productItem.productTitle = jobj.optString("title");
                                    productItem.productBrand = jobj.optString("brand");
                                    productItem.productVariants = jobj.optString("variants");

                                    String avlStr = jobj.optString("status", "");
                                    // Same status-to-resource mapping as the search rows.
                                    if (avlStr.equalsIgnoreCase("70")) {
                                        // available
                                        productItem.productAvailability = getResources().getString(R.string.available);
                                    } else if (avlStr.equalsIgnoreCase("144")) {
                                        productItem.productAvailability = getResources().getString(R.string.limited_stock);
                                    } else if (avlStr.equalsIgnoreCase("71")) {
                                        productItem.productAvailability = getResources().getString(R.string.out_of_stock);
                                    } else {
                                        productItem.productAvailability = getResources().getString(R.string.unknown);
                                    }

                                    // No price line is built when both minPrice and maxPrice are
                                    // null or missing.
                                    if ((!jobj.isNull("minPrice")) || (!jobj.isNull("maxPrice"))) {
                                        productItem.productPrice = "";

                                        Double minprice = jobj.optDouble("minPrice", 0);
                                        Double maxprice = jobj.optDouble("maxPrice", 0);
                                        Double mrp = jobj.optDouble("mrp", 0);

                                        DecimalFormat df = new DecimalFormat(".00");

                                        if (minprice > 0) {
                                            if ("102".equalsIgnoreCase("101")) {
                                                productItem.productPrice = "$" + df.format(minprice);
                                            } else if ("102".equalsIgnoreCase("102")) {
                                                productItem.productPrice = "Rs " + df.format(minprice);
                                            }
                                        }

                                        if (maxprice > 0) {
                                            if ("102".equalsIgnoreCase("101")) {
                                                productItem.productPrice = productItem.productPrice +
                                                        ((minprice > 0) ? (" - $" + df.format(maxprice)) : ("$" + df.format(maxprice)));
                                            } else if ("102".equalsIgnoreCase("102")) {
                                                productItem.productPrice = productItem.productPrice +
                                                        ((minprice > 0) ? (" - Rs " + df.format(maxprice)) : ("Rs " + df.format(maxprice)));
                                            }
                                        }

                                        if (mrp > 0) {
                                            long discount = 0;
                                            if (minprice > 0) {
                                                discount = Math.round(((mrp - minprice) * 100) / mrp);
                                            } else if (maxprice > 0) {
                                                discount = Math.round(((mrp - maxprice) * 100) / mrp);
                                            }

                                            if (discount > 0) {
                                                productItem.productPrice = productItem.productPrice + " (" + discount + "% off MRP)";
                                            }
                                        }
                                    }

                                    if (!jobj.isNull("thumbnail_url")) {
                                        String thurl = jobj.optString("thumbnail_url");
                                        if ((thurl != null) && (!thurl.equalsIgnoreCase(""))) {
                                            productItem.imageURL = jobj.getString("thumbnail_url");
                                        }
                                    }

                                    secItems.add(productItem);
                                }
                            }

                            items.put(section, secItems);
                        }
                    } else {
                        // A FAIL code shows the server's message in a dialog posted to the UI
                        // thread; items stays empty and products keeps its previous value.
                        String resMsg = response.getString("message");
                        showDialogOnUIThread(ProductsActivity.this, "Request Failed", resMsg, true);
                    }
                } else {
                    // Posted to the UI thread because this method runs in the background.
                    showNetworkErrorDialogOnUIThread(ProductsActivity.this);
                }
            } catch (Exception e) {
                // Parse errors, missing keys and network errors all end here.
                showNetworkErrorDialogOnUIThread(ProductsActivity.this);
            }

            // Never null, because the map is created before the try.
            return items;
        }

        /**
         * The progress dialog from refreshProducts is dismissed first, whatever the outcome.
         */
        @Override
        protected void onPostExecute(LinkedHashMap<Item, List<Item>> items) {
            dismissProgressDialog();

            // An empty map becomes a single hidden group with a No products found row, expanded at
            // group 0 so the message shows.
            if (items.isEmpty()) {
                MerchantPageHiddenSectionItem section = new MerchantPageHiddenSectionItem();
                List<Item> secItems = new ArrayList<Item>();

                ListRowNoResultsFoundTextViewItem tv = new ListRowNoResultsFoundTextViewItem();
                tv.text = "No products found";

                secItems.add(tv);
                items.put(section, secItems);

                mAdapter = new ExpandableItemAdapter(ProductsActivity.this, items);
                setListAdapter(mAdapter);

                getExpandableListView().expandGroup(0);
            } else {
                // The new adapter is also what the search watcher restores when the field is
                // cleared.
                mAdapter = new ExpandableItemAdapter(ProductsActivity.this, items);
                setListAdapter(mAdapter);
            }
        }
    }
}
