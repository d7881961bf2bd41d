// Stand-in for the Douyin open SDK (not served by any registry): a mini-app attached to a share.
package com.bytedance.sdk.open.aweme.base;

public class MicroAppInfo {
    public String appId;
    public String appTitle;
    public String description;
    public String appUrl;
}
