/*
 * What an activity hands on to the parts that act for it.
 */
package io.flutter.plugins.webviewflutter;

import android.content.Intent;

import androidx.annotation.Nullable;

public interface ActivityRegistry {
  /** Gets an activity's results; returns true when the result was its own. */
  interface ResultListener {
    boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data);
  }
}
