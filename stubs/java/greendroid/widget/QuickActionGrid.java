// Stand-in for GreenDroid's QuickActionGrid (outside library): quick actions in a grid of three
// columns.
package greendroid.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.GridLayout;

public class QuickActionGrid extends QuickActionWidget {

    public QuickActionGrid(Context context) {
        super(context);
    }

    @Override
    protected ViewGroup createContainer(Context context) {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        return grid;
    }
}
