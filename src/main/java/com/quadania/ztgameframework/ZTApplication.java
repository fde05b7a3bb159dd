package com.quadania.ztgameframework;

import android.app.Application;
import android.content.res.Resources;

import com.quadania.sdk.plugin.ZTPluginEntity;
import com.quadania.sdk.plugin.ZTPluginMgr;

public class ZTApplication extends Application {

    public static ZTPluginEntity mPlugin;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlugin = ZTPluginMgr.getInstance(this).loadPlugin();
    }

    /** The loaded plugin's resources mixed with the host's, or the host's until then. */
    @Override
    public Resources getResources() {
        return mPlugin != null && mPlugin.getResources() != null ? mPlugin.getResources() : super.getResources();
    }
}
