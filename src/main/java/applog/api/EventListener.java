/*
 * Observer added through AppLog.addEventListener. It is told each recorded event's type, payload
 * strings, duration and millisecond timestamp, and separately receives V3 events with nullable
 * JSON data.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface EventListener {

    void onEventRecorded(
            @NonNull String eventType, @NonNull String events, String params, long duration,
            long tsMs, String nonSession
    );

    void onEventV3(@NonNull String event, @Nullable JSONObject data);
}
