package com.project.xsigninstallsdk.model;

/**
 * What the service tells of an install: its id, its channel and the parameters attached to it.
 */
public class Transfer {
    private String installId;
    private String channel;
    private String data;

    public String getInstallId() {
        return installId;
    }

    public String getChannel() {
        return channel;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Transfer{installId=" + installId + ", channel=" + channel + ", data=" + data + "}";
    }
}
