/*
 * Bridges an HttpClient reply to a ConfigCallBack. The success object must be an ApiResponse. A
 * reply with a nonzero code produces no call, and nothing reaches the receiver from a failure
 * either, so a caller waiting on a ReceiptCallBack gets no answer in these cases.
 */
package io.dortevex.request;

import com.project.xsigninstallsdk.inter.ConfigCallBack;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;

/**
 * On code 0 the answer's Transfer is handed to the ConfigCallBack.
 */
public class ConfigRegisterCallback implements HttpClient.ApiCallback {

    public final ApiClient client;
    public final String appKey;
    public final String installId;
    public final String channel;
    public final ConfigCallBack callback;

    public ConfigRegisterCallback(ApiClient client, String appKey, String installId, String channel, ConfigCallBack callBack) {
        this.client = client;
        this.appKey = appKey;
        this.installId = installId;
        this.channel = channel;
        this.callback = callBack;
    }
    @Override
    public void onSuccess(Object obj) {
        // A null response throws NullPointerException.
        // Failures are ignored.
        ApiResponse apiResponse = (ApiResponse) obj;
        if (apiResponse != null) {
            if (apiResponse.getCode() == 0) {
                callback.onResponse(apiResponse.getData());
            }
            return;
        }
        throw new NullPointerException();
    }

    @Override
    public void onFailure(int code, Exception e) {

    }
}
