/*
 * Session observer, added and removed through AppLog, that is told when a session starts with a
 * name and optional config, when it ends with a reason, and when it updates.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface SessionListener {

    void onSessionStart(
            long sessionDurationMs, @NonNull String sessionName,
            @Nullable JSONObject sessionConfig
    );

    void onSessionEnd(long duration, @NonNull String reason);

    void onSessionUpdate(
            long duration, @NonNull String reason, @Nullable JSONObject data
    );
}
