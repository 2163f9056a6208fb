/*
 * Robolectric tests of the entry activity that WeChat starts. fromWeChat builds a message with the
 * SDK's token, sends it with MMessageActV2 and captures the started intent, which each test hands
 * to FluwxWXEntryActivity. The tests check that responses reach a running MainActivity, that
 * requests open the main screen, and how a missing app ID is handled. WxApiHolder is a
 * process-wide singleton, so the tests that need registration to run again reset its flag first.
 */
package com.galrenor.fluwx.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrenor.fluwx.MainActivity;
import com.galrenor.fluwx.handler.WxApiHolder;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The WeChat app is not here: each test sends what it would send, through the SDK's own sender. */
@RunWith(RobolectricTestRunner.class)
public class FluwxWXEntryActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();

  private Intent fromWeChat(Bundle bundle) {
    bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    // The appid in this content is the same string that the last test restores as the weChatAppId
    // meta-data.
    args.content = "weixin://sendresp?appid=wx0123456789abcdef";
    args.bundle = bundle;
    // send must succeed; the intent it starts is then read back from the application's shadow
    // instead of being delivered.
    assertTrue(MMessageActV2.send(app, args));
    return shadowOf(app).getNextStartedActivity();
  }

  private Intent authResponse(String code) {
    SendAuth.Resp resp = new SendAuth.Resp();
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.code = code;
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    return fromWeChat(bundle);
  }

  private static String shown(MainActivity screen) {
    ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    return ((TextView) layout.getChildAt(0)).getText().toString();
  }

  @Test
  public void responseReachesRunningMainScreenAndEntryFinishes() {
    // The screen is set up first so that its onCreate has set the ResponseHandler receiver that
    // the response reaches.
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    Intent intent = authResponse("auth-code-1");
    // The SDK addresses the intent to the wxapi.WXEntryActivity class of the target package; the
    // test builds FluwxWXEntryActivity with that same intent.
    assertEquals("com.galrenor.fluwx.wxapi.WXEntryActivity", intent.getComponent().getClassName());

    FluwxWXEntryActivity entry = Robolectric.buildActivity(FluwxWXEntryActivity.class, intent).setup().get();

    assertTrue(WxApiHolder.INSTANCE.isRegistered());
    assertTrue(entry.isFinishing());
    // The keys are those that SendAuth.Resp and BaseResp write with toBundle, shown one per line
    // by show; the assertion message prints the shown text on failure.
    assertTrue(shown(screen), shown(screen).contains("_wxapi_sendauth_resp_token=auth-code-1"));
    assertTrue(shown(screen).contains("_wxapi_baseresp_errcode=0"));
  }

  @Test
  public void requestOpensMainScreenWithItsData() {
    LaunchFromWX.Req req = new LaunchFromWX.Req();
    req.messageExt = "opened-from-wechat";
    Bundle bundle = new Bundle();
    req.toBundle(bundle);

    FluwxWXEntryActivity entry = Robolectric.buildActivity(FluwxWXEntryActivity.class, fromWeChat(bundle)).setup().get();

    // The request is not shown in place. The entry starts another activity by action and finishes,
    // and building MainActivity from that intent shows the request's bundle.
    Intent opened = shadowOf(entry).getNextStartedActivity();
    assertEquals("com.galrenor.fluwx.FlutterActivity", opened.getAction());
    assertTrue(entry.isFinishing());
    MainActivity screen = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
    assertTrue(shown(screen), shown(screen).contains("opened-from-wechat"));
  }

  @Test
  public void newIntentIsHandledBySameApi() {
    MainActivity screen = Robolectric.setupActivity(MainActivity.class);
    ActivityController<FluwxWXEntryActivity> entry =
        Robolectric.buildActivity(FluwxWXEntryActivity.class, authResponse("first")).setup();

    Intent second = authResponse("second");
    // The second response comes to the entry that is already running, which must update its intent
    // and relay the response to the screen as well.
    entry.newIntent(second);

    assertEquals(second, entry.get().getIntent());
    assertTrue(shown(screen), shown(screen).contains("_wxapi_sendauth_resp_token=second"));
  }

  @Test
  public void failureFallsBackToMainScreen() {
    // Resets the shared flag so that this creation registers again; with the app's meta-data gone,
    // the entry falls back to starting the main screen with no extras.
    WxApiHolder.INSTANCE.markRegistered(false);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;

    FluwxWXEntryActivity entry = Robolectric.buildActivity(FluwxWXEntryActivity.class, authResponse("x")).setup().get();

    Intent opened = shadowOf(entry).getNextStartedActivity();
    assertEquals("com.galrenor.fluwx.FlutterActivity", opened.getAction());
    assertNull(opened.getExtras());
    assertTrue(entry.isFinishing());
  }

  @Test
  public void missingAppIdIsLoggedAndRetriedOnNextCreation() {
    WxApiHolder.INSTANCE.markRegistered(false);
    // This is the live meta-data bundle, so removing the key and later restoring it changes what
    // each next creation reads.
    Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    metaData.remove("weChatAppId");

    Robolectric.buildActivity(FluwxWXEntryActivity.class, authResponse("x")).setup();

    assertEquals("can't load meta-data weChatAppId", ShadowLog.getLogsForTag("fluwx").get(0).msg);
    // A failed load leaves the flag false, so the next creation tries again.
    assertFalse(WxApiHolder.INSTANCE.isRegistered());
    metaData.putString("weChatAppId", "wx0123456789abcdef");
    Robolectric.buildActivity(FluwxWXEntryActivity.class, authResponse("x")).setup();
    assertTrue(WxApiHolder.INSTANCE.isRegistered());
  }
}
