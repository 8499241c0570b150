/*
 * Keeps one process-wide set of blocked numbers. Matching is by exact string, so a number must be
 * added in the same form it is later checked in.
 */
package blocking;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Singleton list of blocked numbers, kept in memory.
 */
public class NumberBlocklist {

    public static NumberBlocklist getInstance() {
        return InstanceHolder.get();
    }

    /**
     * This is a concurrent key set, so add and isBlocked can run on different threads without
     * locking.
     */
    private final Set<String> numbers = ConcurrentHashMap.newKeySet();

    private NumberBlocklist() {}

    private abstract static class InstanceHolder {
        private static final NumberBlocklist instance = new NumberBlocklist();

        static NumberBlocklist get()
        {
            return instance;
        }
    }

    public boolean isBlocked(String number) {
        return numbers.contains(number);
    }

    public void add(String number) {
        numbers.add(number);
    }
}
