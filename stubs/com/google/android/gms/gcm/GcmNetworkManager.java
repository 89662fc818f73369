/* Stand-in for the Google Play services GCM network manager (not served by any registry): the results a task reports
 * from onRunTask. */
package com.google.android.gms.gcm;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private GcmNetworkManager() {
    }
}
