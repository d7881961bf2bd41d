// Stand-in for the Douyin open SDK (not served by any registry): what every answer carries.
package com.bytedance.sdk.open.douyin.model;

public class BaseResp {
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_CANCEL = -2;

    public int errorCode;
    public String errorMsg;
    public String state;

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
