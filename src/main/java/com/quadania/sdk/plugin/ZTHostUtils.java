/*
 * Helpers for a plugin APK on the device: isApk tells a zip holding an Android manifest from any
 * other file, and decodeSo copies the APK's native libraries for this device into one folder and
 * returns its path.
 */
package com.quadania.sdk.plugin;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZTHostUtils {

    /** Whether the file is an APK: a zip archive that holds AndroidManifest.xml. */
    public static boolean isApk(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Extracts the APK's lib/&lt;abi&gt;/*.so for the first supported ABI that it holds into
     * libDirPath, and returns that path, or null when the APK holds none for this device.
     */
    public static String decodeSo(Context context, File apk, String libDirPath) {
        try (ZipFile zip = new ZipFile(apk)) {
            // SUPPORTED_ABIS is ordered most preferred first, so only the first ABI with at least
            // one .so is extracted; e.g. an APK with lib/arm64-v8a and lib/armeabi-v7a on an arm64
            // phone yields only the arm64 files.
            for (String abi : Build.SUPPORTED_ABIS) {
                String prefix = "lib/" + abi + "/";
                boolean found = false;
                for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                    ZipEntry entry = e.nextElement();
                    String name = entry.getName();
                    if (!name.startsWith(prefix) || !name.endsWith(".so")) {
                        continue;
                    }
                    // lib/arm64-v8a/libx.so becomes libDirPath/libx.so, overwriting any earlier
                    // file of that name.
                    File out = new File(libDirPath, name.substring(prefix.length()));
                    new File(libDirPath).mkdirs();
                    try (InputStream is = zip.getInputStream(entry); FileOutputStream fos = new FileOutputStream(out)) {
                        byte[] buff = new byte[8192];
                        int read;
                        while ((read = is.read(buff)) > 0) {
                            fos.write(buff, 0, read);
                        }
                    }
                    found = true;
                }
                if (found) {
                    return libDirPath;
                }
            }
        } catch (Throwable t) {
            // Errors also end in null, like an APK with no library for this device; files already
            // written are left in place.
            Log.e("pluHost", "decodeSo err: " + t.getMessage());
        }
        return null;
    }
}
