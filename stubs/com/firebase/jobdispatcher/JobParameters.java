/* Stand-in for the Firebase JobDispatcher library (archived; not served by any registry): what a running job was
 * scheduled with. */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public interface JobParameters {
    /** The extras the job's service was started with (never null). */
    Bundle getExtras();
}
