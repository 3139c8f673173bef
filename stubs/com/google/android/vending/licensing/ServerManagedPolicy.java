// Stand-in for the licensing library, which no registry serves: only what SplashScreenActivity uses.
package com.google.android.vending.licensing;

import android.content.Context;

/** The policy that follows the licensing server's answer; with the stand-in server that is always a refusal. */
public class ServerManagedPolicy implements Policy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
