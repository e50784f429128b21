// Stand-in for GreenDroid's QuickActionBar (outside library): quick actions in one row.
package greendroid.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class QuickActionBar extends QuickActionWidget {

    public QuickActionBar(Context context) {
        super(context);
    }

    @Override
    protected ViewGroup createContainer(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        return row;
    }
}
