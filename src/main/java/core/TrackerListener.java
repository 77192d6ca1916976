/*
 * Callback that receives a changed TrackerConfig, which is annotated as non-null.
 */
package core;

import androidx.annotation.NonNull;

public interface TrackerListener {
    void onTrackerConfigChanged(@NonNull TrackerConfig config);
}
