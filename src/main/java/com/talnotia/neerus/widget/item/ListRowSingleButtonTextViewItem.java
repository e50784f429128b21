/*
 * Pairs a text cell with a button in one row: text and tagText go with the text, and ButtonTitle,
 * drawableId and tagButton go with the button; newView inflates list_row_single_button_textview.
 */
package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

public class ListRowSingleButtonTextViewItem extends Item {
  
  public String text = null;
  public String ButtonTitle = null;
  public int drawableId = 0;
  public Object tagText = null;
  public Object tagButton = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_single_button_textview, parent);
  }
}
