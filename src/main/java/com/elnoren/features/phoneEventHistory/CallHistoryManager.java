/*
 * Keeps an in-memory count of screened calls. It starts at zero with the process; onNewCall raises
 * it by one and getNewCallCount reads it. The tests expect one increase for each screened tel call
 * and none for a sip handle.
 */
package com.elnoren.features.phoneEventHistory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton that counts the calls screened since the app started.
 */
public class CallHistoryManager {

    public static CallHistoryManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * The count is atomic, so no increment is lost when calls are screened on different threads.
     */
    private final AtomicInteger newCallCount = new AtomicInteger();

    private CallHistoryManager() {}

    private abstract static class InstanceHolder {
        private static final CallHistoryManager instance = new CallHistoryManager();

        static CallHistoryManager get()
        {
            return instance;
        }
    }

    public void onNewCall() {
        newCallCount.incrementAndGet();
    }

    public int getNewCallCount() {
        return newCallCount.get();
    }
}
