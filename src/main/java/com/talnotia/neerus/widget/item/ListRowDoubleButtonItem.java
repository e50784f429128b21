/*
 * Describes a row with a left and a right button, each with its own title, drawable resource id
 * and tag object, and newView inflates list_row_double_button.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show list rows with two buttons
 */
public class ListRowDoubleButtonItem extends Item {
  public String titleLeft = null;
  /**
   * Starts at 0 until a caller sets a drawable; Android never hands out 0 as a resource id.
   */
  public int drawableIdLeft = 0;
  public String titleRight = null;
  public int drawableIdRight = 0;
  public Object tagLeft = null;
  public Object tagRight = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_double_button, parent);
  }
}
