package com.project.xsigninstallsdk;

public class Version {
    /**
     * The version every request sends as sdk_version_no.
     */
    public static final String sdk_version_no = "2.8.3";
}
