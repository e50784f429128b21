/*
 * Marks a break between rows or sections with an optional label and tag, inflated from
 * list_separator.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to separate two rows/sections
 */
public class ListSeparatorItem extends Item {
  
  public String text = null;
  
  public Object tag = null;
  
  /**
   * Leaves text null; use the other constructor or set text directly.
   */
  public ListSeparatorItem() {
    
  }
  
  /**
   * Stores the label exactly as given, and a null label stays null.
   */
  public ListSeparatorItem(String text) {
    super();
    this.text = text;
  }
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_separator, parent);
  }
  
}
