package com.quadania.sdk.plugin;

import dalvik.system.DexClassLoader;

/**
 * Loads the plugin's classes from its APK first, then from the host. Classes of the shared
 * packages always come from the host, so that host and plugin see one class.
 */
public class ZTPluginClassLoader extends DexClassLoader {
    public final String[] sharedPackages;

    public ZTPluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath,
                               ClassLoader parent, String[] sharedPackages) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.sharedPackages = sharedPackages;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String pkg : sharedPackages) {
            if (name.startsWith(pkg + ".")) {
                return getParent().loadClass(name);
            }
        }
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            try {
                clazz = findClass(name);
            } catch (ClassNotFoundException e) {
                return getParent().loadClass(name);
            }
        }
        return clazz;
    }
}
