package com.quadania.ztgameframework;

import com.quadania.sdk.plugin.ZTPluginMgr;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/** Each test starts a new app, as a new process would: the plugin manager and plugin of the last one go. */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(ZTPluginMgr.class).getField("instance").set(null, null);
        sandbox.bootstrappedClass(ZTApplication.class).getField("mPlugin").set(null, null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
