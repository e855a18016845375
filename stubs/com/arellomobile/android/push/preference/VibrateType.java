/* Stand-in for the push SDK's vibrate setting, which no registry serves. */
package com.arellomobile.android.push.preference;

public enum VibrateType {
	DEFAULT_MODE,
	ALWAYS
}
