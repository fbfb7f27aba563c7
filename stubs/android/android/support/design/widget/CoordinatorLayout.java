// Stand-in for the support library class that SmartRefreshLayout's kernel (published against the
// support library, not AndroidX) links to: the AndroidX class under the old name.
package android.support.design.widget;

import android.content.Context;

public class CoordinatorLayout extends androidx.coordinatorlayout.widget.CoordinatorLayout {
    public CoordinatorLayout(Context context) {
        super(context);
    }
}
