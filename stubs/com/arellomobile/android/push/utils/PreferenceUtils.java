/*
 * Stand-in for the push SDK's settings, which no registry serves: the sound and vibrate types
 * are read by name from the app's SharedPreferences, DEFAULT_MODE when unset.
 */
package com.arellomobile.android.push.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.arellomobile.android.push.preference.SoundType;
import com.arellomobile.android.push.preference.VibrateType;

public class PreferenceUtils {

	public static final String SOUND_TYPE = "sound_type";
	public static final String VIBRATE_TYPE = "vibrate_type";

	public static SoundType getSoundType(Context context) {
		return SoundType.valueOf(prefs(context).getString(SOUND_TYPE, SoundType.DEFAULT_MODE.name()));
	}

	public static VibrateType getVibrateType(Context context) {
		return VibrateType.valueOf(prefs(context).getString(VIBRATE_TYPE, VibrateType.DEFAULT_MODE.name()));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}
}
