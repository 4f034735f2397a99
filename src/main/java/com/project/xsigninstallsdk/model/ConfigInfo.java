package com.project.xsigninstallsdk.model;

import io.dortevex.response.ApiResponse;

/**
 * The service's answer to the install request.
 */
public class ConfigInfo extends ApiResponse {
}
