package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show list rows with a combination of double textviews and a spinner
 */
public class ListRowDoubleTextViewSingleSpinnerItem extends Item {
  
  public String textTop = null;
  public String textBottom = null;
  /**
   * The item keeps a reference, not a copy, so one adapter given to several items is shared by all
   * of them.
   */
  public ArrayAdapter<CharSequence> adapter = null;
  public Object tagSpinner = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.list_row_double_textview_single_spinner, parent);
  }
}
