/*
 * Holds a tracker's id, name and JSON data in final fields; the JSONObject itself can still be
 * changed.
 */
package core;

import org.json.JSONObject;

public class TrackerConfig {

    public final String id;
    public final String name;
    public final JSONObject data;

    public TrackerConfig(String id, String name, JSONObject data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }
}
