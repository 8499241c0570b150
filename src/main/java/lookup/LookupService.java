/*
 * Sends one POST with lookupId, number and call direction to the backend. Then, on the main
 * looper, it writes the answer's category onto the number's existing record. It never creates a
 * record, so the call must already be in CallRecordStore for the answer to be kept. Errors are
 * dropped, and only onFinished tells the caller that the lookup is over.
 */
package lookup;

import android.content.Context;

import callrecord.CallRecord;
import callrecord.CallRecordStore;

import com.elnoren.features.numberLookup.PhoneNumberLookupManager;
import com.elnoren.helpers.backend.BackendCallback;
import com.elnoren.helpers.backend.BackendRequest;
import com.elnoren.helpers.backend.BackendRequestFactory;

/**
 * Looks a number up at the backend and saves the answer's category on the number's record.
 */
public class LookupService {

    public static class LookupResponse {
        /**
         * Gson fills this from the answer field of the same name. When the answer lacks that field
         * it stays null, and storing null clears any category set before.
         */
        String category;
    }

    /**
     * onFinished, when given, runs on the main looper after success and after an error alike.
     */
    public static void startLookup(Context context, String lookupId, final String number,
                                   PhoneNumberLookupManager.CallType callType, final Runnable onFinished) {
        // When the "backend_url" setting is set, BackendRequestFactory swaps this url's scheme and
        // host for it and keeps the path.
        BackendRequest backendRequest = BackendRequestFactory.create(context,
                "https://api.callservice.example/v3/lookup", BackendRequest.Method.POST);
        backendRequest.setParameter("lookupId", lookupId);
        backendRequest.setParameter("number", number);
        backendRequest.setParameter("callType", callType.name());

        backendRequest.execute(LookupResponse.class, new BackendCallback<LookupResponse>() {
            @Override
            public void onSuccess(LookupResponse response) {
                // create is false, so an answer for a number that has no record is dropped rather
                // than making a new record.
                CallRecord callRecord = CallRecordStore.getInstance().getRecord(number, false);
                if (callRecord != null && response != null) {
                    callRecord.setLookupCategory(response.category);
                    CallRecordStore.getInstance().save(callRecord);
                }
            }

            @Override
            public void onError(Exception error) {
            }

            @Override
            public void onFinished() {
                if (onFinished != null) onFinished.run();
            }
        });
    }
}
