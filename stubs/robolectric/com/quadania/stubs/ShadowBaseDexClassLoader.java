// Stand-in for ART's dex loading, which the JVM lacks: a DexClassLoader defines its classes from
// the .class entries of the APK at its dex path.
package com.quadania.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {
    @RealObject
    private BaseDexClassLoader realObject;
    private String dexPath;

    /**
     * Keeps only dexPath: librarySearchPath is ignored in this stub, unlike Android's
     * BaseDexClassLoader, which uses it to find native libraries.
     */
    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        this.dexPath = dexPath;
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try (ZipFile apk = new ZipFile(dexPath)) {
            ZipEntry entry = apk.getEntry(name.replace('.', '/') + ".class");
            if (entry != null) {
                try (InputStream is = apk.getInputStream(entry)) {
                    byte[] bytes = is.readAllBytes();
                    Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                    define.setAccessible(true);
                    return (Class<?>) define.invoke(realObject, name, bytes, 0, bytes.length);
                }
            }
        } catch (Exception e) {
            throw new ClassNotFoundException(name, e);
        }
        throw new ClassNotFoundException(name);
    }
}
