// Stand-in for the licensing library, which no registry serves: only what SplashScreenActivity uses.
package com.google.android.vending.licensing;

/** Ties stored licence data to the app and device; this stand-in stores nothing, so it only takes its inputs. */
public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
