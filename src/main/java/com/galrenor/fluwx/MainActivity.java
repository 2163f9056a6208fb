/*
 * The app's main screen: a text view with what WeChat sent (a request that opened this screen, or a
 * response relayed while it runs) above a WebView whose page holds a file input.
 */
package com.galrenor.fluwx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrenor.fluwx.handler.RequestHandler;
import com.galrenor.fluwx.handler.ResponseHandler;

import io.flutter.plugins.webviewflutter.FileChooserWebChromeClient;

import java.util.TreeSet;

public class MainActivity extends Activity {
  static final String PAGE = "<html><body><input type=\"file\" accept=\"image/*,.pdf\" multiple></body></html>";

  private TextView weChatText;
  private FileChooserWebChromeClient chromeClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    weChatText = new TextView(this);
    WebView webView = new WebView(this);
    chromeClient = new FileChooserWebChromeClient(this);
    webView.setWebChromeClient(chromeClient);
    webView.loadData(PAGE, "text/html", null);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.addView(weChatText);
    layout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(layout);
    ResponseHandler.INSTANCE.setReceiver(this::show);
    show(getIntent().getBundleExtra(RequestHandler.EXTRA_KEY));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    show(intent.getBundleExtra(RequestHandler.EXTRA_KEY));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    chromeClient.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    ResponseHandler.INSTANCE.setReceiver(null);
    chromeClient.detachActivity();
    super.onDestroy();
  }

  /** Shows each entry of what WeChat sent as key=value, one a line, sorted by key. */
  private void show(Bundle bundle) {
    if (bundle == null) return;
    StringBuilder text = new StringBuilder();
    for (String key : new TreeSet<>(bundle.keySet())) {
      text.append(key).append('=').append(bundle.get(key)).append('\n');
    }
    weChatText.setText(text);
  }
}
