package app.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A {@link LogFilter} that accepts every message and hands it to a {@link LogOutput}.
 */
public class LogSink implements LogFilter {

  @NonNull private final LogOutput delegate;

  public LogSink() {
    // The no-argument form takes its output from the shared LogRouter once, when the sink is
    // created.
    delegate = LogRouter.get().output();
  }

  public LogSink(@NonNull LogOutput delegate) {
    // A null output is rejected here rather than on the first write.
    if (delegate == null) {
      throw new NullPointerException();
    }
    this.delegate = delegate;
  }

  /**
   * @return True always.
   */
  @Override
  public boolean isLoggable(int priority, @Nullable String tag) {
    // Every priority and every tag passes, including a null tag.
    return true;
  }

  @Override
  public void write(int priority, @Nullable String tag, @NonNull String message) {
    ((LogRouter) delegate).write(priority, tag, message);
  }
}
