/*
 * Downloads, checks and hands an application update APK to the system installer. download starts
 * one background thread, guarded by the working flag, that reuses a cached APK or fetches one over
 * HTTPS into a temporary file. It verifies size, SHA-256, package name, version and signer, then
 * renames the file to the UpdateProvider location. Installation runs on the UI thread and only
 * while the activity is in the foreground, which pause and resume track. If install permission is
 * missing, the user is sent to settings, and resume calls download again with the remembered
 * values.
 */
package cn.ralmetor.mobile;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

final class AppUpdates
{
  private final MainActivity activity;
  /**
   * Set when download accepts a request and cleared when the installer starts, on failure, or by
   * resume after the permission screen, so only one worker thread runs at a time.
   */
  private final AtomicBoolean working = new AtomicBoolean();
  private volatile boolean foreground;
  private volatile boolean pending;
  private volatile boolean waitingForPermission;
  /**
   * Expected values of the last verified download, kept so resume can repeat the download call
   * after the permission screen.
   */
  private int readyCode;
  private String readyHash;
  private long readySize;

  AppUpdates(MainActivity activity)
  {
    this.activity = activity;
    // A leftover ready APK that cannot be parsed or is not newer than the installed version is
    // deleted, and errors here are ignored.
    File ready = UpdateProvider.ready(activity);
    if (!ready.isFile())
      return;
    try
    {
      PackageInfo package_info = activity.getPackageManager()
          .getPackageArchiveInfo(ready.getAbsolutePath(), 0);
      if (package_info == null || version(package_info) <= version(installed()))
        ready.delete();
    }
    catch (Exception error)
    {
      // Stale update cache must not prevent application startup.
    }
  }

  private static long version(PackageInfo package_info)
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? package_info.getLongVersionCode() : package_info.versionCode;
  }
  private static Signature[] signatures(PackageInfo package_info)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
      return package_info.signatures;
    // signingInfo is only filled when the package was read with GET_SIGNING_CERTIFICATES, which
    // flags supplies on P and later.
    return package_info.signingInfo == null ? null
        : package_info.signingInfo.getApkContentsSigners();
  }
  private PackageInfo installed() throws Exception
  {
    return activity.getPackageManager()
        .getPackageInfo(activity.getPackageName(), flags());
  }

  private static int flags()
  {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES
        : PackageManager.GET_SIGNATURES;
  }

  int code()
  {
    // Returns 0 if the lookup fails, so any positive expected code then passes download's version
    // check.
    try { return (int)version(installed()); }
    catch (Exception error) { return 0; }
  }

  String name()
  {
    try
    {
      return installed().versionName;
    }
    catch (Exception error)
    {
      return "";
    }
  }

  private void verify(File file, int expected_code, long expected_size,
                      String expected_hash) throws Exception
  {
    // The size is checked before the file is hashed, so a wrong-length file costs no hashing.
    if (file.length() != expected_size || expected_code <= 0)
      throw new IOException();
    byte[] buffer = new byte[65536];
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file))
    {
      int count;
      while ((count = input.read(buffer)) != -1)
        digest.update(buffer, 0, count);
    }
    // download has already required 64 lowercase hex characters, so each of the 32 two-character
    // pairs parses; for example "ff" becomes 255, stored as byte -1.
    byte[] expected = new byte[32];
    for (int index = 0; index < expected.length; index += 1)
    {
      expected[index] = (byte)Integer.parseInt(expected_hash.substring(
          index * 2, index * 2 + 2), 16);
    }
    if (!MessageDigest.isEqual(digest.digest(), expected))
      throw new SecurityException();
    PackageInfo installed = installed();
    PackageInfo archive = activity.getPackageManager()
        .getPackageArchiveInfo(file.getAbsolutePath(), flags());
    // The archive must be this package, exactly the announced version, and strictly newer than the
    // installed one.
    if (archive == null || !activity.getPackageName().equals(archive.packageName)
        || version(archive) != expected_code || version(archive) <= version(installed))
      throw new SecurityException();
    Signature[] installed_certs = signatures(installed);
    Signature[] archive_certs = signatures(archive);
    // Both sides must have exactly one signer and the two signers must be equal, so multi-signer
    // packages are rejected.
    if (installed_certs == null || archive_certs == null
        || installed_certs.length != 1 || archive_certs.length != 1
        || !installed_certs[0].equals(archive_certs[0]))
      throw new SecurityException();
  }

  private void emit(String state, int percent)
  {
    activity.runOnUiThread(() -> activity.reportUpdate(state, percent));
  }

  boolean download(String expected_hash, int expected_code, long expected_size)
  {
    // The size limit is 96 MiB (100,663,296 bytes). compareAndSet comes last, so working is only
    // claimed once every other check has passed.
    if (expected_hash == null || !expected_hash.matches("[a-f0-9]{64}")
        || expected_code <= code() || expected_size < 1
        || expected_size > 96L * 1024 * 1024
        || !working.compareAndSet(false, true))
      return false;
    new Thread(() -> {
      File temporary = new File(activity.getCacheDir(), "RalmeTor-part.apk");
      File target = UpdateProvider.ready(activity);
      try
      {
        // A cached file that fails verification for this request is deleted, and if the delete
        // fails the whole attempt fails.
        if (target.isFile())
        {
          try { verify(target, expected_code, expected_size, expected_hash); }
          catch (Exception cached_error)
          {
            if (!target.delete())
              throw new IOException();
          }
        }
        // A previously downloaded APK that passed verification is reused.
        if (!target.isFile())
        {
        String origin = activity.platformOrigin();
        URL url = new URL(origin + "/download/RalmeTor.apk");
        // The origin comes from the activity, and the built URL must still be HTTPS with no user
        // info and exactly this path.
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
            || !"/download/RalmeTor.apk".equals(url.getPath()))
          throw new SecurityException();
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(35000);
        // Redirects are not followed, so a redirect response is not 200 and the download fails.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        // Identity encoding keeps the received byte count equal to the file size that the length
        // checks compare against.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try
        {
          // An unknown length (-1) is allowed, and the running byte count in the loop then
          // enforces the size.
          if (connection.getResponseCode() != HttpURLConnection.HTTP_OK ||
              connection.getContentLengthLong() >= 0 &&
              connection.getContentLengthLong() != expected_size)
            throw new IOException();
          long written = 0;
          int last_percent = -1;
          try (InputStream input = connection.getInputStream();
               FileOutputStream output = new FileOutputStream(temporary))
          {
            byte[] buffer = new byte[65536];
            int count;
            while ((count = input.read(buffer)) != -1)
            {
              if (activity.isDestroyed() || activity.isFinishing() ||
                  (written += count) > expected_size)
                throw new IOException();
              output.write(buffer, 0, count);
              // For example, 5,000,000 of 20,000,000 bytes gives 25. Progress is emitted only when
              // the percentage changes.
              int percent = (int)(written * 100 / expected_size);
              if (percent != last_percent)
                emit("progress", last_percent = percent);
            }
            // The data is flushed to disk before it is hashed and renamed.
            output.getFD().sync();
          }
        }
        finally { connection.disconnect(); }
        emit("verifying", 100);
        verify(temporary, expected_code, expected_size, expected_hash);
        // The rename happens only after verification, so this path receives only a file that
        // passed it.
        if (!temporary.renameTo(target))
          throw new IOException();
        }
        // These fields are written on the worker thread before the post, and the UI thread reads
        // them after it.
        readyCode = expected_code;
        readyHash = expected_hash;
        readySize = expected_size;
        // working stays true on success, and install clears it.
        activity.runOnUiThread(() -> { pending = true; install(); });
      }
      catch (Exception error)
      {
        emit("failed", 0);
        working.set(false);
      }
      finally
      {
        // This always removes the partial file; after a successful rename it no longer exists.
        temporary.delete();
      }
    }, "RalmeTor update").start();
    return true;
  }

  void pause()
  {
    foreground = false;
  }

  void resume()
  {
    foreground = true;
    if (waitingForPermission)
    {
      // install set this flag before opening settings. Clearing working lets the next download
      // call claim it again.
      waitingForPermission = false;
      working.set(false);
      if (!activity.getPackageManager().canRequestPackageInstalls())
      {
        emit("denied", 0);
        return;
      }
      // The repeated download finds the verified target and skips the network.
      if (!download(readyHash, readyCode, readySize))
        emit("failed", 0);
    }
    else if (pending)
    {
      install();
    }
  }

  private void install()
  {
    // While in the background, pending stays true so that resume retries.
    if (!foreground || activity.isFinishing() || activity.isDestroyed())
      return;
    pending = false;
    try
    {
      if (!activity.getPackageManager().canRequestPackageInstalls())
      {
        emit("permission", 100);
        waitingForPermission = true;
        activity.startActivity(new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName())));
        return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(UpdateProvider.APK,
              "application/vnd.android.package-archive");
      // The ClipData carries the same URI, so the read grant reaches the installer.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setClipData(ClipData.newRawUri(
          "\u5c0f\u767d\u4e91\u7535\u8111", UpdateProvider.APK));
      activity.startActivity(intent);
      emit("installer", 100);
      // The flag is cleared once the installer has started; the outcome of the installation is not
      // observed here.
      working.set(false);
    }
    catch (Exception error)
    {
      working.set(false);
      waitingForPermission = false;
      emit("failed", 0);
    }
  }
}
