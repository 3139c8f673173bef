// Stand-in for the licensing library, which no registry serves: only what SplashScreenActivity uses.
package com.google.android.vending.licensing;

/** The reasons a licence answer carries. */
public interface Policy {
	/** The licensing server answered that this app is not licensed to this user. */
	int NOT_LICENSED = 1;
	/** No definite answer could be had, so the check may be tried again. */
	int RETRY = 2;
}
