package xyz.britetra.space.abs;

/**
 * Marker for the view side of a presenter. Screens implement it, and view contracts extend it.
 */
public interface BaseView {
}
