// Stand-in for the licensing library, which no registry serves: only what SplashScreenActivity uses.
package com.google.android.vending.licensing;

/** Receives the answer of LicenseChecker.checkAccess on the main thread. */
public interface LicenseCheckerCallback {
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
