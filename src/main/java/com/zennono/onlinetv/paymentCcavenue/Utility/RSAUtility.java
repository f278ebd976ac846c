/*
 * Encrypts a string with an RSA public key given as Base64 text of an X.509 key encoding, and
 * returns the ciphertext as Base64, or null if any step throws.
 */
package com.zennono.onlinetv.paymentCcavenue.Utility;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSAUtility
{

    public static String encrypt(String plainText,String rsaKey){
        try
        {
            byte[] publicKeyBytes = Base64.decode(rsaKey, Base64.DEFAULT);

            PublicKey publicKey =
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyBytes));

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            // PKCS#1 padding caps the UTF-8 plaintext at the key size in bytes minus 11, so 245
            // bytes for a 2048-bit key; longer input makes doFinal throw, and the method then
            // returns null.
            return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
