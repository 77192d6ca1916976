/*
 * Callback with separate hooks for a success response, an error response and completion stats,
 * each possibly null.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface BatchCallback {
    void onSuccess(@Nullable JSONObject response);

    void onError(@Nullable JSONObject response);

    void onComplete(@Nullable JSONObject stats);
}
