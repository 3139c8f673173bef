// Stand-in for the licensing library and Google Play's licensing server, which can't be had here.
// Like any licence server's stand-in it always refuses: no key, policy or setting makes it allow.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Ignores its arguments, whereas the library's LicenseChecker decodes the public key here and
	 * rejects an invalid one.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/** Answers not licensed on the main thread, after this call has returned. */
	public void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Always refuses and contacts no server, whereas the library's checker asks Google
				// Play and may call allow or applicationError.
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/** Drops an answer not yet given. */
	public void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
