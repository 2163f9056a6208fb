/*
 * Writes the app's messages to Android's log.
 */
package gi;

import android.util.Log;

public final class Logger {
  private Logger() {
  }

  public static void logMessage(String tag, String message) {
    Log.d(tag, message);
  }
}
