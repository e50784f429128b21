// Stand-in for GreenDroid's ItemView (outside library): the view side of an Item row, as the
// project's item views and adapters use it.
package greendroid.widget.itemview;

import greendroid.widget.item.Item;

public interface ItemView {

    /**
     * Called once on a newly built cell, before the first setObject.
     */
    void prepareItemView();

    /**
     * Shows the given item in this cell; called for every (re)use of the cell.
     */
    void setObject(Item item);
}
