package com.project.xsigninstallsdk;

public class Version {
    /**
     * Request builders send the version "2.8.3" as a literal, so changing this field alone does
     * not change what they send.
     */
    public static final String sdk_version_no = "2.8.3";
}
