// GCM クライアントライブラリの差し替え（配布されていない）
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
	public static void checkDevice(Context _context) {
		try {
			_context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new UnsupportedOperationException("No GCM on this device");
		}
	}

	// C2D_MESSAGE の宣言と、SEND で守られたレシーバーが要る
	public static void checkManifest(Context _context) {
		String pkg = _context.getPackageName();
		try {
			PackageManager pm = _context.getPackageManager();
			pm.getPermissionInfo(pkg + ".permission.C2D_MESSAGE", 0);
			for (ActivityInfo r : pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS).receivers) {
				if ("com.google.android.c2dm.permission.SEND".equals(r.permission)) {
					return;
				}
			}
		} catch (Exception e) {
		}
		throw new IllegalStateException("Manifest lacks GCM permission or receiver");
	}

	/**
	 * Returns the stored ID without the library's app-version check, which clears the ID after an
	 * app update.
	 */
	public static String getRegistrationId(Context _context) {
		return prefs(_context).getString("regId", "");
	}

	static void setRegistrationId(Context _context, String _regId) {
		prefs(_context).edit().putString("regId", _regId).commit();
	}

	private static SharedPreferences prefs(Context _context) {
		return _context.getSharedPreferences("com.google.android.gcm", 0);
	}

	public static void register(Context _context, String... _senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(_context, 0, new Intent(), 0));
		_context.startService(intent.putExtra("sender", TextUtils.join(",", _senderIds)));
	}
}
