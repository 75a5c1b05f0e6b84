/*
 * An empty activity that Setting's list button starts.
 */
package com.fw.gps.yiwenneutral.activity;

import android.app.Activity;

public class SettingRecord extends Activity {
}
