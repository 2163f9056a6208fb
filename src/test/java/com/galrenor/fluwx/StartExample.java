/*
 * Starts MainActivity from the app's launcher intent under Robolectric and prints the text view
 * and the loaded page, as a walk-through rather than a check.
 */
package com.galrenor.fluwx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The README's start: the host's part, launching the main screen as a launcher does; not a test. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
  @Test
  public void start() {
    // Resolves the launcher activity the way a home screen would; this intent carries no WeChat
    // bundle.
    Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    MainActivity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    // With no bundle under RequestHandler.EXTRA_KEY, show returns at once and the text prints
    // empty.
    System.out.println("text: \"" + ((TextView) layout.getChildAt(0)).getText() + "\"");
    System.out.println("page: " + shadowOf((WebView) layout.getChildAt(1)).getLastLoadData().data);
  }
}
