/*
 * Holds a single image address for a page-image row; newView inflates page_image, and imageURL
 * stays null until a caller sets it.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class PageImageItem extends Item {
  
  public String imageURL = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.page_image, parent);
  }
}
