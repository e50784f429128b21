// Stand-in for GreenDroid's GDListActivity (outside library): a GDActivity whose content is a
// ListView (android.R.id.list, with an android.R.id.empty view), like Android's ListActivity.
package greendroid.app;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import greendroid.widget.ActionBar;

public class GDListActivity extends GDActivity {

    private ListAdapter mAdapter;
    private ListView mList;

    public GDListActivity() {
    }

    public GDListActivity(ActionBar.Type actionBarType) {
        super(actionBarType);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // The list is looked up again in the new content.
        mList = null;
    }

    /**
     * The android.R.id.list of the content; when the content has none, a list and an empty view
     * are added to it.
     */
    public ListView getListView() {
        if (mList == null) {
            FrameLayout content = getContentView();
            mList = (ListView) content.findViewById(android.R.id.list);
            if (mList == null) {
                mList = new ListView(this);
                mList.setId(android.R.id.list);
                content.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                TextView empty = new TextView(this);
                empty.setId(android.R.id.empty);
                empty.setGravity(Gravity.CENTER);
                empty.setText("No items");
                content.addView(empty, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            View empty = content.findViewById(android.R.id.empty);
            if (empty != null) {
                mList.setEmptyView(empty);
            }
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    onListItemClick((ListView) parent, view, position, id);
                }
            });
            if (mAdapter != null) {
                mList.setAdapter(mAdapter);
            }
        }
        return mList;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        ListView list = getListView();
        // A list with header or footer views stays visible while its adapter is empty, so those
        // views show before the rows arrive.
        View empty = list.getEmptyView();
        if (empty != null && list.getHeaderViewsCount() + list.getFooterViewsCount() > 0) {
            list.setEmptyView(null);
            empty.setVisibility(View.GONE);
        }
        list.setAdapter(adapter);
    }

    /**
     * Called when a row is clicked; position counts header views too.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
