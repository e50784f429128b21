/*
 * Supplies autocomplete suggestions from a fixed JSON array of merchants, products or promotions.
 * The Filter's performFiltering builds a list of ShareItem matches for the typed text through
 * performQuery, and publishResults swaps that list into mData. getCount, getItem and getView read
 * mData instead of ArrayAdapter's own list, which stays empty.
 */
package com.talnotia.neerus.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.talnotia.neerus.widget.item.ShareItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutoCompleteAdapter extends ArrayAdapter<ShareItem> implements Filterable {

	private Context mContext;
	private String itemType; /* Merchant or Product or Promotion */
	/**
	 * Never changed after construction, and every query scans all of it.
	 */
	private JSONArray objects;
	/**
	 * The current suggestions. It starts empty and is replaced whole by each published filter
	 * result.
	 */
	private ArrayList<ShareItem> mData;
	
	public AutoCompleteAdapter(Context context, int textViewResourceId, JSONArray objs, String type) {
		super(context, textViewResourceId);
		
		mContext = context;
		objects = objs;
		itemType = type;
		mData = new ArrayList<ShareItem>();
	}
	
	 @Override
	 public int getCount() {
	     return mData.size();
	 }
	
	 @Override
	 public ShareItem getItem(int index) {
	     return mData.get(index);
	 }
	
	@Override
	public Filter getFilter() {
	
		Filter myFilter =  new Filter() {
	
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				// A null constraint returns results with null values and count 0, so
				// publishResults keeps the old list but invalidates the view.
				if (constraint != null) {
					// Retrieve the autocomplete results.
					ArrayList<ShareItem> data = performQuery(constraint.toString());
	
					// Assign the data to the FilterResults
					filterResults.values = data;
					filterResults.count = data.size();
				}
				return filterResults;
			}
	
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence contraint, FilterResults results) {
				if (results != null && results.values != null) {
					mData = (ArrayList<ShareItem>) results.values;
				}
				if (results != null && results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}};
			
			return myFilter;
		}

	private ArrayList<ShareItem> performQuery(String text) {
		
		ArrayList<ShareItem> objs = new ArrayList<ShareItem>();
		// match the typed text literally, not as a regular expression
		String quoted = Pattern.quote(text);

		for (int i = 0; i < objects.length(); i++) {
			JSONObject jObj = objects.optJSONObject(i);
			String title;
			
			// Merchant names must start with the typed text, ignoring case: "piz" matches "Pizza
			// Place" but not "Best Pizza".
			if (itemType.equalsIgnoreCase("Merchant")) {
				title = jObj.optString("name");
				if (title.matches("(?i)"+quoted+".*")) {
					ShareItem item = new ShareItem();
					item.name = title;
					item.setTag(jObj.opt("id"));
					// optString returns an empty string when thumbnail_url is missing, so imageURL
					// stays unset in that case.
					if (jObj.optString("thumbnail_url").length() > 0) {
						item.imageURL = jObj.optString("thumbnail_url");
					}
					objs.add(item);
				}
			}
			else if (itemType.equalsIgnoreCase("Product")) {
				title = jObj.optString("title");
				String brand = jObj.optString("brand");
				// Product titles may contain the text anywhere, but a brand must equal it whole:
				// "acme" matches the brand "ACME" but not "Acme Tools". The shown name then
				// becomes "title by brand".
				if (title.matches("(?i).*"+quoted+".*") || brand.matches("(?i)"+quoted)) {
					ShareItem item = new ShareItem();
					item.name = title;
					if (brand.length() > 0)
						item.name += " by " + brand;
					item.setTag(jObj.opt("id"));
					if (jObj.optString("thumbnail_url").length() > 0) {
						item.imageURL = jObj.optString("thumbnail_url");
					}
					objs.add(item);
				}
			}
			else if (itemType.equalsIgnoreCase("Promotion")) {
				title = jObj.optString("promotion_title");
				if (title.matches("(?i).*"+quoted+".*")) {
					ShareItem item = new ShareItem();
					item.name = title;
					item.setTag(jObj.opt("id"));
					if (jObj.optString("thumbnail_url").length() > 0) {
						item.imageURL = jObj.optString("thumbnail_url");
					}
					objs.add(item);
				}
			}
		}
		
		return objs;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Item item = getItem(position);

		// A recycled convertView is cast to ItemView as a view from an earlier call. A new view is
		// built from the item and prepared only when there is none.
		ItemView cell = (ItemView) convertView;
		if (cell == null) {
			cell = item.newView(mContext, null);
			cell.prepareItemView();
		}
		cell.setObject(item);

		return (View) cell;
	}
	
}
