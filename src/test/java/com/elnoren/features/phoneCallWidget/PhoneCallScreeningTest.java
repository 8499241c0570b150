/*
 * Robolectric tests of how the screening service handles a blocked number, a normal incoming call,
 * a hidden number and a non-tel handle. Each case is checked through the CallResponse, the records
 * in CallRecordStore, the posted notification and the StatisticsTracker counts. Incoming lookup is
 * switched off before each test, and only the hidden-number test turns it back on.
 */
package com.elnoren.features.phoneCallWidget;

import static com.elnoren.TestCalls.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.Connection;
import android.telephony.TelephonyManager;

import blocking.NumberBlocklist;

import com.elnoren.features.phoneEventHistory.CallHistoryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import statistics.StatisticsTracker;

@RunWith(RobolectricTestRunner.class)
public class PhoneCallScreeningTest {

    /**
     * This is the shared singleton, so each test reads its count first and expects it to grow by
     * one.
     */
    private final StatisticsTracker statistics = StatisticsTracker.getInstance();

    @Before
    public void lookupOff() {
        settings().putBoolean("incoming_lookup_enabled", false).commit();
    }

    @Test
    public void blockedNumberIsRejectedRecordedCountedAndNotified() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Sets the network country that E.164 formatting reads. The national digits screened below
        // must therefore match the +47 form put into the blocklist.
        shadowOf(context.getSystemService(TelephonyManager.class)).setNetworkCountryIso("no");
        NumberBlocklist.getInstance().add("+4722334401");
        int blocked = statistics.getCount("blocked_call");

        PhoneCallScreening service = screen(tel("22334401"), Call.Details.DIRECTION_INCOMING, 0);

        CallScreeningService.CallResponse response = response(service);
        // A blocked call must be both rejected and disallowed, yet still appear in the call log.
        assertTrue(response.getRejectCall() && response.getDisallowCall() && !response.getSkipCallLog());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The record, the notification and the count can arrive after the response, so the test
        // waits for all three. The notification is looked up under the record's id.
        await(() -> record("+4722334401") != null
                && shadowOf(notifications).getNotification(record("+4722334401").getId()) != null
                && statistics.getCount("blocked_call") == blocked + 1);
        // Both the record key and the blocked number are the formatted form, not the digits as
        // they were screened.
        assertEquals("+4722334401", record("+4722334401").getBlockedNumber());
    }

    @Test
    public void inboundCallWithLookupOffIsRecordedAndAllowed() throws Exception {
        int passed = statistics.getCount("verification_status:passed");

        PhoneCallScreening service = screen(tel("+4722334402"), Call.Details.DIRECTION_INCOMING,
                Connection.VERIFICATION_STATUS_PASSED);

        // The response and the verification count are awaited together, because either one may
        // come after onScreenCall returns.
        await(() -> response(service) != null && statistics.getCount("verification_status:passed") == passed + 1);
        // Allowed means the call is neither rejected nor disallowed.
        assertFalse(response(service).getRejectCall() || response(service).getDisallowCall());
        assertEquals(TelephonyManager.EXTRA_STATE_RINGING, record("+4722334402").getState());
        assertEquals(1, record("+4722334402").getCallType());
        assertTrue(record("+4722334402").isLookupRequested());
    }

    @Test
    public void hiddenNumberIsCountedAndAllowedWhenTheLookupFails() throws Exception {
        // Turns lookup on and points the backend at a local port that refuses connections. The
        // lookup therefore fails, and the call must still be allowed.
        settings().putBoolean("incoming_lookup_enabled", true).putString("backend_url", "http://127.0.0.1:1").commit();
        int hidden = statistics.getCount("hidden_number_call");

        // A null handle stands for a hidden number.
        PhoneCallScreening service = screen(null, Call.Details.DIRECTION_INCOMING, 0);

        await(() -> response(service) != null && statistics.getCount("hidden_number_call") == hidden + 1);
        assertFalse(response(service).getRejectCall());
    }

    @Test
    public void handleThatIsNotTelGetsNoResponseAndNoRecord() {
        int newCalls = CallHistoryManager.getInstance().getNewCallCount();

        PhoneCallScreening service = screen(Uri.parse("sip:caller@example.org"), Call.Details.DIRECTION_INCOMING, 0);

        // A non-tel handle gets no response, no new-call count and no record.
        assertNull(response(service));
        assertEquals(newCalls, CallHistoryManager.getInstance().getNewCallCount());
        assertNull(record("sip:caller@example.org"));
    }
}
