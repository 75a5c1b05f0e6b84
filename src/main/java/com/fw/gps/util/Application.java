/*
 * Keeps one static device-list JSONArray for the process; every caller gets the same object and
 * changes it in place.
 */
package com.fw.gps.util;

import org.json.JSONArray;

/**
 * The app's Application. It holds the account's device list for the whole process: objects with
 * "id", "name" and "model", filled by the login.
 */
public class Application extends android.app.Application
{
	private static JSONArray deviceListArray = new JSONArray();

	public static JSONArray GetDeviceListArray()
	{
		return deviceListArray;
	}
}
