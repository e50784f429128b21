/*
 * Represents a row with one button, given by a title, a drawable resource id and a tag, and
 * newView inflates list_row_single_button.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show a list row with single button
 */
public class ListRowSingleButtonItem extends Item {
  public String title = null;
  /**
   * Stays 0 until set; Android never hands out 0 as a resource id.
   */
  public int drawableId = 0;
  public Object tag = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_single_button, parent);
  }
}
