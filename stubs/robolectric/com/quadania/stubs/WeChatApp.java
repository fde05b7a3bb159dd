// Stand-in for the WeChat app (a host program): sends the app the response intent that WeChat
// sends back after a login or a share, and the app's activity that receives it handles it.
package com.quadania.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class WeChatApp {

    /** Sends resp to app as WeChat does, and returns the activity that it started there. */
    public static Activity answer(Context app, BaseResp resp) throws Exception {
        Context weChat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = weChat.getPackageName();
        args.launchMode = 0;
        args.bundle = bundle;
        MMessageActV2.send(weChat, args);
        Intent intent = Shadows.shadowOf((android.app.Application) app).getNextStartedActivity();
        ActivityInfo info = app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        Class<? extends Activity> target = Class.forName(info.targetActivity != null ? info.targetActivity : info.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(target, intent).setup().get();
    }
}
