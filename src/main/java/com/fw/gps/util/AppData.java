/*
 * Keeps the app's settings in one SharedPreferences file named AppData, reached through a single
 * AppData object per application. GetInstance binds that object to the application context, so
 * every caller shares the same preferences whatever context it passes. The getters only read and
 * fall back to a default for an unset key; setMonitorPhone is the one writer.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its SharedPreferences: what the login leaves there (login type,
 * user, selected device and its model, command flags, time zone) and the phone's own alert and
 * monitor settings.
 */
public class AppData
{
	private static AppData instance;
	private Context context;
	private SharedPreferences preferences;

	private AppData(Context context)
	{
		this.context = context;
		preferences = context.getSharedPreferences("AppData", Context.MODE_PRIVATE);
	}

	/** The one AppData of the running application. */
	public static synchronized AppData GetInstance(Context context)
	{
		// Comparing with the stored application context builds a new object whenever the process's
		// Application changes, as it does between Robolectric tests, so an old preferences handle
		// is not reused.
		Context application = context.getApplicationContext();
		if (instance == null || instance.context != application)
			instance = new AppData(application);
		return instance;
	}

	/** 0: a user account with a device list; else a single device. */
	public int getLoginType()
	{
		return preferences.getInt("LoginType", 0);
	}

	public int getUserId()
	{
		return preferences.getInt("UserId", 0);
	}

	public int getSelectedDevice()
	{
		return preferences.getInt("SelectedDevice", 0);
	}

	public int getSelectedDeviceModel()
	{
		return preferences.getInt("SelectedDeviceModel", 0);
	}

	/** Dash-separated 0/1 flags for oil off, oil on, set fence and remove fence; "" when none. */
	public String getCommand()
	{
		return preferences.getString("Command", "");
	}

	public String getMonitorPhone()
	{
		return preferences.getString("MonitorPhone", "");
	}

	public void setMonitorPhone(String monitorPhone)
	{
		// commit writes synchronously, so a read right after it sees the new value; its boolean
		// result is ignored.
		preferences.edit().putString("MonitorPhone", monitorPhone).commit();
	}

	public String getTimeZone()
	{
		return preferences.getString("TimeZone", "0");
	}

	public boolean getAlarmAlert()
	{
		// Alerts, vibration and sound all count as on until something stores false.
		return preferences.getBoolean("AlarmAlert", true);
	}

	public boolean getAlertVibration()
	{
		return preferences.getBoolean("AlertVibration", true);
	}

	public boolean getAlertSound()
	{
		return preferences.getBoolean("AlertSound", true);
	}
}
