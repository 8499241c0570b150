/*
 * Robolectric tests of the app's wiring. They check that the manifest resolves the call-screening
 * service, the post-call activity and the launcher to the expected classes. They check that
 * MainActivity asks for the call-screening role only while it isn't held. They also check that
 * screening a new call finishes the open screens and raises the new-call count. Counts are read
 * before acting and compared against that value, so counts left by other tests do not matter.
 */
package com.elnoren;

import static com.elnoren.TestCalls.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.setupActivity;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;

import com.elnoren.features.main.MainActivity;
import com.elnoren.features.phoneCallWidget.PhoneCallScreening;
import com.elnoren.features.phoneEventHistory.CallHistoryManager;
import com.elnoren.features.phoneEventHistory.PhoneEventHistoryStore;
import com.elnoren.features.postCallStatistics.LastPhoneCallActivity;
import com.elnoren.features.postCallStatistics.LastPhoneCallActivityScreening;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowRoleManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void manifestRegistersTheServiceThePostCallActivityAndTheLauncher() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // setPackage limits resolution to this app, so only this app's manifest can satisfy the
        // check.
        Intent screening = new Intent(CallScreeningService.SERVICE_INTERFACE).setPackage("com.elnoren");
        assertEquals(PhoneCallScreening.class.getName(), packageManager.resolveService(screening, 0).serviceInfo.name);
        Intent postCall = new Intent(TelecomManager.ACTION_POST_CALL).setPackage("com.elnoren");
        assertEquals(LastPhoneCallActivityScreening.class.getName(), packageManager.resolveActivity(postCall, 0).activityInfo.name);
        assertEquals(MainActivity.class.getName(), packageManager.getLaunchIntentForPackage("com.elnoren").getComponent().getClassName());
    }

    @Test
    public void mainActivityAsksForTheCallScreeningRoleUntilItHoldsIt() {
        // The shadow lets the test decide which roles exist and which are held.
        ShadowRoleManager roleManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(RoleManager.class));
        roleManager.addAvailableRole(RoleManager.ROLE_CALL_SCREENING);
        // With the role available but not held, onCreate must start the system's role request.
        Intent request = shadowOf(setupActivity(MainActivity.class)).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.getAction());

        // Once the role is held, a new MainActivity must start nothing, so the next started
        // activity is null.
        roleManager.addHeldRole(RoleManager.ROLE_CALL_SCREENING);
        assertNull(shadowOf(setupActivity(MainActivity.class)).getNextStartedActivityForResult());
    }

    @Test
    public void newCallFinishesOpenScreensAndTellsCallHistory() throws Exception {
        // Turns the incoming lookup off; CallRecordStore would otherwise read it as on.
        settings().putBoolean("incoming_lookup_enabled", false).commit();
        Activity[] screens = {setupActivity(MainActivity.class), setupActivity(LastPhoneCallActivity.class),
                setupActivity(PhoneEventHistoryStore.class)};
        int newCalls = CallHistoryManager.getInstance().getNewCallCount();

        PhoneCallScreening service = screen(tel("+4722334499"), Call.Details.DIRECTION_INCOMING, 0);

        // This is checked right after onScreenCall returns, without running the looper, so the
        // screens must be finished synchronously.
        for (Activity screen : screens) assertTrue(screen.isFinishing());
        assertEquals(newCalls + 1, CallHistoryManager.getInstance().getNewCallCount());
        // Waits for the response so that the service's work has finished before the test ends.
        await(() -> response(service) != null);
    }
}
