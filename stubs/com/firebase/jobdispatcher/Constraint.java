/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): conditions a job waits for.
 * This stand-in records them only; the app's jobs check the network themselves. */
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_ANY_NETWORK = 2;

    private Constraint() {
    }
}
