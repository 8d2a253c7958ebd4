/*
 * Provides string-in, string-out AES and RSA encryption with Base64-encoded ciphertext. Each
 * method builds a new key and Cipher per call, so no cipher state is shared between calls. encrypt
 * and decrypt in each class are inverses only when given the matching key material.
 */
package com.telnono.noxpayplus.iaplib.utils;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    public static class AES {

        /**
         * The key is the raw UTF-8 bytes of sKey, so it must be exactly 16, 24 or 32 bytes long,
         * or cipher init throws InvalidKeyException. ECB mode uses no IV, so only the key is
         * needed to decrypt.
         */
        public static String encrypt(String sSrc, String sKey) throws Exception {
            byte[] raw = sKey.getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(sSrc.getBytes("UTF-8"));
            // Base64.DEFAULT wraps lines and ends the output with a newline; decode accepts this
            // form back.
            return new String(Base64.encode(encrypted, Base64.DEFAULT));
        }

        public static String decrypt(String sSrc, String sKey) throws Exception {
            byte[] encrypted1 = Base64.decode(sSrc.getBytes("UTF-8"), Base64.DEFAULT);
            byte[] raw = sKey.getBytes("UTF-8");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] original = cipher.doFinal(encrypted1);
            // Uses the platform default charset, which on Android is UTF-8, matching the UTF-8
            // bytes that encrypt takes in.
            return new String(original);
        }
    }

    public static class RSA {

        public static String encrypt(String str, String publicKey) throws Exception {
            // publicKey must be Base64 of an X.509 SubjectPublicKeyInfo encoding. With PKCS#1 v1.5
            // padding, the input can be at most the key size in bytes minus 11, for example 117
            // bytes for a 1024-bit key; longer input throws.
            RSAPublicKey pubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            byte[] plainBytes = cipher.doFinal(str.getBytes("UTF-8"));
            String outStr = new String(Base64.encode(plainBytes, Base64.DEFAULT));
            return outStr;
        }

        public static String decrypt(String str, String privateKey) throws Exception {
            byte[] inputByte = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
            // privateKey must be Base64 of a PKCS#8 encoding, and the input must be ciphertext
            // from the matching public key, or doFinal throws.
            RSAPrivateKey privKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privKey);
            byte[] plainBytes = cipher.doFinal(inputByte);
            String outStr = new String(plainBytes);
            return outStr;
        }
    }

    public final static String PRIVATE_SECRETE = "YOUR_RSA_PRIVATE_KEY";

    public final static String PUBLIC_SECRETE = "MIGfMA0GCSsNYTe9ORKRUVPCV4KQGALFoECAhQHOuKvYbMpEJ7SYEHrGMLB81Zx0X6Cq7HXIWhoqGJyyaEd0MZrpz3yt13ciCyI55mxk7/Ee4Ce9z8mBQK7OJaalTqp0cMQmKaUpkRsvZagYsDmUGQ4IDD4Lr//Ig82np16Wuc7QDkgDV9oEShYZtNRIau/CZCin9A4RMyFXUGp6uTJAKBHE";
}
