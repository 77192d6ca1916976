/*
 * Static helpers: warnIf logs under the AppLog tag and returns its condition, so it can sit inside
 * an if test; isEmpty counts null as empty.
 */
package core;

import android.util.Log;

public final class Utils {

    public static boolean warnIf(boolean condition, String message) {
        if (condition) {
            Log.w("AppLog", message);
        }
        return condition;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
