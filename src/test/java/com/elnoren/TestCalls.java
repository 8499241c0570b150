/*
 * Shared helpers for the Robolectric tests. screen creates the service and feeds it a mocked
 * Call.Details. response reads back what the service answered. record and settings reach the
 * singleton store and the default preferences. await runs the main looper so that posted backend
 * callbacks actually run. Backend is a JUnit rule that points "backend_url" at a stub before each
 * test and stops the stub afterward.
 */
package com.elnoren;

import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import callrecord.CallRecord;
import callrecord.CallRecordStore;

import com.elnoren.features.phoneCallWidget.PhoneCallScreening;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCallScreeningService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stub.BackendStub;

/** The tests' helpers: a call screened as Telecom does it, the settings, the backend stand-in and a bounded wait. */
public final class TestCalls {

    public static PhoneCallScreening screen(Uri handle, int direction, int verificationStatus) {
        // setupService runs the service's creation lifecycle, so onScreenCall runs on a created
        // instance.
        PhoneCallScreening service = Robolectric.setupService(PhoneCallScreening.class);
        // Only the handle, direction and verification status are stubbed. Any other getter on the
        // mock returns Mockito's default, such as null or 0.
        Call.Details details = mock(Call.Details.class);
        when(details.getHandle()).thenReturn(handle);
        when(details.getCallDirection()).thenReturn(direction);
        when(details.getCallerNumberVerificationStatus()).thenReturn(verificationStatus);
        service.onScreenCall(details);
        return service;
    }

    /** The service's last response, or null when it gave none. */
    public static CallScreeningService.CallResponse response(PhoneCallScreening service) {
        ShadowCallScreeningService shadow = Shadow.extract(service);
        // getLastRespondToCallInput stays empty until the service calls respondToCall; the empty
        // case is mapped to null here.
        return shadow.getLastRespondToCallInput().map(ShadowCallScreeningService.RespondToCallInput::getCallResponse).orElse(null);
    }

    public static CallRecord record(String number) {
        // create is false, so reading a record in a test never adds one.
        return CallRecordStore.getInstance().getRecord(number, false);
    }

    public static Uri tel(String number) {
        // Builds a tel URI with the number as its scheme-specific part. The tests use a sip URI
        // made by Uri.parse for the non-tel case.
        return Uri.fromParts("tel", number, null);
    }

    public static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each pass, so a condition that never holds fails
            // after about ten seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks that BackendRequest posted to the main looper; Robolectric's main
            // looper runs them only when idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The backend stand-in on a free port, with "backend_url" pointing at it, for one test. */
    public static class Backend extends ExternalResource {
        public BackendStub stub;

        @Override
        protected void before() throws IOException {
            stub = new BackendStub(0);
            // The setting is committed before the test body runs, so every BackendRequest in the
            // test goes to the stub.
            settings().putString("backend_url", stub.getUrl()).commit();
        }

        @Override
        protected void after() {
            stub.stop();
        }
    }
}
