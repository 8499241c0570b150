/*
 * Checks call screening against the backend rule: each test files a report for a number, then
 * screens a call with that number. Inbound calls must get a response that does not reject them,
 * while outbound calls get the reported category and no response.
 */
package lookup;

import static com.elnoren.TestCalls.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telecom.Call;
import android.telephony.TelephonyManager;

import com.elnoren.TestCalls;
import com.elnoren.features.phoneCallWidget.PhoneCallScreening;
import com.elnoren.features.reason.ReasonManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LookupServiceTest {

    @Rule
    public final TestCalls.Backend backend = new TestCalls.Backend();

    /**
     * Waits until submitReport's callback sets a positive category id, so the report is stored
     * before the test screens the number and the lookup can find its category.
     */
    private static void report(String number, String category) throws Exception {
        AtomicInteger categoryId = new AtomicInteger();
        ReasonManager.getInstance().submitReport(RuntimeEnvironment.getApplication(), number, category, categoryId::set);
        await(() -> categoryId.get() > 0);
    }

    @Test
    public void reportedInboundNumberGetsItsCategoryAndIsAllowed() throws Exception {
        report("+4722334404", "fraud");

        PhoneCallScreening service = screen(tel("+4722334404"), Call.Details.DIRECTION_INCOMING, 0);

        await(() -> response(service) != null);
        assertFalse(response(service).getRejectCall());
        assertEquals("fraud", record("+4722334404").getLookupCategory());
    }

    @Test
    public void outboundCallIsRecordedAndLookedUpWithoutResponse() throws Exception {
        report("+4722334405", "robocall");

        PhoneCallScreening service = screen(tel("+4722334405"), Call.Details.DIRECTION_OUTGOING, 0);

        await(() -> record("+4722334405") != null && "robocall".equals(record("+4722334405").getLookupCategory()));
        assertEquals(TelephonyManager.EXTRA_STATE_OFFHOOK, record("+4722334405").getState());
        assertEquals(2, record("+4722334405").getCallType());
        // Runs the pending main-looper tasks first, so a response posted after the record was
        // updated is seen before asserting there is none.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(response(service));
    }
}
