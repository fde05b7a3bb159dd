/*
 * Picks which plugin APK to load and builds a ZTPluginEntity for it. loadPlugin prefers a newer
 * version recorded in the "zt_plugin_cfg" preferences over the default version from
 * ZTPluginSdkVersion. It uses that newer APK only when the file exists and its signature hashes
 * match the expected value; otherwise the default APK is copied out of assets. loadPluginFromPath
 * then sets up native libraries, a class loader and resources for the chosen path. After a default
 * load, a PluginMatchTask re-checks the copied file's certificate two seconds later and restores
 * it from assets on a mismatch.
 */
package com.quadania.sdk.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.quadania.sdk.plugin.res.HostResources;
import com.quadania.sdk.plugin.res.MixResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.json.JSONObject;

public class ZTPluginMgr {

    /**
     * Asset name of the default plugin; loadDefaultPlugin replaces it with def_plugin_name plus
     * ".apk" whenever the config gives a non-empty name.
     */
    public String defaultPluginName = "gasdk.apk";
    public String pluginPath;
    /**
     * Set by loadDefaultPlugin and cleared by loadPluginFromPath once it has scheduled the delayed
     * signature check, so the check is posted once per default load.
     */
    public boolean usingDefaultPlugin = false;
    public static volatile ZTPluginMgr instance;
    /**
     * Held weakly, and every method calls get() without a null check, so use after the context is
     * collected throws NullPointerException unless the caller's own catch covers it.
     */
    public final WeakReference<Context> contextRef;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * getInstance must first be called on a thread with a Looper; the delayed PluginMatchTask
     * later runs on that thread.
     */
    public final Handler handler = new Handler();

    public ZTPluginMgr(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Double-checked lazy singleton; only the context from the first call is kept, and later
     * arguments are ignored.
     */
    public static ZTPluginMgr getInstance(Context context) {
        if (instance == null) {
            synchronized (ZTPluginMgr.class) {
                if (instance == null) {
                    instance = new ZTPluginMgr(context);
                }
            }
        }
        return instance;
    }
    /**
     * Returns null only when the chosen APK path is empty, which happens when the default asset
     * cannot be copied.
     */
    public ZTPluginEntity loadPlugin() {
        Log.i("pluHost", "ZTPluginManager  start loadPlugin ");
        ZTPluginSdkVersion.getInstance().initConfig(contextRef.get());

        // The same preferences file that saveLoadingTime writes its timing into.
        SharedPreferences sp = contextRef.get().getSharedPreferences("zt_plugin_cfg", Context.MODE_PRIVATE);
        int defaultVer = ZTPluginSdkVersion.getInstance().getDefPlgVersion();
        // This is 0 when no newer plugin has ever been recorded, so with a default version of 0 or
        // more the default plugin is used.
        int latestVer = sp.getInt("plugin_latest_version", 0);
        Log.i("pluHost", "defaultVer: " + defaultVer + ",latestVer: " + latestVer);
        // 检查最新插件版本号是否比默认版本号大
        if (latestVer > defaultVer) {
            long startTime = SystemClock.uptimeMillis();
            // The file name embeds the version; for example, default 3 and latest 5 selects
            // zt_plg_5.apk inside the sdk_sub directory.
            String latestPluginApkPath = contextRef.get().getDir("sdk_sub", Context.MODE_PRIVATE).getAbsolutePath()
                    + File.separator + "zt_plg_" + latestVer + ".apk";

            SharedPreferences.Editor editor = sp.edit();

            try {
                // 检查最新版本插件文件是否存在
                if (new File(latestPluginApkPath).exists() && ZTHostUtils.isApk(latestPluginApkPath)
                        && isSignedAsExpected(latestPluginApkPath)) {
                    Log.i("pluHost", "latest_path: " + latestPluginApkPath + " , latest_versionCode: " + latestVer);
                    pluginPath = latestPluginApkPath;
                    int currentVer = sp.getInt("plugin_current_version", -1);
                    Log.i("pluHost", "current_ver: " + currentVer + " , start loading the latest plugin: " + latestVer);

                    // Records the previously active version as a string only when the version
                    // actually changes; for example, current 3 and latest 5 stores "3", and
                    // loading 5 again leaves that value untouched.
                    if (latestVer != currentVer) {
                        Log.i("pluHost", "store before version : " + currentVer);
                        editor.putString("plugin_hotter_effect", currentVer + "");
                    }
                    editor.putInt("plugin_current_version", latestVer);
                } else {
                    Log.e("pluHost", "Latest APK does not exist or is not valid: " + latestPluginApkPath);
                    SharedPreferences.Editor invalidEditor = sp.edit();
                    invalidEditor.putString("plugin_invalid_apk", "isvalid apk,default");
                    invalidEditor.apply();
                    return loadDefaultPlugin(defaultVer, sp);
                }
            } catch (Throwable e) {
                Log.e("pluHost", "Exception occurred while loading the latest plugin: " + e.getMessage());
                SharedPreferences.Editor invalidEditor = sp.edit();
                invalidEditor.putString("plugin_invalid_apk", "exception occurred");
                invalidEditor.apply();
                return loadDefaultPlugin(defaultVer, sp);
            }
            finally {
                // Runs on every exit, including the fallback returns, so puts staged before an
                // exception are still written, after loadDefaultPlugin's own apply.
                editor.apply();
            }

            long endTime = SystemClock.uptimeMillis();
            Log.d("pluHost", "loadLatest: " + (endTime - startTime));

            // pluginPath was set in the success branch above; the fallback branches return before
            // reaching this line.
            return loadPluginFromPath(pluginPath);
        } else {
            return loadDefaultPlugin(defaultVer, sp);
        }
    }

    /**
     * Returns true only when every signer in the archive has the expected SHA-256; an unparsable
     * archive, no signatures, a missing expected hash or any exception all give false.
     */
    private boolean isSignedAsExpected(String apkPath) {
        try {
            Context ctx = contextRef.get();
            loadSignConfig(this, ctx);
            // loadSignConfig on the line above refreshes the static hash256 and hash1024 that this
            // call reads, and the decrypted result is compared as a lowercase hex string.
            String expectedHash = ZTRSAUtils.decryptByPublicKey(hash256, hash1024);
            PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (expectedHash == null || info == null || info.signatures == null || info.signatures.length == 0) {
                return false;
            }
            for (Signature signature : info.signatures) {
                byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hexString = new StringBuilder();
                for (byte b : hashBytes) {
                    // "%02x" gives two lowercase hex digits per byte, so a SHA-256 digest becomes
                    // 64 characters.
                    hexString.append(String.format("%02x", b));
                }
                if (!expectedHash.equals(hexString.toString())) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            Log.e("pluHost", "signature check err: " + t.getMessage());
            return false;
        }
    }

    /**
     * The default version is recorded as current even when the copy fails and the returned entity
     * is null.
     */
    public final ZTPluginEntity loadDefaultPlugin(int defaultVer, SharedPreferences sp) {
        Log.i("pluHost", "use default plugin");
        // Tells loadPluginFromPath to schedule the delayed certificate check for this default
        // copy.
        usingDefaultPlugin = true;

        SharedPreferences.Editor editor = sp.edit();
        if (!TextUtils.isEmpty(ZTPluginSdkVersion.getInstance().getDefPlgName())) {
            defaultPluginName = ZTPluginSdkVersion.getInstance().getDefPlgName() + ".apk";
        }
        Log.i("pluHost", "loadPlugin: defaultPluginApkName| " + defaultPluginName);
        // Reuses an already copied file of the same name instead of overwriting it, and returns
        // null when the asset is missing or the write fails.
        pluginPath = copyAssetPlugin(contextRef.get(), defaultPluginName);
        editor.putInt("plugin_current_version", defaultVer).apply();
        return loadPluginFromPath(pluginPath);
    }

    /**
     * apkName drives the class loader and library extraction, while resources read the pluginPath
     * field; both callers assign pluginPath to the same value first.
     */
    public final ZTPluginEntity loadPluginFromPath(String apkName) {
        // A null path here comes from copyAssetPlugin when the asset cannot be opened or copied.
        if (TextUtils.isEmpty(apkName)) {
            Log.e("pluHost", "loadPlugin: file don't exist  " + apkName);
            return null;
        }

        long startTime = SystemClock.uptimeMillis();
        File pluginInternalDir = contextRef.get().getDir("sdk_sub-opti", Context.MODE_PRIVATE);
        File pluginApkFile = new File(apkName);
        // Native libraries are extracted into a "lib" folder next to the APK, and the same folder
        // is passed to the class loader as its library path.
        File soDir = new File(pluginApkFile.getParent(), "lib");
        String decodeSoPath = ZTHostUtils.decodeSo(contextRef.get(), pluginApkFile, soDir.getAbsolutePath());
        Log.i("pluHost","ZTPluginManager loadPlugin  soFile| " + decodeSoPath);
        ZTPluginEntity pluginEntity = new ZTPluginEntity();
        pluginEntity.setPluginPath(apkName);

        // Package names handed to ZTPluginClassLoader together with the host class loader as its
        // parent.
        final String[] sharedPackages = new String[]{
                "com.quadania.mobile.standardgasdk",
                "com.quadania.plugin.standard"};


        pluginEntity.setClassLoader(new ZTPluginClassLoader(apkName, pluginInternalDir.getAbsolutePath(),
                soDir.getAbsolutePath(), contextRef.get().getClassLoader(), sharedPackages));

        try {
            // A failure while building resources is only printed, so the entity can come back with
            // no resources set.
            pluginEntity.setResources(new MixResources(new HostResources(contextRef.get(), pluginPath).get(), contextRef.get(), pluginPath));

        } catch (Throwable t) {
            t.printStackTrace();
        }

        try {
            saveLoadingTime(startTime);
            // Because the flag is reset before posting, a later loadPluginFromPath call for a
            // newer plugin does not schedule a check.
            if (usingDefaultPlugin) {

                usingDefaultPlugin = false;
                Runnable checkPluginTask = new PluginMatchTask(contextRef.get(), pluginPath);

                // 延迟 2 秒后在当前线程的 Handler 上校验插件签名
                try {
                    // The 2000 ms delay keeps the certificate check off the loading path; it runs
                    // on the thread whose Looper the handler was bound to.
                    handler.postDelayed(checkPluginTask, 2000);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return pluginEntity;
    }

    /**
     * Stores the milliseconds elapsed since startTime under "plugin_consuming"; for
     * loadPluginFromPath this covers library extraction, class loader and resource setup, but not
     * the copy or the version checks.
     */
    public final void saveLoadingTime(long startTime) {
        long endTime = SystemClock.uptimeMillis() - startTime;
        SharedPreferences sp = contextRef.get().getSharedPreferences("zt_plugin_cfg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Log.d("pluHost", "saveLoadingTime() called with: endTime = [" + endTime + "]");
        editor.putLong("plugin_consuming", endTime).apply();
    }

    /**
     * Copies the named asset into the private sdk_sub directory under the same file name and
     * returns its absolute path.
     */
    public final String copyAssetPlugin(final Context context, String pluginAsset) {
        InputStream is = null;
        try {
            is = context.getAssets().open(pluginAsset);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failed open is only printed and leaves is null, which becomes a null result here.
        if (is == null) {
            Log.e("pluHost", "copyDefaultPlg: file not exists :" + pluginAsset);
            return null;
        }
        File pluginDir = context.getDir("sdk_sub", Context.MODE_PRIVATE);
        if (!pluginDir.exists()) {
            pluginDir.mkdirs();
        }
        File pluginFile = new File(pluginDir, pluginAsset);
        long startTime = SystemClock.uptimeMillis();
        try {
            // An existing file is kept as is; PluginMatchTask deletes a mismatched file before
            // calling this, so the copy is written again.
            if (!pluginFile.exists()) {
                try (FileOutputStream fos = new FileOutputStream(pluginFile)) {
                    int read;
                    // The buffer is sized from available() and reused until read returns no more
                    // bytes.
                    byte[] buff = new byte[is.available()];
                    while ((read = is.read(buff)) > 0) {
                        fos.write(buff, 0, read);
                    }
                } catch (Throwable e) {
                    Log.e("pluHost", "writeIns: IOException - " + e.getMessage());
                    // A partial file is removed so the exists() check above does not keep it on
                    // the next call.
                    pluginFile.delete();
                    return null;
                } finally {
                    long endTime = SystemClock.uptimeMillis();
                    Log.d("pluHost", "writeIns: write file success, cost " + (endTime - startTime) + "ms");
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // This outer finally also runs for the null return inside, so the asset stream is
            // closed on every path once it has been opened.
            try {
                is.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // A copy that failed to open or write is deleted and yields null, so a later start copies
        // it again.
        return pluginFile.getAbsolutePath();
    }

    /**
     * Shared by isSignedAsExpected and PluginMatchTask; loadSignConfig overwrites both just before
     * each use and leaves the previous values in place when the asset cannot be read or parsed.
     */
    public static String hash256;
    public static String hash1024;

    // 校验插件签名是否被修改
    public static class PluginMatchTask implements Runnable {
        public Context context;
        public String pluginPath;

        public PluginMatchTask(Context context, String pluginPath) {
            this.context = context;
            this.pluginPath = pluginPath;
        }

        /**
         * Recomputes the certificate hash of the file at pluginPath and compares it with the
         * expected hash; a null or different value deletes the file and copies the default asset
         * back, and any exception is only printed.
         */
        @Override
        public void run() {
            try {
                loadSignConfig(ZTPluginMgr.getInstance(context), context);
                String calculatedHash = computeCertHash(ZTPluginMgr.getInstance(context), pluginPath);
                String expectedHash = ZTRSAUtils.decryptByPublicKey(hash256, hash1024);

                // calculatedHash is null when the APK has no META-INF/CERT.RSA entry or cannot be
                // read, and that counts as a mismatch.
                if (calculatedHash == null || !calculatedHash.equals(expectedHash)) {
                    Log.d("pluHost", "matchPlg() is  modified ");
                    // 删除插件文件
                    File pluginFile = new File(pluginPath);
                    if (pluginFile.exists()) {
                        pluginFile.delete();
                    }

                    final String defPluginName = ZTPluginSdkVersion.getInstance().getDefPlgName() + ".apk";
                    // 重新复制默认插件文件
                    ZTPluginMgr.getInstance(context).copyAssetPlugin(context, defPluginName);
                } else {
                    Log.d("pluHost", "called matchPlg()   normal ");
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    // 计算 APK 签名证书的 SHA-256 值
    public static String computeCertHash(ZTPluginMgr mgr, String apkFilePath) {
        String hashString = null;
        // Returns the lowercase hex SHA-256 of the DER encoding of the certificate in
        // META-INF/CERT.RSA, or null on any failure.
        try (JarFile jarFile = new JarFile(apkFilePath)) {
            // Only this exact entry name is read; an APK whose signature block has another name
            // raises the exception below and yields null.
            JarEntry certEntry = jarFile.getJarEntry("META-INF/CERT.RSA");
            if (certEntry == null) {
                throw new RuntimeException("No certificate found in APK.");
            }

            try (InputStream is = jarFile.getInputStream(certEntry)) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // generateCertificate returns a single certificate even if the entry holds
                // several.
                Certificate cert = cf.generateCertificate(is);
                byte[] encodedCert = cert.getEncoded();

                // 计算哈希值
                byte[] hashBytes = MessageDigest.getInstance("SHA-256").digest(encodedCert);

                // 将字节数组转换为字符串
                StringBuilder hexString = new StringBuilder();
                for (byte b : hashBytes) {
                    hexString.append(String.format("%02x", b));
                }
                hashString = hexString.toString();
            }
        } catch (Throwable t) {
            hashString = null;
            Log.e("pluHost", "IOException occurred: ", t);
        }

        return hashString;
    }

    //加载hash值
    public static String loadSignConfig(ZTPluginMgr mgr, Context ctx) {
        // Reads the "ztsdk_config_plugin.sign" asset, stores its hash256 and hash1024 values in
        // the static fields, and returns the raw text, or null when reading or JSON parsing fails.
        String buffer = null;
        try (InputStream is = ctx.getAssets().open("ztsdk_config_plugin.sign");
             InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
             BufferedReader reader = new BufferedReader(isr)) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which does not affect JSON parsing.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            buffer = sb.toString(); // 直接赋值给buffer

            // 解析 JSON 字符串并生成 Java 对象
            JSONObject jsonObject = new JSONObject(buffer); // 使用 buffer
            // optString yields an empty string for a missing key rather than throwing.
            hash256 = jsonObject.optString("hash256");
            hash1024 = jsonObject.optString("hash1024");

        } catch (Throwable e) {
            buffer = null;
            e.printStackTrace();
            Log.e("pluHost", "initHash err: " + e.getMessage());
        }

        return buffer; // 返回 buffer
    }


}
