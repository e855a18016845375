/*
 * Receives a broadcast, takes its "referrer" extra and, when it is non-empty, saves it in private
 * preferences named after the package, under the key held in PREF_REFERRER.
 */
package com.dalrevia.realteenpatti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class InstallReferrer extends BroadcastReceiver {

  public final String PREF_REFERRER = "referrer";

  @Override public void onReceive(Context context, Intent intent) {
    String referrer = intent.getStringExtra("referrer");
    if (referrer != null && !referrer.isEmpty()) {
      recordReferrer(context, referrer);
    }
  }

  public void recordReferrer(Context context, String referrer) {
    SharedPreferences sharedPrefs =
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPrefs.edit();
    editor.putString(PREF_REFERRER, referrer);
    // commit writes synchronously, so the value is stored before onReceive returns.
    editor.commit();
  }
}
