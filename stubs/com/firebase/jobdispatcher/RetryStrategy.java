/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): when a job that asked to be
 * rescheduled runs again. */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    /** Waits 30 s more on each retry (30 s, 60 s, 90 s ...), at most one hour. */
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(30, 3600);

    final int initialBackoffSecs;
    final int maximumBackoffSecs;

    private RetryStrategy(int initialBackoffSecs, int maximumBackoffSecs) {
        this.initialBackoffSecs = initialBackoffSecs;
        this.maximumBackoffSecs = maximumBackoffSecs;
    }
}
