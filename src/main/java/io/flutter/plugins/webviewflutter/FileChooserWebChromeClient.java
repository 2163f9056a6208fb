/*
 * The WebView's WebChromeClient: a page's file input goes to its FileChooserManager, which picks
 * through the activity that it is attached to and gets that activity's results passed on.
 */
package io.flutter.plugins.webviewflutter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Nullable;

public final class FileChooserWebChromeClient extends WebChromeClient implements ActivityRegistry.ResultListener {
  private final FileChooserManager fileChooserManager = new FileChooserManager();

  public FileChooserWebChromeClient(Activity activity) {
    fileChooserManager.attachActivity(activity);
  }

  @Override
  public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
    return fileChooserManager.show(webView, filePathCallback, fileChooserParams);
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    return fileChooserManager.onActivityResult(requestCode, resultCode, data);
  }

  /** Called when the screen is destroyed: a pending pick is answered with null. */
  public void detachActivity() {
    fileChooserManager.detachActivity(true);
  }
}
