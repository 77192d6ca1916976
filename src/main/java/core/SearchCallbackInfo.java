/*
 * Holds a TrackerListener and a TrackerConfig together in final fields, so both travel as one
 * value.
 */
package core;

public class SearchCallbackInfo {

    public final TrackerListener listener;
    public final TrackerConfig config;

    public SearchCallbackInfo(TrackerListener listener, TrackerConfig config) {
        this.listener = listener;
        this.config = config;
    }
}
