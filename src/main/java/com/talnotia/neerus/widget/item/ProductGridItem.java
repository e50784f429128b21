/*
 * Holds two products side by side in one grid row, each with a title, price, image address and int
 * tag, and newView inflates product_grid_view_row.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ProductGridItem extends Item {
  
  public String productLeftTitle = null;
  public String productLeftPrice = null;
  public String imageLeftURL = null;
  public int leftTag = 0;
  
  /**
   * These fields mirror the left-hand ones, and newView inflates the row even if they stay null or
   * 0.
   */
  public String productRightTitle = null;
  public String productRightPrice = null;
  public String imageRightURL = null;
  public int rightTag = 0;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.product_grid_view_row, parent);
  }
}
