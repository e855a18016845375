/*
 * Stand-in for the push SDK's notification handler, which no registry serves. A tapped
 * notification's intent carries the push under "pushBundle"; the push's own keys are put in
 * place of the intent's extras and handed to onNewIntent, whose own body opens the app.
 */
package com.arellomobile.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PushHandlerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle pushBundle = intent.getBundleExtra("pushBundle");
		if (pushBundle != null) {
			intent.replaceExtras(pushBundle);
		}
		onNewIntent(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.putExtras(intent);
			startActivity(launch);
		}
		finish();
	}
}
