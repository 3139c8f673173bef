/*
 * Drives the meter activity under Robolectric with a simulated magnetic field sensor, feeding it
 * readings and checking what the screen, dialogs, stored options and tone generator show. Options
 * are written to prefs before start(), because the activity loads them when it is set up, and are
 * read back after a dialog closes to see what it saved. start() must run before any other helper,
 * since they all use meter and magnetic, which it sets. Each helper that acts on the activity then
 * idles the main looper, so work the activity posted is done before the asserts look.
 */
package com.cyvatia.prd_emfmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToneGenerator;

/** The meter screen, started directly: the licence check in front of it always refuses here. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Ordered from the lowest LED to the highest; the DC test expects the first four at full alpha
	 * and the rest dimmed to 0.08.
	 */
	private static final int[] LEDS = {R.id.greenLed1, R.id.greenLed2, R.id.greenLed3, R.id.orangeLed1,
			R.id.orangeLed2, R.id.orangeLed3, R.id.redLed1, R.id.redLed2, R.id.redLed3};
	/**
	 * The scale labels from minimum to maximum, in the order assertLabels compares them.
	 */
	private static final int[] LABELS = {R.id.emfMin, R.id.emfValue01, R.id.emfValue02, R.id.emfValue03,
			R.id.emfValue04, R.id.emfValue05, R.id.emfValue06, R.id.emfValue07, R.id.emfMax};

	/**
	 * The same options file the activity reads; each test starts with it empty, which the settings
	 * test relies on after its first close.
	 */
	private SharedPreferences prefs;
	private MainActivity meter;
	private Sensor magnetic;

	@Before
	public void storedOptions() {
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("appOptions", Context.MODE_PRIVATE);
	}

	/** Starts the meter on a device with a magnetic field sensor. */
	private void start() {
		// The sensor is added between building and setup(), so it is already registered when
		// setup() runs the activity's lifecycle; after that, the listener that read() reaches is
		// in place.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensorManager(controller.get())).addSensor(magnetic);
		meter = controller.setup().get();
	}

	private static SensorManager sensorManager(Context context) {
		return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	/** One reading in µT, of HIGH accuracy. */
	private void read(float x, float y, float z) {
		read(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, x, y, z);
	}

	private void read(int accuracy, float x, float y, float z) {
		shadowOf(sensorManager(meter)).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetic).setValues(new float[] {x, y, z}).setAccuracy(accuracy).setTimestamp(1).build());
		// Idles so the view updates the activity posted for this reading are applied before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void accuracyChanges(int accuracy) {
		// Calls the first registered listener directly, so it relies on start() having left the
		// activity's listener registered.
		shadowOf(sensorManager(meter)).getListeners().get(0).onAccuracyChanged(magnetic, accuracy);
	}

	/** Builds the options menu and chooses one of its items, as the action bar does. */
	private void choose(int itemId) {
		// The menu is built fresh on each call so that findItem finds the items
		// onCreateOptionsMenu adds; FEATURE_OPTIONS_PANEL is the feature id passed when an action
		// bar item is picked.
		Menu menu = new RoboMenu(meter);
		meter.onCreateOptionsMenu(menu);
		meter.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(itemId));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// Gives the most recently created dialog, or null if none was made in this test, so after
		// a click it refers to whatever dialog came last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		// Idles so whatever the button's handler posts, such as dismissing or starting an
		// activity, is done before the asserts.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) meter.findViewById(id)).getText().toString();
	}

	/**
	 * expected needs at least nine values, one per label.
	 */
	private void assertLabels(String... expected) {
		for (int i = 0; i < LABELS.length; i++) {
			assertEquals(expected[i], text(LABELS[i]));
		}
	}

	/** Readings that swing between +a and -a µT on X, so the AC filter keeps passing them. */
	private void swing(float a, int readings) {
		// Even indexes read +a and odd ones -a, so every run starts on +a; after an odd count,
		// such as swing(5, 15) ending on +5, the next run repeats +5.
		for (int i = 0; i < readings; i++) {
			read(i % 2 == 0 ? a : -a, 0, 0);
		}
	}

	@Test
	public void dcModeShowsTheFieldAxesScaleAndBar() {
		start();
		// 30, 40 and 0 µT make a field of 50 µT, shown as 500 mG at ten mG per µT; each axis is
		// shown the same way, so 300, 400 and 0.
		read(30, 40, 0);

		assertEquals("500 mG", text(R.id.displayReading));
		assertEquals("X >> 300", text(R.id.x));
		assertEquals("Y >> 400", text(R.id.y));
		assertEquals("Z >> 0", text(R.id.z));
		assertLabels("100", "200", "300", "400", "500", "600", "700", "800", "900");
		for (int i = 0; i < LEDS.length; i++) {
			assertEquals("LED " + i, i < 4 ? 1.0f : 0.08f, ((ImageView) meter.findViewById(LEDS[i])).getAlpha(), 0);
		}
	}

	@Test
	public void acModeLowScaleFiltersAndBeepsOnThe17thReadingAboveTen() {
		// audioMode 1 turns the tone on; it has to be stored before start(), which loads the
		// options, and the switch click then puts the meter in AC mode.
		prefs.edit().putInt("audioMode", 1).commit();
		start();
		meter.findViewById(R.id.acSwitch).performClick();

		// Sensitivity 80: the baseline takes a fifth of 5 µT, leaving 4 µT, shown as 40 mG.
		read(5, 0, 0);
		assertEquals("40 mG", text(R.id.displayReading));
		assertEquals("X >> 40", text(R.id.x));
		assertLabels("1.0", "3.0", "5.0", "10.0", "15.0", "20.0", "25.0", "30.0", "35.0");

		// With the first reading, that makes 16 readings and no tone yet; the 17th reading gives
		// exactly one tone, 200 ms long.
		swing(5, 15);
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
		swing(5, 1);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
		assertEquals(200, ShadowToneGenerator.getPlayedTones().get(0).duration().toMillis());
	}

	@Test
	public void storedMediumRangeSetsTheScaleAndATriggerOf25() {
		// acModeRange 1 picks the medium scale, whose labels run up to 90.0 against 35.0 on the
		// low scale.
		prefs.edit().putInt("acModeRange", 1).putInt("audioMode", 1).commit();
		start();
		meter.findViewById(R.id.acSwitch).performClick();

		// Between 18 and 23 mG: above the low scale's trigger, not the medium one's.
		swing(2.3f, 17);
		assertLabels("1.0", "15.0", "25.0", "40.0", "50.0", "60.0", "70.0", "80.0", "90.0");
		assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

		// 17 readings swinging by 4 µT sound exactly one tone, where 17 readings at 2.3 µT sounded
		// none.
		swing(4, 17);
		assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
	}

	private static boolean checked(int id) {
		return ((CompoundButton) dialog().findViewById(id)).isChecked();
	}

	/**
	 * Changes a control in the latest dialog only; nothing is stored until a button saves it.
	 */
	private static void check(int id, boolean on) {
		((CompoundButton) dialog().findViewById(id)).setChecked(on);
	}

	@Test
	public void settingsAreSavedAndLoadedByTheNextMeterAndCloseSavesNothing() {
		start();
		// Opened from the settings button, the dialog shows the defaults: low range, audio off,
		// sensitivity bar at 40 and calibration on. Its positive button closes without storing
		// anything, not even the range that was just changed.
		meter.findViewById(R.id.settingsButton).performClick();
		assertEquals("Settings", shadowOf(dialog()).getTitle().toString());
		assertTrue(checked(R.id.lowRangeRB));
		assertFalse(checked(R.id.audioSwitch));
		assertEquals(40, ((SeekBar) dialog().findViewById(R.id.sensitivityBar)).getProgress());
		assertTrue(checked(R.id.calibration_Switch));
		check(R.id.mediumRangeRB, true);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getAll().isEmpty());

		// Opened again, this time from the menu; here the negative button is the one that saves.
		choose(R.id.action_settings);
		check(R.id.mediumRangeRB, true);
		// The range buttons are exclusive, so checking medium clears low.
		assertFalse(checked(R.id.lowRangeRB));
		check(R.id.audioSwitch, true);
		((SeekBar) dialog().findViewById(R.id.sensitivityBar)).setProgress(10);
		check(R.id.calibration_Switch, false);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, prefs.getInt("acModeRange", 0));
		assertEquals(1, prefs.getInt("audioMode", 0));
		// The bar's progress is stored with 40 added: 10 is saved as 50, and the default bar of 40
		// matches the sensitivity of 80 used in the AC test.
		assertEquals(50, prefs.getInt("acModeSensitivity", 0));
		assertFalse(prefs.getBoolean("calibrateOnStartUp", true));

		// A second start() builds a new activity, which loads the saved options into its fields
		// and shows them in the dialog, with the bar back at 50 less 40.
		start();
		assertEquals(1, meter.acModeRange);
		assertEquals(1, meter.audioMode);
		assertEquals(50, meter.acModeSensitivity);
		assertFalse(meter.calibrateOnStartUp);
		meter.findViewById(R.id.settingsButton).performClick();
		assertTrue(checked(R.id.mediumRangeRB));
		assertTrue(checked(R.id.audioSwitch));
		assertEquals(10, ((SeekBar) dialog().findViewById(R.id.sensitivityBar)).getProgress());
		assertFalse(checked(R.id.calibration_Switch));
	}

	@Test
	public void calibrationPromptOpensOnceOnALowReadingAndFollowsAccuracyUntilDone() {
		start();
		// A reading of LOW accuracy opens the prompt, which shows the current accuracy and follows
		// accuracy changes while it is open.
		read(SensorManager.SENSOR_STATUS_ACCURACY_LOW, 30, 40, 0);
		AlertDialog prompt = dialog();
		assertTrue(prompt.isShowing());
		assertEquals("Calibration Required", shadowOf(prompt).getTitle().toString());
		TextView accuracy = prompt.findViewById(R.id.accuracyText);
		assertEquals("Accuracy - LOW", accuracy.getText().toString());
		accuracyChanges(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals("Accuracy - HIGH", accuracy.getText().toString());

		// After the positive button the prompt is gone and no longer follows accuracy; a later
		// unreliable reading opens no new prompt, since dialog() still returns the same one, and
		// the field is still displayed.
		click(AlertDialog.BUTTON_POSITIVE);
		assertFalse(prompt.isShowing());
		accuracyChanges(SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		assertEquals("Accuracy - HIGH", accuracy.getText().toString());
		read(SensorManager.SENSOR_STATUS_UNRELIABLE, 30, 40, 0);
		assertSame(prompt, dialog());
		assertEquals("500 mG", text(R.id.displayReading));
	}

	@Test
	public void calibrationPromptYouTubeOpensTheVideo() {
		start();
		// An unreliable reading opens the prompt too, and its negative button opens the video as
		// an ACTION_VIEW intent.
		read(SensorManager.SENSOR_STATUS_UNRELIABLE, 30, 40, 0);
		assertEquals("Accuracy - UNRELIABLE", ((TextView) dialog().findViewById(R.id.accuracyText)).getText().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		Intent video = shadowOf(meter).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("https://youtu.be/y80R2nVlzuQ", video.getDataString());
	}

	@Test
	public void noCalibrationPromptWhenSwitchedOff() {
		prefs.edit().putBoolean("calibrateOnStartUp", false).commit();
		start();
		// With calibration off, even a LOW reading opens no dialog at all, and the reading is
		// shown as usual.
		read(SensorManager.SENSOR_STATUS_ACCURACY_LOW, 30, 40, 0);
		assertNull(dialog());
		assertEquals("500 mG", text(R.id.displayReading));
	}

	@Test
	public void usageAndAboutShowTheirTextAndHomepageOpensItsPage() {
		start();
		// The info button and the usage menu item both open Usage, whose text sits in a
		// ScrollView. About's text view is the dialog's view itself, and its negative button opens
		// the homepage.
		meter.findViewById(R.id.infoButton).performClick();
		assertEquals("Usage", shadowOf(dialog()).getTitle().toString());
		TextView usage = (TextView) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
		assertEquals(meter.getString(R.string.usage_message), usage.getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);

		choose(R.id.action_usage);
		assertEquals("Usage", shadowOf(dialog()).getTitle().toString());

		choose(R.id.action_about);
		assertEquals("About", shadowOf(dialog()).getTitle().toString());
		assertEquals(meter.getString(R.string.about_message), ((TextView) shadowOf(dialog()).getView()).getText().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("http://www.homepage.example", shadowOf(meter).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareOffersTheMessageAndStoreLinkInAChooser() {
		start();
		// The share item starts a chooser titled Share around a plain-text ACTION_SEND, with the
		// store link appended after two spaces.
		choose(R.id.action_share);
		Intent chooser = shadowOf(meter).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(meter.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(meter.getString(R.string.share_message) + "  https://market.android.com/details?id=com.cyvatia.prd_emfmeter",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAsksBeforeExitingAndOnlyYesFinishes() {
		start();
		// Back only asks: negative keeps the meter running, and positive finishes it.
		meter.onBackPressed();
		assertEquals("Are you sure you want to exit?", shadowOf(dialog()).getMessage().toString());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(meter.isFinishing());

		meter.onBackPressed();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(meter.isFinishing());
	}
}
