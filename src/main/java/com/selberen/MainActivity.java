/*
 * Activity that, as soon as it is created, asks for the RECEIVE_SMS runtime permission on Android
 * M and later, where install-time granting no longer covers it.
 */
package com.selberen;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without it no SMS reaches MyCustomReceiver
            requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 0);
        }
    }
}
