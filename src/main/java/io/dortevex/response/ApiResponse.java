package io.dortevex.response;

import com.project.xsigninstallsdk.model.Transfer;

/**
 * An answer that may carry an install's Transfer.
 */
public class ApiResponse extends ApiResult {
    private Transfer data;

    public Transfer getData() {
        return data;
    }
}
