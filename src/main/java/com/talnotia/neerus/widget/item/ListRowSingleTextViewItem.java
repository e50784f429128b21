/*
 * Holds one text string and one tag object for a single-text row; newView inflates
 * list_row_single_textview, and both fields stay null until a caller assigns them.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show list rows with single textviews
 */
public class ListRowSingleTextViewItem extends Item {
	public String text = null;
	public Object tag = null;
	
	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.list_row_single_textview, parent);
	}
}
