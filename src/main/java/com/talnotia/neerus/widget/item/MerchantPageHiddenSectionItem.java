/*
 * Carries no data of its own: newView only inflates merchant_page_hidden_section, so all instances
 * produce the same layout.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageHiddenSectionItem extends Item {
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.merchant_page_hidden_section, parent);
  }
  
}
