/*
 * Callback that receives the new A/B config each time it changes.
 */
package applog.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface AbTestListener {
    void onAbTestChanged(@NonNull JSONObject config);
}
