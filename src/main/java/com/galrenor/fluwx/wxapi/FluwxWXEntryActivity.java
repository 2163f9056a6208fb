/*
 * Relays callbacks from the WeChat open SDK. On creation it registers the app ID from the manifest
 * meta-data key weChatAppId if the shared WxApiHolder is not yet registered, then hands the
 * launching intent to the SDK API, which calls back onReq or onResp on this activity. Intents
 * delivered to an existing instance go to the same API. If an exception occurs while handling an
 * intent, it starts the package's FlutterActivity action and finishes.
 */
package com.galrenor.fluwx.wxapi;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.galrenor.fluwx.handler.RequestHandler;
import com.galrenor.fluwx.handler.ResponseHandler;
import com.galrenor.fluwx.handler.WxApiHolder;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import kotlin.jvm.internal.Intrinsics;

public class FluwxWXEntryActivity extends Activity implements IWXAPIEventHandler {
  public FluwxWXEntryActivity() {
  }

  /**
   * Builds an intent action from the package name, e.g. com.example.app gives
   * com.example.app.FlutterActivity.
   */
  public final String getFlutterActivityName() {
    return this.getPackageName() + ".FlutterActivity";
  }

  /**
   * Bit 2 of mask nulls extra and bit 4 nulls extraKey; callers pass 6, so both are null and no
   * extra is attached. A non-null handler throws.
   */
  public static void startSpecifiedActivity$default(FluwxWXEntryActivity activity, String activityName, Bundle extra, String extraKey, int mask, Object handler) {
    if (handler != null) {
      throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: startSpecifiedActivity");
    } else {
      if ((mask & 2) != 0) {
        extra = null;
      }

      if ((mask & 4) != 0) {
        extraKey = null;
      }

      activity.startSpecifiedActivity(activityName, extra, extraKey);
    }
  }

  /**
   * The activity is started and this one finished only when the intent resolves; otherwise nothing
   * happens here.
   */
  public final void startSpecifiedActivity(String activityName, Bundle extra, String extraKey) {
    Intent intent = new Intent(activityName);
    // The bundle is attached only under a non-null key.
    if (extraKey != null) {
      intent.putExtra(extraKey, extra);
    }

    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    PackageManager packageManager = this.getPackageManager();
    if (packageManager != null) {
      Intrinsics.checkNotNullExpressionValue(packageManager, "packageManager");
      ComponentName resolveActivity = intent.resolveActivity(this.getPackageManager());
      if (resolveActivity != null) {
        Intrinsics.checkNotNullExpressionValue(resolveActivity, "resolveActivity(packageManager)");
        this.startActivity(intent);
        this.finish();
      }
    }

  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    try {
      WxApiHolder holder = WxApiHolder.INSTANCE;
      // The registered flag is set only after an app ID was read, so a missing entry is retried on
      // the next creation.
      if (!holder.isRegistered()) {
        ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
        Intrinsics.checkNotNullExpressionValue(applicationInfo, "packageManager.getApplic…ageManager.GET_META_DATA)");
        // If the manifest has no meta-data at all, metaData is null and the resulting exception
        // takes the fallback path below.
        String weChatAppId = applicationInfo.metaData.getString("weChatAppId");
        if (weChatAppId != null) {
          WxApiHolder.register$default(holder, weChatAppId, this, false, 4, null);
          holder.markRegistered(true);
        } else {
          Log.d("fluwx", "can't load meta-data weChatAppId");
        }
      }

      // While no API has been registered, the intent is left unhandled.
      IWXAPI api = holder.getApi();
      if (api != null) {
        api.handleIntent(this.getIntent(), this);
      }
    } catch (Exception e) {
      e.printStackTrace();
      startSpecifiedActivity$default(this, this.getFlutterActivityName(), null, null, 6, null);
      this.finish();
    }

  }

  @Override
  public void onNewIntent(@NonNull Intent intent) {
    Intrinsics.checkNotNullParameter(intent, "intent");
    super.onNewIntent(intent);
    // Replacing the stored intent makes later getIntent calls return this newest one.
    this.setIntent(intent);

    try {
      IWXAPI api = WxApiHolder.INSTANCE.getApi();
      if (api != null) {
        api.handleIntent(intent, this);
      }
    } catch (Exception e) {
      e.printStackTrace();
      startSpecifiedActivity$default(this, this.getFlutterActivityName(), null, null, 6, null);
      this.finish();
    }

  }

  @Override
  public void onReq(@NonNull BaseReq baseReq) {
    Intrinsics.checkNotNullParameter(baseReq, "baseReq");
    RequestHandler.INSTANCE.handleRequest(baseReq, this);
  }

  @Override
  public void onResp(@NonNull BaseResp resp) {
    Intrinsics.checkNotNullParameter(resp, "resp");
    ResponseHandler.INSTANCE.handleResponse(resp);
    // The activity closes after each response; requests do not close it here.
    this.finish();
  }
}
