/*
 * Launcher activity. From API 29 on, onCreate starts the system role request when the
 * call-screening role exists but is not held. From onCreate to onDestroy it also keeps itself in a
 * static field, so other code can call isActive and getInstance to reach it.
 */
package com.elnoren.features.main;

import android.app.Activity;
import android.app.role.RoleManager;
import android.os.Build;
import android.os.Bundle;

/**
 * The launcher screen. Telecom binds PhoneCallScreening only for the call-screening role's holder,
 * so from API 29 on the app asks for the role while it doesn't hold it.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_CALL_SCREENING_ROLE = 1;

    /**
     * Holds the most recently created instance, and any onDestroy clears it. getInstance is null
     * whenever isActive is false.
     */
    private static MainActivity instance;

    public static boolean isActive() {
        return instance != null;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        // RoleManager exists only from Q on. Below that, nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            if (roleManager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING)) {
                // The request code only tags the result. The tests check that the started intent's
                // action is ACTION_REQUEST_ROLE.
                startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING),
                        REQUEST_CALL_SCREENING_ROLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }
}
