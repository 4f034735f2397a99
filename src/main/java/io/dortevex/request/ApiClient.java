/*
 * Builds signed requests for the install service and keeps the install id and activity statistics
 * for one app. Each constructor that takes an action reads the app key and channel from the
 * manifest meta-data, loads the stored install id, then sends that action through HttpClient. The
 * request is signed with an MD5 token over its sorted parameters. The "statistics" action also
 * listens to activity resumes and pauses to collect timed records, and resends batches saved after
 * a failed send. Those batches sit in the "SendingFailure" preferences and in recordMap until
 * takeRecordMap drains both.
 */
package io.dortevex.request;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.project.xsigninstallsdk.Version;
import com.project.xsigninstallsdk.inter.ConfigCallBack;
import com.project.xsigninstallsdk.model.ConfigInfo;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;
import io.dortevex.response.ApiResult;
import io.dortevex.util.ParamsFactory;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sends one action to the service when built, keeps the install id, and collects the activity
 * statistics: records of resumed activities, sent in batches.
 */
public class ApiClient {
    /**
     * The endpoint for every action; HttpClient may point it elsewhere through dortevex.server.
     */
    public static final String URL = "https://app.service.example/dis/download_api";
    /**
     * Gson type for reading saved records back in their saved order.
     */
    private static final Type RECORDS = new TypeToken<LinkedHashMap<String, Long>>() {}.getType();

    /** The shared client of getInstance; it sends nothing. */
    public static ApiClient instance;

    /**
     * May be null; then no meta-data, install id, preferences or statistics are used.
     */
    public final Context context;
    public String appKey;
    public String channel;
    public String installId;
    public String apiVersionNo = "1";
    /** Records not sent yet: "activityClassName:kind" to the time in ms. */
    public final LinkedHashMap pendingRecords = new LinkedHashMap();
    /** Records whose sending failed. */
    public final LinkedHashMap recordMap = new LinkedHashMap();
    /**
     * Restarted on each resume and cancelled on pause, so only an activity kept in front for the
     * whole countdown lets it run out.
     */
    private StandingTimeTimer timer;

    /**
     * With a null context, appKey, channel and installId stay null, and send leaves out install_id
     * and signs "app_key=null".
     */
    private ApiClient(Context context) {
        this.context = context;
        if (context != null) {
            Bundle metaData = context.getApplicationInfo().metaData;
            if (metaData != null) {
                appKey = metaData.getString("DORTEVEX_APPKEY");
                channel = metaData.getString("DORTEVEX_CHANNEL");
            }
            // Runs after the null check because obtainInstallId reads preferences; with nothing
            // stored it returns the still-null field.
            installId = obtainInstallId();
        }
    }

    public ApiClient(Context context, String action) {
        this(context, action, null);
    }

    /**
     * Any action other than the named ones is a wake-up URL.
     */
    public ApiClient(Context context, String action, ConfigCallBack callBack) {
        // Loads key, channel and id first, since send and the callbacks take them as constructor
        // arguments.
        this(context);
        Map<String, String> params = ParamsFactory.newParams();
        switch (action) {
            case "Installation_with_parameters":
                params.put("channel", channel);
                send(action, params, ConfigInfo.class, new InstallIdCallback(this, URL, appKey, channel));
                break;
            case "Get_config":
                send(action, params, ApiResponse.class, new ConfigWrapCallback(this, appKey, installId, callBack));
                break;
            case "register":
                params.put("channel", channel);
                // Without a callback the registration is only reported; the answer is dropped.
                send(action, params, ApiResponse.class, callBack == null ? new NoopCallback(this, action)
                        : new ConfigRegisterCallback(this, appKey, installId, channel, callBack));
                break;
            case "statistics":
                send(action, params, ApiResponse.class, new NoopCallback(this, action));
                // Started only after the report is sent, and it does not wait for the reply.
                startStatistics();
                break;
            default:
                // Any other action string is the URL itself, sent as "url" under the action
                // "wakeup".
                params.put("url", action);
                send("wakeup", params, ApiResponse.class, new ConfigWrapCallback(this, appKey, installId, callBack));
        }
    }

    public static ApiClient getInstance(Context context) {
        // The first caller's context is kept; later contexts are ignored.
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public Application getApplication() {
        return (Application) context.getApplicationContext();
    }

    private void send(String action, Map<String, String> params, Class type, HttpClient.ApiCallback callback) {
        params.put("action", action);
        params.put("app_key", appKey);
        if (installId != null) {
            params.put("install_id", installId);
        }
        params.put("sdk_version_no", Version.sdk_version_no);
        params.put("api_version_no", apiVersionNo);
        // The token is added last, so it covers every other parameter but never itself.
        params.put("token", buildToken(params));
        // The caller's map must iterate in key order (ParamsFactory gives a TreeMap), or the token
        // is built in another order than the body.
        HttpClient.request("POST", URL, params, type, callback);
    }

    /**
     * Lowercase hex MD5 of the params written key=value and joined by '&', in the map's order.
     */
    public String buildToken(Map params) {
        StringBuilder text = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Example: {action=record, app_key=k} becomes "action=record&app_key=k" before
            // hashing.
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.toString().getBytes("UTF-8"))) {
                // Each byte gives exactly two digits, so the token is 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String obtainInstallId() {
        // The id lives in the "config" preferences under the key "config".
        return context == null ? installId : preferences(this, "config").getString("config", installId);
    }

    public static void storeInstallId(ApiClient client) {
        if (client.context != null) {
            // apply writes the change asynchronously; without a context nothing is kept.
            preferences(client, "config").edit().putString("config", client.installId).apply();
        }
    }

    private static SharedPreferences preferences(ApiClient client, String name) {
        return client.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Records resumed activities and sends them after 35 s in front; sends at once what failed to
     * send before.
     */
    private void startStatistics() {
        if (context == null) {
            return;
        }
        // Each call registers another set of callbacks on the application.
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                recordActivity(ApiClient.this, activity, "Resumed");
                if (timer != null) {
                    timer.cancel();
                }
                timer = new StandingTimeTimer(ApiClient.this, 35000, 1000, activity);
                timer.start();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        // Failed batches saved earlier are resent under the event "thirtyfive".
        LinkedHashMap failed = takeRecordMap(this, recordMap, "SendingFailure", "recordSendingFailure");
        if (!failed.isEmpty()) {
            sendPending(this, "thirtyfive", failed);
        }
    }

    public static void recordActivity(ApiClient client, Activity activity, String kind) {
        // The same activity class and kind overwrite the earlier time but keep their first place
        // in the map.
        client.pendingRecords.put(activity.getClass().getName() + ":" + kind, System.currentTimeMillis());
    }

    public static void sendPending(ApiClient client, String event, LinkedHashMap records) {
        // The current time in ms doubles as the batch id handed to the failure callback.
        String recordId = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = ParamsFactory.newParams();
        params.put("event", event);
        params.put("record_id", recordId);
        // Example: {"A"=1} is sent as records={"A":1}.
        params.put("records", new Gson().toJson(records));
        client.send("record", params, ApiResult.class, new SendingFailureCallback(client, records, event, client.appKey, recordId));
    }

    /**
     * Adds records to recordMap and saves recordMap as JSON in the preferences name, under key.
     */
    public static void sendRecord(ApiClient client, LinkedHashMap recordMap, String name, String key, LinkedHashMap records) {
        // Entries with equal keys replace older ones, and the whole map is written over any
        // earlier JSON.
        recordMap.putAll(records);
        preferences(client, name).edit().putString(key, new Gson().toJson(recordMap)).apply();
    }

    /**
     * Returns what is saved under key and what recordMap holds, and empties both.
     */
    public static LinkedHashMap takeRecordMap(ApiClient client, LinkedHashMap recordMap, String name, String key) {
        SharedPreferences preferences = preferences(client, name);
        // With nothing saved, "{}" gives an empty map, so the result is never null.
        LinkedHashMap records = new Gson().fromJson(preferences.getString(key, "{}"), RECORDS);
        // Added after the saved entries, so for an equal key the in-memory time wins.
        records.putAll(recordMap);
        recordMap.clear();
        // Both stores are emptied before anything is resent, so records that fail again must be
        // saved anew by the caller.
        preferences.edit().remove(key).apply();
        return records;
    }
}
