/*
 * Robolectric tests of the main screen's file input. Each test starts MainActivity and makes the
 * WebView's chrome client ask to pick, as the page would. It then plays the picker by feeding a
 * result back through the shadow activity. Every answer the page gets lands in answers, so
 * assertions read what reached the page, in order, including null answers for refused or abandoned
 * picks.
 */
package com.galrenor.fluwx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Process;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import io.flutter.plugins.webviewflutter.FileChooserWebChromeClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** No system picker is here: each test answers the picker's intent as the picker would. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Both URIs share one content authority, which addProvider reuses for its provider; they differ
   * only in path.
   */
  private static final Uri FIRST = Uri.parse("content://com.example.files/doc/1");
  private static final Uri SECOND = Uri.parse("content://com.example.files/doc/2");

  /**
   * Filled by the ValueCallback passed in choose, and shared by every pick within one test, across
   * all screens that start creates.
   */
  private final List<Uri[]> answers = new ArrayList<>();
  /**
   * Set by start; a later start replaces it, so the helpers always act on the latest screen.
   */
  private ActivityController<? extends MainActivity> controller;
  private WebView webView;

  /** A screen whose URIs carry no read grant. */
  public static class NoGrantActivity extends MainActivity {
    /**
     * Denies every URI permission check, so a URI that MainActivity would accept is expected to
     * come back null here.
     */
    @Override
    public int checkUriPermission(Uri uri, int pid, int uid, int modeFlags) {
      return PackageManager.PERMISSION_DENIED;
    }
  }

  /**
   * Holds a fixed mode and accept types. createIntent gives a plain GET_CONTENT intent, so the
   * openable category, types and multiple flag that the tests check do not come from here.
   */
  private static final class Params extends FileChooserParams {
    private final int mode;
    private final String[] acceptTypes;

    Params(int mode, String... acceptTypes) {
      this.mode = mode;
      this.acceptTypes = acceptTypes;
    }

    @Override public int getMode() { return mode; }
    @Override public String[] getAcceptTypes() { return acceptTypes; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
  }

  /**
   * setup runs the screen through create, start and resume, so onCreate has set the chrome client
   * and loaded the page; the WebView is the layout's second child, after the text view.
   */
  private MainActivity start(Class<? extends MainActivity> screenClass) {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    controller = Robolectric.buildActivity(screenClass, launcher).setup();
    ViewGroup layout = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    webView = (WebView) layout.getChildAt(1);
    return controller.get();
  }

  /**
   * Reads the client that onCreate set on the WebView, through its Robolectric shadow.
   */
  private WebChromeClient client() {
    return shadowOf(webView).getWebChromeClient();
  }

  /** The page's file input asks to pick; returns the picker intent that the screen started. */
  private IntentForResult choose(int mode, String... acceptTypes) {
    // The client must claim the ask by returning true; getNextStartedActivityForResult then gives
    // null when no picker was started, which one test relies on.
    assertTrue(client().onShowFileChooser(webView, answers::add, new Params(mode, acceptTypes)));
    return shadowOf(controller.get()).getNextStartedActivityForResult();
  }

  /**
   * The result carries uris[0] as data and as the clip's first item, then every URI again. So
   * FIRST, SECOND gives a clip of FIRST, FIRST, SECOND, yet the multiple-mode test expects just
   * FIRST, SECOND.
   */
  private void pick(IntentForResult picker, Uri... uris) {
    Intent result = new Intent().setData(uris[0]);
    ClipData clipData = ClipData.newRawUri(null, uris[0]);
    for (Uri uri : uris) clipData.addItem(new ClipData.Item(uri));
    result.setClipData(clipData);
    shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, result);
  }

  /**
   * Installs a package whose one provider serves FIRST's authority, which SECOND shares; uid
   * decides whether the provider runs as this app or as another.
   */
  private void addProvider(String packageName, int uid) {
    PackageInfo packageInfo = new PackageInfo();
    packageInfo.packageName = packageName;
    packageInfo.applicationInfo = new ApplicationInfo();
    packageInfo.applicationInfo.packageName = packageName;
    packageInfo.applicationInfo.uid = uid;
    ProviderInfo provider = new ProviderInfo();
    provider.authority = FIRST.getAuthority();
    provider.name = packageName + ".Files";
    provider.packageName = packageName;
    provider.applicationInfo = packageInfo.applicationInfo;
    packageInfo.providers = new ProviderInfo[] {provider};
    shadowOf(controller.get().getPackageManager()).installPackage(packageInfo);
  }

  @Test
  public void launcherStartsScreenWithFileInputPage() {
    MainActivity screen = start(MainActivity.class);
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(screen.getPackageName());
    assertEquals(MainActivity.class.getName(), screen.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    assertTrue(shadowOf(webView).getLastLoadData().data.contains("<input type=\"file\""));
    assertTrue(client() instanceof FileChooserWebChromeClient);
  }

  @Test
  public void pickerIntentCarriesNormalisedTypesAndMode() {
    start(MainActivity.class);
    IntentForResult multiple = choose(FileChooserParams.MODE_OPEN_MULTIPLE, "image/*, .PDF");
    // The request code must fall within this range.
    assertTrue(multiple.requestCode >= 0x6000 && multiple.requestCode <= 0x7fff);
    assertEquals("*/*", multiple.intent.getType());
    assertArrayEquals(new String[] {"image/*", "application/pdf"}, multiple.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(multiple.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    assertTrue(multiple.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    // Destroying ends the pending pick, so the next screen starts with none.
    controller.destroy();

    start(MainActivity.class);
    // A single type is expected lower-cased as the intent's own type, with no extra types list and
    // no multiple flag.
    IntentForResult single = choose(FileChooserParams.MODE_OPEN, "Image/PNG");
    assertEquals("image/png", single.intent.getType());
    assertFalse(single.intent.hasExtra(Intent.EXTRA_MIME_TYPES));
    assertFalse(single.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
  }

  @Test
  public void resultReachesPageOnceAndSingleModeKeepsFirst() {
    start(MainActivity.class);
    // In single mode only the first of the two picked URIs reaches the page; in multiple mode both
    // do.
    pick(choose(FileChooserParams.MODE_OPEN), FIRST, SECOND);
    pick(choose(FileChooserParams.MODE_OPEN_MULTIPLE), FIRST, SECOND);
    // A provider from another package, under another uid, still lets SECOND through.
    addProvider("com.example.files", Process.myUid() + 1);
    pick(choose(FileChooserParams.MODE_OPEN), SECOND);

    assertEquals(3, answers.size());
    assertArrayEquals(new Uri[] {FIRST}, answers.get(0));
    assertArrayEquals(new Uri[] {FIRST, SECOND}, answers.get(1));
    assertArrayEquals(new Uri[] {SECOND}, answers.get(2));
  }

  @Test
  public void unacceptableUrisYieldNull() {
    start(MainActivity.class);
    // A file URI mixed with a content URI is expected to answer null for the whole pick.
    pick(choose(FileChooserParams.MODE_OPEN_MULTIPLE), FIRST, Uri.parse("file:///sdcard/doc.pdf"));
    // A content URI with no authority is expected to answer null.
    pick(choose(FileChooserParams.MODE_OPEN), Uri.parse("content:/doc/1"));
    // Once FIRST's provider belongs to this app's own package and uid, FIRST is expected to answer
    // null.
    addProvider(controller.get().getPackageName(), Process.myUid());
    pick(choose(FileChooserParams.MODE_OPEN), FIRST);
    controller.destroy();

    // On a screen that denies URI grants, SECOND is expected to answer null.
    start(NoGrantActivity.class);
    pick(choose(FileChooserParams.MODE_OPEN), SECOND);

    assertEquals(Arrays.asList(null, null, null, null), answers);
  }

  @Test
  public void foreignResultsPassOnAndPendingPickEndsOnceWhenScreenGoes() {
    start(MainActivity.class);
    IntentForResult picker = choose(FileChooserParams.MODE_OPEN);
    FileChooserWebChromeClient client = (FileChooserWebChromeClient) client();

    // A result with another request code is not the client's: it returns false and the pick stays
    // pending.
    assertFalse(client.onActivityResult(picker.requestCode + 1, Activity.RESULT_OK, new Intent().setData(FIRST)));
    // While a pick is pending, a second ask starts no picker, and exactly one null answer reaches
    // the page.
    assertNull(choose(FileChooserParams.MODE_OPEN));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));

    // Destroying the screen answers the still-pending pick with null, once; the late result that
    // follows is refused with false and adds nothing.
    controller.destroy();
    assertFalse(client.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(FIRST)));
    assertEquals(Arrays.asList(null, null), answers);
  }
}
