/*
 * Collects analytics events in a local SQLite table and uploads them in batches to the configured
 * host, together with a shared JSON header of app, device and user fields. initialize must run
 * first: it fills the header, opens the database, hooks the activity lifecycle callbacks and opens
 * a session, and until the database exists every event is dropped. All tracking calls end in
 * record, which merges params, stamps the time and session id, stores a row and notifies
 * listeners. flushNow posts all rows, deletes those sent and passes on any ab_config in the reply.
 * Sessions open on start and end after a too-long pause, endSession or stopEvents.
 */
package core;

import android.Manifest;
import android.accounts.Account;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.*;
import android.database.sqlite.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.bytedance.applog.Level;
import com.bytedance.applog.exposure.ViewExposureManager;
import com.bytedance.applog.oneid.IDBindCallback;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.*;
import java.util.concurrent.*;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import applog.api.*;
import applog.api.EventListener;
import callback.TrackCallback;
import crypto.Encryptor;
import data.DataListener;
import data.Experiment;
import net.NetClient;
import plugin.Plugin;

import org.json.*;

/** The AppLogApi behind AppLog: header, SQLite event store, uploads, sessions, pages and views. */
public class AppLogApiImpl implements AppLogApi {

    private static final String TAG = "AppLog";
    /**
     * Sent as sdk_version in the header and returned by getVersion.
     */
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Shared upload header of app, device and user fields. It is written through putHeader, copied
     * into every flush body, and handed out only as copies.
     */
    private final JSONObject header = new JSONObject();
    private final NetClient netClient = new NetClient();
    private final ViewExposureManager exposureManager = new ViewExposureManager();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<BatchCallback> batchCallbacks = new CopyOnWriteArrayList<>();
    private final List<SessionListener> sessionListeners = new CopyOnWriteArrayList<>();
    /**
     * Disabled events accumulate across calls, while blockedEvents below is replaced whole by each
     * setBlockedEvents. Either set makes record drop an event by name.
     */
    private final Set<String> disabledEvents = ConcurrentHashMap.newKeySet();
    private final Set<Class<?>> ignoredClasses = ConcurrentHashMap.newKeySet();
    /**
     * An empty trackedClasses set means every class that is not in ignoredClasses is tracked.
     */
    private final Set<Class<?>> trackedClasses = ConcurrentHashMap.newKeySet();
    /**
     * Per-view tracking state (ignored, element_id, tag, data, event). Weak keys let a view's
     * entry go once the view itself is collected.
     */
    private final Map<View, JSONObject> views = new WeakHashMap<>();
    private Set<String> blockedEvents = Collections.emptySet();
    private Map<String, String> customHeaders = new HashMap<>();

    private Context context;
    private AppLogConfig config;
    private SQLiteDatabase db;
    /**
     * stopped is set only by stopEvents and cleared by start. analyticsEnabled starts true, so
     * events are recorded until it is turned off.
     */
    private volatile boolean initialized, stopped, analyticsEnabled = true;
    private boolean autoTrack, debug, tokenEnabled, searchEnabled;
    /**
     * Log.WARN by default, so log() prints nothing unless debug is on or the level is DEBUG or
     * lower.
     */
    private int debugLevel = Log.WARN;
    private Level level = Level.L0;
    /**
     * When set, every recorded row uses this fixed time instead of the clock.
     */
    private Long dataTime;
    private HeaderProvider headerProvider;
    private ParamsProvider paramsProvider;
    private DataListener dataListener;
    private AnalyticsListener analyticsListener;
    private JsonCallback jsonCallback;
    private ResultCallback resultCallback;

    /**
     * Null while no session is open. It is volatile, so it is read once into a local wherever a
     * consistent value matters.
     */
    private volatile String sessionId;
    /**
     * sessionStart and pausedAt are SystemClock.elapsedRealtime milliseconds, and a pausedAt of 0
     * means not paused. The timeout defaults to 30 seconds.
     */
    private long sessionStart, pausedAt, sessionTimeout = 30_000;
    private String tokenKey, currentPage;
    /**
     * Runs the timer tick on the main looper.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DurationCallback timerCallback;
    private int timerInterval;

    private JSONObject abConfig, trackerData;
    private AbTestListener abTestListener;
    private ConfigCallback configCallback;
    private TrackerListener trackerListener;
    private Plugin plugin;

    /**
     * Registered in initialize. A resume opens or continues a session and, with autoTrack, records
     * the activity as a page; a pause only notes the time.
     */
    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        public void onActivityResumed(Activity activity) {
            start();
            if (autoTrack) {
                trackActivity(activity);
            }
        }

        public void onActivityPaused(Activity activity) { onActivityPause(); }

        public void onActivityCreated(Activity activity, Bundle state) { }

        public void onActivityStarted(Activity activity) { }

        public void onActivityStopped(Activity activity) { }

        public void onActivitySaveInstanceState(Activity activity, Bundle state) { }

        public void onActivityDestroyed(Activity activity) { }
    };

    /**
     * Installed by trackView: a click sends TYPE_VIEW_CLICKED through the view's accessibility
     * delegate, which records the click before the default handling runs.
     */
    private final View.AccessibilityDelegate clickDelegate = new View.AccessibilityDelegate() {
        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                trackViewEvent(host, null);
            }
            // Forwarded so that the view's normal accessibility behavior is kept.
            super.sendAccessibilityEvent(host, eventType);
        }
    };

    /**
     * Self-posting timer: while a session is open it reports the elapsed session time on each
     * tick. It reschedules itself every timerInterval ms until endSession or setTimerCallback
     * removes it.
     */
    private final Runnable tick = () -> {
        if (sessionId != null) {
            timerCallback.onTick(SystemClock.elapsedRealtime() - sessionStart);
        }
        // Written as this.tick because a lambda cannot refer by simple name to the field it
        // initializes.
        handler.postDelayed(this.tick, timerInterval);
    };

    /**
     * Order matters. The context comes first because the app name, version and device id read it,
     * and the database must exist before start, since record drops everything while db is null.
     */
    public void initialize(Context context, AppLogConfig config) {
        setAppContext(context);
        this.config = config;
        putHeader("aid", config.getAppId());
        putHeader("channel", config.getChannel());
        putHeader("app_name", getAppName());
        putHeader("app_version", getAppVersion());
        putHeader("sdk_version", SDK_VERSION);
        // Device fields go through putHeader one key at a time, so the DataListener hears about
        // each one.
        trackHeader(getDeviceInfo());
        // Reuses the id stored by an earlier run or by setDeviceId, so it replaces any device_id
        // put on the header before initialize.
        putHeader("device_id", storedDeviceId(this.context));
        // Schema version 1 with an empty onUpgrade. Each event is a row of JSON text with a
        // priority that orders uploads.
        db = new SQLiteOpenHelper(this.context, config.getDbName(), null, 1) {
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, priority INTEGER, body TEXT)");
            }

            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        }.getWritableDatabase();
        InstanceStore.register(config.getAppId(), this);
        if (this.context instanceof Application application) {
            // Unregistering first keeps repeated initialize calls from registering the same
            // callbacks twice.
            application.unregisterActivityLifecycleCallbacks(lifecycle);
            application.registerActivityLifecycleCallbacks(lifecycle);
        }
        // Set before the plugin's onInit and before start, so both see a ready instance, and
        // getHeader stops returning null.
        initialized = true;
        if (plugin != null) {
            plugin.onInit(this);
        }
        // Opens the first session, which records $launch.
        start();
    }

    public void initializeWithActivity(Context context, AppLogConfig config, Activity activity) {
        initialize(context, config);
        // Callbacks registered just now miss an activity that is already resumed, so the resume is
        // replayed here. start finds the session already open and returns, leaving only the
        // autoTrack page event.
        lifecycle.onActivityResumed(activity);
    }

    /**
     * The map keys app_id, channel, db_name and host fill the config, and absent keys give null.
     * The encryption flag is set globally on Encryptor, and level is later passed to the
     * ParamsProvider.
     */
    public void initializeWithMap(Context context, Map<String, String> customMap, boolean isEncryptWithAES, Level level) {
        AppLogConfig config = new AppLogConfig(customMap.get("app_id"), customMap.get("channel"));
        config.setDbName(customMap.get("db_name"));
        config.setHost(customMap.get("host"));
        Encryptor.setEnabled(isEncryptWithAES);
        this.level = level;
        initialize(context, config);
    }

    /**
     * Keeps the application context so that no activity is held.
     */
    public void setAppContext(Context context) { this.context = context.getApplicationContext(); }

    public void initializeContext(Context context) { setAppContext(context); }

    public void initializeAppContext(Context context) { setAppContext(context); }

    public boolean isInitialized() { return initialized; }

    public boolean isEnabled() { return analyticsEnabled; }

    /**
     * Ready between initialize and stopEvents, and again after the next start.
     */
    public boolean isWorkerReady() { return initialized && !stopped; }

    public boolean isTrackingEnabled() { return isEnabled() && isWorkerReady(); }

    public Context getContext() { return context; }

    public AppLogConfig getConfig() { return config; }

    public NetClient getNetClient() { return netClient; }

    public ViewExposureManager getExposureManager() { return exposureManager; }

    /** Stores one event row and tells the listeners; returns the row, or null when it is dropped. */
    private JSONObject record(String type, String event, JSONObject params, long duration, int priority) {
        // The event is dropped before initialize, while disabled or stopped, or when its name is
        // disabled or blocked.
        if (db == null || !analyticsEnabled || stopped || disabledEvents.contains(event)
                || blockedEvents.contains(event)) {
            return null;
        }
        // Copied so the provider merge does not change the caller's object.
        JSONObject merged = params == null ? new JSONObject() : copy(params);
        Map<String, String> provided = paramsProvider == null ? null : paramsProvider.getParams(level);
        if (provided != null) {
            // Caller params win over provided ones: params {a:1} with provider {a:2, b:3} give
            // {a:1, b:3}.
            provided.forEach((key, value) -> put(merged, key, merged.has(key) ? merged.opt(key) : value));
        }
        long time = dataTime != null ? dataTime : System.currentTimeMillis();
        // The volatile id is read once so the row and the listeners agree. A null id marks an
        // event outside any session, which onEventRecorded receives as the string "true".
        String session = sessionId;
        JSONObject row = put(new JSONObject(), "event", event, "type", type, "params", merged,
                "local_time_ms", time, "session_id", session);
        ContentValues values = new ContentValues();
        values.put("priority", priority);
        values.put("body", row.toString());
        db.insert("events", null, values);
        log("recorded " + row);
        // Every listener gets the merged params, not the caller's object.
        for (EventListener listener : eventListeners) {
            listener.onEventV3(event, merged);
            listener.onEventRecorded(type, event, merged.toString(), duration, time,
                    String.valueOf(session == null));
        }
        if (jsonCallback != null) {
            jsonCallback.onJson(row);
        }
        return row;
    }

    /**
     * Bundle values are wrapped as JSON. A value that wrap cannot handle becomes null, and put
     * turns that into a missing key.
     */
    private static JSONObject toJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            bundle.keySet().forEach(key -> put(json, key, JSONObject.wrap(bundle.get(key))));
        }
        return json;
    }

    public void trackEvent(String label, Bundle customProps) { record("event", label, toJson(customProps), 0, 0); }

    public void onEventV3(String event, JSONObject params) { record("event", event, params, 0, 0); }

    public void trackEventData(String label, JSONObject customProps) { onEventV3(label, customProps); }

    /**
     * The type doubles as the event name.
     */
    public void trackCustomEvent(String type, JSONObject data) { record(type, type, data, 0, 0); }

    public void sendEvent(String eventName) { onEventV3(eventName, null); }

    /**
     * The int argument is stored as the row's priority, so higher values are uploaded first;
     * trackEventPriority does the same with JSON props.
     */
    public void trackEventWithPriority(String label, Bundle customProps, int type) { record("event", label, toJson(customProps), 0, type); }

    public void trackEventPriority(String label, JSONObject customProps, int type) { record("event", label, customProps, 0, type); }

    public void setUserProfile(JSONObject jsonObject) { record("profile", "$profile", jsonObject, 0, 0); }

    public void trackUserData(JSONObject data) { record("profile", "$user_data", data, 0, 0); }

    public void handleDeepLink(Uri uri) {
        JSONObject params = put(new JSONObject(), "url", uri.toString());
        uri.getQueryParameterNames().forEach(name -> put(params, name, uri.getQueryParameter(name)));
        record("event", "$deeplink", params, 0, 0);
    }

    /**
     * An empty or missing event name is never recorded. The callback always gets the caller's
     * object, with tracked false whenever record dropped the event.
     */
    public void trackWithCallback(JSONObject jsonObject, TrackCallback callback) {
        String event = jsonObject.optString("event");
        boolean tracked = !Utils.isEmpty(event)
                && record("event", event, jsonObject.optJSONObject("params"), 0, 0) != null;
        callback.onResult(tracked, jsonObject);
    }

    public void trackWithCallbackAlt(JSONObject jsonObject, TrackCallback callback) { trackWithCallback(jsonObject, callback); }

    /**
     * Adds to the disabled set unless clearExist is true, so names from earlier calls stay
     * disabled.
     */
    public void setDisabledEvents(List<String> eventList, boolean clearExist) {
        if (clearExist) {
            disabledEvents.clear();
        }
        disabledEvents.addAll(eventList);
    }

    /**
     * Replaces the blocked set each time, so an empty array unblocks everything.
     */
    public void setBlockedEvents(String[] blockedEventArray) { blockedEvents = new HashSet<>(Arrays.asList(blockedEventArray)); }

    /**
     * The listener hears every call, even when the flag does not change. Disabling only drops new
     * events; rows already stored still upload on flush.
     */
    public void setAnalyticsEnabled(boolean isEnable) {
        analyticsEnabled = isEnable;
        if (analyticsListener != null) {
            analyticsListener.onEnabledChanged(isEnable);
        }
    }

    public void setAnalyticsListener(AnalyticsListener analyticsListener) { this.analyticsListener = analyticsListener; }

    public void setDataTime(Long time) { dataTime = time; }

    public void setParamsProvider(ParamsProvider paramsProvider) { this.paramsProvider = paramsProvider; }

    public void addEventListener(EventListener eventListener) { eventListeners.add(eventListener); }

    public void removeEventListener(EventListener eventListener) { eventListeners.remove(eventListener); }

    public void setDeprecatedCallback(JsonCallback callback) { jsonCallback = callback; }

    public JsonCallback getEventManager() { return jsonCallback; }

    private String url(String path) throws IOException {
        String host = config == null ? null : config.getHost();
        if (Utils.isEmpty(host)) {
            throw new IOException("no host");
        }
        return host + path + "?aid=" + getAppId();
    }

    /**
     * Uploads every stored row in one request and deletes the rows only after a parsed reply; on
     * any failure they stay for the next flush. It starts no thread of its own.
     */
    public void flushNow() {
        if (db == null) {
            return;
        }
        // lastId stays -1 only for an empty table. The early return then skips every callback,
        // including onComplete.
        long lastId = -1;
        JSONArray rows = new JSONArray();
        int sent = 0;
        try {
            // Rows are read by priority descending, then insertion order. lastId tracks the
            // largest id read rather than the last one, because the priority ordering mixes ids.
            try (Cursor cursor = db.query("events", new String[]{"_id", "body"}, null, null, null, null,
                    "priority DESC, _id")) {
                while (cursor.moveToNext()) {
                    lastId = Math.max(lastId, cursor.getLong(0));
                    rows.put(new JSONObject(cursor.getString(1)));
                }
            }
            if (lastId < 0) {
                return;
            }
            // getSessionToken returns null when tokens are off or no session is open, and put then
            // leaves session_token out.
            JSONObject body = put(new JSONObject(), "header",
                    put(copy(header), "session_token", getSessionToken()), "events", rows);
            // Later sources win: custom headers first, then provider headers, then User-Agent and
            // Content-Type, which are always set here.
            Map<String, String> headers = new HashMap<>(customHeaders);
            Map<String, String> provided = headerProvider == null ? null : headerProvider.getHeaders();
            if (provided != null) {
                headers.putAll(provided);
            }
            // An unset user agent is sent as an empty string.
            headers.put("User-Agent", getUserAgent());
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            boolean encrypt = Encryptor.isEnabled();
            headers.put("Content-Type", encrypt ? "application/octet-stream" : "application/json");
            String url = url("/service/app_log");
            // A reply that is not a JSON object throws JSONException and counts as a failure, so
            // the rows are kept.
            JSONObject reply = new JSONObject(
                    netClient.post(url, encrypt ? Encryptor.encrypt(bytes, getAppId()) : bytes, headers));
            // The host is resolved after the post for the per-event callback. A lookup failure
            // throws before the delete, so the batch is reported as failed and stays stored.
            String ip = InetAddress.getByName(new URL(url).getHost()).getHostAddress();
            // Every stored row was sent; rows recorded meanwhile have larger ids.
            sent = db.delete("events", "_id <= ?", new String[]{String.valueOf(lastId)});
            log("sent " + sent + " events to " + url);
            if (resultCallback != null) {
                resultCallback.onBatchSent(url, body.toString());
                for (int i = 0; i < rows.length(); i++) {
                    resultCallback.onEventSent(url, ip, rows.get(i).toString());
                }
                resultCallback.onResult(true, reply);
            }
            for (BatchCallback callback : batchCallbacks) {
                callback.onSuccess(reply);
            }
            // A reply may carry ab_config, which reaches the A/B listeners only when it differs
            // from the last one.
            JSONObject ab = reply.optJSONObject("ab_config");
            if (ab != null) {
                setAbConfig(ab);
            }
        } catch (IOException | JSONException e) {
            JSONObject error = put(new JSONObject(), "error", String.valueOf(e.getMessage()));
            log("upload failed: " + e);
            if (resultCallback != null) {
                resultCallback.onResult(false, error);
            }
            for (BatchCallback callback : batchCallbacks) {
                callback.onError(error);
            }
        }
        // Reported after both success and failure. With 5 rows sent and 2 recorded during the
        // upload, sent is 5 and pending is 2.
        JSONObject stats = put(new JSONObject(), "sent", sent,
                "pending", DatabaseUtils.queryNumEntries(db, "events"));
        for (BatchCallback callback : batchCallbacks) {
            callback.onComplete(stats);
        }
    }

    public void flush() { flushNow(); }

    /**
     * The map is stored by reference, and each flush copies it at upload time.
     */
    public void setCustomHeaders(Map<String, String> customHeaders) { this.customHeaders = customHeaders; }

    public Map<String, String> getCustomHeaders() { return customHeaders; }

    public void setHeaderProvider(HeaderProvider headerProvider) { this.headerProvider = headerProvider; }

    public HeaderProvider getHeaderProvider() { return headerProvider; }

    public void setAnalyticsCallback(ResultCallback callback) { resultCallback = callback; }

    public void setEventCallback(ResultCallback callback) { setAnalyticsCallback(callback); }

    /**
     * Batch callbacks hear every flush that finds rows: onSuccess or onError, then onComplete.
     */
    public void addListenerWithCallback(EventListener eventListener, BatchCallback batchCallback) {
        addEventListener(eventListener);
        batchCallbacks.add(batchCallback);
    }

    public void removeListenerWithCallback(EventListener eventListener, BatchCallback batchCallback) {
        removeEventListener(eventListener);
        batchCallbacks.remove(batchCallback);
    }

    /** Every header write comes here; the DataListener gets a copy of the new header. */
    private void putHeader(String key, Object value) {
        put(header, key, value);
        if (dataListener != null) {
            dataListener.onDataChanged(copy(header));
        }
    }

    /**
     * The nested object is changed in place and then put back, so the DataListener fires.
     * setTag("a","x") followed by setTag("b","y") leaves tags as {a:x, b:y}.
     */
    private void putInHeaderObject(String objectName, String key, Object value) {
        JSONObject object = header.optJSONObject(objectName);
        putHeader(objectName, put(object == null ? new JSONObject() : object, key, value));
    }

    /** Puts each key and value into json; a null value removes the key. */
    private static JSONObject put(JSONObject json, Object... keysAndValues) {
        // A JSONException, such as a NaN number or a null key, stops the loop: earlier pairs stay,
        // later ones are skipped, and json is still returned.
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
        return json;
    }

    /**
     * Makes a deep copy through the text form, so nested objects are new as well.
     */
    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("applog", Context.MODE_PRIVATE);
    }

    /** The device id kept in context's preferences, made there on first use. */
    private static String storedDeviceId(Context context) {
        // A fresh UUID is only the default: a stored id wins, and the write-back keeps whichever
        // one was read.
        String id = prefs(context).getString("device_id", UUID.randomUUID().toString());
        prefs(context).edit().putString("device_id", id).apply();
        return id;
    }

    public void setUserUniqueId(String uniqueId) { putHeader("user_unique_id", uniqueId); }

    /**
     * optString gives an empty string when no user_unique_id was set.
     */
    public boolean isAnonymous() { return Utils.isEmpty(header.optString("user_unique_id")); }

    public void setUserId(String userId) { putHeader("user_id", userId); }

    public void setUserIdentity(String tea_user_id, String ssid) {
        putHeader("user_id", tea_user_id);
        putHeader("ssid", ssid);
    }

    /**
     * Also saved in preferences so the next initialize reads it back. Before any context exists
     * only the header changes, and initialize later overwrites it with the stored id.
     */
    public void setDeviceId(String did) {
        putHeader("device_id", did);
        if (context != null) {
            prefs(context).edit().putString("device_id", did).apply();
        }
    }

    public String getDeviceId() { return header.optString("device_id"); }

    public String getDid() { return getDeviceId(); }

    public void setUserAgent(String userAgent) { putHeader("user_agent", userAgent); }

    public String getUserAgent() { return header.optString("user_agent"); }

    public void setAppId(String appID) { putHeader("aid", appID); }

    public String getAid() { return header.optString("aid"); }

    public String getAppId() { return getAid(); }

    public void setRegion(String region) { putHeader("region", region); }

    public void setAccount(Account account) { putHeader("account", account.name); }

    public void setTag(String name, String tag) { putInHeaderObject("tags", name, tag); }

    /**
     * A null value is kept as JSONObject.NULL so the key survives, unlike put, which would remove
     * it.
     */
    public void setCustomValue(String key, Object value) { putInHeaderObject("custom", key, value == null ? JSONObject.NULL : value); }

    public void setCustomParams(HashMap<String, Object> custom) { custom.forEach(this::setCustomValue); }

    public void setCustomObject(Object custom, String name) { setCustomValue(name, custom); }

    /**
     * An absent key gives defValue and a stored null gives null. The cast is unchecked, so a wrong
     * T fails where the caller uses the value.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(String key, T defValue) {
        JSONObject custom = header.optJSONObject("custom");
        if (custom == null || !custom.has(key)) {
            return defValue;
        }
        Object value = custom.opt(key);
        return value == JSONObject.NULL ? null : (T) value;
    }

    /**
     * Checked form of getValue: a stored 5 read with Long.class, or a stored null, gives defValue.
     */
    public <T> T getTypedValue(String key, T defValue, Class<T> rawClz) {
        Object value = getValue(key, defValue);
        return rawClz.isInstance(value) ? rawClz.cast(value) : defValue;
    }

    public void setExtraData(JSONObject extraData) { putHeader("extra", extraData); }

    public void setDebugData(JSONObject data) { putHeader("debug", data); }

    public void setRawData(Object data) { putHeader("raw", JSONObject.wrap(data)); }

    /**
     * Each key goes through putHeader, so the DataListener fires once per key.
     */
    public void trackHeader(JSONObject header) { header.keys().forEachRemaining(key -> putHeader(key, header.opt(key))); }

    public void reportLocation(float lat, float lng, String locationSource) {
        putHeader("location", put(new JSONObject(), "latitude", lat, "longitude", lng,
                "source", locationSource));
    }

    /**
     * Returns null until initialize has finished, and otherwise a copy that callers may change
     * without touching the header.
     */
    public JSONObject getHeader() { return initialized ? copy(header) : null; }

    public JSONObject getDeviceInfo() {
        return put(new JSONObject(), "os", "Android", "os_version", Build.VERSION.RELEASE,
                "device_model", Build.MODEL, "device_manufacturer", Build.MANUFACTURER);
    }

    public String getChannelName() { return config == null ? "" : config.getChannel(); }

    public String getChannel() { return getChannelName(); }

    public String getAppName() {
        return context == null ? ""
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * Returns an empty string when there is no context, the package is not found, or versionName
     * is null.
     */
    public String getVersionName() {
        try {
            return context == null ? "" : Objects.toString(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAppVersion() { return getVersionName(); }

    public String getVersion() { return SDK_VERSION; }

    public String getSdkVersion() { return getVersion(); }

    /**
     * Reads Settings.Secure ANDROID_ID, with null turned into an empty string.
     */
    private static String oaid(Context context) {
        return Objects.toString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
    }

    public String getOaid() { return context == null ? "" : oaid(context); }

    /**
     * With isUploadOAID false the oaid key is absent, because put drops nulls. The call may create
     * and store a device id in that context's preferences, and a null level is written as "null".
     */
    public String getDeviceIdString(Context context, String channelName, boolean isUploadOAID, Level level) {
        return put(new JSONObject(), "device_id", storedDeviceId(context), "channel", channelName,
                "level", String.valueOf(level), "oaid", isUploadOAID ? oaid(context) : null).toString();
    }

    public void setDataListener(DataListener dataListener) { this.dataListener = dataListener; }

    public DataListener getDataListener() { return dataListener; }

    public void setDebug(boolean debug) { this.debug = debug; }

    public boolean isDebugEnabled() { return debug; }

    public boolean isDebugMode() { return isDebugEnabled(); }

    /**
     * Case-sensitive names map onto consecutive Log constants starting at VERBOSE: WARN is index
     * 3, giving VERBOSE + 3 = Log.WARN. Unknown names are ignored.
     */
    public void setLogLevel(String level) {
        int index = Arrays.asList("VERBOSE", "DEBUG", "INFO", "WARN", "ERROR").indexOf(level);
        if (index >= 0) {
            setDebugLevel(Log.VERBOSE + index);
        }
    }

    public void setDebugLevel(int level) { debugLevel = level; }

    public boolean isLogEnabled() { return debug || debugLevel <= Log.DEBUG; }

    private void log(String message) {
        if (isLogEnabled()) {
            Log.d(TAG, message);
        }
    }

    /**
     * Called on every activity resume as well as from initialize. A session paused longer than the
     * timeout ends first. With 30000 ms, a pause at 100000 and a resume at 140000 (40000 elapsed)
     * start a new session, while a resume at 120000 keeps the old one.
     */
    public void start() {
        // Clears any stopEvents stop, so tracking resumes on the next resume.
        stopped = false;
        long now = SystemClock.elapsedRealtime();
        if (sessionId != null && pausedAt != 0 && now - pausedAt > sessionTimeout) {
            endSession("timeout");
        }
        pausedAt = 0;
        if (sessionId != null) {
            return;
        }
        // The id is set before recording, so $launch carries the new session.
        sessionId = UUID.randomUUID().toString();
        sessionStart = now;
        JSONObject row = record("launch", "$launch", null, 0, 0);
        // Session listeners hear the start even when record dropped $launch, whereas
        // onSessionChanged needs a stored row.
        for (SessionListener listener : sessionListeners) {
            listener.onSessionStart(sessionTimeout, sessionId, null);
        }
        if (resultCallback != null && row != null) {
            resultCallback.onSessionChanged(true, row);
        }
    }

    /**
     * Only notes the pause time; the session ends later, when start finds the pause was too long.
     */
    public void onActivityPause() {
        if (sessionId == null) {
            return;
        }
        pausedAt = SystemClock.elapsedRealtime();
        for (SessionListener listener : sessionListeners) {
            listener.onSessionUpdate(pausedAt - sessionStart, "pause", null);
        }
    }

    private void endSession(String reason) {
        if (sessionId == null) {
            return;
        }
        long duration = SystemClock.elapsedRealtime() - sessionStart;
        // Recorded before sessionId is cleared, so $terminate carries its session. The duration
        // goes both into the params and to the listeners.
        JSONObject row = record("terminate", "$terminate",
                put(new JSONObject(), "duration", duration), duration, 0);
        for (SessionListener listener : sessionListeners) {
            listener.onSessionEnd(duration, reason);
        }
        if (resultCallback != null && row != null) {
            resultCallback.onSessionChanged(false, row);
        }
        // A running timer stops with its session and is cleared, so a new session needs
        // setTimerCallback again.
        if (timerCallback != null) {
            handler.removeCallbacks(tick);
            timerCallback.onFinish();
            timerCallback.onDurationResult(
                    put(new JSONObject(), "session_id", sessionId, "duration", duration));
            timerCallback = null;
        }
        sessionId = null;
        pausedAt = 0;
    }

    public void endSession() { endSession("end"); }

    public void stopSession() { endSession(); }

    /**
     * endSession runs before stopped is set, because record drops events once stopped and
     * $terminate would otherwise be lost.
     */
    public void stopEvents() {
        endSession("stop");
        stopped = true;
    }

    public void setSessionTimeout(long timeout) { sessionTimeout = timeout; }

    public int getSessionTimeout() { return (int) sessionTimeout; }

    public void addSessionListener(SessionListener sessionListener) { sessionListeners.add(sessionListener); }

    public void removeSessionListener(SessionListener sessionListener) { sessionListeners.remove(sessionListener); }

    public void setTokenEnabled(boolean enable, String key) {
        tokenEnabled = enable;
        tokenKey = key;
    }

    public String getSessionId() { return Objects.toString(sessionId, ""); }

    /**
     * Returns the HMAC-SHA256 of the session id keyed by tokenKey, in Base64 without line breaks.
     * It is null when tokens are disabled or no session is open.
     */
    public String getSessionToken() {
        String session = sessionId;
        if (!tokenEnabled || session == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(session.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Removes any pending tick first so only one chain runs. The first tick comes after one
     * interval, and ticks continue until endSession.
     */
    public void setTimerCallback(int intervalMillis, DurationCallback callback) {
        handler.removeCallbacks(tick);
        timerCallback = callback;
        timerInterval = intervalMillis;
        handler.postDelayed(tick, intervalMillis);
    }

    public void setPageName(String pageName) { currentPage = pageName; }

    public void setSessionName(String sessionName) { setPageName(sessionName); }

    public String getCurrentPage() { return currentPage; }

    public void setAutoTrack(boolean enable) { autoTrack = enable; }

    public boolean isAutoTrackEnabled() { return autoTrack; }

    public void ignoreClasses(Class<?>... classes) { ignoredClasses.addAll(Arrays.asList(classes)); }

    public void trackClasses(Class<?>... classes) { trackedClasses.addAll(Arrays.asList(classes)); }

    /**
     * Ignored classes always lose. With trackedClasses empty every other class passes; otherwise
     * only the listed classes do.
     */
    public boolean isClassTracked(Class<?> clz) { return !ignoredClasses.contains(clz) && (trackedClasses.isEmpty() || trackedClasses.contains(clz)); }

    public void trackActivity(Activity activity) { trackActivityEvent(activity, null); }

    public void trackActivityEvent(Activity activity, JSONObject customProps) { trackObjectData(activity, customProps); }

    /**
     * The page name is the class name and becomes the current page used by view clicks, even when
     * record drops the event. Activities also add their title.
     */
    public void trackObjectData(Object obj, JSONObject customProps) {
        if (!isClassTracked(obj.getClass())) {
            return;
        }
        String page = obj.getClass().getName();
        JSONObject params = put(customProps == null ? new JSONObject() : copy(customProps), "page", page);
        if (obj instanceof Activity activity) {
            put(params, "title", String.valueOf(activity.getTitle()));
        }
        setPageName(page);
        record("page", "$page", params, 0, 0);
    }

    /**
     * Dialogs do not change the current page.
     */
    public void trackDialog(Dialog dialog, String customValue) {
        if (isClassTracked(dialog.getClass())) {
            record("page", "$dialog",
                    put(new JSONObject(), "page", dialog.getClass().getName(), "value", customValue), 0, 0);
        }
    }

    /**
     * Creates an empty entry on first touch, even from read-only calls such as isIgnored.
     */
    private JSONObject viewState(View view) { return views.computeIfAbsent(view, v -> new JSONObject()); }

    public void ignoreView(View view) { put(viewState(view), "ignored", true); }

    public boolean isIgnored(View view) { return viewState(view).optBoolean("ignored"); }

    public void setViewId(View view, String id) { put(viewState(view), "element_id", id); }

    public void bindViewTag(View view, String tag) { put(viewState(view), "tag", tag); }

    public void trackViewData(View view, JSONObject data) { put(viewState(view), "data", data); }

    /**
     * The bound name replaces $click for this view's clicks.
     */
    public void bindViewEvent(View view, String event) {
        put(viewState(view), "event", event);
        trackView(view);
    }

    /**
     * Replaces any accessibility delegate the view already had.
     */
    public void trackView(View view) { view.setAccessibilityDelegate(clickDelegate); }

    /**
     * Params merge in order: view properties, then bound data, then customProps, with later keys
     * winning. Bound {text:"a"} and customProps {text:"b"} record text as b.
     */
    public void trackViewEvent(View view, JSONObject customProps) {
        if (isIgnored(view)) {
            return;
        }
        JSONObject state = viewState(view);
        JSONObject params = getViewProperties(view);
        for (JSONObject extra : new JSONObject[]{state.optJSONObject("data"), customProps}) {
            if (extra != null) {
                extra.keys().forEachRemaining(key -> put(params, key, extra.opt(key)));
            }
        }
        record("click", state.optString("event", "$click"), params, 0, 0);
    }

    /**
     * element_id comes from setViewId, else from the view's resource entry name, else it is left
     * out. text is set only for a TextView, and page is the current page.
     */
    public JSONObject getViewProperties(View view) {
        JSONObject state = viewState(view);
        String id = state.optString("element_id", null);
        if (id == null && view.getId() != View.NO_ID) {
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                id = null;
            }
        }
        return put(new JSONObject(), "element_id", id, "element_type", view.getClass().getSimpleName(),
                "text", view instanceof TextView ? ((TextView) view).getText().toString() : null,
                "tag", state.opt("tag"), "page", currentPage);
    }

    /**
     * The outcome arrives in the activity's onRequestPermissionsResult with this requestCode.
     */
    public void requestPermission(Activity activity, int requestCode) { activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode); }

    /**
     * Configs are compared by serialized text, so equal content in a different key order counts as
     * a change and notifies again.
     */
    private void setAbConfig(JSONObject config) {
        if (abConfig != null && abConfig.toString().equals(config.toString())) {
            return;
        }
        abConfig = config;
        if (abTestListener != null) {
            abTestListener.onAbTestChanged(config);
        }
        if (configCallback != null) {
            configCallback.onResult(new ConfigCallback.Result(config.toString()));
        }
    }

    /**
     * Returns null when no config has arrived or the key is absent.
     */
    public Experiment getExperiment(String key) {
        JSONObject config = abConfig;
        return config != null && config.has(key) ? new Experiment(key, config.opt(key)) : null;
    }

    public void setAbTestCallback(AbTestListener callback) { abTestListener = callback; }

    public AbTestListener getAbTestResult() { return abTestListener; }

    public void setConfigCallback(ConfigCallback callback) { configCallback = callback; }

    public void setCallbackAsync(ConfigCallback callback) { setConfigCallback(callback); }

    /**
     * Each call runs on a new thread and calls back on that thread, and the returned one_id is
     * stored in the header. A missing host or a missing one_id reaches onFail.
     */
    public void bindOneId(Map<String, String> ids, IDBindCallback callback) {
        new Thread(() -> {
            try {
                JSONObject body = put(new JSONObject(), "device_id", getDeviceId(),
                        "ids", new JSONObject(ids));
                String reply = netClient.post(url("/service/bind"),
                        body.toString().getBytes(StandardCharsets.UTF_8),
                        Collections.singletonMap("Content-Type", "application/json"));
                String oneId = new JSONObject(reply).getString("one_id");
                putHeader("one_id", oneId);
                callback.onSuccess(oneId);
            } catch (IOException | JSONException e) {
                callback.onFail(String.valueOf(e.getMessage()));
            }
        }).start();
    }

    /**
     * Each tracker change sends the listener a fresh TrackerConfig built from the header and
     * trackerData.
     */
    private void notifyTracker() {
        if (trackerListener != null) {
            trackerListener.onTrackerConfigChanged(getTrackerConfig());
        }
    }

    public void setTrackerId(String tid) {
        putHeader("tracker_id", tid);
        notifyTracker();
    }

    public void setTrackerName(String name) {
        putHeader("tracker_name", name);
        notifyTracker();
    }

    public void setTrackerConfigData(JSONObject config) {
        trackerData = config;
        notifyTracker();
    }

    /**
     * The id and name are null when never set.
     */
    public TrackerConfig getTrackerConfig() {
        return new TrackerConfig(header.optString("tracker_id", null),
                header.optString("tracker_name", null), trackerData);
    }

    public void setTrackerListener(TrackerListener trackerListener) { this.trackerListener = trackerListener; }

    public void setSearchEnabled(boolean enabled) { searchEnabled = enabled; }

    /**
     * Both search getters return null unless setSearchEnabled(true) was called.
     */
    public TrackerListener getSearchCallback() { return searchEnabled ? trackerListener : null; }

    public SearchCallbackInfo getSearchCallbackInfo() { return searchEnabled ? new SearchCallbackInfo(trackerListener, getTrackerConfig()) : null; }

    /**
     * Before initialize, the plugin waits for initialize to call onInit. After it, onInit runs at
     * once, once for each call.
     */
    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
        if (initialized && plugin != null) {
            plugin.onInit(this);
        }
    }

    public Plugin getPlugin() { return plugin; }
}
