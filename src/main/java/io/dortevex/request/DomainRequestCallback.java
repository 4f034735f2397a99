/*
 * Receives the reply to the get_tmp_domain request that InstallIdCallback sends after a timeout or
 * a 503/504 failure. On success it only logs and checks the object for null, throwing
 * NullPointerException when it is null. On failure it logs the code and the message.
 */
package io.dortevex.request;

import android.util.Log;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;

public class DomainRequestCallback implements HttpClient.ApiCallback {

    public DomainRequestCallback(ApiClient client, String appInfo, String appKey, String installId, String domain) {

        this.client = client;
        this.appInfo = appInfo;
        this.appKey = appKey;
        this.installId = installId;
        this.domain = domain;
    }

    public final ApiClient client;
    public final String appInfo;
    public final String appKey;
    public final String installId;
    public final String domain;

    @Override
    public void onSuccess(Object obj) {
        ApiResponse apiResponse = (ApiResponse) obj;
        Log.e("requestNewAdrInit", "onSuccess: ");
        if (apiResponse != null) {
            return;
        }
        throw new NullPointerException();
    }

    @Override
    public void onFailure(int code, Exception e) {
        // A null exception message is printed as "null" by the string concatenation.
        Log.e("requestNewAdrInit", "onFaileure: "+code+"::"+e.getMessage());

    }
}
