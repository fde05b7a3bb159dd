/*
 * Copies plain text to the Android system clipboard and reads it back, keeping the
 * ClipboardManager in a static field that both instance methods fill from the Context they are
 * given. A separate static routine fills a 50,000-slot string array in three ways and prints how
 * long each pass took.
 */
package com.quadania.yyzy.utils;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * 从剪切版中获取文本，复制文本到剪切版
 */
public class ClipboardTools {

    /**
     * Shared by every instance; copyTextToClipboard overwrites it on each call, while
     * getTextFromClipboard only fetches it when it is still null.
     */
    public static ClipboardManager clipboard ;
    
    public static void benchmarkStringCreation(String[] strings) {
        long start, end;
        String s1[] = new String[50000];
        // Initialize the String array with different Strings  
        for (int i = 0; i < s1.length; i++)
            s1[i] = "s" + i;

        // use String literal
        start = System.currentTimeMillis();
        // Every slot ends up referencing the same pooled literal, so this pass creates no new
        // objects.
        for (int i = 0; i < s1.length; i++)
            s1[i] = "hello";
        end = System.currentTimeMillis();
        System.out.println("Creation time of String literals : " + (end - start) + " ms");

        // Now use new keyword
        start = System.currentTimeMillis();
        for (int i = 0; i < s1.length; i++)
            s1[i] = new String("hello");
        end = System.currentTimeMillis();
        System.out.println("Creation time of String objects with 'new' key word : " + (end - start) + " ms");

        // Last use new keyword together with String.intern method
        start = System.currentTimeMillis();
        for (int i = 0; i < s1.length; i++) {
            s1[i] = new String("hello");
            // intern returns the pooled "hello", so each freshly built copy is dropped right after
            // it is made and all slots again share one object.
            s1[i] = s1[i].intern();
        }

        end = System.currentTimeMillis();
        System.out.println("Creation time of String objects with intern(): " + (end - start) + " ms");

    }


    //将字符串复制到剪切板
    public void copyTextToClipboard(Context context, String toClipboardText) throws Exception {
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("data", toClipboardText);


        clipboard.setPrimaryClip(clip);
    }

    //从剪切板获取文本
    public String getTextFromClipboard(Context context) {
        if (clipboard == null) {

            clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if (clipboard != null) {
            if (clipboard.hasPrimaryClip()) {
                ClipDescription description = clipboard.getPrimaryClipDescription();
                if (description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                }
            }
        }
        // Callers get the four-letter text "null", not a null reference, when there is no clip or
        // the clip is not plain text.
        return "null";
    }


}
