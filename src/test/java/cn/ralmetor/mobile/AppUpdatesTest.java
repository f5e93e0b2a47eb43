/*
 * Drives the update flow end to end through the bridge object the activity registers with its
 * WebView, while a local HTTPS server serves the APK bytes at the platform origin. Each test
 * starts a download, waits for the update worker, drains the main looper to collect the callbacks
 * the page received, and then checks the intents the activity started and the files left in the
 * cache. Setup gives the installed package and the archive one signer and the archive version code
 * 2, and allows package installs, so each test changes only what it means to break.
 */
package cn.ralmetor.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * The update jobs through the page's "RalmeTor" bridge, against the platform stand-in of stubs/.
 * Robolectric reads no APK signer, so the tests hand in the archive's PackageInfo, the installed
 * signer and the install permission.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest
{
  /**
   * The bytes are never parsed, because archive() registers package info per path; tests only
   * compare them byte for byte and through their SHA-256.
   */
  private static final byte[] APK = new byte[150_000];
  private final Application application = RuntimeEnvironment.getApplication();
  private final ShadowPackageManager packages = shadowOf(application.getPackageManager());
  private ActivityController<MainActivity> controller;
  private ShadowWebView web;
  private MainActivity bridge;
  private PlatformServer platform;
  private String hash;

  @Before
  public void start() throws Exception
  {
    // %064x pads to 64 lowercase hex digits even when the digest starts with zero bytes, so the
    // hash keeps a fixed shape that the refusal test can break by changing one character.
    hash = String.format("%064x",
        new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
    // Matches the archive's signer, so verification passes; failedVerificationLeavesNoReadyFile
    // later swaps only the archive's signer to force a mismatch.
    packages.getInternalMutablePackageInfo(application.getPackageName()).signingInfo = signer("0a");
    archive("0a");
    packages.setCanRequestPackageInstalls(true);
    // setup() runs the activity through create, start and resume, so updates begin in the
    // foreground.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // MainActivity passes the WebView to setContentView, so it is the only child of the content
    // frame.
    web = shadowOf((WebView)((ViewGroup)controller.get().findViewById(android.R.id.content))
        .getChildAt(0));
    bridge = (MainActivity)web.getJavascriptInterface("RalmeTor");
    // Binds the host and port of the activity's origin; stop() closes it so the next test can bind
    // the same port.
    platform = new PlatformServer(controller.get().platformOrigin(), APK);
  }

  @After
  public void stop()
  {
    platform.close();
  }

  private static SigningInfo signer(String certificate)
  {
    // The signatures are set through the Robolectric shadow of the new instance.
    SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo)Shadow.extract(info)).setSignatures(
        new Signature[] {new Signature(certificate)});
    return info;
  }

  private void archive(String certificate)
  {
    PackageInfo archive = new PackageInfo();
    archive.packageName = application.getPackageName();
    archive.setLongVersionCode(2);
    archive.signingInfo = signer(certificate);
    // The same info is registered for the partial download path and for the ready path, so either
    // file reads as version 2 with the given signer.
    packages.setPackageArchiveInfo(
        new File(application.getCacheDir(), "RalmeTor-part.apk").getPath(), archive);
    packages.setPackageArchiveInfo(UpdateProvider.ready(application).getPath(), archive);
  }

  /** Waits for the update worker, then runs the main looper a task at a time and collects what
   *  reached the page. */
  private List<String> reports() throws Exception
  {
    // Joining the named worker means everything it posted to the main looper is queued before
    // draining; a worker that has already ended is not in the list and is skipped.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("RalmeTor update"))
        thread.join();
    List<String> reports = new ArrayList<>();
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    // Running one task at a time and recording after each keeps states that a later script would
    // overwrite; a task that runs no script just repeats the previous entry, which contains checks
    // ignore.
    while (!looper.isIdle())
    {
      looper.runOneTask();
      reports.add(web.getLastEvaluatedJavascript());
    }
    return reports;
  }

  private static String report(String state, int percent)
  {
    // Mirrors reportUpdate's quoting: report("progress", 100) gives
    // onRalmeTorUpdate("progress",100).
    return "onRalmeTorUpdate(\"" + state + "\"," + percent + ")";
  }

  private Intent started()
  {
    // Each call consumes one started intent and returns null once none remain, so a call can also
    // just skip the settings intent.
    return shadowOf(controller.get()).getNextStartedActivity();
  }

  @Test
  public void downloadVerifiesAndHandsApkToInstallerThroughProvider() throws Exception
  {
    assertTrue(bridge.download(hash, 2, APK.length));
    assertTrue(reports().containsAll(List.of(report("progress", 100), report("verifying", 100),
        report("installer", 100))));
    Intent installer = started();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals(UpdateProvider.APK, installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // Masked because the intent may carry other flags as well.
    assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION,
        installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // The URI is expected both as data and as the first clip item.
    assertEquals(UpdateProvider.APK, installer.getClipData().getItemAt(0).getUri());
    // Reading through the provider must return the downloaded bytes, while any other URI under the
    // same authority must fail.
    try (InputStream input = application.getContentResolver().openInputStream(UpdateProvider.APK))
    {
      assertArrayEquals(APK, input.readAllBytes());
    }
    assertThrows(FileNotFoundException.class, () -> application.getContentResolver()
        .openInputStream(Uri.withAppendedPath(UpdateProvider.APK, "other")));
  }

  @Test
  public void installAsksForPermissionAndRepeatsFromCache() throws Exception
  {
    // Without install permission the flow is expected to stop at "permission" and open the
    // unknown-sources settings page for this package.
    packages.setCanRequestPackageInstalls(false);
    assertTrue(bridge.download(hash, 2, APK.length));
    assertTrue(reports().contains(report("permission", 100)));
    Intent settings = started();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:cn.ralmetor.mobile"), settings.getData());
    controller.pause().resume();
    // Coming back from settings with the permission still off is expected to report "denied" at 0.
    assertEquals(report("denied", 0), web.getLastEvaluatedJavascript());
    // With the server closed, the second attempt can only reach the installer from the file
    // already in the cache.
    platform.close();
    assertTrue(bridge.download(hash, 2, APK.length));
    assertTrue(reports().contains(report("permission", 100)));
    started();
    packages.setCanRequestPackageInstalls(true);
    controller.pause().resume();
    assertTrue(reports().contains(report("installer", 100)));
    assertEquals(UpdateProvider.APK, started().getData());
  }

  @Test
  public void pausedActivityInstallsOnResume() throws Exception
  {
    // While paused the worker still finishes, but no installer may start until resume.
    controller.pause();
    assertTrue(bridge.download(hash, 2, APK.length));
    reports();
    assertNull(started());
    controller.resume();
    assertEquals(UpdateProvider.APK, started().getData());
  }

  @Test
  public void downloadRefusesBadRequestsAndASecondRun() throws Exception
  {
    // Each refusal returns false at once: a hash starting with an uppercase digit, version code 1
    // which is not above the installed one, and a size one byte over 96 MiB; then a second request
    // is refused while the first runs.
    assertFalse(bridge.download("A" + hash.substring(1), 2, APK.length));
    assertFalse(bridge.download(hash, 1, APK.length));
    assertFalse(bridge.download(hash, 2, 96L * 1024 * 1024 + 1));
    assertTrue(bridge.download(hash, 2, APK.length));
    assertFalse(bridge.download(hash, 2, APK.length));
    // Waits for the accepted download so its worker does not outlive this test.
    reports();
  }

  @Test
  public void failedVerificationLeavesNoReadyFile() throws Exception
  {
    // A well-formed but wrong hash must end in "failed" and leave no ready file.
    assertTrue(bridge.download("0".repeat(64), 2, APK.length));
    assertTrue(reports().contains(report("failed", 0)));
    assertFalse(UpdateProvider.ready(application).exists());
    // Now the hash matches but the signer differs from the installed one, which must fail the same
    // way.
    archive("0b");
    assertTrue(bridge.download(hash, 2, APK.length));
    assertTrue(reports().contains(report("failed", 0)));
    assertFalse(UpdateProvider.ready(application).exists());
  }
}
