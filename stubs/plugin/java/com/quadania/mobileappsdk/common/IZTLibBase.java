// Stand-in for the game SDK plugin's base (outside code): the user info that the game sets.
package com.quadania.mobileappsdk.common;

import java.util.HashMap;

public class IZTLibBase {

    private static final UserInfo userInfo = new UserInfo();

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static class UserInfo {
        private final HashMap<String, String> values = new HashMap<>();

        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
