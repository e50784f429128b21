/*
 * Fills a check-in merchant row with name, points, distance and a thumbnail from a
 * CheckinMerchantListItem. prepareItemView looks up the three TextViews and the AsyncImageView
 * once, and setObject then writes into them, so the order of calls matters. If setObject came
 * first, its unchecked field accesses would throw. The two-argument setObject ignores params.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.CheckinMerchantListItem;

import greendroid.widget.AsyncImageView;
import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class CheckinMerchantListItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mMerchantView;
    private TextView mPointsView;
    private TextView mDistanceView;
    private AsyncImageView mImageView;
    
    public CheckinMerchantListItemView(Context context)
    {
        this(context, null);
    }
    
    public CheckinMerchantListItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public void prepareItemView()
    {
        this.mMerchantView = (TextView) findViewById(R.id.checkin_merchant_list_merchant);
        this.mPointsView = (TextView) findViewById(R.id.checkin_merchant_list_points);
        this.mDistanceView = (TextView) findViewById(R.id.checkin_merchant_list_distance);
        this.mImageView = (AsyncImageView) findViewById(R.id.checkin_merchant_list_thumbnail);
    }
    
    public void setObject(Item object)
    {
        final CheckinMerchantListItem item = (CheckinMerchantListItem) object;

        // The texts are set without null checks. A null value is passed straight to setText.
        this.mMerchantView.setText(item.merchant);
        this.mPointsView.setText(item.points);
        this.mDistanceView.setText(item.distance);
        // Copies the item's tag onto the row view, so code that has only the row can reach the
        // item's tag.
        setTag(item.getTag());

        // Unlike the hide-on-empty pattern, the thumbnail stays visible in both branches. A
        // missing URL clears any pending load and shows the bundled R.drawable.stores image
        // instead.
        if (item.imageURL != null && !item.imageURL.equalsIgnoreCase(""))
        {
            mImageView.setUrl(null);
            mImageView.setUrl(item.imageURL);
        }
        else
        {
            mImageView.setUrl(null);
            mImageView.setImageResource(R.drawable.stores);
        }
    }
    
    public void setObject(Item object, Object params)
    {
        setObject(object);
    }
}
