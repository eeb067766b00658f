/*
 * Holds an installed app's display name, package name, version, package path and install time,
 * filled from PackageManager data or from explicit values. The icon is loaded lazily by getIcon
 * and cached in the instance, and drawableToPng converts a bitmap-backed drawable to PNG bytes.
 */
package com.meltelio.android.onavoid.profile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.meltelio.android.common.service.ServiceContext;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.onavoid.utils.AppProfileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class LocalAppProfile
{
  public static final String UNVERSIONED = null;
  public static final String NO_ICON = null;
  public static final String NO_PACKAGE_PATH = null;
  
  private Drawable icon;
  
  public String friendlyName;
  public String packageName;
  public String versionName;
  public String packagePath;
  public long installed;

  public LocalAppProfile(final String packageName) 
      throws Exception
  {
    // getPackageInfo throws NameNotFoundException for a package that is not installed, and it
    // propagates out of this constructor.
    final PackageManager packageManager = ServiceContext.get().getPackageManager();
    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
    this.friendlyName = (String)packageManager.getApplicationLabel(packageInfo.applicationInfo);
    this.packageName = packageInfo.packageName;
    this.versionName = packageInfo.versionName;
    this.packagePath = packageInfo.applicationInfo.sourceDir;
    // The first two constructors leave icon null, so the first getIcon call loads it.
    this.installed = getInstallationDate(this.packagePath);
  }

  public LocalAppProfile(final PackageInfo packageInfo, final PackageManager packageManager) 
  {
    this.friendlyName = (String)packageManager.
        getApplicationLabel(packageInfo.applicationInfo);
    this.packageName = packageInfo.packageName;
    this.versionName = packageInfo.versionName;
    this.packagePath = packageInfo.applicationInfo.sourceDir;
    this.installed = getInstallationDate(packagePath);
  }
  
  public LocalAppProfile(final String friendlyName, final String packageName, 
      final String versionName, final String packagePath, final long installed,
      final Drawable hardCodedIcon)
  {
    this.friendlyName = friendlyName;
    this.packageName = packageName;
    this.versionName = versionName;
    this.packagePath = packagePath;
    this.installed = installed;
    // A non-null icon passed here is returned by getIcon as is and never replaced by a lookup.
    this.icon = hardCodedIcon;
  }
  
  // Uses the package file's modification time as the installation date
  private static long getInstallationDate(final String packagePath)
  {
    // File.lastModified also returns 0 for a missing file, so a null path and a missing file both
    // give installed 0.
    if (packagePath == null)
    {
      return 0;
    }
    File file = new File(packagePath);
    return file.lastModified();
  }
  
  public static byte[] drawableToPng(final Drawable drawable)
  {
    if (drawable instanceof BitmapDrawable)
    {
      Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
      // PNG is lossless, so the quality argument has no effect on the output.
      final int compressionQuality = 100;
      ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
      if (bitmap.compress(Bitmap.CompressFormat.PNG, compressionQuality, outputBuffer))
      {
        return outputBuffer.toByteArray();
      }
    }
    // Null is returned for any drawable that is not a BitmapDrawable, including null, and when
    // compression fails.
    return null;
  }

  public Drawable getIcon(final Context context)
  {
    if (this.icon == null) 
    {
      // If the lookup returns null the field stays null, and the next call tries again.
      this.icon = AppProfileUtils.getAppIcon(this.packageName, context);
    }
    else 
    {
      Logger.d("ProfileLoading: using cached icon");
    }
    return this.icon;
  }
}
