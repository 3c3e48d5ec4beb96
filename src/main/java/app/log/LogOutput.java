package app.log;

/**
 * Where a {@link LogSink} sends the messages it accepts; {@link LogRouter} is the one in use.
 */
public interface LogOutput {
}
