/*
 * Callback set through AppLog.setResultCallback or setAnalyticsCallback. It has hooks for sent
 * events and batches, foreground changes, user-info outcomes and a generic result. onUserInfo may
 * throw JSONException, so whatever invokes it must handle that exception.
 */
package applog.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public interface ResultCallback {

    void onEventSent(@NonNull String requestUrl, @NonNull String ip, @NonNull String body);

    void onBatchSent(@NonNull String requestUrl, @NonNull String body);

    void onSessionChanged(boolean foreground, @NonNull JSONObject event);

    void onUserInfo(
            boolean success, @Nullable String error, @NonNull String successMsg,
            @NonNull String successData, @NonNull String failMsg, @NonNull String failData,
            @NonNull String status
    ) throws JSONException;

    void onResult(boolean success, @Nullable JSONObject object);
}
