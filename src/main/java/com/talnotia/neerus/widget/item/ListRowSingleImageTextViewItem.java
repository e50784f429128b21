package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show list rows with a single textview and a single image
 */
public class ListRowSingleImageTextViewItem extends Item {
	public String text = null;
	/**
	 * The image is a resource id, not a URL; 0 is never a valid id, so 0 means unset.
	 */
	public int drawableId = 0;
	public Object tagText = null;
	public Object tagImage = null;

	@Override
	public ItemView newView(Context context, ViewGroup parent) {
		return createCellFromXml(context, R.layout.list_row_single_image_textview, parent);
	}
}
