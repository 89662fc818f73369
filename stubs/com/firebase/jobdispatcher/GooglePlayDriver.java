/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): in this stand-in the driver
 * only carries the Context that the dispatcher schedules with. */
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver {
    final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
