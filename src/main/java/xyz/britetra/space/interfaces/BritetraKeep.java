package xyz.britetra.space.interfaces;

/**
 * Marks a class whose members are read by name (Gson beans), so that shrinking keeps them.
 */
public interface BritetraKeep {
}
