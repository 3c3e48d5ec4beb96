package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

final class StackTraces {

  static String stackTraceOf(Throwable t) {
    if (t == null) {
      return "";
    }

    // No stack trace when an unknown host is among the causes.
    for (Throwable t2 = t; t2 != null; t2 = t2.getCause()) {
      // If any throwable in the cause chain is an UnknownHostException, no trace is produced at
      // all, not even for the outer exception.
      if (t2 instanceof UnknownHostException) {
        return "";
      }
    }

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    // Flush before reading the buffer, so all printed text, causes included, is in the result.
    pw.flush();
    return sw.toString();
  }
}
