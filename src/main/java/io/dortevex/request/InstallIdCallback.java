/*
 * Handles the reply that carries the device's install id. On code 0 with an id present, it copies
 * the id into the ApiClient and calls ApiClient.storeInstallId. On a timeout or a 503/504 failure,
 * it builds a get_tmp_domain request with the app key, both version numbers and a token from
 * client.buildToken, and posts it to the download API with a DomainRequestCallback.
 */
package io.dortevex.request;

import android.util.Log;

import com.project.xsigninstallsdk.Version;
import com.project.xsigninstallsdk.model.ConfigInfo;

import io.dortevex.http.HttpClient;
import io.dortevex.response.ApiResponse;
import io.dortevex.util.ParamsFactory;

import java.util.Map;

public class InstallIdCallback implements HttpClient.ApiCallback {

    public final ApiClient client;
    public final String appKey;
    public final String domain;
    public final String channel;

    public InstallIdCallback(ApiClient client, String domain,String appKey,String channel) {
        this.client = client;
        this.domain = domain;
        this.appKey = appKey;
        this.channel = channel;
    }
    @Override
    public void onSuccess(Object obj) {
        // The success object must be a non-null ConfigInfo, because getCode is called on it with
        // no check.
        ConfigInfo apiResponse = (ConfigInfo) obj;
        if (apiResponse.getCode() == 0) {
            // A reply without data or without an install id stores nothing.
            if (apiResponse.getData() != null && apiResponse.getData().getInstallId() != null) {
                // Only this marker is logged, and it is still stored below like any id.
                switch (apiResponse.getData().getInstallId()){
                    case "unintegrate_error_no_install_id":
                        Log.e("dfdsfd", "XSignInstall未集成sdk（客户端已经集成，后台未上传已集成的包）");
                        break;
                }
                Log.e("dfdsfd", "in ");
                client.installId = apiResponse.getData().getInstallId();
                ApiClient.storeInstallId(client);
            }
        }

    }

    @Override
    public void onFailure(int code, Exception e) {
        Log.e("dfdsfd", "init error ::"+code+""+e.getMessage());
        // Either the exception message or the code can select this branch. For example, a 503
        // reported as code 503, or as the message "503", leads to the domain request either way.
        // Any other failure is only logged.
        if (e.getMessage().equals("timeout") || e.getMessage().equals("504") || e.getMessage().equals("503") || code == 504 || code == 503) {
            // ask the server for a temporary domain
            String installId = client.installId;
            Map params = ParamsFactory.newParams();
            params.put("action", "get_tmp_domain");
            params.put("app_key", appKey);
            params.put("sdk_version_no", Version.sdk_version_no);
            params.put("api_version_no", client.apiVersionNo);
            // The token is built from the map as it stands at this point, after the four entries
            // above. Any entry put later is not in the map when buildToken runs.
            params.put("token", client.buildToken(params));
            DomainRequestCallback callback = new DomainRequestCallback(client, channel, appKey, installId, domain);
            HttpClient.request("POST", "https://app.service.example/dis/download_api", params, ApiResponse.class, callback);
            Log.e("requestNewAdrInit", "onFaileure: ");
        }
    }
}
