// Stand-in for the game SDK plugin (outside code): finds a share platform by name.
package com.gasdk.gup.sharesdk.controller;

public class MPlatformReflect {

    public static Object getMPlatform(String name) {
        return "MPlatformWX".equals(name) ? MPlatformWX.getInstance() : null;
    }
}
