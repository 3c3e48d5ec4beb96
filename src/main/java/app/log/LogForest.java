/*
 * Turns a debug value, or a message with an optional throwable, into one string and passes it to
 * each registered LogFilter whose isLoggable accepts the priority and tag. debug renders null and
 * arrays as text. logFormatted then takes the thread's pending tag and applies format arguments.
 * log appends any stack trace and fans the message out. Both log and logFormatted lock this
 * instance, so two messages are never dispatched at the same time.
 */
package app.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Formats messages and passes them to every registered {@link LogFilter} that accepts them.
 */
class LogForest implements LogTree {

  /**
   * Tag for the next message on this thread only; logFormatted reads and clears it, so it never
   * carries over to a later call.
   */
  private final ThreadLocal<String> currentTag = new ThreadLocal<>();
  /**
   * Kept in registration order, and duplicates are kept, so a filter added twice writes each
   * message twice.
   */
  private final List<LogFilter> sinks = new ArrayList<>();

  public void debug(@Nullable Object object) {
    String message;
    if (object == null) {
      message = "null";
    } else {
      if (!object.getClass().isArray()) {
        message = object.toString();
      } else {
        if (object instanceof boolean[]) {
          message = Arrays.toString((boolean[]) object);
        } else if (object instanceof byte[]) {
          message = Arrays.toString((byte[]) object);
        } else if (object instanceof char[]) {
          message = Arrays.toString((char[]) object);
        } else if (object instanceof short[]) {
          message = Arrays.toString((short[]) object);
        } else if (object instanceof int[]) {
          message = Arrays.toString((int[]) object);
        } else if (object instanceof long[]) {
          message = Arrays.toString((long[]) object);
        } else if (object instanceof float[]) {
          message = Arrays.toString((float[]) object);
        } else if (object instanceof double[]) {
          message = Arrays.toString((double[]) object);
        } else if (object instanceof Object[]) {
          message = Arrays.deepToString((Object[]) object);
        } else {
          message = "Couldn't find a correct type for the object";
        }
      }
    }
    // No format arguments are passed, so logFormatted gets an empty array and skips String.format;
    // a '%' in the text is printed as is.
    logFormatted(Log.DEBUG, null, message);
  }

  public void log(int priority, @Nullable String tag, @Nullable String message,
      @Nullable Throwable t) {

    synchronized (this) {
      // An empty message "" still counts as present, so it becomes " : " followed by the trace.
      if (t != null && message != null) {
        message += " : " + StackTraces.stackTraceOf(t);
      }
      if (t != null && message == null) {
        message = StackTraces.stackTraceOf(t);
      }
      // Also reached when only a throwable was given and StackTraces returned "" for it, so sinks
      // never get a null or empty string.
      if (message == null || message.length() == 0) {
        message = "Empty/NULL log message";
      }

      for (LogFilter sink : sinks) {
        if (sink.isLoggable(priority, tag)) {
          sink.write(priority, tag, message);
        }
      }
    }
  }

  public void addSink(@NonNull LogFilter filter) {
    if (filter == null) {
      throw new NullPointerException();
    }
    sinks.add(filter);
  }

  private synchronized void logFormatted(int priority,
                                         @Nullable Throwable t,
                                         @NonNull String message,
                                         @Nullable Object... args) {
    if (message == null) {
      throw new NullPointerException();
    }
    String tag = currentTag.get();
    if (tag != null) {
      currentTag.remove();
    }
    if (args != null && args.length != 0) {
      message = String.format(message, args);
    }
    log(priority, tag, message, t);
  }
}
