/*
 * Reports whether trackWithCallback stored the event, along with the caller's original input.
 */
package callback;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface TrackCallback {
    void onResult(boolean tracked, @NonNull JSONObject data);
}
