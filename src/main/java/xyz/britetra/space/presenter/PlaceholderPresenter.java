package xyz.britetra.space.presenter;

import xyz.britetra.space.abs.BasePresenter;

/**
 * Presenter with no view contract; it adds nothing to BasePresenter.
 * Presenter with no behaviour of its own. Its view type is plain Object.
 */
public class PlaceholderPresenter extends BasePresenter<Object> {
}
