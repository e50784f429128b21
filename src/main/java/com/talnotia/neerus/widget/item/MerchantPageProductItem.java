/*
 * Holds one product row's title, brand, variants, price, availability and image address, all as
 * strings, and newView inflates merchant_page_product_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class MerchantPageProductItem extends Item {
  
  public String productTitle = null;
  public String productBrand = null;
  public String productVariants = null;
  /**
   * Price and availability are text, so no numeric or boolean checks apply here, and the caller
   * formats them beforehand.
   */
  public String productPrice = null;
  public String productAvailability = null;
  public String imageURL = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.merchant_page_product_row, parent);
  }
}
