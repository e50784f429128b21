package com.talnotia.neerus.widget.item;

import android.content.Context;
import android.view.ViewGroup;

import com.talnotia.neerus.R;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ItemView;

/**
 * List item to show an image gallery of up to five images
 */
public class ImageGalleryItem extends Item {
  
  /**
   * Five fixed slots rather than a list, so a gallery with fewer images leaves the unused slots
   * null.
   */
  public String imageURL1 = null;
  public String imageURL2 = null;
  public String imageURL3 = null;
  public String imageURL4 = null;
  public String imageURL5 = null;
  
  @Override
  public ItemView newView(Context context, ViewGroup parent) {
    return createCellFromXml(context, R.layout.image_gallery, parent);
  }
}
