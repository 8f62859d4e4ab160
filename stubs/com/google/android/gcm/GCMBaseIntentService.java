// GCM クライアントライブラリの差し替え
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	/**
	 * The sender IDs are ignored here, unlike the GCM client library, which keeps them for
	 * getSenderIds.
	 */
	protected GCMBaseIntentService(String... _senderIds) {
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent _intent) {
		String regId = _intent.getStringExtra("registration_id");
		if ("com.google.android.c2dm.intent.RECEIVE".equals(_intent.getAction())) {
			onMessage(this, _intent);
		} else if (regId != null) {
			GCMRegistrar.setRegistrationId(this, regId);
			onRegistered(this, regId);
		} else if (_intent.hasExtra("unregistered")) {
			regId = GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.setRegistrationId(this, "");
			onUnregistered(this, regId);
		} else if (_intent.hasExtra("error")) {
			onError(this, _intent.getStringExtra("error"));
		}
	}

	protected abstract void onRegistered(Context _context, String _regId);

	protected abstract void onUnregistered(Context _context, String _regId);

	protected abstract void onError(Context _context, String _errorId);

	protected abstract void onMessage(Context _context, Intent _intent);
}
