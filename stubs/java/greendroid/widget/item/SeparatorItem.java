// Stand-in for GreenDroid's SeparatorItem (outside library): a section header row showing one
// text. Its cell also implements the project's ExpandableItemView, because the project puts
// separators among the children of an ExpandableItemAdapter.
package greendroid.widget.item;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.TextView;

import greendroid.widget.itemview.ExpandableItemView;
import greendroid.widget.itemview.ItemView;

public class SeparatorItem extends Item {

    public String text;

    public SeparatorItem(String text) {
        this.text = text;
        enabled = false;
    }

    @Override
    public ItemView newView(Context context, ViewGroup parent) {
        return new SeparatorItemView(context);
    }

    private static class SeparatorItemView extends TextView implements ExpandableItemView {

        SeparatorItemView(Context context) {
            super(context);
            int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
            setPadding(2 * pad, pad, 2 * pad, pad);
            setBackgroundColor(0xFF505050);
            setTextColor(0xFFFFFFFF);
            setTypeface(Typeface.DEFAULT_BOLD);
        }

        public void prepareItemView() {
        }

        public void setObject(Item item) {
            setText(((SeparatorItem) item).text);
        }

        public void setObject(Item item, Object isLastChild) {
            setObject(item);
        }
    }
}
