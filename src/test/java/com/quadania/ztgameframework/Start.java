package com.quadania.ztgameframework;

import com.quadania.stubs.WeChatApp;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a phone does when WeChat answers it, and prints what the plugin received:
 * mvn -q test -Dtest=Start -Dkind=login|share -DerrCode=0 -Dcode=abc
 */
@RunWith(AppTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("plugin: " + ZTApplication.mPlugin.getPluginPath());
        BaseResp resp;
        if ("share".equals(System.getProperty("kind"))) {
            resp = new SendMessageToWX.Resp();
        } else {
            resp = new SendAuth.Resp();
            ((SendAuth.Resp) resp).code = System.getProperty("code", "code");
        }
        resp.errCode = Integer.parseInt(System.getProperty("errCode", "0"));
        WeChatApp.answer(RuntimeEnvironment.getApplication(), resp);
        System.out.println("plugin received: " + ZTApplication.mPlugin.getClassLoader()
                .loadClass("com.gasdk.gup.sharesdk.controller.MPlatformWX").getField("lastMessage").get(null));
    }
}
