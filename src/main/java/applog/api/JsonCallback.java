/*
 * Deprecated callback taking a non-null JSONObject; used by AppLog.setDeprecatedCallback and
 * getEventManager.
 */
package applog.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

@Deprecated
public interface JsonCallback {
    void onJson(@NonNull JSONObject data);
}
