/*
 * Static helpers that ask the package manager about a package by name. Each helper catches
 * NameNotFoundException and returns false, null or a default icon instead of throwing.
 */
package com.meltelio.android.onavoid.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.meltelio.android.onavoid.profile.DefaultIcon;

public class AppProfileUtils {

	 /**
	  * Returns true only if the lookup succeeds. The returned info is discarded, and flag 0
	  * requests no extra data.
	  */
	 public static boolean isAppInstalled(String packageName, Context context) {
		 boolean installed = false;
		 try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		 return installed;
	}
	 
	 public static PackageInfo getPackageInfo(String packageName, Context context) {
		 PackageInfo info = null;
		 try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			info = null;
		}
		 return info;
	 }
	 
	 /**
	  * An unknown package falls back to DefaultIcon's default app icon instead of failing.
	  */
	 public static Drawable getAppIcon(String packageName, Context context) {
		 Drawable icon;

		 try {
			final PackageManager pm     = context.getPackageManager();
			PackageInfo          pi     = pm.getPackageInfo(packageName, 0);
			
			icon = getAppIcon(pi, pm);
		}
		catch (PackageManager.NameNotFoundException e) {
			icon = DefaultIcon.getDefaultAppIcon(context);
		}
		 return icon;
	 }
	 
	 /**
	  * pi and its applicationInfo must be non-null, or this throws NullPointerException.
	  */
	 public static Drawable getAppIcon (PackageInfo pi, final PackageManager pm) {
		 return pi.applicationInfo.loadIcon(pm);	 
	 }
	 
	 /**
	  * Returns null for an unknown package. The CharSequence label is cast directly to String.
	  */
	 public static String getFriendlyName(String packageName, Context context) {
		 String name;

		 try {
			final PackageManager pm     = context.getPackageManager();
			PackageInfo          pi     = pm.getPackageInfo(packageName, 0);
			name = (String)pm.getApplicationLabel(pi.applicationInfo);		
		}
		catch (PackageManager.NameNotFoundException e) {
			name = null;
		}
		 return name;
	 }
}
