/*
 * Describes a row of three buttons, left, middle and right, each given by a title, a drawable
 * resource id and a tag, and newView inflates list_row_triple_button.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show list rows with three buttons
 */
public class ListRowTripleButtonItem extends Item {
  
  public String titleLeft = null;
  public int drawableIdLeft = 0;
  /**
   * The fields are declared in the order left, right, middle, but the on-screen order comes from
   * the layout, not from this declaration order.
   */
  public String titleRight = null;
  public int drawableIdRight = 0;
  public String titleMiddle = null;
  public int drawableIdMiddle = 0;
  
  /**
   * Each button has its own tag, so a caller can attach a different object to each one.
   */
  public Object tagLeft = null;
  public Object tagRight = null;
  public Object tagMiddle = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_triple_button, parent);
  }
}
