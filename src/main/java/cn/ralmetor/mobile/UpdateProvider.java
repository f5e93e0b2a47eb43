/*
 * Hands the verified update APK, which waits in the cache folder beside AppUpdates' partial
 * download, to the system installer at APK. The installer reads it through the read grant that
 * AppUpdates gives; nothing else is served.
 */
package cn.ralmetor.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider
{
  static final Uri APK = Uri.parse("content://cn.ralmetor.mobile.update/RalmeTor.apk");

  static File ready(Context context)
  {
    return new File(context.getCacheDir(), APK.getLastPathSegment());
  }

  @Override
  public boolean onCreate()
  {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
  {
    if (!APK.equals(uri))
      throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(ready(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri)
  {
    return APK.equals(uri) ? "application/vnd.android.package-archive" : null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] arguments,
                      String order)
  {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values)
  {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] arguments)
  {
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] arguments)
  {
    return 0;
  }
}
