/*
 * Hands each response that WeChat sent, as the SDK's bundle of it, to the running main screen.
 */
package com.galrenor.fluwx.handler;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.function.Consumer;

public final class ResponseHandler {
  public static final ResponseHandler INSTANCE = new ResponseHandler();

  private Consumer<Bundle> receiver;

  private ResponseHandler() {
  }

  /** The running main screen sets itself here, and null when it goes. */
  public void setReceiver(Consumer<Bundle> receiver) {
    this.receiver = receiver;
  }

  public void handleResponse(BaseResp resp) {
    Consumer<Bundle> receiver = this.receiver;
    if (receiver != null) {
      Bundle bundle = new Bundle();
      resp.toBundle(bundle);
      receiver.accept(bundle);
    }
  }
}
