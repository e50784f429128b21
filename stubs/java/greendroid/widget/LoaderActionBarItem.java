// Stand-in for GreenDroid's LoaderActionBarItem (outside library): the Refresh item, which can
// show a spinner in place of its label while something loads.
package greendroid.widget;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoaderActionBarItem extends ActionBarItem {

    private TextView mLabel;
    private ProgressBar mProgressBar;

    @Override
    protected View createItemView() {
        FrameLayout frame = new FrameLayout(mContext);
        mLabel = createLabelView();
        frame.addView(mLabel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.GONE);
        frame.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return frame;
    }

    /**
     * While loading, the spinner replaces the label and the item takes no clicks.
     */
    public void setLoading(boolean loading) {
        View view = getItemView();
        mProgressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        mLabel.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        view.setEnabled(!loading);
    }
}
