/*
 * Runs Robolectric tests that drive the static AppLog facade and separate AppLogApi instances, and
 * checks what they record, log and upload. init clears the initialized flag and can start a local
 * Collector that serves an A/B config file; it points the config's host at that Collector and
 * routes every recorded row into rows. tearDown stops the Collector and turns the process-wide
 * Encryptor switch off, so neither carries into the next test. recorder builds proxy listeners
 * that log each call into calls, and calls(prefix) and events(rows) filter those logs for the
 * assertions. Each test uses its own app id.
 */
package applog.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.bytedance.applog.Level;
import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.*;

import callback.TrackCallback;
import collector.Collector;
import core.TrackerConfig;
import crypto.Encryptor;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, because bind() polls its size from the test thread while the callback
     * can add to it from another thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Receives rows from the deprecated callback set in init, and header objects from the data
     * listener in one test.
     */
    private final List<JSONObject> rows = new ArrayList<>();
    /**
     * Null unless init was given an A/B string.
     */
    private Collector collector;

    @After
    public void tearDown() {
        // Null when init had no A/B string, and in the test that never calls init.
        if (collector != null) {
            collector.stop();
        }
        // The encrypt switch is static, so a test that turns it on would otherwise leave later
        // tests encrypting.
        Encryptor.setEnabled(false);
    }

    /**
     * An ab of null means no Collector; an empty string means a Collector with no A/B config; any
     * other text goes to a temp file that the Collector reads and returns with each upload reply.
     */
    private void init(String appId, String ab) throws Exception {
        // Cleared first so initialize runs again; with the flag left set, initialize is ignored,
        // as the first test asserts.
        AppLog.initialized = false;
        AppLogConfig config = new AppLogConfig(appId, "store");
        if (ab != null) {
            String file = Files.writeString(Files.createTempFile("ab", ".json"), ab).toString();
            // Port 0 lets the system pick a free port, which port() then reads back.
            collector = new Collector(0, ab.isEmpty() ? null : file);
            config.setHost("http://127.0.0.1:" + collector.port());
        }
        AppLog.initialize(app, config);
        AppLog.setDeprecatedCallback(rows::add);
    }

    /**
     * Reads event names from Collector rows (Maps) or callback rows (JSONObject) and drops $launch
     * and $terminate, so assertions see only the events a test sent; rows [$launch, e1] give [e1].
     */
    private List<String> events(List<?> rows) {
        return rows.stream().map(row -> String.valueOf(row instanceof Map ? ((Map<?, ?>) row).get("event")
                : ((JSONObject) row).optString("event"))).filter(name -> !name.matches("\\$launch|\\$terminate"))
                .collect(Collectors.toList());
    }

    /** An implementation of type that adds each call to calls as "method [arguments]". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // equals answers by identity instead of being logged, so comparing the proxy with
            // itself still works.
            if (method.getName().equals("equals")) {
                return proxy == args[0];
            }
            // Arrays.toString gives "onTick [100]", and gives "null" for a method with no
            // arguments, so a call logs as "onSessionStart null".
            calls.add(method.getName() + " " + Arrays.toString(args));
            return null;
        });
    }

    /**
     * Matches by prefix, so "onResult [true" counts only the successful results.
     */
    private List<String> calls(String prefix) {
        return calls.stream().filter(call -> call.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void initializeRunsOnceAndRegistersTheInstance() throws Exception {
        // The worker is expected to be ready right after initialize, even without a Collector.
        init("j1", null);
        assertTrue(AppLog.isWorkerReady());
        assertSame(AppLog.api, AppLogRegistry.getInstance("j1"));
        // A second initialize on the static facade is ignored and only logs a warning, so the new
        // id is never registered.
        AppLog.initialize(app, new AppLogConfig("j1-again", "store"));
        assertNull(AppLogRegistry.getInstance("j1-again"));
        assertNull(AppLogRegistry.getInstance(""));
        assertTrue(ShadowLog.getLogsForTag("AppLog").toString().contains("is initialized"));

        // A separate instance: initializeContext only attaches the context and leaves the instance
        // uninitialized, while initializeWithMap reads app_id from the map and registers under it.
        AppLogApi other = AppLog.createDefaultInstance();
        other.initializeContext(app);
        assertSame(app, other.getContext());
        assertFalse(other.isInitialized());
        // The true argument is expected to turn on the process-wide Encryptor, which tearDown
        // turns off again.
        other.initializeWithMap(app, Map.of("app_id", "j1-map", "channel", "beta"), true, Level.L1);
        assertSame(other, AppLogRegistry.getInstance("j1-map"));
        assertTrue(Encryptor.isEnabled() && other.isTrackingEnabled());
    }

    @Test
    public void debugAndLogLevelsDecideWhatIsLogged() throws Exception {
        init("j10", null);
        // At WARN the quiet event is not logged, while after the switch to DEBUG the loud one is;
        // the ShadowLog check below asserts both.
        AppLog.setLogLevel("WARN");
        AppLog.sendEvent("quiet");
        AppLog.setLogLevel("DEBUG");
        AppLog.sendEvent("loud");
        AppLog.setLogLevel("ERROR");
        // setDebug turns logging on and off whatever level was set just before it, here ERROR.
        AppLog.setDebug(true);
        assertTrue(AppLog.isDebugEnabled() && AppLog.isDebugMode() && AppLog.api.isLogEnabled());
        AppLog.setDebug(false);
        assertFalse(AppLog.api.isLogEnabled());
        String logged = ShadowLog.getLogsForTag("AppLog").toString();
        assertTrue(logged.contains("\"loud\"") && !logged.contains("\"quiet\""));
        Class.forName("app.placeholder.PlaceholderKt").getMethod("noOp").invoke(null);
    }

    @Test
    public void trackCallsRecordRowsAndReachListeners() throws Exception {
        init("j2", null);
        AppLog.addEventListener(recorder(EventListener.class));
        // A fixed data time of 42 is stamped as local_time_ms, which is checked on the first row.
        AppLog.setDataTime(42L);
        // The bundle's k overrides the provider's k, while the provider's level entry is kept: the
        // first row's params are {"k":"given","level":"L0"}.
        AppLog.setParamsProvider(level -> new HashMap<>(Map.of("k", "provided", "level", level.name())));
        Bundle bundle = new Bundle();
        bundle.putString("k", "given");
        AppLog.trackEvent("e1", bundle);
        AppLog.trackEventV3("e2", null);
        AppLog.trackCustomEvent("custom", null);
        AppLog.trackEventWithPriority("e5", null, 7);
        // Null data still records profile rows, named $profile and $user_data.
        AppLog.setProfileData(null);
        AppLog.trackUserData(null);
        AppLog.handleDeepLink(Uri.parse("app://open?campaign=x"));
        TrackCallback callback = (tracked, data) -> calls.add("tracked " + tracked);
        // trackWithCallback reports true and records e7, while trackWithListener with an object
        // that has no event reports false and records nothing; that gives 8 rows and 8
        // onEventRecorded calls.
        AppLog.trackWithCallback(new JSONObject("{\"event\":\"e7\"}"), callback);
        AppLog.trackWithListener(new JSONObject(), callback);
        AppLog.setDataTime(null);
        AppLog.setParamsProvider(null);

        // The type comes from the call: event for track calls, custom for trackCustomEvent,
        // profile for profile and user data.
        assertEquals("event/e1 event/e2 custom/custom event/e5 profile/$profile profile/$user_data "
                + "event/$deeplink event/e7", rows.stream()
                .map(row -> row.optString("type") + "/" + row.optString("event")).collect(Collectors.joining(" ")));
        assertEquals("{\"k\":\"given\",\"level\":\"L0\"} 42", rows.get(0).get("params") + " " + rows.get(0).get("local_time_ms"));
        assertEquals(8, calls("onEventRecorded").size());
        assertEquals(List.of("tracked true", "tracked false"), calls("tracked"));
    }

    @Test
    public void disabledBlockedAndSwitchedOffEventsAreDropped() throws Exception {
        init("refuse", null);
        AppLogApi api = AppLog.getInstance();
        api.setAnalyticsListener(enabled -> calls.add("enabled " + enabled));
        api.setDisabledEvents(List.of("disabled"), false);
        api.setBlockedEvents(new String[]{"blocked"});
        api.sendEvent("disabled");
        api.sendEvent("blocked");
        // The analytics listener hears each switch, so it logs "enabled false" and then "enabled
        // true".
        api.setAnalyticsEnabled(false);
        api.sendEvent("off");
        api.setAnalyticsEnabled(true);
        // An empty list with true is expected to lift the earlier disable, so the second
        // "disabled" is the only row recorded.
        api.setDisabledEvents(List.of(), true);
        api.sendEvent("disabled");
        assertEquals(List.of("enabled false", "enabled true"), calls);
        assertEquals(List.of("disabled"), events(rows));
    }

    @Test
    public void identityShowsInHeaderAndReachesDataListener() throws Exception {
        init("j4", null);
        // The data listener gets the whole header on each change, and the test compares the last
        // one with getHeaderJson.
        AppLog.setDataListener(rows::add);
        assertTrue(AppLog.isAnonymous());
        AppLog.setUserUniqueId("u1");
        AppLog.setUserIdentity("tea", "ss");
        AppLog.setDeviceId("dev");
        AppLog.setTag("k", "v");
        AppLog.setDebugData(new JSONObject("{\"top\":true}"));
        AppLog.reportLocation(1.5f, 2.5f, "gps");
        AppLog.setCustomValue("n", 5);
        // A null custom value stays as a key holding JSON null, so getValue gives null rather than
        // the default, unlike a key that was never set.
        AppLog.setCustomValue("gone", null);
        AppLog.setCustomParams(new HashMap<>(Map.of("p", "q")));

        JSONObject header = AppLog.getHeaderJson();
        assertEquals(header.toString(), rows.get(rows.size() - 1).toString());
        assertFalse(AppLog.isAnonymous());
        assertEquals(header.get("app_name") + " " + AppLog.getRequestConfig(), AppLog.getAppName() + " " + AppLog.getConfig());
        assertEquals("u1 tea ss dev {\"k\":\"v\"} {\"top\":true} {\"latitude\":1.5,\"longitude\":2.5,\"source\":\"gps\"} "
                + "{\"n\":5,\"gone\":null,\"p\":\"q\"}", Stream.of("user_unique_id", "user_id", "ssid", "device_id",
                "tags", "debug", "location", "custom").map(header::optString).collect(Collectors.joining(" ")));
        assertNull(AppLog.getValue("gone", "default"));
        assertEquals("default", AppLog.getValue("missing", "default"));
        // getTypedValue falls back to the default when the stored type doesn't match: 5 is an
        // Integer, so asking for a String gives "default".
        assertEquals(5, (int) AppLog.getTypedValue("n", 0, Integer.class));
        assertEquals("default", AppLog.getTypedValue("n", "default", String.class));
        // The value is put under ANDROID_ID, and getDeviceIdString is expected to report it as
        // oaid only when its flag is true.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "oaid-1");
        assertEquals("{\"device_id\":\"dev\",\"channel\":\"ch\",\"level\":\"L1\",\"oaid\":\"oaid-1\"}",
                AppLog.getDeviceIdString(app, "ch", true, Level.L1));
        assertFalse(AppLog.getDeviceIdString(app, "ch", false, Level.L1).contains("oaid"));
    }

    @Test
    public void flushSendsRowsByPriorityWithHeadersAndCallbacks() throws Exception {
        // An empty ab string starts a Collector that sends no ab_config.
        init("j3", "");
        EventListener listener = recorder(EventListener.class);
        BatchCallback batch = recorder(BatchCallback.class);
        AppLog.setResultCallback(recorder(ResultCallback.class));
        AppLog.addListenerWithCallback(listener, batch);
        AppLog.setCustomHeaders(Map.of("X-Custom", "c"));
        AppLog.setHeaderProvider(() -> Map.of("X-Provided", "p"));
        // With the token on, the uploaded header carries session_token, which is checked against
        // getSessionToken.
        AppLog.setTokenEnabled(true, "key");
        AppLog.sendEvent("low");
        // The priority-5 row is expected to upload ahead of the earlier plain event, so the
        // Collector sees high before low.
        AppLog.trackEventPriority("high", null, 5);
        AppLog.flushNow();
        AppLog.flushNow();
        // Only the listener pair is removed; the ResultCallback, set separately, stays in place
        // for the last flush.
        AppLog.removeListenerWithCallback(listener, batch);
        // Encryption is on for the last upload: the body goes as application/octet-stream, and the
        // Collector decrypts it with the aid from the query, so "late" still shows in its events.
        AppLog.setEncryptEnabled(true);
        AppLog.sendEvent("late");
        AppLog.flushNow();

        // Collector rows arrive in upload order.
        assertEquals(List.of("high", "low", "late"), events(collector.events));
        assertEquals("j3 " + AppLog.getSessionToken(), collector.header.get("aid") + " " + collector.header.get("session_token"));
        assertEquals("c p application/octet-stream", String.join(" ", collector.requestHeaders.getFirst("X-Custom"),
                collector.requestHeaders.getFirst("X-Provided"), collector.requestHeaders.getFirst("Content-Type")));
        assertEquals(2, calls("onBatchSent").size());
        assertTrue(calls("onEventSent").get(0).contains(", 127.0.0.1, {\"event\":\"high\""));
        assertEquals(2, calls("onResult [true, {\"message\":\"success\"").size());
        assertEquals(1, calls("onSuccess").size());
        assertTrue(calls("onComplete").toString().matches("\\[onComplete \\[\\{\"sent\":\\d,\"pending\":0}]]"));
    }

    @Test
    public void failedUploadKeepsRowsAndReportsTheError() throws Exception {
        init("j3-fail", "");
        // Stopping the Collector makes the first flush fail to connect; clearing the host makes
        // the second flush fail with "no host".
        collector.stop();
        AppLog.sendEvent("kept");
        AppLog.setAnalyticsCallback(recorder(ResultCallback.class));
        AppLog.addListenerWithCallback(recorder(EventListener.class), recorder(BatchCallback.class));
        AppLog.flushNow();
        AppLog.getRequestConfig().setHost(null);
        AppLog.flushNow();
        // Both failures reach the analytics callback as onResult false with an error object, and
        // the second onError names the missing host.
        assertEquals(2, calls("onResult [false, {\"error\":").size());
        assertEquals("onError [{\"error\":\"no host\"}]", calls("onError").get(1));
        // onComplete reports nothing sent and at least one row still pending, so a failed upload
        // keeps its rows.
        assertTrue(calls("onComplete").get(1).matches("onComplete \\[\\{\"sent\":0,\"pending\":[1-9]\\d*}]"));
    }

    @Test
    public void sessionStartsPausesResumesTimesOutAndEnds() throws Exception {
        init("j5", null);
        // After endSession there is no session token until startSession.
        AppLog.endSession();
        // With a 1000 ms timeout, a pause longer than that ends the session as timeout on the next
        // start.
        AppLog.setSessionTimeout(1000);
        AppLog.addSessionListener(recorder(SessionListener.class));
        AppLog.setResultCallback(recorder(ResultCallback.class));
        AppLog.setTokenEnabled(true, "key");
        assertNull(AppLog.getSessionToken());
        AppLog.startSession();
        String token = AppLog.getSessionToken(), session = AppLog.getSessionId();
        assertTrue(AppLog.isSessionActive());
        assertEquals(token, AppLog.getSessionToken());
        // A 100 ms timer: idling the main looper for 250 ms gives ticks at 100 and 200.
        AppLog.setTimerCallback(100, recorder(DurationCallback.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        // Pause, an immediate start, and pause again: both updates report 250 ms, so the quick
        // resume keeps the same session.
        AppLog.pauseSession();
        AppLog.startSession();
        AppLog.pauseSession();
        // Moving the clock 1500 ms past the pause exceeds the 1000 ms timeout, so the next start
        // ends the old session as timeout with 1750 = 250 + 1500 and starts a new one with a new
        // token.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
        AppLog.startSession();
        assertNotEquals(token, AppLog.getSessionToken());
        AppLog.endSession();
        assertFalse(AppLog.isSessionActive());

        // Calls other than ticks, updates and ends are cut to their method name, since their
        // argument text, often "null", is not checked.
        assertEquals("[onSessionStart, onSessionChanged, onTick [100], onTick [200], onSessionUpdate [250, pause, null], "
                + "onSessionUpdate [250, pause, null], onSessionEnd [1750, timeout], onSessionChanged, onFinish, "
                + "onDurationResult, onSessionStart, onSessionChanged, onSessionEnd [0, end], onSessionChanged]",
                calls.stream().map(call -> call.matches("on(Tick|SessionUpdate|SessionEnd) .*") ? call
                        : call.split(" ")[0]).collect(Collectors.toList()).toString());
        // Index 9 is onDurationResult, which carries the old session id and the 1750 ms duration.
        assertTrue(calls.get(9).contains("{\"session_id\":\"" + session + "\",\"duration\":1750}"));
        // The third row is the $terminate row, tagged with the ended session's id.
        assertEquals(session + " $terminate", rows.get(2).get("session_id") + " " + rows.get(2).get("event"));
    }

    @Test
    public void stopEventsEndsTheSessionAndDropsEventsUntilStart() throws Exception {
        init("j5-stop", null);
        AppLog.addSessionListener(recorder(SessionListener.class));
        // stopEvents leaves the SDK initialized and enabled but the worker not ready, and events
        // sent meanwhile are dropped until startSession.
        AppLog.getInstance().stopEvents();
        assertTrue(AppLog.isInitialized() && AppLog.isEnabled() && !AppLog.isWorkerReady());
        AppLog.sendEvent("dropped");
        AppLog.startSession();
        AppLog.sendEvent("kept");
        // The first session call ends with the reason stop.
        assertTrue(calls.get(0).endsWith(", stop]"));
        assertEquals(List.of("kept"), events(rows));
    }

    @Test
    public void pagesAndClicksBecomeRows() throws Exception {
        init("j6", null);
        // The first activity, built with auto-track off, gives no row; the second, built while it
        // is on, gives the single $page.
        Robolectric.buildActivity(Activity.class).setup();
        AppLog.setAutoTrack(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The clicks below still become rows with auto-track off, through trackView and
        // bindViewEvent.
        AppLog.setAutoTrack(false);
        Button button = new Button(activity);
        button.setText("Buy");
        AppLog.setViewId(button, "buy");
        AppLog.trackView(button);
        button.performClick();
        View bound = new View(activity);
        AppLog.bindViewEvent(bound, "share");
        AppLog.bindViewTag(bound, "t");
        AppLog.trackViewData(bound, new JSONObject("{\"k\":\"v\"}"));
        bound.performClick();
        // After ignoreView the third click records nothing, so share appears only once.
        AppLog.ignoreView(bound);
        bound.performClick();
        // Expected to request READ_PHONE_STATE with code 7, which is checked through the shadow
        // activity.
        AppLog.requestPermission(activity, 7);

        assertEquals(List.of("$page", "$click", "share"), events(rows));
        // Click params: element_id comes from setViewId, element_type and text from the Button,
        // and page from the activity class.
        assertEquals("{\"element_id\":\"buy\",\"element_type\":\"Button\",\"text\":\"Buy\",\"page\":\"android.app.Activity\"}",
                rows.get(1).getString("params"));
        // Bound-view params: tag comes from bindViewTag, and the trackViewData fields follow page.
        assertEquals("{\"element_type\":\"View\",\"tag\":\"t\",\"page\":\"android.app.Activity\",\"k\":\"v\"}",
                rows.get(2).getString("params"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("7 [android.permission.READ_PHONE_STATE]",
                request.requestCode + " " + Arrays.toString(request.requestedPermissions));
    }

    @Test
    public void classRulesDecidePageRows() {
        // Uses a fresh instance and no init, so there is no Collector and nothing comes from the
        // static facade.
        AppLogApi api = AppLog.createDefaultInstance();
        api.initialize(app, new AppLogConfig("pages", "store"));
        api.setDeprecatedCallback(rows::add);
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Activity is not among the tracked classes, so trackActivity records nothing while
        // trackDialog gives $dialog.
        api.trackClasses(Dialog.class);
        api.trackActivity(activity);
        api.trackDialog(new Dialog(activity), "shown");
        api.trackClasses(Object.class);
        // Ignoring a class wins over tracking it: Object ends up untracked and trackObjectData
        // records nothing.
        api.ignoreClasses(Object.class);
        api.trackObjectData(new Object(), null);
        assertFalse(api.isClassTracked(Activity.class) || api.isClassTracked(Object.class));
        assertEquals(List.of("$dialog"), events(rows));
    }

    @Test
    public void abConfigFromTheCollectorReachesListenersOncePerChange() throws Exception {
        // The Collector answers every upload with the ab_config {"color":"blue"}.
        init("j7", "{\"color\":\"blue\"}");
        AbTestListener listener = config -> calls.add("ab " + config);
        AppLog.setAbTestCallback(listener);
        AppLog.setCallbackAsync(result -> calls.add("config " + result.value));
        // Two upload rounds get the same config, but each listener hears it only once, since it
        // did not change.
        for (int i = 0; i < 2; i++) {
            AppLog.sendEvent("e");
            AppLog.flushNow();
        }
        assertEquals("blue", AppLog.getExperiment("color").value);
        // A key absent from the config gives null, not an Experiment with a null value.
        assertNull(AppLog.getExperiment("size"));
        assertEquals(List.of("ab {\"color\":\"blue\"}", "config {\"color\":\"blue\"}"), calls);
        // getAbTestConfig hands back the listener object itself.
        assertSame(listener, AppLog.getAbTestConfig());
    }

    private String bind(Map<String, String> ids) throws Exception {
        // Records the size first, so the new entry can be found by its index.
        int before = calls.size();
        AppLog.bindOneId(ids, recorder(IDBindCallback.class));
        // Waits up to 500 × 10 ms = 5 s for the callback; if none comes, calls.get(before) throws
        // IndexOutOfBoundsException and the test fails.
        for (int i = 0; i < 500 && calls.size() == before; i++) {
            Thread.sleep(10);
        }
        return calls.get(before);
    }

    @Test
    public void bindOneIdGivesOneIdPerSetOfIds() throws Exception {
        init("j8", "");
        String first = bind(Map.of("email", "a@x", "phone", "1"));
        // This set shares phone=1 with the first one, so the Collector returns the same one id.
        assertEquals(first, bind(Map.of("phone", "1")));
        String other = bind(Map.of("email", "b@x"));
        assertNotEquals(first, other);
        // The latest one id is also written into the header as one_id.
        assertEquals(other, "onSuccess [" + AppLog.getHeaderJson().getString("one_id") + "]");
        // With the Collector stopped, the bind fails and reports onFail.
        collector.stop();
        assertTrue(bind(Map.of("email", "a@x")).startsWith("onFail"));
    }

    @Test
    public void trackerSearchAndPlugin() throws Exception {
        init("j9", null);
        List<TrackerConfig> configs = new ArrayList<>();
        AppLog.setTrackerListener(configs::add);
        // With search off, both search getters give null.
        AppLog.setSearchEnabled(false);
        assertNull(AppLog.getSearchCallback());
        assertNull(AppLog.getInstance().getSearchCallbackInfo());
        AppLog.setTrackerId("t1");
        AppLog.setCustomTag("tracker");
        AppLog.setTrackerConfig(new JSONObject("{\"a\":1}"));
        // Three changes (id, tag, config) reach the tracker listener, and the third one carries
        // all of them.
        TrackerConfig last = configs.get(2);
        assertEquals("t1 tracker {\"a\":1}", last.id + " " + last.name + " " + last.data);
        assertEquals("t1", AppLog.getHeaderJson().get("tracker_id"));
        AppLog.setSearchEnabled(true);
        assertNotNull(AppLog.getSearchCallback());
        assertEquals("t1", AppLog.getInstance().getSearchCallbackInfo().config.id);

        List<Object> inits = new ArrayList<>();
        // A plugin set on the initialized facade runs at once with AppLog.api, while the one on a
        // fresh instance runs only when that instance initializes.
        AppLog.setPlugin(inits::add);
        AppLogApi fresh = AppLog.createDefaultInstance();
        fresh.setPlugin(inits::add);
        assertEquals(List.of(AppLog.api), inits);
        fresh.initialize(app, new AppLogConfig("j9-fresh", "store"));
        assertEquals(List.of(AppLog.api, fresh), inits);
        // Cleared at the end so the plugin does not stay on the static facade.
        AppLog.setPlugin(null);
    }
}
