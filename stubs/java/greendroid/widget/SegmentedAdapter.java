// Stand-in for GreenDroid's SegmentedAdapter (outside library): supplies the segments of a
// SegmentedHost, their titles and the view each one shows.
package greendroid.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class SegmentedAdapter {

    public abstract int getCount();

    public abstract String getSegmentTitle(int position);

    /**
     * Called each time the segment at position is selected; the returned view is shown in the
     * host's content frame (it may be the same view for every segment).
     */
    public abstract View getView(int position, ViewGroup parent);
}
