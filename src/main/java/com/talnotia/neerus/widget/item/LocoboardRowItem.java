/*
 * Holds one locoboard row: merchant, update text, posting time, image address and a comment count,
 * inflated from locoboard_list_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class LocoboardRowItem extends Item {
  
  public String merchant = null;
  public String update = null;
  public int noComments = 0;
  public String posted = null;
  public String imageURL = null;
  /**
   * Unlike the Object tags in the ListRow items, this tag is an int and defaults to 0.
   */
  public int tag = 0;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.locoboard_list_row, parent);
  }
  
}
