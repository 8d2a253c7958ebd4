/*
 * Checks that SecurityUtils AES and RSA decryption restore the plaintext they encrypted, and how
 * MathUtils.div rounds.
 */
package com.telnono.noxpayplus.iaplib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void aesRoundTrip() throws Exception {
        // The key is 16 characters, which gives a 128-bit AES key.
        String key = "0123456789abcdef";
        String cipher = SecurityUtils.AES.encrypt("{\"appId\":\"a1\"}", key);
        assertNotEquals("{\"appId\":\"a1\"}", cipher);
        assertEquals("{\"appId\":\"a1\"}", SecurityUtils.AES.decrypt(cipher, key));
    }

    @Test
    public void rsaRoundTrip() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh key pair is generated on every run, and both keys are passed as Base64 of their
        // standard encoded forms.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        String publicKey = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT);
        String privateKey = Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.DEFAULT);
        String cipher = SecurityUtils.RSA.encrypt("order-1", publicKey);
        assertEquals("order-1", SecurityUtils.RSA.decrypt(cipher, privateKey));
    }

    @Test
    public void divRoundsAtScaleAndFallsBackOnNegativeScale() {
        // 2 divided by 3 at scale 2 must come out exactly 0.67, since the delta is 0.
        assertEquals(0.67, MathUtils.div("2", "3", 2), 0);
        // A negative scale does not throw; 1 divided by 2 still gives 0.5.
        assertEquals(0.5, MathUtils.div("1", "2", -1), 0);
    }
}
