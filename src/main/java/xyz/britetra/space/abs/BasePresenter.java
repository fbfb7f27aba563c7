package xyz.britetra.space.abs;

import android.content.Context;

/**
 * Base of every presenter. AbsActivity and AbsFragment attach the view and the application context
 * after createPresenter, and detach them when the screen is destroyed.
 */
public class BasePresenter<V> {
    public V view;
    public Context context;

    public void attachView(V view, Context context) {
        this.view = view;
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void detachView() {
        view = null;
    }
}
