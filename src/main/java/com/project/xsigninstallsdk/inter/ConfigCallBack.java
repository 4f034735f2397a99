package com.project.xsigninstallsdk.inter;

import com.project.xsigninstallsdk.model.Transfer;

/**
 * Internal result receiver that DorteVex forwards to ReceiptCallBack.
 */
public interface ConfigCallBack {
    void onResponse(Transfer t);
}
