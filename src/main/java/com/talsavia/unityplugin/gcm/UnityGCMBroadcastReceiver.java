/*
 * Routes each broadcast that the GCM receiver gets to UnityGCMIntentService, by returning that
 * class's name as the service to start.
 */
package com.talsavia.unityplugin.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class UnityGCMBroadcastReceiver extends GCMBroadcastReceiver {
	// GCMからのブロードキャストをUnityGCMIntentServiceに渡す
	@Override
	protected String getGCMIntentServiceClassName(Context _context) {
		return UnityGCMIntentService.class.getName();
	}
}
