/*
 * Reply receiver that discards results. A non-null success object returns, a null one throws
 * NullPointerException, and failures are ignored.
 */
package io.dortevex.request;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;

public class NoopCallback implements HttpClient.ApiCallback {

    public final ApiClient client;
    public final String tag;

    public NoopCallback(ApiClient client, String tag) {
        this.client = client;
        this.tag = tag;
    }
    @Override
    public void onSuccess(Object obj) {
        // A success object that is not an ApiResponse throws ClassCastException here.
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
