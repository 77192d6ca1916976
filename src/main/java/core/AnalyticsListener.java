/*
 * Called on every setAnalyticsEnabled call with the new flag.
 */
package core;

public interface AnalyticsListener {
    void onEnabledChanged(boolean enabled);
}
