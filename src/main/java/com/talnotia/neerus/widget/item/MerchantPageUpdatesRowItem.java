/*
 * Carries one update row's message, author and posting time as strings, null until assigned, for a
 * view inflated from merchant_page_updates_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageUpdatesRowItem extends Item {
  
  public String message = null;
  public String postedBy = null;
  public String postedAt = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.merchant_page_updates_row, parent);
  }
  
}
