/*
 * Countdown that, when it finishes, refreshes the client's install id from obtainInstallId. If
 * pending records exist, it records the activity under "StandingTime" and sends the pending
 * records under the event name "beforethirtyfive". Ticks do nothing.
 */
package io.dortevex.request;

import android.app.Activity;
import android.os.CountDownTimer;

public class StandingTimeTimer extends CountDownTimer {

    public final ApiClient client;
    public final Activity activity;

    public StandingTimeTimer(ApiClient apiClient, long millisInFuture, long countDownInterval, Activity activity) {
        super(millisInFuture, countDownInterval);
        this.client = apiClient;
        this.activity = activity;
    }

    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        client.installId = client.obtainInstallId();
        if (client.pendingRecords.size() != 0) {
            ApiClient.recordActivity(client,activity, "StandingTime");
            ApiClient.sendPending(client,"beforethirtyfive", client.pendingRecords);
        }
    }
}
