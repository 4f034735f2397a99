/*
 * Receives the reply to the get_tmp_domain request that SendingFailureCallback sends after a
 * timeout or a 503/504 failure. Success only checks the reply: a null object throws
 * NullPointerException, and anything else returns. Failures are ignored, so the record map it
 * holds is left as it is.
 */
package io.dortevex.request;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;

import java.util.LinkedHashMap;

public class NoopRecordCallback implements HttpClient.ApiCallback {

    public final ApiClient client;
    public final String eventName;
    public final String appKey;
    public final String installId;
    public final LinkedHashMap recordMap;

    public NoopRecordCallback(ApiClient client, String eventName, String appKey, String installId, LinkedHashMap recordMap) {
        this.client = client;
        this.eventName = eventName;
        this.appKey = appKey;
        this.installId = installId;
        this.recordMap = recordMap;
    }
    @Override
    public void onSuccess(Object obj) {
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
