package io.dortevex.request;

import com.project.xsigninstallsdk.inter.ConfigCallBack;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;

/**
 * The channel and ConfigCallBack are kept, but the callback is never called from here.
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
        // A non-null response returns with no effect, and a null one throws NullPointerException.
        // Failures are ignored.
        ApiResponse apiResponse = (ApiResponse) obj;
        if (apiResponse != null) {
            return;
        }
        throw new NullPointerException();
    }

    @Override
    public void onFailure(int code, Exception e) {

    }
}
