/*
 * Describes a product for its page: title, variants, brand, price, a product address, an
 * availability flag and an image address, inflated from product_page_description.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ProductPageDescriptionItem extends Item {
  
  public String productTitle = null;
  public String productVariants = null;
  public String productBrand = null;
  public String productPrice = null;
  public String productUrl = null;
  /**
   * Starts false, so a caller must set availability explicitly.
   */
  public boolean available = false;
  public String imageURL = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.product_page_description, parent);
  }
}
