// Stand-in for GreenDroid's SegmentedHost (outside library): a row of segment buttons above a
// content frame that shows the adapter's view for the selected segment. Views declared inside it
// in XML are moved into the content frame.
package greendroid.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SegmentedHost extends LinearLayout {

    private final LinearLayout mBar;
    private final FrameLayout mContent;
    private SegmentedAdapter mAdapter;
    private int mCurrent = -1;

    public SegmentedHost(Context context) {
        this(context, null);
    }

    public SegmentedHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mBar = new LinearLayout(context);
        mBar.setOrientation(HORIZONTAL);
        addView(mBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mContent = new FrameLayout(context);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This stub moves any children declared in XML into its own content frame. GreenDroid's
        // SegmentedHost instead finds its bar and content frame among those children, by the ids
        // named in its XML attributes.
        while (getChildCount() > 2) {
            View child = getChildAt(2);
            removeViewAt(2);
            mContent.addView(child);
        }
    }

    /**
     * Builds one button per segment and selects initialSegment, which calls
     * adapter.getView at once.
     */
    public void setAdapter(SegmentedAdapter adapter, int initialSegment) {
        mAdapter = adapter;
        mBar.removeAllViews();
        int pad = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView button = new TextView(getContext());
            button.setText(adapter.getSegmentTitle(i));
            button.setGravity(Gravity.CENTER);
            button.setPadding(pad / 2, pad, pad / 2, pad);
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    if (position != mCurrent) {
                        selectSegment(position);
                    }
                }
            });
            mBar.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        selectSegment(initialSegment);
    }

    private void selectSegment(int position) {
        mCurrent = position;
        for (int i = 0; i < mBar.getChildCount(); i++) {
            TextView button = (TextView) mBar.getChildAt(i);
            button.setSelected(i == position);
            button.setBackgroundColor(i == position ? 0xFF3A6EA5 : 0xFFDDDDDD);
            button.setTextColor(i == position ? 0xFFFFFFFF : 0xFF333333);
        }
        View view = mAdapter.getView(position, mContent);
        for (int i = mContent.getChildCount() - 1; i >= 0; i--) {
            if (mContent.getChildAt(i) != view) {
                mContent.removeViewAt(i);
            }
        }
        if (view != null && view.getParent() != mContent) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            mContent.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
    }
}
