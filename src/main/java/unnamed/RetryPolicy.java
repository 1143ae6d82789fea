/*
 * Keeps the reconnect schedule as state shared by all callers: recordHealth counts failures and
 * sets or clears nextAttemptAt, claimDue hands each due time to exactly one caller, and reset
 * clears everything, engineUp included. A healthy report always wipes the count, so backoff
 * restarts from 1 s after any success.
 */
package unnamed;

/**
 * Plans automatic reconnects: after the nth counted failure the next attempt is due 1, 2, 4, 8 or
 * 16 s later, and none once the failures pass maxRetries. The service locks on it.
 */
public final class RetryPolicy {
    public boolean claimed;
    public Long nextAttemptAt;
    public boolean engineUp;
    private int failures;

    /** A probe's failure counts only while the engine is up and no attempt is planned or claimed. */
    public synchronized void recordHealth(boolean healthy, long now, int maxRetries, boolean probe) {
        if (healthy) {
            failures = 0;
            nextAttemptAt = null;
            claimed = false;
            return;
        }
        // A probe can neither add a failure nor push back an attempt that is already pending or
        // claimed.
        if (probe && (!engineUp || nextAttemptAt != null || claimed)) {
            return;
        }
        failures++;
        claimed = false;
        // Example with maxRetries 10: failure 1 gives now+1000 ms, failure 3 now+4000, failures 5
        // to 10 all now+16000 because the shift is capped at 4, and failure 11 leaves null.
        nextAttemptAt = failures <= maxRetries ? now + (1000L << Math.min(failures - 1, 4)) : null;
    }

    public void recordFailure(boolean healthy, long now, int maxRetries) {
        recordHealth(healthy, now, maxRetries, false);
    }

    public synchronized void reset() {
        failures = 0;
        nextAttemptAt = null;
        claimed = false;
        engineUp = false;
    }

    /** Claims a due attempt once. */
    public synchronized boolean claimDue(long now) {
        // An attempt is claimed only once; it is unclaimable before its time or after being taken.
        if (claimed || nextAttemptAt == null || now < nextAttemptAt) {
            return false;
        }
        claimed = true;
        nextAttemptAt = null;
        return true;
    }
}
