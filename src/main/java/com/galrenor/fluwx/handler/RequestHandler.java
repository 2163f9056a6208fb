/*
 * Opens the app's main screen with the data of a request that WeChat sent.
 */
package com.galrenor.fluwx.handler;

import android.os.Bundle;

import com.galrenor.fluwx.wxapi.FluwxWXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public final class RequestHandler {
  public static final RequestHandler INSTANCE = new RequestHandler();
  /** The key under which the main screen finds the request's bundle. */
  public static final String EXTRA_KEY = "fluwx.request";

  private RequestHandler() {
  }

  public void handleRequest(BaseReq req, FluwxWXEntryActivity activity) {
    Bundle extra = new Bundle();
    req.toBundle(extra);
    activity.startSpecifiedActivity(activity.getFlutterActivityName(), extra, EXTRA_KEY);
  }
}
