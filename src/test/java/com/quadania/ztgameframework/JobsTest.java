/*
 * Robolectric tests of the plugin host: each test gets a freshly started application whose
 * onCreate has already loaded a plugin, and then checks, through the shared preferences and the
 * sdk_sub folder, which APK was chosen and how a replaced default is restored. Other tests check
 * how classes and resources are split between host and plugin, that WeChat login and share
 * responses reach the plugin's platform object, and the clipboard helper. Plugin classes are
 * reached only by reflection through the loaded plugin's class loader, since the test's own class
 * path does not hold them. restart() repeats a start on the same files and preferences.
 */
package com.quadania.ztgameframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.quadania.sdk.plugin.ZTPluginClassLoader;
import com.quadania.sdk.plugin.ZTPluginMgr;
import com.quadania.stubs.WeChatApp;
import com.quadania.yyzy.activation.resources.R;
import com.quadania.yyzy.utils.ClipboardTools;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class JobsTest {
    static final String REFLECT = "com.gasdk.gup.sharesdk.controller.MPlatformReflect";
    static final String PLATFORM = "com.gasdk.gup.sharesdk.controller.MPlatformWX";
    /**
     * The packaged default APK; the first start is expected to copy it byte for byte to
     * sdk_sub/gasdk.apk.
     */
    static final File ASSET = new File("target/assets/gasdk.apk");
    /**
     * An APK that is rejected when offered as the latest plugin and replaced when found as the
     * default.
     */
    static final File FOREIGN = new File("target/plugin/foreign.apk");

    final ZTApplication app = (ZTApplication) RuntimeEnvironment.getApplication();
    /**
     * This preference file and folder are the ones the plugin manager is expected to write, so
     * their names must match its own.
     */
    final SharedPreferences prefs = app.getSharedPreferences("zt_plugin_cfg", Context.MODE_PRIVATE);
    final File sdkSub = app.getDir("sdk_sub", Context.MODE_PRIVATE);
    final File defaultApk = new File(sdkSub, "gasdk.apk");

    /**
     * Goes through the current plugin's class loader, so after restart() it reaches the classes of
     * the newly chosen APK.
     */
    static Class<?> plugin(String name) throws Exception {
        return ZTApplication.mPlugin.getClassLoader().loadClass(name);
    }

    /**
     * lastMessage is static in the platform class, so a value from an earlier answer stays until a
     * test resets it to null.
     */
    static Object received() throws Exception {
        return plugin(PLATFORM).getField("lastMessage").get(null);
    }

    /**
     * The WeChat tests expect types 1 and 3 to drop logins and type 2 to drop shares.
     */
    static void setWxType(String type) throws Exception {
        Object info = plugin("com.quadania.mobileappsdk.common.IZTLibBase").getMethod("getUserInfo").invoke(null);
        info.getClass().getMethod("put", String.class, String.class).invoke(info, "config.wx.type", type);
    }

    /** A new start of the app on the same data, as a new process would make it. */
    void restart() {
        // Both statics are cleared as AppTestRunner does before each test, so onCreate starts from
        // a null manager and plugin, as in a new process.
        ZTApplication.mPlugin = null;
        ZTPluginMgr.instance = null;
        app.onCreate();
    }

    static void copy(File from, File to) throws Exception {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void startLoadsTheDefaultPlugin() throws Exception {
        assertEquals(defaultApk.getPath(), ZTApplication.mPlugin.getPluginPath());
        assertArrayEquals(Files.readAllBytes(ASSET.toPath()), Files.readAllBytes(defaultApk.toPath()));
        // 100 is the default plugin's expected version; plugin_consuming only has to exist.
        assertEquals(100, prefs.getInt("plugin_current_version", -1));
        assertTrue(prefs.contains("plugin_consuming"));
        // REFLECT must be defined by the plugin's own loader, not by a parent.
        assertEquals(ZTApplication.mPlugin.getClassLoader(), plugin(REFLECT).getClassLoader());
    }

    @Test
    public void aValidLatestPluginLoadsInstead() throws Exception {
        // The file is named after plugin_latest_version, here 101, which is where the manager is
        // expected to look.
        File latest = new File(sdkSub, "zt_plg_101.apk");
        copy(ASSET, latest);
        prefs.edit().putInt("plugin_latest_version", 101).commit();
        restart();
        assertEquals(latest.getPath(), ZTApplication.mPlugin.getPluginPath());
        assertEquals(101, prefs.getInt("plugin_current_version", -1));
        // After a switch, the previous version 100 is expected as a string under
        // plugin_hotter_effect.
        assertEquals("100", prefs.getString("plugin_hotter_effect", null));
        assertFalse(prefs.contains("plugin_invalid_apk"));
        plugin(REFLECT);
    }

    @Test
    public void aMissingBrokenOrForeignLatestPluginFallsBackToTheDefault() throws Exception {
        File latest = new File(sdkSub, "zt_plg_101.apk");
        prefs.edit().putInt("plugin_latest_version", 101).commit();
        // Three cases: no file at all, a file that is not a zip, and an APK that does not belong
        // to the host; each must mark plugin_invalid_apk and keep the default at 100.
        for (File source : new File[]{null, new File("pom.xml"), FOREIGN}) {
            latest.delete();
            if (source != null) {
                copy(source, latest);
            }
            // The mark is removed before each start so that every case has to set it again.
            prefs.edit().remove("plugin_invalid_apk").commit();
            restart();
            assertTrue(String.valueOf(source), prefs.contains("plugin_invalid_apk"));
            assertEquals(defaultApk.getPath(), ZTApplication.mPlugin.getPluginPath());
            assertEquals(100, prefs.getInt("plugin_current_version", -1));
        }
    }

    @Test
    public void theTamperCheckReplacesAForeignDefaultPluginAfterTwoSeconds() throws Exception {
        // A default that matches the asset must survive the check untouched, even with its time
        // changed to 1000 ms.
        defaultApk.setLastModified(1000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1000, defaultApk.lastModified());

        copy(FOREIGN, defaultApk);
        restart();
        // At 1999 ms the foreign bytes remain and at 2000 ms the asset's are back, which pins the
        // check to two seconds of main-looper time after start.
        ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
        assertArrayEquals(Files.readAllBytes(FOREIGN.toPath()), Files.readAllBytes(defaultApk.toPath()));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertArrayEquals(Files.readAllBytes(ASSET.toPath()), Files.readAllBytes(defaultApk.toPath()));
    }

    @Test
    public void pluginClassesComeFromTheApkAndSharedOnesFromTheHost() throws Exception {
        assertThrows(ClassNotFoundException.class, () -> Class.forName(REFLECT));
        ClassLoader loaded = ZTApplication.mPlugin.getClassLoader();
        String opt = app.getDir("sdk_sub-opti", Context.MODE_PRIVATE).getPath();
        // With no shared packages the loader defines REFLECT itself from the APK although its
        // parent could load it, which proves child-first lookup.
        ClassLoader own = new ZTPluginClassLoader(defaultApk.getPath(), opt, null, loaded, new String[0]);
        assertSame(own, own.loadClass(REFLECT).getClassLoader());
        // Listing com.gasdk.gup as shared sends the lookup to the parent, so the class is the one
        // the loaded plugin already defined.
        ClassLoader shared = new ZTPluginClassLoader(defaultApk.getPath(), opt, null, loaded, new String[]{"com.gasdk.gup"});
        assertSame(loaded, shared.loadClass(REFLECT).getClassLoader());
    }

    @Test
    public void resourcesServeThePluginsAndTheHosts() {
        // The plugin's string is found by name through the app's resources, while the host's
        // R.string.app_name keeps working under its own id.
        int id = app.getResources().getIdentifier("gasdk_name", "string", "com.gasdk.gup");
        assertEquals("GASDK stand-in", app.getString(id));
        assertEquals("Security", app.getString(R.string.app_name));
        assertEquals(R.string.app_name, app.getResources().getIdentifier("app_name", "string", app.getPackageName()));
    }

    @Test
    public void theDevicesNativeLibraryIsExtractedBesideTheApk() throws Exception {
        // The library for the first supported ABI is expected under sdk_sub/lib, and its content
        // ends with that ABI's name.
        String so = new String(Files.readAllBytes(new File(sdkSub, "lib/libgasdk.so").toPath()));
        assertEquals("stand-in native library of the plugin, " + Build.SUPPORTED_ABIS[0] + "\n", so);
    }

    static SendAuth.Resp login(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    @Test
    public void aWeChatLoginReachesThePlugin() throws Exception {
        // The response travels as WeChat's intent to the app's receiving activity; a successful
        // login must give the plugin the code as JSON and also broadcast WXCALLBACK with the same
        // JSON.
        WeChatApp.answer(app, login(BaseResp.ErrCode.ERR_OK, "c0de"));
        assertEquals("success {\"code\":\"c0de\"}", received());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("WXCALLBACK", broadcast.getAction());
        assertEquals("{\"code\":\"c0de\"}", broadcast.getStringExtra("JSONDATA"));
    }

    @Test
    public void loginCancelAndErrorReachTheirCallbacksUnlessTheTypeDropsThem() throws Exception {
        WeChatApp.answer(app, login(BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("cancel", received());
        WeChatApp.answer(app, login(BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        assertTrue(String.valueOf(received()).startsWith("error "));
        for (String type : new String[]{"1", "3"}) {
            // Cleared before each type so that a null afterwards shows nothing arrived, rather
            // than a stale value.
            plugin(PLATFORM).getField("lastMessage").set(null, null);
            setWxType(type);
            // The activity is expected to finish even when the type drops the response.
            assertTrue(WeChatApp.answer(app, login(BaseResp.ErrCode.ERR_OK, "c0de")).isFinishing());
            assertNull(received());
        }
    }

    static SendMessageToWX.Resp share(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void aWeChatShareReachesThePluginUnlessTheTypeDropsIt() throws Exception {
        // actionType is set before each share and must come back in the message after the error
        // code.
        plugin(PLATFORM).getField("actionType").set(null, 5);
        WeChatApp.answer(app, share(BaseResp.ErrCode.ERR_OK));
        // ERR_OK, ERR_USER_CANCEL and ERR_SENT_FAILED are expected to appear as 0, -1 and -4.
        assertEquals("share 0 5 微信分享成功", received());
        plugin(PLATFORM).getField("actionType").set(null, 6);
        WeChatApp.answer(app, share(BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("share -1 6 取消微信朋友圈分享", received());
        WeChatApp.answer(app, share(BaseResp.ErrCode.ERR_SENT_FAILED));
        assertEquals("share -4 6 微信朋友圈分享失败", received());
        plugin(PLATFORM).getField("lastMessage").set(null, null);
        setWxType("2");
        assertTrue(WeChatApp.answer(app, share(BaseResp.ErrCode.ERR_OK)).isFinishing());
        assertNull(received());
    }

    @Test
    public void theClipboardReadsBackTextOrNull() throws Exception {
        ClipboardTools tools = new ClipboardTools();
        tools.copyTextToClipboard(app, "copied");
        assertEquals("copied", tools.getTextFromClipboard(app));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newHtmlText("html", "text", "<b>text</b>"));
        // An HTML clip is expected to give the four-letter text "null", not a null reference.
        assertEquals("null", tools.getTextFromClipboard(app));
    }

    @Test
    public void benchmarkStringCreationPrintsThreeTimings() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // System.out is swapped to capture the output and restored in finally, so a failure
            // does not silence later tests.
            ClipboardTools.benchmarkStringCreation(null);
        } finally {
            System.setOut(out);
        }
        List<String> lines = Arrays.asList(printed.toString().split("\n"));
        // Exactly three lines, each a name and a whole number of milliseconds.
        assertEquals(3, lines.size());
        for (String line : lines) {
            assertTrue(line, line.matches("Creation time of .*: \\d+ ms"));
        }
    }
}
