/*
 * Reads the app's version name from the package manager and splits strings shaped like
 * "major.minor.iterative (hash)" into a map keyed by the public key constants. The two static
 * methods are independent, and parseVersionInfo can take what getApplicationVersion returns.
 */
package com.zebra.bluetoothconnector.versioning;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppVersioningHelper
{
	private static final String LOG_TAG = AppVersioningHelper.class.getName();

	public static final String VERSION_MAJOR_KEY = "VersionMajor";
	public static final String VERSION_MINOR_KEY = "VersionMinor";
	public static final String VERSION_ITERATIVE_KEY = "VersionIterative";
	public static final String VERSION_HASH_KEY = "VersionHash";

	public static String getApplicationVersion(@NonNull Context context)
	{
		// Returned unchanged when there is no package manager or the package lookup throws.
		String version = "Unknown";
		PackageManager manager = context.getApplicationContext().getPackageManager();
		if (manager != null) {
			PackageInfo info;
			try {
				info = manager.getPackageInfo(context.getApplicationContext().getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.e("Version", "Could not find version number");
			}
		}
		return version;
	}

	public static Map<String, String> parseVersionInfo(String fullVersionString) {
		Map<String, String> versionInfo = new HashMap<String, String>();
		if (fullVersionString != null && fullVersionString.length() > 0) {
			// Each part is one run of word characters (letters, digits, underscore), and spaces
			// may come before the parenthesised hash. Because find() is used, the match may sit
			// anywhere in the string. Example: "2.5.10 (abc123)" yields VersionMajor=2,
			// VersionMinor=5, VersionIterative=10, VersionHash=abc123.
			Pattern p = Pattern.compile("(\\w+)\\.(\\w+)\\.(\\w+)\\s*\\((\\w+)\\)");
			Matcher m = p.matcher(fullVersionString);
			if (m.find()) {
				versionInfo.put(VERSION_MAJOR_KEY, m.group(1));
				versionInfo.put(VERSION_MINOR_KEY, m.group(2));
				versionInfo.put(VERSION_ITERATIVE_KEY, m.group(3));
				versionInfo.put(VERSION_HASH_KEY, m.group(4));
			}
		}
		// Null, empty or non-matching input gives an empty map rather than null.
		return versionInfo;
	}
}
