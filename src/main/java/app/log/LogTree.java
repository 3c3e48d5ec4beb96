package app.log;

/**
 * The tree that {@link Logger} forwards its static calls to; {@link LogForest} is the one in use.
 */
public interface LogTree {
}
