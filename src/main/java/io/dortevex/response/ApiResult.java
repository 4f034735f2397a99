package io.dortevex.response;

/**
 * The service's answer: code 0 is success.
 */
public class ApiResult {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
