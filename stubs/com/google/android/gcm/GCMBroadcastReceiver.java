// GCM クライアントライブラリの差し替え
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context _context, Intent _intent) {
		// Starts the service directly, without the wake lock that the library's receiver takes.
		_intent.setClassName(_context, getGCMIntentServiceClassName(_context));
		_context.startService(_intent);
	}

	protected String getGCMIntentServiceClassName(Context _context) {
		return _context.getPackageName() + ".GCMIntentService";
	}
}
