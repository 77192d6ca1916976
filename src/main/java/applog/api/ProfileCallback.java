/*
 * Receives either a profile JSON object or an error message, both nullable.
 */
package applog.api;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface ProfileCallback {
    void onProfile(@Nullable JSONObject profile);
    void onProfileError(@Nullable String error);
}
