/*
 * Adds no members; its view type is plain Object.
 */
package xyz.britetra.space.presenter;

import xyz.britetra.space.abs.BasePresenter;

public class PlaceholderPresenter extends BasePresenter<Object> {
}
