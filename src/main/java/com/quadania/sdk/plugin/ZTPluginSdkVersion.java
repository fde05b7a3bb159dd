/*
 * Holds the default plugin's version, name, build and game id, read from the "ztsdk_config_plugin"
 * properties asset. They live in a lazily created singleton that loadPlugin initialises before
 * reading the version and name.
 */
package com.quadania.sdk.plugin;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class ZTPluginSdkVersion {
    public int defPlgVersion;
    public String defPlgName;
    public String defBuild;
    public String defPlgGameId;

    public static volatile ZTPluginSdkVersion instance;

    /**
     * Double-checked locking; volatile on instance makes the fully constructed object visible to
     * other threads.
     */
    public static ZTPluginSdkVersion getInstance() {
        if (instance == null) {
            synchronized (ZTPluginSdkVersion.class) {
                if (instance == null) {
                    instance = new ZTPluginSdkVersion();
                }
            }
        }
        return instance;
    }

    public String getDefPlgGameId() {
        return defPlgGameId;
    }

    public String getDefPlgName() {
        return defPlgName;
    }

    public int getDefPlgVersion() {
        return defPlgVersion;
    }

    /**
     * Each call rereads the asset and overwrites all four fields; if the asset cannot be opened,
     * the fields keep their earlier values, which are 0 and null before the first successful read.
     */
    public void initConfig(Context ctx) {
        Properties props = null;
        try (InputStream ins = ctx.getResources().getAssets().open("ztsdk_config_plugin")) {
            props = new Properties();
            props.load(ins);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (props == null) {
            // handle null props
            Log.e("pluHost","ZTPluginSdkVersion" + "  zt_multi_sdk config is null!");
            return;
        }
        defPlgName = props.getProperty("def_plugin_name");
        defBuild = props.getProperty("def_build");
        defPlgGameId = props.getProperty("def_gameId");
        // A missing version key becomes 0, while a non-numeric value throws NumberFormatException
        // out of initConfig to its caller.
        defPlgVersion = Integer.parseInt(props.getProperty("def_plugin_version_code") == null ? "0" : props.getProperty("def_plugin_version_code"));
        Log.d("pluHost","ZTPluginSdkVersion" + " defPluginVersion: " + defPlgVersion + ",development: " + defBuild);
    }

}
