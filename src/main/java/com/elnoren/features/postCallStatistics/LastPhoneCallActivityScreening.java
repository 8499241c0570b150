/*
 * Runs the end-of-call bookkeeping for a screened call. onCreate reads the handle and
 * disconnect-cause extras from the launching intent, sends the cause to statistics and passes the
 * number and cause to CallRecordStore.onCallEnded. onStart and onResume then finish the activity,
 * so it closes before any screen is used.
 */
package com.elnoren.features.postCallStatistics;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.DisconnectCause;

import callrecord.CallRecordStore;

import phonenumber.NumberFormatter;

import statistics.StatisticsTracker;

public class LastPhoneCallActivityScreening extends Activity {

    /**
     * Gives "N/A" below API level R or when the extra is absent. The five named causes become
     * their names, and any other code becomes its decimal digits. The -1 default is never reached
     * because hasExtra guards the read.
     */
    private String getDisconnectCause() {
        String disconnectCauseString = "N/A";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            if(getIntent().hasExtra("android.telecom.extra.DISCONNECT_CAUSE")) {
                int disconnectCause = getIntent()
                        .getIntExtra("android.telecom.extra.DISCONNECT_CAUSE",
                                        -1);
                switch (disconnectCause)
                {
                    case DisconnectCause.UNKNOWN: disconnectCauseString= "UNKNOWN"; break;
                    case DisconnectCause.LOCAL: disconnectCauseString= "LOCAL"; break;
                    case DisconnectCause.REMOTE: disconnectCauseString= "REMOTE"; break;
                    case DisconnectCause.MISSED: disconnectCauseString= "MISSED"; break;
                    case DisconnectCause.REJECTED: disconnectCauseString= "REJECTED"; break;
                    default:disconnectCauseString= String.valueOf(disconnectCause); break;
                }
            }
        }
        return disconnectCauseString;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        String strNumber = "";
        // Below API level R, or without a handle, the number stays empty and is still passed to
        // onCallEnded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && getIntent().hasExtra("android.telecom.extra.HANDLE")
                && getIntent().getParcelableExtra("android.telecom.extra.HANDLE") != null) {
            try {
                strNumber = Uri.decode(getIntent().getParcelableExtra("android.telecom.extra.HANDLE").toString());
            } catch (Exception ex) {
                // A decode failure skips statistics and onCallEnded; onStart still finishes the
                // activity.
                return;
            }
            if(!strNumber.contains("tel:")) {
                // A non-tel handle also drops the task and records nothing.
                finishAndRemoveTask();
                return;
            }
            strNumber = NumberFormatter.format(getApplicationContext(), strNumber.replace("tel:", ""));
        }

        String strDisconnectCause = getDisconnectCause();
        StatisticsTracker.getInstance().trackDisconnectCause(strDisconnectCause);
        CallRecordStore.getInstance().onCallEnded(getApplicationContext(), strNumber, strDisconnectCause);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Finishing in both onStart and onResume closes the activity whichever lifecycle step is
        // reached first after onCreate.
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        finish();
    }
}
