/*
 * Counts each event name in a concurrent map. The public track methods pick a fixed name, or a
 * name plus a value, and getCount reads the total back. The tests read a count before acting and
 * expect it to grow by one.
 */
package statistics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton that counts call events in memory. An event with a value is counted as
 * "event:value". The track methods are called from several threads at once.
 */
public class StatisticsTracker {

    public static StatisticsTracker getInstance() {
        return InstanceHolder.get();
    }

    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    private StatisticsTracker() {}

    private abstract static class InstanceHolder {
        private static final StatisticsTracker instance = new StatisticsTracker();

        static StatisticsTracker get()
        {
            return instance;
        }
    }

    public int getCount(String event) {
        // An event never tracked reads as 0, so a test can take its before count without any
        // setup.
        return counts.getOrDefault(event, 0);
    }

    private void track(String event) {
        // merge inserts 1 for a new key and otherwise adds 1 atomically for that key, so counts
        // are not lost under concurrent calls. For example, three trackBlockedCall calls make
        // getCount("blocked_call") 3.
        counts.merge(event, 1, Integer::sum);
    }

    public void trackCallScreened() {
        track("call_screened");
    }

    public void trackHiddenNumberCall() {
        track("hidden_number_call");
    }

    public void trackBlockedCall() {
        track("blocked_call");
    }

    public void trackVerificationStatus(String status) {
        // Concatenation turns a null status into "verification_status:null". The tests expect
        // "passed" for a passed verification.
        track("verification_status:" + status);
    }

    public void trackDisconnectCause(String cause) {
        track("disconnect_cause:" + cause);
    }
}
