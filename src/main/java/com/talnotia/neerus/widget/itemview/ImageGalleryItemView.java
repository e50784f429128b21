/*
 * Shows up to five gallery thumbnails from an ImageGalleryItem. Each of the five AsyncImageView
 * fields is paired with one URL field. prepareItemView must run first to resolve all five views by
 * id, and setObject then decides each slot on its own. For example, an item with only imageURL1
 * and imageURL2 set shows two thumbnails and sets the other three to GONE, so the remaining layout
 * closes up around them. The two-argument setObject ignores params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.ImageGalleryItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class ImageGalleryItemView extends RelativeLayout implements ExpandableItemView
{
    private AsyncImageView mImageView1;
    private AsyncImageView mImageView2;
    private AsyncImageView mImageView3;
    private AsyncImageView mImageView4;
    private AsyncImageView mImageView5;
    
    public ImageGalleryItemView(Context context)
    {
        this(context, null);
    }
    
    public ImageGalleryItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    /**
     * The five ids must exist in the inflated layout. Otherwise a field is null and setObject
     * fails when it touches that slot.
     */
    public void prepareItemView()
    {
        this.mImageView1 = (AsyncImageView) findViewById(R.id.image_gallery_thumbnail_1);
        this.mImageView2 = (AsyncImageView) findViewById(R.id.image_gallery_thumbnail_2);
        this.mImageView3 = (AsyncImageView) findViewById(R.id.image_gallery_thumbnail_3);
        this.mImageView4 = (AsyncImageView) findViewById(R.id.image_gallery_thumbnail_4);
        this.mImageView5 = (AsyncImageView) findViewById(R.id.image_gallery_thumbnail_5);
    }
    
    public void setObject(Item object)
    {
        final ImageGalleryItem item = (ImageGalleryItem) object;

        // The row view carries the item's tag, so a click on the row can be traced back to the
        // item.
        setTag(item.getTag());

        // Slot 1 is shown only for a non-null, non-empty URL. The same test and the same steps
        // repeat for slots 2 to 5, each independent of the others.
        if (item.imageURL1 != null && !item.imageURL1.equalsIgnoreCase(""))
        {
            // setUrl(null) comes before the real URL to drop the image state left from the item
            // this view showed before. Only then is the new load started and the view made
            // visible.
            this.mImageView1.setUrl(null);
            this.mImageView1.setUrl(item.imageURL1);
            this.mImageView1.setVisibility(View.VISIBLE);
        }
        else
        {
            // A missing URL still clears the old image before hiding the slot. If the slot is
            // shown again later, no stale picture flashes up.
            this.mImageView1.setUrl(null);
            this.mImageView1.setVisibility(View.GONE);
        }

        if (item.imageURL2 != null && !item.imageURL2.equalsIgnoreCase(""))
        {
            this.mImageView2.setUrl(null);
            this.mImageView2.setUrl(item.imageURL2);
            this.mImageView2.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mImageView2.setUrl(null);
            this.mImageView2.setVisibility(View.GONE);
        }

        if (item.imageURL3 != null && !item.imageURL3.equalsIgnoreCase(""))
        {
            this.mImageView3.setUrl(null);
            this.mImageView3.setUrl(item.imageURL3);
            this.mImageView3.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mImageView3.setUrl(null);
            this.mImageView3.setVisibility(View.GONE);
        }

        if (item.imageURL4 != null && !item.imageURL4.equalsIgnoreCase(""))
        {
            this.mImageView4.setUrl(null);
            this.mImageView4.setUrl(item.imageURL4);
            this.mImageView4.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mImageView4.setUrl(null);
            this.mImageView4.setVisibility(View.GONE);
        }

        if (item.imageURL5 != null && !item.imageURL5.equalsIgnoreCase(""))
        {
            this.mImageView5.setUrl(null);
            this.mImageView5.setUrl(item.imageURL5);
            this.mImageView5.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mImageView5.setUrl(null);
            this.mImageView5.setVisibility(View.GONE);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
