/*
 * Describes one notification row: sender, time, a drawable resource id, message and an optional
 * extra string, inflated from notification_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class NotificationItem extends Item {
  
  public String from = null;
  public String postedAt = null;
  /**
   * Has no initialiser, so it starts at 0 by Java's default.
   */
  public int drawableId;
  public String message = null;
  public String optionalTxt = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.notification_row, parent);
  }
  
}
