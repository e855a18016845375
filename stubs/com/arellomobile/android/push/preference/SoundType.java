/* Stand-in for the push SDK's sound setting, which no registry serves. */
package com.arellomobile.android.push.preference;

public enum SoundType {
	DEFAULT_MODE,
	ALWAYS
}
