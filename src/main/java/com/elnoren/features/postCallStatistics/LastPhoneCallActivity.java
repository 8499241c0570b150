/*
 * Other code finds the live instance through a static field. getInstance returns null whenever
 * isActive is false, so a caller has to check isActive before finishing the screen. The new-call
 * test expects this screen to be finishing right after onScreenCall returns.
 */
package com.elnoren.features.postCallStatistics;

import android.app.Activity;
import android.os.Bundle;

/**
 * A screen of the app, closed by PhoneCallScreening when a new call comes. Active from onCreate
 * to onDestroy.
 */
public class LastPhoneCallActivity extends Activity {

    private static LastPhoneCallActivity instance;

    public static boolean isActive() {
        return instance != null;
    }

    public static LastPhoneCallActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A later instance overwrites an earlier one, and any onDestroy clears the field.
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
