/*
 * Drives VniDouyinModule through UniHost and checks two things: the answers its callbacks receive,
 * and the intents it starts toward the package that DouYinOpenApi names. A loopback HTTP server
 * serves files from the example folder, so download and share calls have real URLs to fetch. The
 * first test to run starts that server, and every later test reuses it. Each test gets a fresh
 * UniHost. The call helper clears the host's answers before each module call and returns the
 * newest one. Picker flows first copy the two example pictures onto DCIM, then finish with host
 * "pick" or "back" commands.
 */
package com.quanotra.uniplugin.dyusersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.welvoza.xuehuli.UniHost;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VniDouyinModuleTest {
    /**
     * The MD5 hex expected for example/red.png; both getMd5 and getMediaInfoAndPath must report
     * exactly this value.
     */
    private static final String RED_MD5 = "152ffff516f9c4a5b2df4a2514ea7585";
    /**
     * Created lazily by start on first use and then kept, so every test shares one port; nothing
     * here stops it.
     */
    private static HttpServer server;
    /**
     * Ends with a slash, so tests form URLs by appending a file name, as in base + "red.png".
     */
    private static String base;
    private UniHost host;

    @Before
    public void start() throws Exception {
        // Only the first test through here binds the server; later ones reuse it along with base.
        if (server == null) {
            serve();
        }
        host = new UniHost();
    }

    private static void serve() throws Exception {
        // Port 0 lets the system choose a free port on loopback, so parallel runs don't collide;
        // backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path resolves under the example folder relative to the working
            // directory, so "/red.png" maps to example/red.png.
            File f = new File("example", exchange.getRequestURI().getPath());
            // For a missing file, -1 tells HttpServer there is no body, so the 404 is sent with an
            // empty response.
            exchange.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? f.length() : -1);
            if (f.isFile()) {
                exchange.getResponseBody().write(Files.readAllBytes(f.toPath()));
            }
            // Closing the exchange ends the response; without it, the client's read would wait.
            exchange.close();
        });
        server.start();
        // Uses the port actually bound, since 0 was requested.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The last answer that the call's callback got, or null. */
    private JSONObject call(String method, String option) throws Exception {
        // Clearing first means a stale answer from an earlier call can never be returned for this
        // one.
        host.answers.clear();
        host.call(VniDouyinModule.class.getName(), method, option);
        // Null when the callback has not fired yet, for example while a picker is still open. A
        // non-object answer would fail this cast.
        return host.answers.isEmpty() ? null : (JSONObject) host.answers.get(host.answers.size() - 1);
    }

    /** The request that the last call sent to Douyin. */
    private Intent lastRequest() {
        // Walks back from the newest started intent to the first one that carries the "dy.package"
        // extra. This skips intents such as the settings screen or the picker, which the module
        // also starts.
        for (int i = host.started.size() - 1; ; i--) {
            if (host.started.get(i).hasExtra("dy.package")) {
                return host.started.get(i);
            }
        }
    }

    private void pictures() throws Exception {
        // Copies red and then blue. The picker tests below rely on blue being listed at index 0
        // and red at index 1.
        host.command("media", "example/red.png");
        host.command("media", "example/blue.png");
    }

    @Test
    public void debugOnAndSdkVersion() throws Exception {
        // Goes through host.call directly because this answer is a plain string, which the call
        // helper's JSONObject cast would reject.
        host.call(VniDouyinModule.class.getName(), "debugOn", "{}");
        assertEquals("debug模式已开启", host.answers.get(0));
        // The flag is static, so it stays set for any later call in the same run.
        assertTrue(VniDouyinModule.APP_DEBUG_ON);
        assertEquals("0.2.0.3", call("sdkVersion", "{}").getString("version"));
    }

    @Test
    public void hasPhotoPermFollowsGrants() throws Exception {
        // Robolectric grants no runtime permission by default, so read_photo starts out false.
        assertFalse(call("hasPhotoPerm", "{}").getBooleanValue("read_photo"));
        // Only the read permission is granted, which is why write_photo stays false below.
        shadowOf(host.page.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        JSONObject ret = call("hasPhotoPerm", "{}");
        assertTrue(ret.getBooleanValue("read_photo"));
        assertFalse(ret.getBooleanValue("write_photo"));
    }

    @Test
    public void openAppSettingStartsTheAppsSettings() throws Exception {
        call("openAppSetting", "{}");
        // Takes the newest started intent directly, because the settings intent has no
        // "dy.package" extra for lastRequest to find.
        Intent intent = host.started.get(host.started.size() - 1);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the host app's own package name.
        assertEquals("package:com.welvoza.xuehuli", intent.getDataString());
    }

    @Test
    public void hasDouyinAndItsAbsence() throws Exception {
        // Without an appid the module answers errCode 400 instead of checking installation.
        assertEquals(400, call("hasDouyin", "{}").getIntValue("errCode"));
        assertTrue(call("hasDouyin", "{\"appid\":\"k\"}").getBooleanValue("installed"));
        // Removes the package from Robolectric's package manager. After that, ssoLogin answers an
        // error string instead of launching anything.
        host.command("douyin", "missing");
        assertFalse(call("hasDouyin", "{\"appid\":\"k\"}").getBooleanValue("installed"));
        assertEquals("未安装抖音App", call("ssoLogin", "{\"appid\":\"k\"}").getString("errString"));
    }

    @Test
    public void checkAbility() throws Exception {
        assertTrue(call("checkAbility", "{\"ability\":\"supportAuthorization\"}").getBooleanValue("result"));
        // A known ability that is unsupported answers false, while an empty ability name is
        // rejected with 400.
        assertFalse(call("checkAbility", "{\"ability\":\"supportDouyinLite\"}").getBooleanValue("result"));
        assertEquals(400, call("checkAbility", "{\"ability\":\"\"}").getIntValue("errCode"));
    }

    @Test
    public void ssoLoginAsksForTheScopesAndAnswersTheAuthCode() throws Exception {
        // mobile "Checked" adds mobile to the granted list after user_info. friends "no" sends
        // friends as an optional scope in the request.
        JSONObject ret = call("ssoLogin", "{\"appid\":\"k\",\"state\":\"s1\",\"mobile\":\"Checked\",\"friends\":\"no\"}");
        assertTrue(ret.getBooleanValue("finished"));
        assertFalse(ret.getString("authCode").isEmpty());
        assertEquals("s1", ret.getString("state"));
        assertEquals("user_info,mobile", ret.getString("grantedPermissions"));
        assertTrue(lastRequest().getStringExtra("dy.optionalScope0").contains("friends"));

        // When checked_scope is given, granted becomes user_info plus its items (here a,b), and
        // mobile "true" adds nothing. The unchecked_scope text becomes the optional scope exactly
        // as written.
        ret = call("ssoLogin", "{\"appid\":\"k\",\"checked_scope\":\"a,b\",\"unchecked_scope\":\"c\",\"mobile\":\"true\"}");
        assertEquals("user_info,a,b", ret.getString("grantedPermissions"));
        assertEquals("c", lastRequest().getStringExtra("dy.optionalScope0"));

        // The cancel flag makes DouyinAppActivity return a cancel, which the module reports as
        // finished false with errCode -2.
        host.command("douyin", "cancel");
        ret = call("ssoLogin", "{\"appid\":\"k\"}");
        assertFalse(ret.getBooleanValue("finished"));
        assertEquals(-2, ret.getIntValue("errCode"));
    }

    @Test
    public void startCreateAnswersThroughTheCaptureActivity() throws Exception {
        JSONObject ret = call("startCreate", "{\"appid\":\"k\",\"state\":\"s2\",\"hashtag\":[\"t\"]}");
        assertTrue(ret.getBooleanValue("finished"));
        assertEquals("s2", ret.getString("state"));
        // The hashtag array reaches the request as a string list inside the "dy.extras" bundle.
        assertEquals("t", lastRequest().getBundleExtra("dy.extras").getStringArrayList("hashtag").get(0));
    }

    @Test
    public void shareMediaViaPaths() throws Exception {
        // The shared file sits in the app's external files folder, and its absolute path is passed
        // as the media id.
        File dir = host.page.getExternalFilesDir(null);
        Files.copy(new File("example/red.png").toPath(), new File(dir, "a.png").toPath());
        JSONObject ret = call("shareMediaViaPaths", "{\"appid\":\"k\",\"sharetype\":\"image\",\"mediaIds\":[\""
                + new File(dir, "a.png") + "\"],\"hashtag\":[\"h\"],\"mpInfo\":{\"identifier\":\"mp1\"}}");
        assertTrue(ret.getBooleanValue("finished"));
        assertEquals("mp1", lastRequest().getStringExtra("dy.microApp"));
        assertFalse(lastRequest().getBooleanExtra("dy.video", true));
        // An empty mediaIds array is rejected with 401, and the answer echoes the options back
        // under source.
        ret = call("shareMediaViaPaths", "{\"appid\":\"k\",\"mediaIds\":[]}");
        assertEquals(401, ret.getIntValue("errCode"));
        assertTrue(ret.getJSONObject("source").getJSONArray("mediaIds").isEmpty());
    }

    @Test
    public void shareMediaViaUniDownloadPathsThenDeleteTheCopies() throws Exception {
        JSONObject ret = call("shareMediaViaUniDownloadPaths", "{\"appid\":\"k\",\"mediaPaths\":[\"example/red.png\",\"file://"
                + new File("example/blue.png").getAbsolutePath() + "\"]}");
        assertTrue(ret.getString("errString"), ret.getBooleanValue("finished"));
        JSONArray fileids = ret.getJSONObject("source").getJSONArray("fileids");
        assertEquals(2, fileids.size());
        assertEquals(2, lastRequest().getStringArrayListExtra("dy.media").size());
        assertTrue(new File(fileids.getString(1)).exists());
        // Passing the returned fileids back to deleteMediaByFileIds removes both copies from disk.
        assertTrue(call("deleteMediaByFileIds", new JSONObject().fluentPut("fileids", fileids).toJSONString()).getBooleanValue("finished"));
        assertFalse(new File(fileids.getString(0)).exists());
        assertFalse(new File(fileids.getString(1)).exists());
    }

    @Test
    public void shareVideoUrlSharesBySuffix() throws Exception {
        // A URL ending in .mp4 is downloaded and shared as video.
        assertTrue(call("shareVideoUrl", "{\"appid\":\"k\",\"url\":\"" + base + "clip.mp4\"}").getBooleanValue("finished"));
        assertTrue(lastRequest().getBooleanExtra("dy.video", false));
        // The query string is ignored when reading the suffix, so red.png?x=1 is shared as an
        // image.
        assertTrue(call("shareVideoUrl", "{\"appid\":\"k\",\"url\":\"" + base + "red.png?x=1\"}").getBooleanValue("finished"));
        assertFalse(lastRequest().getBooleanExtra("dy.video", true));
        // A missing url answers 500. A URL that the server answers with 404 gives 400 instead.
        assertEquals(500, call("shareVideoUrl", "{\"appid\":\"k\"}").getIntValue("errCode"));
        assertEquals(400, call("shareVideoUrl", "{\"appid\":\"k\",\"url\":\"" + base + "none.mp4\"}").getIntValue("errCode"));
    }

    @Test
    public void shareToUserByUrlLinkAndPicker() throws Exception {
        // A mediaUrl is downloaded first and then shared; a .png target is sent as an image.
        assertTrue(call("shareToUser", "{\"appid\":\"k\",\"mediaUrl\":\"" + base + "blue.png\"}").getBooleanValue("finished"));
        assertFalse(lastRequest().getBooleanExtra("dy.video", true));
        assertTrue(call("shareToUser", "{\"appid\":\"k\",\"type\":\"link\",\"link\":{\"url\":\"https://a.b/c\"}}").getBooleanValue("finished"));
        assertEquals("https://a.b/c", lastRequest().getStringExtra("dy.linkUrl"));
        pictures();
        // The image type opens the picker, so nothing is answered until the pick command taps
        // index 1 (red). The state is echoed back in that later answer.
        call("shareToUser", "{\"appid\":\"k\",\"type\":\"image\",\"state\":\"u\"}");
        host.command("pick", "1");
        assertEquals("u", ((JSONObject) host.answers.get(0)).getString("state"));
        assertTrue(lastRequest().getStringArrayListExtra("dy.media").get(0).endsWith("/red.png"));
    }

    @Test
    public void pickMediaAnswersTheSelectedPaths() throws Exception {
        pictures();
        call("pickMedia", "{\"type\":\"image\"}");
        host.command("pick", "0,1");
        // The selection comes back in index order: 0 is blue and 1 is red.
        JSONArray selected = ((JSONObject) host.answers.get(0)).getJSONArray("selected");
        // Exactly one answer arrives, and it arrives only after the picker's button is tapped.
        assertEquals(1, host.answers.size());
        assertTrue(selected.getString(0).endsWith("DCIM/blue.png") && selected.getString(1).endsWith("DCIM/red.png"));
    }

    @Test
    public void getMediaInfoAndPathGivesDetails() throws Exception {
        pictures();
        // red.png is 40x30, so with withcoverwidth 8 the cover decodes to a width of 8.
        call("getMediaInfoAndPath", "{\"type\":\"image\",\"withmd5\":true,\"withcover\":true,\"withcoverwidth\":8}");
        host.command("pick", "1");
        JSONObject red = ((JSONObject) host.answers.get(0)).getJSONArray("selected").getJSONObject(0);
        assertEquals(RED_MD5, red.getString("md5"));
        assertEquals(40, red.getIntValue("width"));
        assertEquals(30, red.getIntValue("height"));
        assertEquals("image/png", red.getString("type"));
        byte[] cover = Base64.decode(red.getString("cover"), Base64.DEFAULT);
        assertEquals(8, BitmapFactory.decodeByteArray(cover, 0, cover.length).getWidth());
    }

    @Test
    public void shareMediaSharesThePickedOrAnswersCancel() throws Exception {
        pictures();
        call("shareMedia", "{\"appid\":\"k\",\"type\":\"image\"}");
        host.command("pick", "0,1");
        assertEquals(1, host.answers.size());
        assertTrue(((JSONObject) host.answers.get(0)).getBooleanValue("finished"));
        assertEquals(2, lastRequest().getStringArrayListExtra("dy.media").size());
        call("shareMedia", "{\"appid\":\"k\",\"type\":\"image\"}");
        // Pressing back on the picker answers a cancel instead of sharing anything.
        host.command("back", "");
        assertEquals("用户取消", ((JSONObject) host.answers.get(0)).getString("errString"));
    }

    @Test
    public void getVideoThumbAnswersAndLeavesAPendingLoginItsCallback() throws Exception {
        List<Object> login = new ArrayList<>();
        // This module is created outside the host and never registered with it. Its login answer
        // therefore goes to the login list, not to host.answers.
        VniDouyinModule other = new VniDouyinModule();
        other.mUniSDKInstance = new UniSDKInstance(host.page);
        other.ssoLogin(JSON.parseObject("{\"appid\":\"k\"}"), login::add);
        // A path that does not exist in the list still lets getVideoThumb finish. The login that
        // is still pending keeps its own callback and gets it during this call's settle.
        assertTrue(call("getVideoThumb", "{\"paths\":[\"example/red.png\",\"example/none.mp4\"]}").getBooleanValue("finished"));
        assertTrue(((JSONObject) login.get(0)).getBooleanValue("finished"));
    }

    @Test
    public void getCoverAndGetMd5() throws Exception {
        // Width 4 on the 40x30 picture keeps the aspect ratio: the height is 30 * 4 / 40 = 3.
        byte[] png = Base64.decode(call("getCover", "{\"path\":\"example/red.png\",\"width\":4}").getString("image_base64"), Base64.DEFAULT);
        Bitmap cover = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(4, cover.getWidth());
        assertEquals(3, cover.getHeight());
        // A missing path and a path to no file are both rejected with 400.
        assertEquals(400, call("getCover", "{}").getIntValue("errCode"));
        assertEquals(400, call("getCover", "{\"path\":\"example/none.png\"}").getIntValue("errCode"));
        assertEquals(RED_MD5, call("getMd5", "{\"path\":\"example/red.png\"}").getString("md5"));
        assertEquals(400, call("getMd5", "{\"path\":\"\"}").getIntValue("errCode"));
    }

    @Test
    public void downloadMediaSortsUrls() throws Exception {
        JSONObject ret = call("downloadMedia", "{\"urls\":[\"" + base + "red.png\",\"" + base + "none.png\"]}");
        // The results are keyed by URL: success_files maps each URL to its saved file, and
        // fail_files maps it to a reason.
        String saved = ret.getJSONObject("success_files").getString(base + "red.png");
        assertEquals(100, new File(saved).length());
        assertEquals("HTTP 404", ret.getJSONObject("fail_files").getString(base + "none.png"));
        // An empty URL list is rejected with 500.
        assertEquals(500, call("downloadMedia", "{\"urls\":[]}").getIntValue("errCode"));
    }
}
