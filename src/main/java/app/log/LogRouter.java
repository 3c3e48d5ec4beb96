/*
 * Formats each message as a boxed block of logcat lines, all sent through one LogcatWriter with
 * the same priority and tag. The Builder collects the settings, and output() copies them into a
 * router whose settings are final. write() prints the top border, an optional thread line, the
 * caller frames that callerMethods() picks out of a fresh stack trace, and then the message. The
 * message is split at newlines and into 4000-character pieces, and the block ends with the bottom
 * border.
 */
package app.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Writes each message to logcat as a framed block: the thread, the calling methods, then the
 * message lines. Settings come from {@link #get()}, a builder whose {@link Builder#output()} makes
 * the router.
 */
public class LogRouter implements LogOutput {

  /** logcat cuts longer entries, so longer lines are split. */
  private static final int CHUNK_SIZE = 4000;
  private static final String LINE = "────────────────────────────────────────────────────────";
  private static final String TOP = "┌" + LINE;
  private static final String MIDDLE = "├" + LINE;
  private static final String BOTTOM = "└" + LINE;
  private static final String SIDE = "│ ";

  private final boolean showThreadInfo;
  private final int methodCount;
  private final int methodOffset;
  @NonNull private final String tag;
  private final LogcatWriter writer = new LogcatWriter();

  /**
   * The settings are copied here, so changing the builder later does not affect a router it
   * already made.
   */
  private LogRouter(Builder builder) {
    showThreadInfo = builder.showThreadInfo;
    methodCount = builder.methodCount;
    methodOffset = builder.methodOffset;
    tag = builder.tag;
  }

  public static Builder get() {
    return new Builder();
  }

  /**
   * A tag given with the message is appended to the router's own tag ("tag-given").
   */
  public void write(int priority, @Nullable String onceOnlyTag, @NonNull String message) {
    // With tag "Logger", the tag "net" gives "Logger-net", while null or "Logger" gives plain
    // "Logger".
    String fullTag = onceOnlyTag == null || onceOnlyTag.equals(tag) ? tag : tag + "-" + onceOnlyTag;
    writer.print(priority, fullTag, TOP);
    if (showThreadInfo) {
      writer.print(priority, fullTag, SIDE + "Thread: " + Thread.currentThread().getName());
    }
    String[] methods = callerMethods();
    if (methods.length > 0) {
      // The divider between the thread line and the frames appears only when both are printed.
      if (showThreadInfo) {
        writer.print(priority, fullTag, MIDDLE);
      }
      for (String method : methods) {
        writer.print(priority, fullTag, SIDE + method);
      }
    }
    // The divider before the message appears only if a header was printed; otherwise the message
    // follows TOP directly.
    if (showThreadInfo || methods.length > 0) {
      writer.print(priority, fullTag, MIDDLE);
    }
    for (String line : message.split("\n")) {
      // The start == 0 clause prints an empty line (as in "a\n\nb") once as a bare side mark. A
      // 9000-character line gives pieces 0-4000, 4000-8000 and 8000-9000.
      for (int start = 0; start < line.length() || start == 0; start += CHUNK_SIZE) {
        writer.print(priority, fullTag,
            SIDE + line.substring(start, Math.min(line.length(), start + CHUNK_SIZE)));
      }
    }
    writer.print(priority, fullTag, BOTTOM);
  }

  /**
   * The methodCount frames that follow the logging classes' own frames and methodOffset more.
   */
  private String[] callerMethods() {
    // The top frames belong to callerMethods, write and any other app.log class, and the loop
    // below skips them all. Calling from outside that package would leave them counted.
    StackTraceElement[] trace = new Throwable().getStackTrace();
    int first = 0;
    while (first < trace.length && trace[first].getClassName().startsWith("app.log.")) {
      first++;
    }
    first += methodOffset;
    // The result is clamped to zero when methodCount is negative or the offset runs past the
    // trace. With 10 frames, first = 4 and methodCount 2, it takes frames 4 and 5.
    int count = Math.max(0, Math.min(methodCount, trace.length - first));
    String[] methods = new String[count];
    for (int i = 0; i < count; i++) {
      StackTraceElement e = trace[first + i];
      String className = e.getClassName();
      // A class name without a dot gives lastIndexOf -1, so the whole name is kept.
      methods[i] = className.substring(className.lastIndexOf('.') + 1) + "." + e.getMethodName()
          + " (" + e.getFileName() + ":" + e.getLineNumber() + ")";
    }
    return methods;
  }

  public static class Builder {
    /**
     * The defaults are a thread line, two caller frames, no extra offset and the tag "Logger".
     */
    private boolean showThreadInfo = true;
    private int methodCount = 2;
    private int methodOffset = 0;
    @NonNull private String tag = "Logger";

    private Builder() {
    }

    public Builder showThreadInfo(boolean show) {
      showThreadInfo = show;
      return this;
    }

    public Builder methodCount(int count) {
      methodCount = count;
      return this;
    }

    public Builder methodOffset(int offset) {
      methodOffset = offset;
      return this;
    }

    public Builder tag(@Nullable String tag) {
      // Mapping null back to the default keeps tag non-null, which the tag join in write relies
      // on.
      this.tag = tag == null ? "Logger" : tag;
      return this;
    }

    public LogRouter output() {
      return new LogRouter(this);
    }
  }
}
