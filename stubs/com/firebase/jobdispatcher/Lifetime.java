/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): how long a job stays
 * scheduled. This stand-in keeps jobs in AlarmManager, so they do not outlive a reboot. */
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
