/*
 * Declares every operation behind the static AppLog facade: tracking events, views, activities and
 * dialogs; managing sessions, identities and headers; registering callbacks and listeners; and
 * reading device and configuration data. AppLog holds one implementation and forwards each of its
 * methods to one method here, sometimes under another name. Several members have no AppLog wrapper
 * and are reachable only through AppLog.getInstance or another reference to an implementation.
 * These include setBlockedEvents, trackHeader, getTrackerConfig, stopEvents and
 * setAnalyticsListener. The nullability and thread annotations form the contract that
 * implementations must keep and callers may rely on.
 */
package applog.api;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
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
import core.AnalyticsListener;
import core.SearchCallbackInfo;
import core.TrackerConfig;
import core.TrackerListener;
import data.DataListener;
import data.Experiment;
import net.NetClient;
import plugin.Plugin;

import org.json.JSONException;
import org.json.JSONObject;

public interface AppLogApi {

    void setUserProfile(JSONObject jsonObject);

    void setUserAgent(@NonNull String userAgent);

    void setPageName(@NonNull String pageName);

    void setCustomParams(HashMap<String, Object> custom);

    void trackView(View view);

    void setUserUniqueId(String uniqueId);

    void setAutoTrack(boolean enable);

    void setSessionName(String sessionName);

    void bindViewEvent(@NonNull View view, @NonNull String event);

    /**
     * AppLog.initializeContext calls initializeAppContext rather than this method, so this one is
     * reached only through a direct reference.
     */
    void initializeContext(@NonNull Context context);

    @NonNull
    String getChannel();

    void setCustomHeaders(Map<String, String> customHeaders);

    void addEventListener(EventListener eventListener);

    @Nullable
    HeaderProvider getHeaderProvider();

    void setTrackerName(String name);

    void trackHeader(JSONObject header);

    void stopSession();

    void setCustomObject(Object custom, String name);

    void bindViewTag(View view, String tag);

    void setBlockedEvents(String[] blockedEventArray);

    void setRegion(@NonNull String region);

    @Deprecated
    boolean isDebugMode();

    void setParamsProvider(ParamsProvider paramsProvider);

    boolean isClassTracked(Class<?> clz);

    void initializeWithMap(
            Context context, Map<String, String> customMap, boolean isEncryptWithAES, Level level
    );

    @Nullable
    TrackerListener getSearchCallback();

    void setDisabledEvents(List<String> eventList, boolean clearExist);

    @Nullable
    AbTestListener getAbTestResult();

    @Nullable
    String getSessionToken();

    /**
     * Must not return null. AppLog.isSessionActive treats an empty string as the only sign of no
     * active session.
     */
    @NonNull
    String getSessionId();

    void setLogLevel(@NonNull String level);

    void setAppContext(@NonNull Context context);

    void setEventCallback(ResultCallback callback);

    Experiment getExperiment(@NonNull String key);

    boolean isIgnored(View view);

    void trackViewData(View view, JSONObject data);

    void setDebugData(JSONObject data);

    @NonNull
    String getOaid();

    boolean isAnonymous();

    void setPlugin(Plugin plugin);

    void setAnalyticsEnabled(boolean isEnable);

    @NonNull
    JSONObject getDeviceInfo();

    void setDebugLevel(int level);

    JsonCallback getEventManager();

    String getVersionName();

    @NonNull
    String getAppName();

    void setTrackerListener(@NonNull TrackerListener trackerListener);

    void setUserIdentity(@Nullable String tea_user_id, @Nullable String ssid);

    void trackObjectData(Object obj, JSONObject customProps);

    @NonNull
    String getChannelName();

    void addSessionListener(SessionListener sessionListener);

    void addListenerWithCallback(EventListener eventListener, BatchCallback batchCallback);

    void setViewId(@NonNull View view, @NonNull String id);

    void sendEvent(@NonNull String eventName);

    boolean isWorkerReady();

    void setAccount(Account account);

    TrackerConfig getTrackerConfig();

    void setTag(@NonNull String name, @NonNull String tag);

    void setSearchEnabled(boolean enabled);

    void setTrackerId(@Nullable String tid);

    @NonNull
    String getAppVersion();

    void ignoreView(View view);

    @NonNull
    String getVersion();

    void setRawData(Object data);

    void setDeprecatedCallback(JsonCallback callback);

    void setUserId(String userId);

    void trackClasses(Class<?>... classes);

    void trackWithCallback(JSONObject jsonObject, TrackCallback callback);

    void endSession();

    void trackUserData(JSONObject data);

    void trackWithCallbackAlt(JSONObject jsonObject, TrackCallback callback);

    /**
     * Reached through AppLog.flushBuffer. The annotation marks it as a blocking, worker-thread
     * call.
     */
    @WorkerThread
    void flush();

    void setAppId(@NonNull String appID);

    boolean isEnabled();

    void initializeAppContext(@NonNull Context context);

    @Deprecated
    String getAid();

    @NonNull
    String getAppId();

    Context getContext();

    @NonNull
    String getDid();

    @Nullable
    JSONObject getHeader();

    @NonNull
    NetClient getNetClient();

    @NonNull
    String getSdkVersion();

    void setDataTime(Long time);

    void trackEventWithPriority(@NonNull String label, @Nullable Bundle customProps, int type);

    @NonNull
    String getUserAgent();

    void trackCustomEvent(String type, JSONObject data);

    /**
     * The type of the returned value follows defValue, and the annotation permits a null result.
     */
    @Nullable
    <T> T getValue(String key, T defValue);

    @NonNull
    String getDeviceId();

    void reportLocation(float lat, float lng, String locationSource);

    String getDeviceIdString(
            Context context, String channelName, boolean isUploadOAID, Level level
    );

    ViewExposureManager getExposureManager();

    Map<String, String> getCustomHeaders();

    int getSessionTimeout();

    JSONObject getViewProperties(View view);

    @Nullable
    SearchCallbackInfo getSearchCallbackInfo();

    void initializeWithActivity(
            @NonNull Context context, @NonNull AppLogConfig config, Activity activity
    );

    void setSessionTimeout(long timeout);

    @Deprecated
    void setDebug(boolean debug);

    void ignoreClasses(Class<?>... classes);

    void setCustomValue(String key, Object value);

    void requestPermission(@NonNull Activity activity, int requestCode);

    void setHeaderProvider(HeaderProvider headerProvider);

    void removeSessionListener(SessionListener sessionListener);

    Plugin getPlugin();

    <T> T getTypedValue(String key, T defValue, Class<T> rawClz);

    void setConfigCallback(@Nullable ConfigCallback callback);

    /**
     * Reached through AppLog.pauseSession.
     */
    void onActivityPause();

    void onEventV3(@NonNull String event, @Nullable JSONObject params);

    /**
     * Distinct from AppLog's static initialized flag; AppLog.isInitialized never calls this.
     */
    boolean isInitialized();

    void setDeviceId(String did);

    boolean isTrackingEnabled();

    /**
     * Both AppLog.getConfig and AppLog.getRequestConfig return this, so either may yield null.
     */
    @Nullable
    AppLogConfig getConfig();

    boolean isAutoTrackEnabled();

    boolean isLogEnabled();

    void setDataListener(DataListener dataListener);

    void trackActivityEvent(Activity activity, JSONObject customProps);

    void trackViewEvent(View view, JSONObject customProps);

    /**
     * Declares reflective and JSON exceptions as checked. Every caller, AppLog.handleDeepLink
     * included, must catch or rethrow them.
     */
    void handleDeepLink(Uri uri)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException, JSONException;

    boolean isDebugEnabled();

    void trackDialog(Dialog dialog, String customValue);

    /**
     * Reached through AppLog.startSession.
     */
    void start();

    void trackEventData(@NonNull String label, @Nullable JSONObject customProps);

    void trackActivity(Activity activity);

    void trackEvent(@NonNull String label, @Nullable Bundle customProps);

    /**
     * Annotated as callable from any thread, so implementations must not assume the main thread
     * here.
     */
    @AnyThread
    void setCallbackAsync(@Nullable ConfigCallback callback);

    void trackEventPriority(@NonNull String label, @Nullable JSONObject customProps, int type);

    void setTokenEnabled(boolean enable, String key);

    void stopEvents();

    void bindOneId(Map<String, String> ids, IDBindCallback callback);

    void setAnalyticsCallback(ResultCallback callback);

    void setAbTestCallback(AbTestListener callback);

    /**
     * AppLog calls this for its default instance only once, and only after filling an empty
     * database name with a default.
     */
    void initialize(@NonNull Context context, @NonNull AppLogConfig config);

    void setTrackerConfigData(JSONObject config);

    void removeListenerWithCallback(EventListener eventListener, BatchCallback batchCallback);

    void setAnalyticsListener(AnalyticsListener analyticsListener);

    void removeEventListener(EventListener eventListener);

    void setExtraData(JSONObject extraData);

    String getCurrentPage();

    /**
     * Reached through AppLog.flushNow, which is separate from flush. Both are worker-thread
     * annotated.
     */
    @WorkerThread
    void flushNow();

    DataListener getDataListener();

    void setTimerCallback(int intervalMillis, DurationCallback callback);
}
