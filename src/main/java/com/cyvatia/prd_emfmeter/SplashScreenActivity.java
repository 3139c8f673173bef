/*
 * Runs a Google Play license check when the splash screen opens and sends the user on according to
 * its result. onCreate builds a ServerManagedPolicy keyed on the package name and the device
 * ANDROID_ID, then starts the asynchronous check with the inner callback. An allowed result starts
 * MainActivity and closes the splash. A refusal or a library error shows one of three
 * non-cancelable dialogs built in onCreateDialog, and every button on them ends this activity.
 * onDestroy releases the checker.
 */
package com.cyvatia.prd_emfmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class SplashScreenActivity extends Activity {

	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog: 1 for a refused license, 2
     * for a retryable server failure and 3 for a library setup error.
     */
    private static final int ALERT_DIALOG1=1;
    private static final int ALERT_DIALOG2=2;
    private static final int ALERT_DIALOG3=3;
	private String android_id;

	// Every application that uses LVL should embed a random string of bytes
	// here in the obfuscator
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0 };

	private AESObfuscator mObsfuscator;
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	
	String msg = "Error contacting licensing server - you need a data connection !";
	

	/**
	 * Requests landscape or portrait only when it differs from the currently requested
	 * orientation; any other value, such as sensor or unspecified, is ignored and leaves the
	 * orientation unchanged.
	 */
	protected void setOrientation(int orientation) {
		int current = getRequestedOrientation();

		if (current != orientation) {
			switch (orientation) {
			case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);

		// ANDROID_ID, the package name and SALT together key the encryption of the license
		// response that the policy caches, so the cached data decodes only for this app on this
		// device.
		android_id = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// Try to use more data here. ANDROID_ID is a single point of attack.
		mObsfuscator = new AESObfuscator(SALT, getPackageName(), android_id);

        ServerManagedPolicy serverPolicy = new ServerManagedPolicy(this,
				mObsfuscator);

		// Construct the LicenseCheckerCallback. The library calls this when
		// done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(this, serverPolicy,
				BASE64_PUBLIC_KEY);
        // checkAccess returns at once; the result arrives later on one of the callback's three
        // methods, so the splash layout stays on screen until then.
        mChecker.checkAccess(mLicenseCheckerCallback);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only ids 1 to 3 build a dialog; any other id falls through the switch and returns null.
		Dialog dialog = null;
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		switch (id) {
		case ALERT_DIALOG1:
			
			
			dialogBuilder
			.setTitle("Application Not Licensed")
			.setCancelable(false)
			.setMessage("This application is not licensed. Please purchase it from the Google Play Store")
			.setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				    Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+getPackageName()));
				    startActivity(marketIntent);
					finish();
				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
dialog=dialogBuilder.create();
			break;

		case ALERT_DIALOG2:
			dialogBuilder
			.setTitle("Licensing Error")
			.setCancelable(false)
			.setMessage("Can't contact licensing server.\nA data connection is required.")
			.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
			        // Restarts the app instead of retrying in place: this activity finishes and
			        // the launch intent opens it again, so a fresh onCreate runs a new license
			        // check.
			        SplashScreenActivity.this.finish();
			        Intent i = getBaseContext().getPackageManager()
			                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);

				}
			})
			.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			dialog=dialogBuilder.create();
			break;

		case ALERT_DIALOG3:
			dialogBuilder
			.setTitle("Licensing Error")
			.setCancelable(false)
			.setMessage("Application is NOT MARKET MANAGED")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.create();
			dialog=dialogBuilder.create();
			break;

		}
		
		return dialog;
	}

	public void toast(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		/**
		 * Checks isFinishing first because the callback can arrive after the user has already
		 * left, then hands off to MainActivity and removes the splash from the back stack.
		 */
		public void allow(int reason) {
			
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}

		public void dontAllow(int reason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Policy.RETRY means the server could not be reached, so the user gets the try-again
			// dialog; every other refusal reason is treated as unlicensed.
			if(reason==Policy.RETRY)
			{
				showDialog(ALERT_DIALOG2);
			}
			else
			{
				showDialog(ALERT_DIALOG1);
			}
		}

		/**
		 * errorCode is not inspected; every library error shows the same dialog, whose only button
		 * closes the app.
		 */
		public void applicationError(int errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// The license checker library was set up or called incorrectly.
			showDialog(ALERT_DIALOG3);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// mChecker is null if onCreate never got as far as constructing it; calling onDestroy on
		// the checker unbinds it from the licensing service.
		if (mChecker != null) {
			mChecker.onDestroy();
		}
	}
}
