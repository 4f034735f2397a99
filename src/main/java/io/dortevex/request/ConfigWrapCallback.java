package io.dortevex.request;

import com.project.xsigninstallsdk.inter.ConfigCallBack;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;

/**
 * The wrapped ConfigCallBack is never called from here, so no result reaches it.
 */
public class ConfigWrapCallback implements HttpClient.ApiCallback {

    public final ApiClient client;
    public final String appKey;
    public final String installId;
    public final ConfigCallBack callback;

    public ConfigWrapCallback(ApiClient client, String appKey, String installId, ConfigCallBack callBack) {
        this.client = client;
        this.appKey = appKey;
        this.installId = installId;
        this.callback = callBack;
    }
    @Override
    public void onSuccess(Object obj) {
        // A non-null response returns with no effect, and a null one throws NullPointerException.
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
