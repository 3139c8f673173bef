/*
 * Runs the splash screen against the licensing checker of this build, which answers not licensed
 * once the main looper runs after setup, so every launch ends on the not-licensed dialog. The
 * retry and not-market-managed dialogs are opened directly by id, since that answer never leads to
 * them. Each test then clicks a button and checks whether the splash finished and what it started.
 */
package com.cyvatia.prd_emfmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	private SplashScreenActivity splash;

	/** Starts the splash as the launcher does and lets the licence check answer. */
	private void launch() {
		splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Idles so the checker's posted answer arrives and the not-licensed dialog is shown.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog shownDialog(int id) {
		// Ids 2 and 3 open the retry and not-market-managed dialogs, as the messages asserted for
		// them show.
		splash.showDialog(id);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertExitFinishes(AlertDialog dialog) {
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());
		// Exit must finish without starting anything, neither the store nor a relaunch.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void launchEndsOnNotLicensedAndBuyOpensTheStore() {
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Application Not Licensed", shadowOf(dialog).getTitle().toString());

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.cyvatia.prd_emfmeter"), market.getData());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void notLicensedExitFinishesWithoutStartingAnything() {
		launch();
		assertExitFinishes(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tryAgainRelaunchesTheAppAndExitFinishes() {
		launch();
		AlertDialog retry = shownDialog(2);
		assertEquals("Can't contact licensing server.\nA data connection is required.", shadowOf(retry).getMessage().toString());
		// Try again finishes the splash and restarts it as the launcher would, with CLEAR_TOP set.
		// The second launch() then builds a fresh splash, whose retry dialog exits the same way.
		click(retry, AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
		Intent relaunch = shadowOf(splash).getNextStartedActivity();
		assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
		assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		launch();
		assertExitFinishes(shownDialog(2));
	}

	@Test
	public void notMarketManagedOkFinishes() {
		launch();
		AlertDialog dialog = shownDialog(3);
		assertEquals("Application is NOT MARKET MANAGED", shadowOf(dialog).getMessage().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(splash.isFinishing());
	}
}
