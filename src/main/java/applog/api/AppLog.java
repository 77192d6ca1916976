/*
 * Gives the app one process-wide analytics entry point: static methods that each forward to a
 * single AppLogApi instance built when the class loads. Most methods pass their arguments through
 * unchanged, sometimes to an interface method with a different name, so the actual behaviour lives
 * in that instance. Only a few methods do work of their own. The two initialize paths guard a
 * static flag under a class lock and fill in a default database name. setEncryptEnabled goes to
 * Encryptor rather than the instance. isInitialized and isSessionActive compute their answers
 * here. Nothing here blocks calls made before initialize; they reach the same instance.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.bytedance.applog.Level;
import com.bytedance.applog.exposure.ViewExposureManager;
import com.bytedance.applog.oneid.IDBindCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.TrackCallback;
import core.AppLogApiImpl;
import core.TrackerListener;
import core.Utils;
import crypto.Encryptor;
import data.DataListener;
import data.Experiment;
import net.NetClient;
import plugin.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppLog {

    /**
     * Built by createDefaultInstance during class initialization, so it exists before any call and
     * is never replaced. Every wrapper below reads it. Calling createDefaultInstance again yields
     * a separate object that none of these methods use.
     */
    public static final AppLogApi api = createDefaultInstance();
    /**
     * Set to true by the first initialize or initializeWithActivity call and never reset in this
     * class. Writes happen inside the AppLog.class lock, while isInitialized reads it without the
     * lock, so volatile is what lets that read see the latest write.
     */
    public static volatile boolean initialized = false;

    @NonNull
    public static NetClient getNetClient() {
        return api.getNetClient();
    }

    public static void addEventListener(EventListener listener) {
        api.addEventListener(listener);
    }

    @NonNull
    public static String getSessionId() {
        return api.getSessionId();
    }

    public static void addListenerWithCallback(EventListener listener, BatchCallback callback) {
        api.addListenerWithCallback(listener, callback);
    }

    public static Map<String, String> getCustomHeaders() {
        return api.getCustomHeaders();
    }

    public static void setUserUniqueId(String userUniqueId) {
        api.setUserUniqueId(userUniqueId);
    }

    @NonNull
    public static String getSdkVersion() {
        return api.getSdkVersion();
    }

    public static void setConfigCallback(@Nullable ConfigCallback configCallback) {
        api.setConfigCallback(configCallback);
    }

    @NonNull
    public static String getAppName() {
        return api.getAppName();
    }

    public static void addSessionListener(SessionListener sessionListener) {
        api.addSessionListener(sessionListener);
    }

    @NonNull
    public static String getChannel() {
        return api.getChannel();
    }

    @Deprecated
    public static boolean isDebugMode() {
        return api.isDebugMode();
    }

    public static void setCustomHeaders(Map<String, String> customHeaders) {
        api.setCustomHeaders(customHeaders);
    }

    public static void setUserId(String userId) {
        api.setUserId(userId);
    }

    @NonNull
    public static String getAppVersion() {
        return api.getAppVersion();
    }

    public static void setPlugin(Plugin plugin) {
        api.setPlugin(plugin);
    }

    /**
     * Forwards to getAbTestResult; the public name here differs from the interface method it
     * calls.
     */
    @Nullable
    public static AbTestListener getAbTestConfig() {
        return api.getAbTestResult();
    }

    public static void setAccount(Account account) {
        api.setAccount(account);
    }

    @Nullable
    public static String getSessionToken() {
        return api.getSessionToken();
    }

    public static void setHeaderProvider(HeaderProvider headerProvider) {
        api.setHeaderProvider(headerProvider);
    }

    @NonNull
    public static String getOaid() {
        return api.getOaid();
    }

    public static void setTrackerListener(@NonNull TrackerListener trackerListener) {
        api.setTrackerListener(trackerListener);
    }

    public static ViewExposureManager getExposureManager() {
        return api.getExposureManager();
    }

    public static void setTag(@NonNull String name, @NonNull String tag) {
        api.setTag(name, tag);
    }

    public static JSONObject getViewProperties(View view) {
        return api.getViewProperties(view);
    }

    public static void setUserProfile(JSONObject data) {
        api.setUserProfile(data);
    }

    public static boolean isAutoTrackEnabled() {
        return api.isAutoTrackEnabled();
    }

    public static void setAutoTrack(boolean autoTrackEnabled) {
        api.setAutoTrack(autoTrackEnabled);
    }

    public static void ignoreView(View view) {
        api.ignoreView(view);
    }

    /**
     * Does not go through api: the switch is set on the static Encryptor, so it is not tied to the
     * api instance and needs no prior initialize.
     */
    public static void setEncryptEnabled(boolean encryptEnabled) {
        Encryptor.setEnabled(encryptEnabled);
    }

    public static void ignoreClasses(Class<?>... classes) {
        api.ignoreClasses(classes);
    }

    public static void setAnalyticsEnabled(boolean isEnable) {
        api.setAnalyticsEnabled(isEnable);
    }

    public static void trackClasses(Class<?>... classes) {
        api.trackClasses(classes);
    }

    public static void setDisabledEvents(List<String> eventList, boolean clearExist) {
        api.setDisabledEvents(eventList, clearExist);
    }

    /**
     * Only the first caller among this method and initializeWithActivity proceeds, because both
     * check and set initialized inside the same class lock; any later caller gets only the warning
     * and returns. The flag is set before api.initialize runs, so if that call throws, later
     * attempts are still refused.
     */
    public static void initialize(@NonNull Context context, @NonNull AppLogConfig config) {
        synchronized (AppLog.class) {
            if (Utils.warnIf(AppLog.initialized, "Default AppLog is initialized, please create another instance by `AppLog.newInstance()`")) {
                return;
            }
            AppLog.initialized = true;
            // TextUtils.isEmpty treats null and "" alike, so either gets the default name. The
            // caller's own config object is changed in place before it is handed on.
            if (TextUtils.isEmpty(config.getDbName())) {
                config.setDbName("applog_stats");
            }
            // Runs while the class lock is still held, so a concurrent initialize or
            // initializeWithActivity waits until this returns and then sees the flag set.
            api.initialize(context, config);
        }
    }

    public static void setDataListener(DataListener dataListener) {
        api.setDataListener(dataListener);
    }

    /**
     * Shares the flag and lock with initialize, so calling both initialize methods starts only
     * whichever runs first. The activity is forwarded alongside the config.
     */
    public static void initializeWithActivity(
            @NonNull Context context, @NonNull AppLogConfig config, Activity activity
    ) {
        synchronized (AppLog.class) {
            if (Utils.warnIf(AppLog.initialized, "Default AppLog is initialized, please create another instance by `new AppLogInstance()`")) {
                return;
            }
            AppLog.initialized = true;
            if (TextUtils.isEmpty(config.getDbName())) {
                config.setDbName("applog_stats");
            }
            api.initializeWithActivity(context, config, activity);
        }
    }

    public static void setPageName(@NonNull String name) {
        api.setPageName(name);
    }

    public static void bindViewEvent(@NonNull View view, @NonNull String eventKey) {
        api.bindViewEvent(view, eventKey);
    }

    public static void setParamsProvider(ParamsProvider paramsProvider) {
        api.setParamsProvider(paramsProvider);
    }

    public static void setViewId(@NonNull View view, @NonNull String id) {
        api.setViewId(view, id);
    }

    @Deprecated
    public static void setDebug(boolean debug) {
        api.setDebug(debug);
    }

    public static boolean isIgnored(View view) {
        return api.isIgnored(view);
    }

    public static void reportLocation(float lat, float lng, String locationSource) {
        api.reportLocation(lat, lng, locationSource);
    }

    public static boolean isClassTracked(Class<?> clz) {
        return api.isClassTracked(clz);
    }

    public static void setRegion(@NonNull String region) {
        api.setRegion(region);
    }

    /**
     * Reports only the static flag set by the two initialize methods, not api.isInitialized. A
     * start through initializeWithMap therefore leaves this false.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static void setCustomValue(String key, Object value) {
        api.setCustomValue(key, value);
    }

    public static boolean isDebugEnabled() {
        return api.isDebugEnabled();
    }

    public static void setCustomParams(HashMap<String, Object> customMap) {
        api.setCustomParams(customMap);
    }

    public static boolean isEnabled() {
        return api.isEnabled();
    }

    @AnyThread
    public static void setCallbackAsync(@Nullable ConfigCallback callback) {
        api.setCallbackAsync(callback);
    }

    /**
     * The reflective and JSON checked exceptions from the implementation propagate unchanged, so
     * every caller must catch or declare them.
     */
    public static void handleDeepLink(Uri uri)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException {
        api.handleDeepLink(uri);
    }

    public static boolean isWorkerReady() {
        return api.isWorkerReady();
    }

    public static void setSearchEnabled(boolean enabled) {
        api.setSearchEnabled(enabled);
    }

    public static void setAnalyticsCallback(ResultCallback callback) {
        api.setAnalyticsCallback(callback);
    }

    public static boolean isAnonymous() {
        return api.isAnonymous();
    }

    public static void setDataTime(Long time) {
        api.setDataTime(time);
    }

    public static void removeEventListener(EventListener listener) {
        api.removeEventListener(listener);
    }

    public static Experiment getExperiment(@NonNull String key) {
        return api.getExperiment(key);
    }

    public static void setTokenEnabled(boolean enable, String key) {
        api.setTokenEnabled(enable, key);
    }

    public static void removeListenerWithCallback(EventListener listener, BatchCallback callback) {
        api.removeListenerWithCallback(listener, callback);
    }

    /**
     * Each call returns a new AppLogApiImpl; only the one assigned to api during class loading is
     * used by this class.
     */
    public static AppLogApi createDefaultInstance() {
        return new AppLogApiImpl();
    }

    public static void setAppId(@NonNull String appID) {
        api.setAppId(appID);
    }

    public static String getDeviceIdString(
            Context context, String channelName, boolean isUploadOAID, Level level
    ) {
        return api.getDeviceIdString(context, channelName, isUploadOAID, level);
    }

    /**
     * Forwards to onActivityPause; the interface has no method named for pausing a session.
     */
    public static void pauseSession() {
        api.onActivityPause();
    }

    public static void setExtraData(JSONObject extraData) {
        api.setExtraData(extraData);
    }

    public static void removeSessionListener(SessionListener sessionListener) {
        api.removeSessionListener(sessionListener);
    }

    public static void requestPermission(@NonNull Activity activity, int requestCode) {
        api.requestPermission(activity, requestCode);
    }

    public static void setAbTestCallback(AbTestListener callback) {
        api.setAbTestCallback(callback);
    }

    public static void bindOneId(Map<String, String> ids, IDBindCallback callback) {
        api.bindOneId(ids, callback);
    }

    public static void sendEvent(@NonNull String eventName) {
        api.sendEvent(eventName);
    }

    public static void setUserAgent(@NonNull String userAgent) {
        api.setUserAgent(userAgent);
    }

    public static Context getContext() {
        return api.getContext();
    }

    /**
     * Forwards to api.flushNow and carries the worker-thread annotation, so it should not be
     * called from the main thread.
     */
    @WorkerThread
    public static void flushNow() {
        api.flushNow();
    }

    public static void trackEvent(@NonNull String label, @Nullable Bundle customProps) {
        api.trackEvent(label, customProps);
    }

    public static void setSessionTimeout(long timeout) {
        api.setSessionTimeout(timeout);
    }

    /**
     * Despite its name, this reaches api.flush, not flushNow. It is worker-thread annotated in the
     * same way.
     */
    @WorkerThread
    public static void flushBuffer() {
        api.flush();
    }

    public static void trackEventWithPriority(
            @NonNull String label, @Nullable Bundle customProps, int type
    ) {
        api.trackEventWithPriority(label, customProps, type);
    }

    public static void setTrackerId(@Nullable String tid) {
        api.setTrackerId(tid);
    }

    /**
     * The result type is inferred from defValue, and the annotation allows null to come back.
     */
    @Nullable
    public static <T> T getValue(String key, T defValue) {
        return api.getValue(key, defValue);
    }

    /**
     * Forwards to the interface's onEventV3.
     */
    public static void trackEventV3(@NonNull String event, @Nullable JSONObject params) {
        api.onEventV3(event, params);
    }

    public static void setUserIdentity(@Nullable String tea_user_id, @Nullable String ssid) {
        api.setUserIdentity(tea_user_id, ssid);
    }

    @NonNull
    public static String getVersion() {
        return api.getVersion();
    }

    public static void trackEventPriority(
            @NonNull String label, @Nullable JSONObject customProps, int type
    ) {
        api.trackEventPriority(label, customProps, type);
    }

    public static void trackDialog(Dialog dialog, String customValue) {
        api.trackDialog(dialog, customValue);
    }

    @Nullable
    public static HeaderProvider getHeaderProvider() {
        return api.getHeaderProvider();
    }

    public static void trackEventData(@NonNull String label, @Nullable JSONObject customProps) {
        api.trackEventData(label, customProps);
    }

    public static void bindViewTag(View view, String tag) {
        api.bindViewTag(view, tag);
    }

    /**
     * Forwards to the deprecated getAid, which is separate from getAppId used by getAppKey.
     */
    @Deprecated
    public static String getAidLegacy() {
        return api.getAid();
    }

    public static void setAppContext(@NonNull Context context) {
        api.setAppContext(context);
    }

    public static void setCustomObject(Object custom, String name) {
        api.setCustomObject(custom, name);
    }

    @NonNull
    public static JSONObject getDeviceInfo() {
        return api.getDeviceInfo();
    }

    /**
     * Forwards to initializeAppContext, not to the interface's initializeContext. It does not
     * touch the initialized flag.
     */
    public static void initializeContext(@NonNull Context context) {
        api.initializeAppContext(context);
    }

    public static void trackViewData(View view, JSONObject data) {
        api.trackViewData(view, data);
    }

    @Nullable
    public static TrackerListener getSearchCallback() {
        return api.getSearchCallback();
    }

    public static void setSessionName(String sessionName) {
        api.setSessionName(sessionName);
    }

    /**
     * Forwards to api.start.
     */
    public static void startSession() {
        api.start();
    }

    /**
     * Returns api.getAppId, the same value that setAppId supplies.
     */
    @NonNull
    public static String getAppKey() {
        return api.getAppId();
    }

    public static void setTrackerConfig(JSONObject config) {
        api.setTrackerConfigData(config);
    }

    public static void setDeviceId(String did) {
        api.setDeviceId(did);
    }

    /**
     * May return null, as the interface annotation allows. getRequestConfig returns this same
     * value.
     */
    @Nullable
    public static AppLogConfig getConfig() {
        return api.getConfig();
    }

    /**
     * Same effect as setUserProfile: both forward to api.setUserProfile.
     */
    public static void setProfileData(JSONObject profile) {
        api.setUserProfile(profile);
    }

    public static void setLogLevel(@NonNull String level) {
        api.setLogLevel(level);
    }

    @NonNull
    public static String getDid() {
        return api.getDid();
    }

    public static void setDebugData(JSONObject data) {
        api.setDebugData(data);
    }

    public static void trackCustomEvent(String type, JSONObject data) {
        api.trackCustomEvent(type, data);
    }

    /**
     * getSessionId is declared non-null, so only emptiness is checked. For example, "" gives false
     * and "abc" gives true.
     */
    public static boolean isSessionActive() {
        return !api.getSessionId().isEmpty();
    }

    public static void trackUserData(JSONObject data) {
        api.trackUserData(data);
    }

    public static void trackView(View view) {
        api.trackView(view);
    }

    /**
     * Reads api.getCurrentPage. The name given to setSessionName is passed to a different
     * interface method, setSessionName.
     */
    @Nullable
    public static String getSessionName() {
        return api.getCurrentPage();
    }

    /**
     * Forwards to setTrackerName.
     */
    public static void setCustomTag(String tag) {
        api.setTrackerName(tag);
    }

    public static void trackViewEvent(View view, JSONObject customProps) {
        api.trackViewEvent(view, customProps);
    }

    @Nullable
    public static JSONObject getHeaderJson() {
        return api.getHeader();
    }

    /**
     * stopSession and endSession forward to two distinct interface methods, stopSession and
     * endSession.
     */
    public static void stopSession() {
        api.stopSession();
    }

    public static void trackActivity(Activity activity) {
        api.trackActivity(activity);
    }

    public static JsonCallback getEventManager() {
        return api.getEventManager();
    }

    public static void setTimerCallback(int intervalMillis, DurationCallback callback) {
        api.setTimerCallback(intervalMillis, callback);
    }

    public static void trackActivityEvent(Activity activity, JSONObject customProps) {
        api.trackActivityEvent(activity, customProps);
    }

    /**
     * rawClz gives the implementation the runtime type that the generic T alone cannot carry.
     */
    public static <T> T getTypedValue(String key, T defValue, Class<T> rawClz) {
        return api.getTypedValue(key, defValue, rawClz);
    }

    /**
     * Unlike the other two initialize methods, this takes no class lock and neither reads nor sets
     * initialized. It can therefore run even after initialize, and isInitialized stays false if
     * this is the only start.
     */
    public static void initializeWithMap(
            Context context, Map<String, String> customMap, boolean isEncryptWithAES, Level level
    ) {
        api.initializeWithMap(context, customMap, isEncryptWithAES, level);
    }

    public static void setRawData(Object data) {
        api.setRawData(data);
    }

    /**
     * Returns api.getDeviceId, which is a different interface method from getDid used by
     * AppLog.getDid.
     */
    @NonNull
    public static String getInstallId() {
        return api.getDeviceId();
    }

    public static void setDeprecatedCallback(JsonCallback callback) {
        api.setDeprecatedCallback(callback);
    }

    public static void trackObjectData(Object obj, JSONObject customProps) {
        api.trackObjectData(obj, customProps);
    }

    @Nullable
    public static AppLogConfig getRequestConfig() {
        return api.getConfig();
    }

    public static void endSession() {
        api.endSession();
    }

    public static void trackWithCallback(JSONObject data, TrackCallback callback) {
        api.trackWithCallback(data, callback);
    }

    /**
     * Returns the same object every wrapper uses. This is the only way to reach interface methods
     * that have no static wrapper here.
     */
    public static AppLogApi getInstance() {
        return api;
    }

    /**
     * Forwards to setEventCallback. setAnalyticsCallback takes the same ResultCallback type but
     * reaches a different interface method.
     */
    public static void setResultCallback(ResultCallback callback) {
        api.setEventCallback(callback);
    }

    /**
     * Forwards to trackWithCallbackAlt, whereas trackWithCallback reaches the interface's
     * trackWithCallback.
     */
    public static void trackWithListener(JSONObject data, TrackCallback callback) {
        api.trackWithCallbackAlt(data, callback);
    }
}
