package app.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Static entry point for logging; calls are forwarded to a shared {@link LogForest}.
 */
public final class Logger {

  /**
   * One tree is shared by the whole process, and every static call goes through it.
   */
  @NonNull private static LogTree tree = new LogForest();

  private Logger() {
  }

  public static void addSink(@NonNull LogFilter filter) {
    // Null is rejected before the tree is touched, so no null sink ever reaches the list.
    if (filter == null) {
      throw new NullPointerException();
    }
    ((LogForest) tree).addSink(filter);
  }

  public static void debug(@Nullable Object object) {
    ((LogForest) tree).debug(object);
  }
}
