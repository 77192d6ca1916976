/*
 * Callback that is handed the JSON header whenever its data changes.
 */
package data;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public interface DataListener {
    void onDataChanged(@NonNull JSONObject header);
}
