/*
 * Receiver the app supplies to get the Transfer from config, register and wake-up requests.
 */
package com.project.xsigninstallsdk.inter;

import com.project.xsigninstallsdk.model.Transfer;

public interface ReceiptCallBack {
    void onResponse(Transfer transfer);
}
