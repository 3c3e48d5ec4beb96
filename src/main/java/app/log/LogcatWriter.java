package app.log;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Writes log messages to logcat.
 * <p>
 * Messages without a tag are written under the tag "NO_TAG".
 */
public class LogcatWriter {

  public LogcatWriter() {
  }

  public void print(int priority, @Nullable String tag, @NonNull String message) {
    // A null message fails here, before anything reaches logcat.
    if (message == null) {
      throw new NullPointerException();
    }
    // A null tag is replaced, so logcat always receives a tag.
    Log.println(priority, tag == null ? "NO_TAG" : tag, message);
  }
}
