/*
 * Presenter with no view type or logic beyond BasePresenter's own.
 */
package xyz.britetra.space.presenter;

import xyz.britetra.space.abs.BasePresenter;

public class IdlePresenter extends BasePresenter<Object> {
}
