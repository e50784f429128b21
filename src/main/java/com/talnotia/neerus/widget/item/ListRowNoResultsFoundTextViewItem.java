/*
 * Wraps one message string and an optional tag for a row inflated from
 * list_row_no_results_found_textview; both fields start null until the caller assigns them.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to present a no results found message
 */
public class ListRowNoResultsFoundTextViewItem extends Item {
  public String text = null;
  public Object tag = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_no_results_found_textview, parent);
  }
}
