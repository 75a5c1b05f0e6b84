/*
 * Does all its work in onCreate and shows no screen of its own.
 */
package com.fw.gps.yiwenneutral.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fw.gps.yiwenneutral.service.Alert;

/**
 * The launcher activity: starts the Alert service and opens the settings screen.
 */
public class Main extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, Alert.class));
        startActivity(new Intent(this, Setting.class));
        // Finishing removes it from the back stack, so Back from Setting does not return here.
        finish();
    }
}
