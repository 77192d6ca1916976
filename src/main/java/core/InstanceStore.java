/*
 * Process-wide concurrent map from token to AppLogApi: register replaces any earlier entry for
 * that token, and find returns null for an unknown token.
 */
package core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import applog.api.AppLogApi;

public final class InstanceStore {

    private static final Map<String, AppLogApi> INSTANCES = new ConcurrentHashMap<>();

    public static AppLogApi find(String token) {
        return INSTANCES.get(token);
    }

    public static void register(String token, AppLogApi api) {
        INSTANCES.put(token, api);
    }
}
