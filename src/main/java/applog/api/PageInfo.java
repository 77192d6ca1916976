/*
 * Describes a page through its path, its title and a JSON form.
 */
package applog.api;

import org.json.JSONObject;

public interface PageInfo {
    JSONObject toJson();

    String path();

    String title();
}
