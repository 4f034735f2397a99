/*
 * Delays a Get_config request by a countdown and relays its Transfer result to a ReceiptCallBack.
 * DorteVex.getInstall starts it with 2000 ms in total and 1000 ms ticks when no config is stored.
 * Ticks do nothing; only onFinish sends the request, logs the reply and forwards it.
 */
package com.project.xsigninstallsdk;

import android.os.CountDownTimer;
import android.util.Log;

import com.project.xsigninstallsdk.inter.ConfigCallBack;
import com.project.xsigninstallsdk.inter.ReceiptCallBack;
import com.project.xsigninstallsdk.model.Transfer;

import io.dortevex.request.ApiClient;

public final class ConfigFetchTimer extends CountDownTimer {
    public final ReceiptCallBack callback;

    public ConfigFetchTimer(long millisInFuture, long countDownInterval, ReceiptCallBack callback) {
        super(millisInFuture, countDownInterval);
        this.callback = callback;
    }


    @Override
    public void onTick(long l) {

    }

    @Override
    public void onFinish() {
        // Reads DorteVex.mContext when the timer finishes, not when it is built.
        new ApiClient(DorteVex.mContext, "Get_config", new ConfigCallBack() {
            @Override
            public void onResponse(Transfer transfer) {
                Log.e("afasfasf", "configinfo" + transfer);
                // The Transfer is passed on unchanged, so whatever the ConfigCallBack receives,
                // including null, reaches the caller as is.
                callback.onResponse(transfer);
            }
        });
    }
}
