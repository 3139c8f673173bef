/*
 * Reads the magnetometer and shows the field strength in milligauss, its X, Y and Z parts, and a
 * bar of nine LED images. The listener is registered in onResume and removed in onPause. Each
 * sample goes through an optional high-pass filter (when the AC switch is on), is reduced to a
 * vector length, and is passed to DisplayDCEmf or DisplayACEmf. Those methods rewrite the nine
 * range_ thresholds, relabel the scale and dim or light each LED. Settings are loaded from shared
 * preferences in onCreate, edited in a settings dialog and saved back, and are read again on every
 * sample. A calibration dialog opens when accuracy drops while the CALIBRATION flag is set.
 */
package com.cyvatia.prd_emfmeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends Activity
{
	Switch AcSwitch;
	TextView DisplayEmfValue01;
	TextView DisplayEmfValue02;
	TextView DisplayEmfValue03;
	TextView DisplayEmfValue04;
	TextView DisplayEmfValue05;
	TextView DisplayEmfValue06;
	TextView DisplayEmfValue07;
	TextView DisplayMin;
	TextView DisplayMax;
	TextView DisplayReading;
	ImageView GreenDisplayLed1;
	ImageView GreenDisplayLed2;
	ImageView GreenDisplayLed3;
	ImageView OrangeDisplayLed1;
	ImageView OrangeDisplayLed2;
	ImageView OrangeDisplayLed3;
	ImageView RedDisplayLed1;
	ImageView RedDisplayLed2;
	ImageView RedDisplayLed3;
	ToneGenerator toneG;
	TextView sensorAccuracy;

	float[] mGeomagnetic;
	Sensor MagneticSensor;

	TextView X;
	TextView Y;
	TextView Z;
	
	/**
	 * Set only by the AC switch listener and read on every sensor event, so a toggle takes effect
	 * on the next sample; it chooses both the filtering and the display method.
	 */
	Boolean AC = false;
	/**
	 * While true, a LOW or UNRELIABLE sample opens the calibration dialog; calibrationRequired
	 * clears it, so the dialog opens once per run unless this is set again.
	 */
	Boolean CALIBRATION = true;
	/**
	 * Receives a new array from highPass on each AC sample.
	 */
	private float[] emf = new float[3];
	/**
	 * Holds a clone of the event values, so the stored copy does not share the event's array.
	 */
	private float[] rawMagnetic = new float[3];
	/**
	 * Running low-pass baseline kept across AC samples by highPass; it starts at zero. With alpha
	 * 0.8, a steady reading of 50 gives a baseline of 10 and an output of 40 on the first sample,
	 * and the output then shrinks by a factor of 0.8 per sample.
	 */
	private float[] geoMagnetic = new float[3];
	/**
	 * Overwritten from acModeSensitivity on every highPass call, so 0.8 only holds before the
	 * first AC sample.
	 */
	private float ALPHA_H = 0.8f;
	/**
	 * Smoothing factor used only by lowPass.
	 */
	private static final float ALPHA_L = 0.25f;
	/**
	 * 0 selects the low AC scale and 1 the medium one; any other value leaves the thresholds as
	 * last set and the alert trigger at 15.
	 */
	public int acModeRange = 0;
	/**
	 * Any value above 0 lets DisplayACEmf call beep; the settings dialog stores only 0 or 1.
	 */
	public int audioMode = 0;
	/**
	 * Percentage turned into ALPHA_H; the settings dialog stores seekbar progress plus 40, so
	 * values start at 40.
	 */
	public int acModeSensitivity = 80;
	/**
	 * Copied into CALIBRATION only in onCreate, so a change applies on the next creation.
	 */
	public boolean calibrateOnStartUp = true;

    public SharedPreferences appPrefs;
    private AudioManager audioManager;

	//EMF range thresholds
	float range_01 = 1;
	float range_02 = 3;
	float range_03 = 5;
	float range_04 = 10;
	float range_05 = 15;
	float range_06 = 20;
	float range_07 = 25;
	float range_08 = 30;
	float range_09 = 35;

	float volume = 50;
	/**
	 * Counts calls to beep since the last tone; a tone plays on every 17th call (it counts 0 to
	 * 16, then plays on the next call and resets).
	 */
	int beepRate = 0;

	SensorManager sensorManager;
	private final SensorEventListener MagneticSensorListener = new SensorEventListener()
	{
		// Writes only while sensorAccuracy points at the calibration dialog's text view; the
		// dialog's Done button sets it back to null, which stops these updates.
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			if (sensorAccuracy != null)
			{
				switch(accuracy)
				{
					case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
					{
						sensorAccuracy.setText("Accuracy - LOW");
					}
					break;
					case SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
					{
						sensorAccuracy.setText("Accuracy - MEDIUM");
					}
					break;
					case SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
					{
						sensorAccuracy.setText("Accuracy - HIGH");
					}
					break;
					case SensorManager.SENSOR_STATUS_UNRELIABLE:
					{
						sensorAccuracy.setText("Accuracy - UNRELIABLE");
					}
					break;

					default:
						break;
				}
			}
		}

		// Input values are in microtesla, the platform unit for this sensor type; multiplying by
		// 10 turns them into the milligauss shown on screen.
		public void onSensorChanged(SensorEvent event)
		{
			float magnetic_field = 0;
			float x = 0;
			float y = 0;
			float z = 0;

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			{
				if (CALIBRATION)
				{
					// Only the two poorest accuracy levels open the dialog; MEDIUM and HIGH
					// samples go straight on to display.
					if ((event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) || (event.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW))
					{
						// Runs first because it clears CALIBRATION, so later samples open no
						// further dialogs, and because it assigns the sensorAccuracy view that the
						// following lines write to.
						calibrationRequired();
						sensorAccuracy.setText("");
						if (sensorAccuracy != null)
						{
							switch(event.accuracy)
							{
								case SensorManager.SENSOR_STATUS_ACCURACY_LOW:
								{
									sensorAccuracy.setText("Accuracy - LOW");
								}
								break;
								case SensorManager.SENSOR_STATUS_UNRELIABLE:
								{
									sensorAccuracy.setText("Accuracy - UNRELIABLE");
								}
								break;

								default:
									break;
							}
						}
					}
				}

				//Save last values
				rawMagnetic = event.values.clone();
				// Raw components, replaced by filtered ones below when AC mode is on.
				x = rawMagnetic[0];
				y = rawMagnetic[1];
				z = rawMagnetic[2];

				//Has AC mode been selected?
				if (AC)
				{
					//Yes, - filter out any DC (low frequency) variations
					emf = highPass(x, y, z);

					//Update x, y and z values
					x = emf[0];
					y = emf[1];
					z = emf[2];
				}

				// Length of the field vector; for example x=30, y=0, z=-40 gives 50 microtesla,
				// shown as 500 mG.
				magnetic_field = (float) Math.sqrt(x * x + y * y + z * z);

				//Display current values
				X.setText(String.format("X >> %.0f", x * 10.0f));
				Y.setText(String.format("Y >> %.0f", y * 10.0f));
				Z.setText(String.format("Z >> %.0f", z * 10.0f));
				DisplayReading.setText(String.format("%.0f mG", magnetic_field * 10.0f));

				//Calculate emf
				magnetic_field = magnetic_field * 10;

				//What mode are we in?
				if (AC)
				{
					DisplayACEmf(magnetic_field);  //AC mode
				}
				else
				{
					DisplayDCEmf(magnetic_field);  //DC mode
				}
			}
		}
	};

    //Load preferences...
    public void openPrefs()
    {
        // Each current field value is passed as the default, so these reads must happen before
        // anything changes the fields.
        acModeRange = appPrefs.getInt("acModeRange", acModeRange);  //Default value is 0
        audioMode = appPrefs.getInt("audioMode", audioMode);  //Default value is 0
        acModeSensitivity = appPrefs.getInt("acModeSensitivity", acModeSensitivity);  //Default value is 80
        calibrateOnStartUp = appPrefs.getBoolean("calibrateOnStartUp", calibrateOnStartUp);  //Default value is true
    }

    //Save preferences...
    public void savePrefs()
    {
        SharedPreferences.Editor editor = appPrefs.edit();
        editor.putInt("acModeRange", acModeRange);
        editor.putInt("audioMode", audioMode);
        editor.putInt("acModeSensitivity", acModeSensitivity);
        editor.putBoolean("calibrateOnStartUp", calibrateOnStartUp);
        // commit writes synchronously on the calling thread; its boolean result is not used.
        editor.commit();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//Set default orientation to portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Get the alarm tone
		toneG = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME * 3 / 4);

        //Open the preferences
        appPrefs = getSharedPreferences("appOptions", Context.MODE_PRIVATE);
        // appPrefs must be assigned on the line before, or the reads inside openPrefs have no
        // preferences to use.
        openPrefs();

        // Taken once here, so the setting decides whether the calibration dialog can appear in
        // this run.
        CALIBRATION = calibrateOnStartUp;

		//Initialise A/C switch
		AcSwitch = findViewById(R.id.acSwitch);
		// Only flips the AC flag; any change of filter or scale happens on the next sensor sample.
		AcSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					AC = true;
				}
				else
				{
					AC = false;
				}
			}
		});

		//Initialise EMF display values
		DisplayMin = findViewById(R.id.emfMin);
		DisplayEmfValue01 = findViewById(R.id.emfValue01);
		DisplayEmfValue02 = findViewById(R.id.emfValue02);
		DisplayEmfValue03 = findViewById(R.id.emfValue03);
		DisplayEmfValue04 = findViewById(R.id.emfValue04);
		DisplayEmfValue05 = findViewById(R.id.emfValue05);
		DisplayEmfValue06 = findViewById(R.id.emfValue06);
		DisplayEmfValue07 = findViewById(R.id.emfValue07);
		DisplayMax = findViewById(R.id.emfMax);
		
		GreenDisplayLed1 = findViewById(R.id.greenLed1);
		GreenDisplayLed2 = findViewById(R.id.greenLed2);
		GreenDisplayLed3 = findViewById(R.id.greenLed3);
		
		OrangeDisplayLed1 = findViewById(R.id.orangeLed1);
		OrangeDisplayLed2 = findViewById(R.id.orangeLed2);
		OrangeDisplayLed3 = findViewById(R.id.orangeLed3);
		
		RedDisplayLed1 = findViewById(R.id.redLed1);
		RedDisplayLed2 = findViewById(R.id.redLed2);
		RedDisplayLed3 = findViewById(R.id.redLed3);

		//Find X, Y and Z vector readings
		X = findViewById(R.id.x);
		Y = findViewById(R.id.y);
		Z = findViewById(R.id.z);
		
		//Find EMF reading
		DisplayReading = findViewById(R.id.displayReading);
		
		//Initialise sensors
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		MagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);  //Magnetic field sensor

		//Connect buttons to view methods
		ImageButton settingsButton = findViewById(R.id.settingsButton);
		settingsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				displaySettings();
			}
		});
		ImageButton infoButton = findViewById(R.id.infoButton);
		infoButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				displayUsage();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handled menu id returns true; other ids are left to the superclass result.
		boolean ret;
		// Handle action bar item clicks here.
		switch (item.getItemId())
		{
			case R.id.action_about:
			{
				displayAbout();
				ret = true;
			}
			break;
			
			case R.id.action_usage:
			{
				displayUsage();
				ret = true;
			}
			break;
			
			case R.id.action_share:
			{
				shareWithOthers();
				ret = true;
			}
			break;

			case R.id.action_settings:
			{
                displaySettings();
				ret = true;
			}
			break;
			
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;

	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//Setup listener to monitor magnetic field sensor activity
		sensorManager.registerListener(MagneticSensorListener, MagneticSensor, SensorManager.SENSOR_DELAY_FASTEST);
	}

	@Override
	protected void onPause()
	{       
		super.onPause();

		sensorManager.unregisterListener(MagneticSensorListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		//Free the alarm tone's native resources
		toneG.release();
	}

	/**
	 * Fixed DC scale from 100 to 900 mG in steps of 100, labelled without decimals. The nine
	 * checks are independent, so LEDs fill from the first like a bar. For example, 650 mG lights
	 * six LEDs (all three green and all three orange), and 950 lights all nine.
	 */
	void DisplayDCEmf(float magnetic_field)
	{
		float alphaLedOn = 1.0F;
		float alphaLedOff = 0.08F;
		
		//Update the EMF range labels 1 to 9
		range_01 = 100;
		DisplayMin.setText(String.format("%1$.0f", range_01));
		range_02 = 200;
		DisplayEmfValue01.setText(String.format("%1$.0f", range_02));
		range_03 = 300;
		DisplayEmfValue02.setText(String.format("%1$.0f", range_03));
		range_04 = 400;
		DisplayEmfValue03.setText(String.format("%1$.0f", range_04));
		range_05 = 500;
		DisplayEmfValue04.setText(String.format("%1$.0f", range_05));
		range_06 = 600;
		DisplayEmfValue05.setText(String.format("%1$.0f", range_06));
		range_07 = 700;
		DisplayEmfValue06.setText(String.format("%1$.0f", range_07));
		range_08 = 800;
		DisplayEmfValue07.setText(String.format("%1$.0f", range_08));
		range_09 = 900;
		DisplayMax.setText(String.format("%1$.0f", range_09));

		//Set display LEDs
		if (magnetic_field > range_01)
		{
			GreenDisplayLed1.setAlpha(alphaLedOn);
		}

		else
		{
			GreenDisplayLed1.setAlpha(alphaLedOff);
		}
		if (magnetic_field > range_02)
		{
			GreenDisplayLed2.setAlpha(alphaLedOn);
		}
		else
		{
			GreenDisplayLed2.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_03)
		{
			GreenDisplayLed3.setAlpha(alphaLedOn);
		}
		else
		{
			GreenDisplayLed3.setAlpha(alphaLedOff);
		}
		
		if (magnetic_field > range_04)
		{
			OrangeDisplayLed1.setAlpha(alphaLedOn);
		}
		else
		{
			OrangeDisplayLed1.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_05)
		{
			OrangeDisplayLed2.setAlpha(alphaLedOn);
		}
		else
		{
			OrangeDisplayLed2.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_06)
		{
			OrangeDisplayLed3.setAlpha(alphaLedOn);
		}
		else
		{
			OrangeDisplayLed3.setAlpha(alphaLedOff);
		}	
		
		if (magnetic_field > range_07)
		{
			RedDisplayLed1.setAlpha(alphaLedOn);
		}
		else
		{
			RedDisplayLed1.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_08)
		{
			RedDisplayLed2.setAlpha(alphaLedOn);
		}
		else
		{
			RedDisplayLed2.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_09)
		{
			RedDisplayLed3.setAlpha(alphaLedOn);
		}
		else
		{
			RedDisplayLed3.setAlpha(alphaLedOff);
		}	
	}

	/**
	 * The scale comes from acModeRange and is relabelled with one decimal on every call. For
	 * example, in the low range a field of 12 mG passes the trigger of 10, so the beep counter
	 * advances, and four LEDs light (above 1, 3, 5 and 10).
	 */
	void DisplayACEmf(float magnetic_field)
	{
		float alphaLedOn = 1.0F;
		float alphaLedOff = 0.08F;
		// Default used only when acModeRange is neither 0 nor 1; both handled ranges overwrite it.
		float triggerLevel = 15;

		//Set emf range1
		if (acModeRange == 0)
		{
			//Low range
			range_01 = 1;
			DisplayMin.setText(String.format("%1$.1f", range_01));
			range_02 = 3;
			DisplayEmfValue01.setText(String.format("%1$.1f", range_02));
			range_03 = 5;
			DisplayEmfValue02.setText(String.format("%1$.1f", range_03));
			range_04 = 10;
			DisplayEmfValue03.setText(String.format("%1$.1f", range_04));
			range_05 = 15;
			DisplayEmfValue04.setText(String.format("%1$.1f", range_05));
			range_06 = 20;
			DisplayEmfValue05.setText(String.format("%1$.1f", range_06));
			range_07 = 25;
			DisplayEmfValue06.setText(String.format("%1$.1f", range_07));
			range_08 = 30;
			DisplayEmfValue07.setText(String.format("%1$.1f", range_08));
			range_09 = 35;
			DisplayMax.setText(String.format("%1$.1f", range_09));
			// The low range alerts above the fourth threshold, 10 mG.
			triggerLevel = range_04;
		}
		
		//Set emf range2
		if (acModeRange == 1)
		{
			//Medium range
			range_01 = 1;
			DisplayMin.setText(String.format("%1$.1f", range_01));
			range_02 = 15;
			DisplayEmfValue01.setText(String.format("%1$.1f", range_02));
			range_03 = 25;
			DisplayEmfValue02.setText(String.format("%1$.1f", range_03));
			range_04 = 40;
			DisplayEmfValue03.setText(String.format("%1$.1f", range_04));
			range_05 = 50;
			DisplayEmfValue04.setText(String.format("%1$.1f", range_05));
			range_06 = 60;
			DisplayEmfValue05.setText(String.format("%1$.1f", range_06));
			range_07 = 70;
			DisplayEmfValue06.setText(String.format("%1$.1f", range_07));
			range_08 = 80;
			DisplayEmfValue07.setText(String.format("%1$.1f", range_08));
			range_09 = 90;
			DisplayMax.setText(String.format("%1$.1f", range_09));
			// The medium range alerts above the third threshold, 25 mG.
			triggerLevel = range_03;
		}

		//Do we produce an audio alert?
		if ((magnetic_field > triggerLevel) & (audioMode > 0))
		{
			beep();
		}

		//Set display LEDs
		if (magnetic_field > range_01)
		{
			GreenDisplayLed1.setAlpha(alphaLedOn);
		}
		else
		{
			GreenDisplayLed1.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_02)
		{
			GreenDisplayLed2.setAlpha(alphaLedOn);
		}
		else
		{
			GreenDisplayLed2.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_03)
		{
			GreenDisplayLed3.setAlpha(alphaLedOn);
		}
		else
		{
			GreenDisplayLed3.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_04)
		{
			OrangeDisplayLed1.setAlpha(alphaLedOn);
		}
		else
		{
			OrangeDisplayLed1.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_05)
		{
			OrangeDisplayLed2.setAlpha(alphaLedOn);
		}
		else
		{
			OrangeDisplayLed2.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_06)
		{
			OrangeDisplayLed3.setAlpha(alphaLedOn);
		}
		else
		{
			OrangeDisplayLed3.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_07)
		{
			RedDisplayLed1.setAlpha(alphaLedOn);
		}
		else
		{
			RedDisplayLed1.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_08)
		{
			RedDisplayLed2.setAlpha(alphaLedOn);
		}
		else
		{
			RedDisplayLed2.setAlpha(alphaLedOff);
		}

		if (magnetic_field > range_09)
		{
			RedDisplayLed3.setAlpha(alphaLedOn);
		}
		else
		{
			RedDisplayLed3.setAlpha(alphaLedOff);
		}
	}

    /**
     * Exponential smoothing that updates output in place and returns it. For example, an output of
     * 0 and an input of 8 move to 2 in one step with ALPHA_L 0.25. The loop runs over
     * input.length, so output must be at least that long. With a null output, the input array
     * itself is returned.
     */
    protected float[] lowPass(float[] input, float[] output)
    {
        if (output != null)
        {
			//Apply the low pass filter
            for (int i = 0; i < input.length; i++)
            {
                output[i] = output[i] + ALPHA_L * (input[i] - output[i]);
            }
			//Return output
			return output;
        }
        else
        {
			//No output so return input unfiltered
            return input;
        }
    }

	/**
	 * Splits each sample into a slowly moving baseline, kept in geoMagnetic, and the remainder,
	 * which is returned. A higher sensitivity gives a larger alpha, so the baseline moves more
	 * slowly and more of a change passes through. At 80 each sample moves the baseline 20 percent
	 * of the way toward the reading.
	 */
	private float[] highPass(float x, float y, float z)
	{
		float[] filteredValues = new float[3];

		//Alpha is derived from the AC mode sensitivity setting
		ALPHA_H = acModeSensitivity / 100.0f;

		geoMagnetic[0] = ALPHA_H * geoMagnetic[0] + (1 - ALPHA_H) * x;
		geoMagnetic[1] = ALPHA_H * geoMagnetic[1] + (1 - ALPHA_H) * y;
		geoMagnetic[2] = ALPHA_H * geoMagnetic[2] + (1 - ALPHA_H) * z;

		filteredValues[0] = x - geoMagnetic[0];
		filteredValues[1] = y - geoMagnetic[1];
		filteredValues[2] = z - geoMagnetic[2];

		return filteredValues;
	}

	/**
	 * Shows a dialog that cannot be cancelled with back; its OK handler is empty, so the button
	 * only closes it.
	 */
	void showAppSettingsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("***New in this version***\n" +
				"Selectable Card Designs, tap + then select your design and background cloth.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same form as showAppSettingsDialog: a dialog that cannot be cancelled, whose OK button only
	 * closes it.
	 */
	void showSensorNotFoundDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("***New in this version***\n" +
				"Selectable Card Designs, tap + then select your design and background cloth.")
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Inflates the about layout into a dialog that cannot be cancelled; Close dismisses it, and
	 * Homepage passes a fixed address to OpenWebPage.
	 */
	public void displayAbout()
	{
		//Create dialog
		View message = getLayoutInflater().inflate(R.layout.about_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("About");
		builder.setView(message)
			.setCancelable(false)
			.setPositiveButton("Close", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			})
			.setNegativeButton("Homepage", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					OpenWebPage("http://www.homepage.example");
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

    /**
     * The controls are filled from the current fields before the dialog is shown. Save reads them
     * back into the fields and calls savePrefs, while Close discards edits. The seekbar is offset
     * by 40, so a stored sensitivity of 80 appears as progress 40.
     */
    public void displaySettings()
    {
        //Create dialog
        final View layout = getLayoutInflater().inflate(R.layout.settings_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Settings");
        builder.setView(layout)
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Save", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        //Remember the new settings
                        RadioButton tempLow = layout.findViewById(R.id.lowRangeRB);
                        // If neither range button is checked, acModeRange keeps its previous
                        // value.
                        if (tempLow.isChecked()) acModeRange = 0;
                        RadioButton tempMedium = layout.findViewById(R.id.mediumRangeRB);
                        if (tempMedium.isChecked()) acModeRange = 1;
                        Switch tempAudio = layout.findViewById(R.id.audioSwitch);
                        if (tempAudio.isChecked()) audioMode = 1;
                        else audioMode = 0;
                        // Replaces the Sensitivity field with this dialog's seekbar; the field
                        // only ever points at the latest settings layout.
                        Sensitivity = layout.findViewById(R.id.sensitivityBar);
                        acModeSensitivity = Sensitivity.getProgress() + 40;
                        Switch calibration = layout.findViewById(R.id.calibration_Switch);
                        if (calibration.isChecked()) calibrateOnStartUp = true;
                        else calibrateOnStartUp = false;

                        //Save the settings to the shared preferences file
                        savePrefs();
                        dialog.cancel();
                    }
                });

        //Initialise settings
        RadioButton tempLow = layout.findViewById(R.id.lowRangeRB);
        if (acModeRange == 0) tempLow.setChecked(true);
        RadioButton tempMedium = layout.findViewById(R.id.mediumRangeRB);
        if (acModeRange == 1) tempMedium.setChecked(true);
        Switch tempAudio = layout.findViewById(R.id.audioSwitch);
        if (audioMode == 1) tempAudio.setChecked(true);
        else tempAudio.setChecked(false);
        Sensitivity = layout.findViewById(R.id.sensitivityBar);
        // Setting progress before the dialog is shown lets the seekbar open at the stored value; a
        // stored value below 40 would give negative progress.
        Sensitivity.setProgress(acModeSensitivity - 40);
        Switch calibration = layout.findViewById(R.id.calibration_Switch);
        if (calibrateOnStartUp) calibration.setChecked(true);
        else calibration.setChecked(false);

        AlertDialog alert = builder.create();
        alert.show();
    }


    //Sensitivity seekbar of the settings dialog
	SeekBar Sensitivity;

	/**
	 * Clears CALIBRATION first, so the caller's further samples do not open more dialogs. It then
	 * points sensorAccuracy at the dialog's text so accuracy callbacks update it live until Done
	 * nulls it.
	 */
	public void calibrationRequired()
	{
		CALIBRATION = false;
		
		//Create dialog
		View calibration = getLayoutInflater().inflate(R.layout.calibration_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Calibration Required");
		builder.setView(calibration)
			.setCancelable(false)
			.setPositiveButton("Done", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					sensorAccuracy = null;
					dialog.cancel();
				}
			})
			.setNegativeButton("YouTube", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					OpenWebPage("https://youtu.be/y80R2nVlzuQ");
				}
			});
		// Assigned before show() because onSensorChanged writes to this view as soon as this
		// method returns.
		sensorAccuracy = calibration.findViewById(R.id.accuracyText);

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Hands the address to whatever app handles ACTION_VIEW for it.
	 */
	public void OpenWebPage(String webPage)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(webPage));
		startActivity(i);
	}
	
	/**
	 * Sends plain text made of the share message plus a store link built from this app's package
	 * name, through a chooser titled from a string resource.
	 */
	public void shareWithOthers()
	{
		Uri uri = Uri.parse("https://market.android.com/details?id=" + getPackageName());
		String shareMsg = getString(R.string.share_message);
		String shareSubject = getString(R.string.share_subject);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
		intent.putExtra(Intent.EXTRA_TEXT, shareMsg + "  " + uri);
		startActivity(Intent.createChooser(intent, getString(R.string.action_share)));
	}

	@Override
	public void onBackPressed()
	{
		queryExit();
	}

	public void queryExit()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
			.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void displayUsage()
	{
		//Create dialog
		View message = getLayoutInflater().inflate(R.layout.usage_layout, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Usage");
		builder.setView(message)
				.setCancelable(false)
				.setPositiveButton("Close", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	void beep()
	{
		// Gives at most one 200 ms tone per 17 calls; it is called only while an AC reading is
		// above the trigger, so a continuous strong field gives repeated short beeps.
		if (beepRate > 15)
		{
			toneG.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);  //Short beeps when AC mode is on
			beepRate = 0;
		}
		else
		{
			beepRate = beepRate + 1;
		}
	}
}
