// Stand-in for the device maker's framework class com.sec.android.app.CscFeature, its table of per-customer
// features, which no registry serves. A feature is read from the JVM system property of its name
// ("true" or "false"), the default when that is unset: -DCscFeature_RIL_EnableTetheringOtp=true, say.
package com.sec.android.app;

public final class CscFeature {
	private static final CscFeature sInstance = new CscFeature();

	private CscFeature() {}

	public static CscFeature getInstance() {
		return sInstance;
	}

	public boolean getEnableStatus(String tag, boolean defaultValue) {
		String value = System.getProperty(tag);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
