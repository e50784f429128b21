/*
 * Connects a ViewPager to an adapter that inflates one page per URL, and a page-change listener
 * that rewrites the position label. mImages is read once in onCreate and shared by the adapter and
 * showPosition. A missing extra becomes an empty array, so both see zero pages and the label reads
 * "No images". The label is set directly for the starting page instead of waiting for a selection
 * event.
 */
package com.talnotia.neerus.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnotia.neerus.R;

import greendroid.app.GDActivity;
import greendroid.widget.AsyncImageView;

/**
 * Pages through the images whose URLs are given in the String[] extra EXTRA_IMAGES, one image per
 * page, with the page position shown below. The action bar title comes from the GD title extra.
 */
public class PagedImageViewActivity extends GDActivity {

    public static final String EXTRA_IMAGES = "com.talnotia.neerus.ui.PagedImageViewActivity.images";

    private String[] mImages;
    private TextView mIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.paged_view);

        mImages = getIntent().getStringArrayExtra(EXTRA_IMAGES);
        // This keeps getCount and showPosition from reading a null array.
        if (mImages == null) {
            mImages = new String[0];
        }

        mIndicator = (TextView) findViewById(R.id.page_indicator_other);
        ViewPager pager = (ViewPager) findViewById(R.id.paged_view);
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        showPosition(pager.getCurrentItem());
    }

    private void showPosition(int position) {
        if (mImages.length == 0) {
            mIndicator.setText("No images");
        } else {
            // Positions count from 1 here, so position 0 of 3 shows "1 / 3".
            mIndicator.setText((position + 1) + " / " + mImages.length);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // attachToRoot is false because addView below attaches the page, so it is added only
            // once.
            View page = getLayoutInflater().inflate(R.layout.paged_view_item, container, false);
            AsyncImageView image = (AsyncImageView) page.findViewById(R.id.paged_view_item_image);
            String url = mImages[position];
            if (url != null && url.length() > 0) {
                // image_loading stays until the download replaces it.
                image.setImageResource(R.drawable.image_loading);
                image.setUrl(url);
            } else {
                // A null or empty URL gets the noimage placeholder and starts no download.
                image.setImageResource(R.drawable.noimage);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // object is the page that instantiateItem returned, so it can be removed as a View.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
