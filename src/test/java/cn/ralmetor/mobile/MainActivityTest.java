/*
 * Checks that the activity loads its platform origin and answers the installed version through the
 * bridge, and that at start a ready APK left in the cache is kept only when its archive version is
 * above the installed one.
 */
package cn.ralmetor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
  @Test
  public void startShowsPlatformAndAnswersInstalledVersion()
  {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = shadowOf((WebView)((ViewGroup)activity.findViewById(android.R.id.content))
        .getChildAt(0));
    assertEquals(activity.getString(R.string.platform_origin), web.getLastLoadedUrl());
    MainActivity bridge = (MainActivity)web.getJavascriptInterface("RalmeTor");
    assertEquals(1, bridge.versionCode());
    assertEquals("1.0", bridge.versionName());
  }

  @Test
  public void startKeepsOnlyReadyApkNewerThanInstalled() throws Exception
  {
    File ready = UpdateProvider.ready(RuntimeEnvironment.getApplication());
    // One byte is enough because the archive info for this path is registered directly rather than
    // read from the file.
    Files.write(ready.toPath(), new byte[] {1});
    PackageInfo archive = new PackageInfo();
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setPackageArchiveInfo(ready.getPath(), archive);
    // The registered object is changed after registering and again below, so each activity start
    // sees the version code set just before it.
    archive.setLongVersionCode(2);
    Robolectric.buildActivity(MainActivity.class).setup();
    assertTrue(ready.isFile());
    archive.setLongVersionCode(1);
    Robolectric.buildActivity(MainActivity.class).setup();
    // Version 1 is not newer than the installed 1, so the start must delete the file.
    assertFalse(ready.exists());
  }
}
