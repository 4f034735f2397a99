/*
 * Static entry point that keeps one shared context and starts ApiClient actions by name:
 * installation and statistics at init, Get_config for install data, register, and a wake-up action
 * taken from an intent's URI. When the "config" preference is empty, getInstall and both register
 * overloads call start and defer their request with a 2-second timer; otherwise they send it at
 * once. start registers activity lifecycle callbacks once per process, and when every counted
 * activity has stopped they cancel whichever timers are pending. init must run first, because the
 * other paths check or read mContext.
 */
package com.project.xsigninstallsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.project.xsigninstallsdk.inter.ConfigCallBack;
import com.project.xsigninstallsdk.inter.ReceiptCallBack;
import com.project.xsigninstallsdk.model.Transfer;

import io.dortevex.request.ApiClient;

import java.util.HashSet;
import java.util.Set;

public class DorteVex {

    /**
     * Raised on each onActivityStarted, and lowered in onActivityStopped only for activities the
     * listener recorded as started.
     */
    public static int mActivityCount = 0;
    /**
     * Set by init and read by every request path here, and by the fetch timers at the moment they
     * finish; while it is null, getInstall and both register overloads do nothing.
     */
    public static Context mContext;

    /**
     * Guards only the statistics call, so statistics is sent once per process while the
     * installation call runs on every init.
     */
    public static boolean isinit = false;
    public static boolean isstart = false;
    /**
     * Each of these three timers holds the latest deferred request from its method, and is
     * cancelled and set to null by the lifecycle listener when the activity count drops to zero or
     * below.
     */
    public static CountDownTimer registerTimer;
    public static CountDownTimer registerCallbackTimer;
    public static CountDownTimer configTimer;

    public static void init(Context context) {
        mContext = context;
        // Runs before the null check, so it is issued on each init call, including one made with a
        // null context.
        new ApiClient(mContext, "Installation_with_parameters");

        if (mContext != null && !isinit) {
            isinit = true;
            new ApiClient(mContext, "statistics");
        }
    }


    public static void getInstall(ReceiptCallBack callback) {
        if (mContext != null) {
            SharedPreferences preferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            // A missing key also yields "", so both missing and empty values take the deferred
            // path; for example, a first run with nothing stored waits 2000 ms before Get_config
            // is sent.
            String config = preferences.getString("config", "");

            if (TextUtils.isEmpty(config)) {
                // start registers the listener that cancels configTimer once every counted
                // activity has stopped, which drops the deferred request if the app leaves the
                // foreground during the wait.
                start();
                configTimer = new ConfigFetchTimer(2000, 1000, callback);
                configTimer.start();
            } else {
                // With a stored config the request goes out at once and is logged and forwarded in
                // the same way as in ConfigFetchTimer.
                new ApiClient(mContext, "Get_config", new ConfigCallBack() {
                    @Override
                    public void onResponse(Transfer transfer) {
                        Log.e("afasfasf", "configinfo" + transfer);
                        callback.onResponse(transfer);
                    }
                });
            }
        }
    }

    /**
     * Registers the listener once per process; it counts the started activities in mActivityCount.
     */
    public static void start() {
        if (isstart) {
            return;
        }
        isstart = true;
        ApiClient.getInstance(mContext).getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            private final Set<Activity> started = new HashSet<>();

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle bundle) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                started.add(activity);
                // Counts every start, so an activity that is started, stopped and started again
                // adds one each time and is subtracted on each matching stop.
                mActivityCount += 1;
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                // Activities started before registration were never counted, so their stop is
                // skipped.
                if (!started.remove(activity)) {
                    return;
                }
                mActivityCount -= 1;
                // When the count reaches zero, all pending delayed requests are cancelled and
                // cleared so none fires later.
                if (mActivityCount <= 0) {
                    if (configTimer != null) {
                        configTimer.cancel();
                        configTimer = null;
                    }
                    if (registerTimer != null) {
                        registerTimer.cancel();
                        registerTimer = null;
                    }
                    if (registerCallbackTimer != null) {
                        registerCallbackTimer.cancel();
                        registerCallbackTimer = null;
                    }
                }

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
    }

    /**
     * Follows the same deferral rule as getInstall, but the register request is built without a
     * callback, so no result reaches the caller.
     */
    public static void register() {
        if (mContext != null) {
            SharedPreferences preferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            String config = preferences.getString("config", "");


            if (TextUtils.isEmpty(config)) {
                start();
                // The 1000 ms tick is unused; register is sent once, after 2000 ms, unless the
                // lifecycle listener cancels the timer first.
                registerTimer = new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        new ApiClient(mContext, "register");
                    }
                };
                registerTimer.start();
            } else {
                new ApiClient(mContext, "register");
            }
        }
    }

    /**
     * The deferred path uses RegisterFetchTimer, which logs and forwards the Transfer exactly as
     * the immediate branch below does.
     */
    public static void register(ReceiptCallBack callback) {
        if (mContext != null) {
            SharedPreferences preferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
            String config = preferences.getString("config", "");


            if (TextUtils.isEmpty(config)) {
                start();
                registerCallbackTimer = new RegisterFetchTimer(2000, 1000, callback);
                registerCallbackTimer.start();
            } else {
                new ApiClient(mContext, "register", new ConfigCallBack() {
                    @Override
                    public void onResponse(Transfer transfer) {
                        Log.e("afasfasf", "simulateb::" + transfer);
                        callback.onResponse(transfer);
                    }
                });
            }
        }
    }

    /**
     * Uses the full string of the intent's data URI as the ApiClient action. An intent without
     * data, or one whose string is empty, sends nothing. Unlike the other paths, it does not check
     * mContext first.
     */
    public static void getWakeUp(Intent intent, ReceiptCallBack callback) {
        Uri uri = intent.getData();
        if (uri != null) {
            Log.e("dgsdgsdg", "onCreate: ");
            String url = uri.toString();
            if (!TextUtils.isEmpty(url)) {
                new ApiClient(mContext, url, new ConfigCallBack() {
                    @Override
                    public void onResponse(Transfer transfer) {
                        callback.onResponse(transfer);
                    }
                });

            }
        }
    }

}
