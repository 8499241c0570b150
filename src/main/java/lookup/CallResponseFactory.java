/*
 * Gives a fresh CallResponse builder whose reject, disallow and skip flags all start false.
 */
package lookup;

import android.telecom.CallScreeningService;

public class CallResponseFactory {

    public static CallScreeningService.CallResponse.Builder newBuilder() {
        return new CallScreeningService.CallResponse.Builder();
    }
}
