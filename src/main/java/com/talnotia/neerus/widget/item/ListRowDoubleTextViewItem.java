/*
 * Holds a row with two text cells, left and right, each paired with a tag object; newView inflates
 * list_row_double_textview, and every field starts null.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show list rows with double textviews
 *
 */
public class ListRowDoubleTextViewItem extends Item {
  public String textLeft = null;
  public String textRight = null;
  /**
   * The tags are typed Object, so a caller can attach any value to each side independently.
   */
  public Object tagLeft = null;
  public Object tagRight = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_double_textview, parent);
  }
}
