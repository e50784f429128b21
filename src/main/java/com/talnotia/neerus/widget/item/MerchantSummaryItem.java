/*
 * Summarises one merchant category with a name, a merchant count and a drawable resource id, and
 * newView inflates merchant_summary_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantSummaryItem extends Item {
  
  /**
   * These fields have no initialisers, so Java's defaults apply: null for the name and 0 for both
   * ints.
   */
  public String categoryName;
  public int noMerchants;
  public int drawableId;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.merchant_summary_row, parent);
  }
}
