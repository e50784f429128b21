// Stand-in for GreenDroid's GDExpandableListActivity (outside library): a GDActivity whose
// content is an ExpandableListView (android.R.id.list) that reports child clicks and group
// expansion to the activity, like Android's ExpandableListActivity.
package greendroid.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import greendroid.widget.ActionBar;

public class GDExpandableListActivity extends GDActivity implements
        ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener,
        ExpandableListView.OnGroupCollapseListener {

    private ExpandableListAdapter mAdapter;
    private ExpandableListView mList;

    public GDExpandableListActivity() {
    }

    public GDExpandableListActivity(ActionBar.Type actionBarType) {
        super(actionBarType);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // After setActionBarContentView the list is looked up again in the new content.
        mList = null;
    }

    /**
     * The android.R.id.list of the content (added to it when it has none). The same view is
     * returned until the content changes, even after a SegmentedHost moves it.
     */
    public ExpandableListView getExpandableListView() {
        if (mList == null) {
            FrameLayout content = getContentView();
            mList = (ExpandableListView) content.findViewById(android.R.id.list);
            if (mList == null) {
                mList = new ExpandableListView(this);
                mList.setId(android.R.id.list);
                content.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            mList.setOnChildClickListener(this);
            mList.setOnGroupExpandListener(this);
            mList.setOnGroupCollapseListener(this);
            if (mAdapter != null) {
                mList.setAdapter(mAdapter);
            }
        }
        return mList;
    }

    public void setListAdapter(ExpandableListAdapter adapter) {
        mAdapter = adapter;
        getExpandableListView().setAdapter(adapter);
    }

    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    public void onGroupExpand(int groupPosition) {
    }

    public void onGroupCollapse(int groupPosition) {
    }
}
