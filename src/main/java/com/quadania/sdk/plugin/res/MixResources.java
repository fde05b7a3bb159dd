/*
 * A Resources object over the plugin's assets that falls back to the host context's resources for
 * the two overridden lookups; all other methods are inherited unchanged.
 */
package com.quadania.sdk.plugin.res;

import android.content.Context;
import android.content.res.Resources;

/** Serves the plugin's resources, and the host's where the plugin has none. */
public class MixResources extends Resources {
    public final Resources host;

    public MixResources(Resources pluginResources, Context host, String pluginPath) {
        super(pluginResources.getAssets(), pluginResources.getDisplayMetrics(), pluginResources.getConfiguration());
        this.host = host.getResources();
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            return super.getText(id);
        } catch (NotFoundException e) {
            return host.getText(id);
        }
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // Resources.getIdentifier returns 0 for an unknown name, so 0 is the signal to ask the
        // host; e.g. the host's app_name, absent from the plugin, still gets the host's id.
        int id = super.getIdentifier(name, defType, defPackage);
        return id != 0 ? id : host.getIdentifier(name, defType, defPackage);
    }
}
