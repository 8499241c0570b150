/*
 * Tests the post-call activity that Telecom starts after a call ends, which must finish at once.
 * For a tel handle with a known record, the record must become idle and processed, carry the
 * disconnect cause's name, and that cause must be counted in StatisticsTracker. A non-tel handle
 * must change no count.
 */
package com.elnoren.features.postCallStatistics;

import static com.elnoren.TestCalls.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.elnoren.features.phoneCallWidget.PhoneCallScreening;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import statistics.StatisticsTracker;

@RunWith(RobolectricTestRunner.class)
public class LastPhoneCallActivityScreeningTest {

    /** Ends a call as Telecom does: the remote side hung up. Gives the count of such ends. */
    private static int endCall(Uri handle) {
        // The cause extra is the int code DisconnectCause.REMOTE, while the record and the count
        // must carry its name, "REMOTE".
        Intent intent = new Intent(TelecomManager.ACTION_POST_CALL).putExtra(TelecomManager.EXTRA_HANDLE, handle)
                .putExtra(TelecomManager.EXTRA_DISCONNECT_CAUSE, DisconnectCause.REMOTE);
        // setup runs create, start and resume, and the activity must already be finishing by then.
        assertTrue(Robolectric.buildActivity(LastPhoneCallActivityScreening.class, intent).setup().get().isFinishing());
        return StatisticsTracker.getInstance().getCount("disconnect_cause:REMOTE");
    }

    @Test
    public void endedCallIsRecordedIdleWithItsCauseAndCounted() throws Exception {
        settings().putBoolean("incoming_lookup_enabled", false).commit();
        // Screening comes first to create the record, because CallRecordStore.onCallEnded ignores
        // a number that has no record.
        PhoneCallScreening service = screen(tel("+4722334403"), Call.Details.DIRECTION_INCOMING, 0);
        await(() -> response(service) != null);
        // The count is read after the response, so only the end of the call can raise it.
        int remote = StatisticsTracker.getInstance().getCount("disconnect_cause:REMOTE");

        assertEquals(remote + 1, endCall(tel("+4722334403")));
        assertEquals(TelephonyManager.EXTRA_STATE_IDLE, record("+4722334403").getState());
        assertEquals("REMOTE", record("+4722334403").getDisconnectCause());
        assertTrue(record("+4722334403").isProcessed());
    }

    @Test
    public void handleThatIsNotTelRecordsNothing() {
        int remote = StatisticsTracker.getInstance().getCount("disconnect_cause:REMOTE");

        assertEquals(remote, endCall(Uri.parse("sip:caller@example.org")));
    }
}
