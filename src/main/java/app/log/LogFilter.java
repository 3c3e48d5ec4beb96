package app.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Returns whether a log line with the specified tag should be written to the output.
 */
public interface LogFilter {

  /**
   * Returns whether a log line with the specified tag should be written to the output.
   *
   * @param priority One of android.util.Log.VERBOSE, android.util.Log.DEBUG,
   * android.util.Log.INFO, android.util.Log.WARN, android.util.Log.ERROR or
   * android.util.Log.ASSERT.
   */
  boolean isLoggable(int priority, @Nullable String tag);

  /**
   * Writes a log line that {@link #isLoggable} accepted.
   */
  void write(int priority, @Nullable String tag, @NonNull String message);
}
