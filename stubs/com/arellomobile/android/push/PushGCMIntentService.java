/*
 * Stand-in for the push SDK's intent service, which no registry serves. It hands the push
 * service's intents to the callbacks the app overrides; registering with the push server is
 * not rebuilt, so its own callbacks only log.
 */
package com.arellomobile.android.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class PushGCMIntentService extends IntentService {

	private static final String TAG = "PushGCMIntentService";

	public PushGCMIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
				String total = intent.getStringExtra("total_deleted");
				onDeletedMessages(this, total == null ? 0 : Integer.parseInt(total));
			} else {
				onMessage(this, intent);
			}
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String error = intent.getStringExtra("error");
			if (intent.hasExtra("registration_id")) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.hasExtra("unregistered")) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				onRecoverableError(this, error);
			} else if (error != null) {
				onError(this, error);
			}
		}
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "registered: " + registrationId);
	}

	protected void onUnregistered(Context context, String registrationId) {
		Log.i(TAG, "unregistered: " + registrationId);
	}

	protected void onDeletedMessages(Context context, int total) {
		Log.i(TAG, "deleted messages: " + total);
	}

	protected void onError(Context context, String errorId) {
		Log.i(TAG, "error: " + errorId);
	}

	protected boolean onRecoverableError(Context context, String errorId) {
		Log.i(TAG, "recoverable error: " + errorId);
		return true;
	}
}
