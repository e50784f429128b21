/*
 * Holds an update section header made of a title, message, posting time, comment count, image
 * address and an int tag, and newView inflates merchant_page_updates_section.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageUpdatesSectionItem extends Item {
  
  public String title = null;
  public String message = null;
  public String postedAt = null;
  public int noComments = 0;
  public String imageURL = null;
  /**
   * An int tag that starts at 0, unlike the Object tags used in the ListRow items.
   */
  public int tag = 0;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.merchant_page_updates_section, parent);
  }
  
}
