package com.talnero.rmginstallreferrer;

public final class BuildConfig {

	public static final boolean DEBUG = true;
	
}
