/*
 * Handles the reply to sending a batch of records under an event name. Success clears the batch
 * map. A timeout or a 503/504 failure asks for a temporary domain using a NoopRecordCallback. Any
 * other failure retries through ApiClient.sendRecord; for "thirtyfive" it first merges in the
 * records that ApiClient.takeRecordMap returns.
 */
package io.dortevex.request;

import android.util.Log;

import com.project.xsigninstallsdk.Version;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;
import io.dortevex.util.ParamsFactory;

import java.util.LinkedHashMap;
import java.util.Map;

public class SendingFailureCallback implements HttpClient.ApiCallback {

    public final ApiClient client;
    public final LinkedHashMap recordMap;
    public final String eventName;
    public final String appKey;
    public final String recordId;

    public SendingFailureCallback(ApiClient client,LinkedHashMap recordMap, String eventName, String appKey, String recordId) {
        this.client = client;
        this.recordMap = recordMap;
        this.eventName = eventName;
        this.appKey = appKey;
        this.recordId = recordId;
    }
    @Override
    public void onSuccess(Object obj) {
        Log.e("livelyInfo", "onSuccess: ");
        // Empties the very map the constructor received, so the sender's map is cleared as well,
        // not a copy.
        recordMap.clear();
    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("livelyInfo", "onFaileure: ");
        // Either the message or the code can select this branch; for example, code 0 with the
        // message "timeout" takes it.
        if (e.getMessage().equals("timeout") || e.getMessage().equals("504") || e.getMessage().equals("503") || code == 504 || code == 503) {
            // ask the server for a temporary domain
            String installId = client.installId;
            Map params = ParamsFactory.newParams();
            params.put("action", "get_tmp_domain");
            params.put("app_key", appKey);
            params.put("sdk_version_no", Version.sdk_version_no);
            params.put("api_version_no", client.apiVersionNo);
            params.put("token", client.buildToken(params));
            NoopRecordCallback callback = new NoopRecordCallback(client, eventName, installId, recordId, recordMap);
            HttpClient.request("POST", "https://app.service.example/dis/download_api", params, ApiResponse.class, callback);
        }else {
            // Event names other than these two fall out of the switch, so their records are
            // neither retried nor cleared.
            switch (eventName){
                // There is no break after this case: "thirtyfive" merges the taken records into
                // the batch and then falls through to send it. For example, a batch of 2 plus 3
                // taken records with distinct keys is sent as 5.
                case "thirtyfive":
                    LinkedHashMap beforeThirtyMap = ApiClient.takeRecordMap(client, client.recordMap, "SendingFailure", "recordSendingFailure");
                    if (!beforeThirtyMap.isEmpty()){
                        recordMap.putAll(beforeThirtyMap);
                    }
                case "beforethirtyfive":
                    ApiClient.sendRecord(client, client.recordMap,"SendingFailure", "recordSendingFailure",recordMap);
                    break;
            }
        }
    }
}
