/*
 * Adds nothing to BasePresenter; its view type is plain Object.
 */
package xyz.britetra.space.presenter;

import xyz.britetra.space.abs.BasePresenter;

public class BoxBindFallbackPresenter extends BasePresenter<Object> {

}
