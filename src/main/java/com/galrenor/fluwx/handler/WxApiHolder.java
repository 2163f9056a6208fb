/*
 * Holds the WeChat API of the app. register creates it with the SDK's WXAPIFactory and registers the
 * app ID; the registered flag is kept apart, set by the caller once an app ID was found.
 */
package com.galrenor.fluwx.handler;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WxApiHolder {
  public static final WxApiHolder INSTANCE = new WxApiHolder();

  private IWXAPI api;
  private boolean registered;

  private WxApiHolder() {
  }

  public IWXAPI getApi() {
    return this.api;
  }

  public boolean isRegistered() {
    return this.registered;
  }

  public void markRegistered(boolean registered) {
    this.registered = registered;
  }

  public void register(String appId, Context context, boolean checkSignature) {
    IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, checkSignature);
    api.registerApp(appId);
    this.api = api;
  }

  /**
   * Bit 4 of mask gives checkSignature its default, true as in the SDK. A non-null handler throws.
   */
  public static void register$default(WxApiHolder holder, String appId, Context context, boolean checkSignature, int mask, Object handler) {
    if (handler != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: register");
    }
    if ((mask & 4) != 0) {
      checkSignature = true;
    }
    holder.register(appId, context, checkSignature);
  }
}
