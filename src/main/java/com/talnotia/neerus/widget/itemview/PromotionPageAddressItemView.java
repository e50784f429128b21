/*
 * Fills a promotion page row with a merchant name, an address and a button that shows an offer
 * title next to a stores icon. prepareItemView must run before setObject, which uses the three
 * cached children. Unlike most rows here, setObject leaves the row view's own tag untouched.
 */
package com.talnotia.neerus.widget.itemview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotia.neerus.R;
import com.talnotia.neerus.widget.item.PromotionPageAddressItem;

import greendroid.widget.item.Item;
import greendroid.widget.itemview.ExpandableItemView;

public class PromotionPageAddressItemView extends RelativeLayout implements ExpandableItemView
{
    private TextView mMerchantView, mAddressView;    
    private Button  mOfferButton;
    
    public PromotionPageAddressItemView(Context context) 
    {
        this(context, null);
    }
    
    public PromotionPageAddressItemView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    public void prepareItemView() 
    {
    	mMerchantView = (TextView)findViewById(R.id.promotion_page_merchant_name);
        mAddressView = (TextView)findViewById(R.id.promotion_page_merchant_address);
        mOfferButton = (Button)findViewById(R.id.promotion_page_merchant_offers);
    }
    
    public void setObject(Item object) 
    {
        PromotionPageAddressItem item = (PromotionPageAddressItem) object;

        mMerchantView.setText(item.merchant);
        mAddressView.setText(item.address);
        
        
        // setCompoundDrawables draws the icon inside the bounds already set on it, so the 30 by 30
        // pixel box must be set before the call or the icon would have empty bounds.
        Drawable drw = getResources().getDrawable(R.drawable.stores);
        drw.setBounds(0,0,30,30);
        mOfferButton.setCompoundDrawables(drw,null,null,null);
        // The two leading spaces separate the label from the icon, so an offerTitle of "Deals"
        // shows as "  Deals".
        mOfferButton.setText("  "+ item.offerTitle);
        mOfferButton.setTag(R.id.onclik_action_more_offers);
    }

	public void setObject(Item object, Object params) {
		this.setObject(object);
	}
}
