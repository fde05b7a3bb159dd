/*
 * Turns Base64 ciphertext back into UTF-8 text with a Base64 X.509 RSA public key, which reverses
 * an encryption made with the matching private key.
 */
package com.quadania.sdk.plugin;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class ZTRSAUtils {

    /** Decrypts the Base64 data with the Base64 X.509 RSA public key and returns the text. */
    public static String decryptByPublicKey(String data, String publicKey) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
        // With PKCS#1 padding the data must be one RSA block the size of the key's modulus; longer
        // input makes doFinal throw, and every failure goes to the caller.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
