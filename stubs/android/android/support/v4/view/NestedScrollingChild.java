// Stand-in for the support library class that SmartRefreshLayout's kernel (published against the
// support library, not AndroidX) links to: the AndroidX class under the old name.
package android.support.v4.view;

public interface NestedScrollingChild extends androidx.core.view.NestedScrollingChild {
}
