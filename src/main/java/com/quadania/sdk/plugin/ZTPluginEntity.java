/*
 * Holds what one loaded plugin needs at run time: the path of its APK, the class loader for its
 * code and the Resources for its assets, each set and read through plain accessors with no checks.
 */
package com.quadania.sdk.plugin;

import android.content.res.Resources;

public class ZTPluginEntity {
    public String pluginPath;
    public ClassLoader classLoader;
    public Resources resources;

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public Resources getResources() {
        return resources;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }
}
