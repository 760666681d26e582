/*
 * Stand-in for the support library's ContextCompat, which is not served in the version this app
 * calls: only the member the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat {

    /** Starts a service that is to go to the foreground, where the platform asks for that. */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
