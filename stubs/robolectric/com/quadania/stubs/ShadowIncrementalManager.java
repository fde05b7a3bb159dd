// Stand-in for a device detail: Robolectric cannot memory-map an APK, so Android is told that
// every file is incremental and reads APKs with pread; parsing and signature checks stay real.
package com.quadania.stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {

    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
