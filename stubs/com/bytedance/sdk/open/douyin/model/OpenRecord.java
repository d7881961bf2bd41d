// Stand-in for the Douyin open SDK (not served by any registry): the request that opens Douyin's record page.
package com.bytedance.sdk.open.douyin.model;

public class OpenRecord {
    public static class Request extends BaseReq {
    }

    public static class Response extends BaseResp {
    }
}
