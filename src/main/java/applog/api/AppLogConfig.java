/*
 * Holds the settings that initialize reads: the app id and channel go into the upload header,
 * dbName names the SQLite event database, and host is the prefix of every upload URL.
 */
package applog.api;

/**
 * host is the collector's base URL, such as http://127.0.0.1:8080; it has no default.
 */
public class AppLogConfig {

    private final String appId;
    private final String channel;
    /**
     * A null dbName makes SQLiteOpenHelper create an in-memory database, so stored events do not
     * outlive the process.
     */
    private String dbName;
    private String host;

    public AppLogConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }

    public String getAppId() {
        return appId;
    }

    public String getChannel() {
        return channel;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }
}
