// Stand-in for the AppNexus (Xandr) SDK's ResultCode: why an ad request failed.
package com.appnexus.opensdk;

public class ResultCode {
    private final int code;
    private final String message;

    public ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
