/*
 * An empty activity that device-login alert notifications open.
 */
package com.fw.gps.yiwenneutral.activity;

import android.app.Activity;

public class DeviceMessage extends Activity {
}
