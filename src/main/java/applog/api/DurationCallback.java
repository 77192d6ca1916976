/*
 * Timer callback taken by AppLog.setTimerCallback: millisecond ticks, a finish signal and a
 * nullable JSON result.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface DurationCallback {
    void onTick(long millis);
    void onFinish();

    void onDurationResult(@Nullable JSONObject jsonObject);
}
