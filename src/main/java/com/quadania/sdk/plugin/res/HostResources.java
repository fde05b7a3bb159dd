/*
 * Builds a Resources object over the plugin APK's assets through reflection on
 * AssetManager.addAssetPath, a hidden platform method, giving it the host's display metrics and
 * configuration so sizes and qualifiers resolve as for the host.
 */
package com.quadania.sdk.plugin.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

/** The plugin APK's resources, with the host's display metrics and configuration. */
public class HostResources {
    public final Context context;
    public final String pluginPath;

    public HostResources(Context context, String pluginPath) {
        this.context = context;
        this.pluginPath = pluginPath;
    }

    /**
     * Each call makes a new AssetManager and Resources; any reflection failure is thrown.
     */
    public Resources get() throws Exception {
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, pluginPath);
        Resources host = context.getResources();
        return new Resources(assets, host.getDisplayMetrics(), host.getConfiguration());
    }
}
