/*
 * The app's start. It shows the platform in a WebView and lets the page drive AppUpdates through
 * the "RalmeTor" bridge: the page reads the installed version, asks for a download, and receives
 * every update state with its percent. Pause and resume are forwarded so that installation only
 * starts in the foreground.
 */
package cn.ralmetor.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public final class MainActivity extends Activity
{
  private AppUpdates updates;
  private WebView web;

  @Override
  protected void onCreate(Bundle state)
  {
    super.onCreate(state);
    updates = new AppUpdates(this);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Only the methods marked @JavascriptInterface are reachable from the page.
    web.addJavascriptInterface(this, "RalmeTor");
    setContentView(web);
    web.loadUrl(platformOrigin());
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    updates.pause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    updates.resume();
  }

  String platformOrigin()
  {
    return getString(R.string.platform_origin);
  }

  void reportUpdate(String state, int percent)
  {
    web.evaluateJavascript("onRalmeTorUpdate(" + JSONObject.quote(state) + "," + percent + ")",
        null);
  }

  @JavascriptInterface
  public int versionCode()
  {
    return updates.code();
  }

  @JavascriptInterface
  public String versionName()
  {
    return updates.name();
  }

  @JavascriptInterface
  public boolean download(String hash, int code, long size)
  {
    return updates.download(hash, code, size);
  }
}
