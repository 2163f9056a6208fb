/*
 * Connects a WebView file-chooser request to a system picker and back. show launches one picker at
 * a time from the attached Activity and records a PendingRequest with its request code, owner and
 * callback. onActivityResult matches that code, filters the returned URIs and delivers them
 * through complete. cancel and detachActivity(true) end the request early with null. complete
 * clears the callback before calling it, so each request's callback fires at most once.
 */
package io.flutter.plugins.webviewflutter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

final class FileChooserManager implements ActivityRegistry.ResultListener {
  /**
   * Static, so request codes advance across all instances.
   */
  private static final AtomicInteger NEXT_REQUEST_CODE = new AtomicInteger(0);

  @Nullable private Activity activity;
  /**
   * While non-null, show rejects new requests.
   */
  @Nullable private PendingRequest pendingRequest;

  public FileChooserManager() {}

  public void attachActivity(@Nullable Activity activity) {
    this.activity = activity;
  }

  /**
   * With false the request stays pending; a result arriving while no activity is attached
   * completes it with null.
   */
  public void detachActivity(boolean cancelPendingRequest) {
    this.activity = null;
    if (!cancelPendingRequest) return;

    PendingRequest currentRequest = this.pendingRequest;
    this.pendingRequest = null;
    if (currentRequest != null) complete(currentRequest, null);
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @SuppressWarnings("deprecation")
  public boolean show(
      @NonNull Object owner,
      @NonNull ValueCallback<Uri[]> callback,
      @NonNull WebChromeClient.FileChooserParams params) {
    Activity currentActivity = this.activity;
    int mode = params.getMode();
    // These cases are answered with null but still return true: no activity, a request already
    // pending, or a mode other than open or open-multiple.
    if (currentActivity == null
        || this.pendingRequest != null
        || (mode != WebChromeClient.FileChooserParams.MODE_OPEN
            && mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)) {
      callback.onReceiveValue(null);
      return true;
    }

    // Request codes cycle within 0x6000..0x7fff.
    int requestCode = NEXT_REQUEST_CODE.getAndIncrement() & 0x00001fff | 0x00006000;
    // Example: counter 8193 gives 8193 & 0x1fff = 1, OR 0x6000 = 0x6001.
    PendingRequest pendingRequest =
        new PendingRequest(
            requestCode,
            mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
            owner,
            callback);
    this.pendingRequest = pendingRequest;
    try {
      currentActivity.startActivityForResult(createIntent(params), requestCode);
    } catch (ActivityNotFoundException | SecurityException ignored) {
      this.pendingRequest = null;
      complete(pendingRequest, null);
    }

    return true;
  }

  public void cancel(@NonNull Object owner) {
    PendingRequest currentRequest = this.pendingRequest;
    // The owner is matched by identity, and the request stays in pendingRequest until its result
    // arrives.
    if (currentRequest != null && currentRequest.owner == owner) {
      complete(currentRequest, null);
    }
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    PendingRequest currentRequest = this.pendingRequest;
    // Returning false leaves codes that belong to other requests to other listeners.
    if (currentRequest == null || currentRequest.requestCode != requestCode) return false;

    this.pendingRequest = null;
    // An already cancelled request is still consumed here, so its code is not passed on.
    if (currentRequest.callback == null) return true;

    Activity currentActivity = this.activity;
    // A cancelled picker, a missing result intent or a detached activity all yield null.
    if (resultCode != Activity.RESULT_OK || data == null || currentActivity == null) {
      complete(currentRequest, null);
      return true;
    }

    // The set drops a URI that appears both as data and in the ClipData, and keeps the order.
    Set<Uri> selectedUris = new LinkedHashSet<>();
    if (data.getData() != null) selectedUris.add(data.getData());
    ClipData clipData = data.getClipData();
    if (clipData != null) {
      for (int i = 0; i < clipData.getItemCount(); i += 1) {
        Uri uri = clipData.getItemAt(i).getUri();
        if (uri != null) selectedUris.add(uri);
      }
    }

    Set<Uri> result = new LinkedHashSet<>();
    // One unacceptable URI rejects the whole selection; in single mode only the first accepted URI
    // is kept.
    for (Uri uri : selectedUris) {
      if (!isReadableExternalUri(currentActivity, uri)) {
        complete(currentRequest, null);
        return true;
      }
      result.add(uri);
      if (!currentRequest.allowMultiple) break;
    }
    complete(currentRequest, result.isEmpty() ? null : result.toArray(new Uri[0]));
    return true;
  }

  private static void complete(PendingRequest request, @Nullable Uri[] result) {
    ValueCallback<Uri[]> callback = request.callback;
    request.callback = null;
    request.owner = null;
    if (callback != null) callback.onReceiveValue(result);
  }

  // Accepts only readable content URIs that are served by another app.
  private static boolean isReadableExternalUri(Activity activity, Uri uri) {
    // Schemes other than content, such as file, are refused, as are URIs without an authority.
    if (!"content".equals(uri.getScheme()) || uri.getAuthority() == null) return false;
    // The read grant is checked for this process's own pid and uid.
    if (activity.checkUriPermission(
            uri,
            android.os.Process.myPid(),
            android.os.Process.myUid(),
            Intent.FLAG_GRANT_READ_URI_PERMISSION)
        != PackageManager.PERMISSION_GRANTED) {
      return false;
    }

    ProviderInfo provider =
        activity.getPackageManager().resolveContentProvider(uri.getAuthority(), 0);
    // A URI is accepted when its provider is unknown or runs under another uid; providers in this
    // app's own uid are refused.
    return provider == null
        || provider.applicationInfo == null
        || provider.applicationInfo.uid != android.os.Process.myUid();
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  public Intent createIntent(WebChromeClient.FileChooserParams fileChooserParams) {
    Intent intent = fileChooserParams.createIntent();
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.putExtra(
        Intent.EXTRA_ALLOW_MULTIPLE,
        fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);

    Set<String> mimeTypes = new LinkedHashSet<>();
    String[] acceptTypes = fileChooserParams.getAcceptTypes();
    if (acceptTypes != null) {
      for (String acceptType : acceptTypes) {
        if (acceptType == null) continue;
        for (String part : acceptType.split(",")) {
          String mimeType = toMimeType(part.trim().toLowerCase(Locale.ROOT));
          if (mimeType != null) mimeTypes.add(mimeType);
        }
      }
    }

    // Clears any MIME list set by params.createIntent, so that only the normalized list is used.
    intent.removeExtra(Intent.EXTRA_MIME_TYPES);
    // No usable types, or any wildcard entry, opens the picker to all types.
    if (mimeTypes.isEmpty() || mimeTypes.contains("*/*")) {
      intent.setType("*/*");
    } else if (mimeTypes.size() == 1) {
      intent.setType(mimeTypes.iterator().next());
    } else {
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toArray(new String[0]));
    }
    return intent;
  }

  @Nullable
  private static String toMimeType(String value) {
    if (value.isEmpty()) return null;
    if (value.startsWith(".")) {
      if (value.equals(".pdf")) return "application/pdf";
      if (value.equals(".epub")) return "application/epub+zip";
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(value.substring(1));
      return mimeType != null ? mimeType : "*/*";
    }
    return value.equals("*/*") || value.matches("[a-z0-9!#$&^_.+-]+/(?:[a-z0-9!#$&^_.+-]+|\\*)")
        ? value
        : "*/*";
  }

  /**
   * owner and callback are mutable so that complete can clear them.
   */
  public static final class PendingRequest {
    public final int requestCode;
    public final boolean allowMultiple;
    public @Nullable Object owner;
    public @Nullable ValueCallback<Uri[]> callback;

    public PendingRequest(
        int requestCode,
        boolean allowMultiple,
        Object owner,
        ValueCallback<Uri[]> callback) {
      this.requestCode = requestCode;
      this.allowMultiple = allowMultiple;
      this.owner = owner;
      this.callback = callback;
    }
  }
}
