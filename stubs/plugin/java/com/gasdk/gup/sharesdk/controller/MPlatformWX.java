// Stand-in for the game SDK plugin's WeChat platform (outside code): keeps its config and hands
// each result from the host on to the game through lastMessage, and logs it.
package com.gasdk.gup.sharesdk.controller;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MPlatformWX {

    public static int SHARE_CALLBACK = 2;
    /** 5 for a share to a chat, 6 for one to Moments; the game sets it when a share starts. */
    public static int actionType;
    /** What the platform last received, for the game to read. */
    public static String lastMessage;
    private static MPlatformWX instance;

    public int mCallbackType = 1;
    public final Map<String, String> config = new HashMap<>();

    public static synchronized MPlatformWX getInstance() {
        if (instance == null) {
            instance = new MPlatformWX();
            instance.config.put("MAppID", "wx5012gasdk");
        }
        return instance;
    }

    public String getMarsPlatform(String key) {
        return config.get(key);
    }

    public void sendSuccessMsg(String json) {
        hand("success " + json);
    }

    public void sendCancelMsg() {
        hand("cancel");
    }

    public void sendErrorMsg(int code, String message) {
        hand("error " + code + " " + message);
    }

    public void marsShareSendMessage(int code, int actionType, String message) {
        hand("share " + code + " " + actionType + " " + message);
    }

    private void hand(String message) {
        lastMessage = message;
        Log.i("gasdk", "MPlatformWX " + message);
    }
}
