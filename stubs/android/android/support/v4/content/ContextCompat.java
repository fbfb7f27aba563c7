// Stand-in for the support library class that SmartRefreshLayout's kernel (published against the
// support library, not AndroidX) links to: the AndroidX class under the old name.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }
}
