/*
 * Maps each number string to one CallRecord and hands out ids from an atomic counter. A record is
 * made by getRecord with create true, found later with create false, changed in place and put back
 * with save. onCallEnded is the last step: it marks the record idle and processed. The two lookup
 * switches are read from the default shared preferences and count as on until they are written.
 */
package callrecord;

import android.content.Context;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that keeps one record per number in memory. The screening and lookup threads call it
 * at once, so the map is concurrent.
 */
public class CallRecordStore {

    public static CallRecordStore getInstance() {
        return InstanceHolder.get();
    }

    /**
     * There is one record per number, so a second call from the same number reuses the earlier
     * record and its id. ConcurrentHashMap takes no null keys, so a null number throws here.
     */
    private final Map<String, CallRecord> records = new ConcurrentHashMap<>();
    /**
     * The counter starts at 0, and incrementAndGet makes the first id 1.
     */
    private final AtomicInteger lastId = new AtomicInteger();

    private CallRecordStore() {}

    private abstract static class InstanceHolder {
        private static final CallRecordStore instance = new CallRecordStore();

        static CallRecordStore get()
        {
            return instance;
        }
    }

    /**
     * Gives the number's record, or, when create is true, a new one with the next id. Null when
     * there is none and create is false.
     */
    public CallRecord getRecord(String number, boolean create) {
        if (!create) {
            return records.get(number);
        }
        // computeIfAbsent runs the factory at most once for a missing key. Two threads asking for
        // the same new number get the same record, and only one id is used. For example, a first
        // number gets 1, a second number gets 2, and the first number again still gets 1.
        return records.computeIfAbsent(number, key -> {
            CallRecord record = new CallRecord(lastId.incrementAndGet());
            record.setPhoneNumber(key);
            return record;
        });
    }

    public void save(CallRecord record) {
        // The key is the record's current number. Because the record was already changed in place,
        // this put mainly matters for a record that is not in the map yet.
        records.put(record.getPhoneNumber(), record);
    }

    /**
     * Ends the number's record. A number without a record changes nothing.
     */
    public void onCallEnded(Context context, String number, String disconnectCause) {
        CallRecord record = getRecord(number, false);
        if (record == null) {
            return;
        }
        record.setState(TelephonyManager.EXTRA_STATE_IDLE);
        record.setDisconnectCause(disconnectCause);
        record.setProcessed(true);
        save(record);
    }

    public boolean isIncomingLookupEnabled(Context context) {
        // The default true means lookup stays on until the setting is written false. The tests
        // write false so that screening does not reach the backend.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("incoming_lookup_enabled", true);
    }

    public boolean isOutgoingLookupEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("outgoing_lookup_enabled", true);
    }
}
