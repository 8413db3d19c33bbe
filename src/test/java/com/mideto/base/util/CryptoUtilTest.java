/*
 * Checks CryptoUtil against a MockWebServer that serves its key. Each test queues a getISP answer
 * and points CryptoUtil at it. The first test decrypts CryptoUtil's output by hand to pin the wire
 * format, Base64 of a 16-byte IV followed by AES/CBC/PKCS5 ciphertext. The others check that bad
 * input and an unknown scheme give empty text.
 */
package com.mideto.base.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * CryptoUtil against a getISP answer: the wire format (Base64 of IV || AES/CBC/PKCS5), the round
 * trip, and "" for what it cannot decrypt or while the scheme is unknown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CryptoUtilTest {
    /**
     * Sixteen ASCII bytes, an AES-128 key; serveKey sends it Base64-encoded as cryptoKey.
     */
    public static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    private final MockWebServer server = new MockWebServer();

    /** Points CryptoUtil at a server that answers getISP with KEY. */
    public static void serveKey(MockWebServer server) {
        // Only queues the answer, which the next request to this server consumes; in the first
        // test that request comes from the first encrypt call.
        server.enqueue(new MockResponse().setBody("{\"code\":\"100\",\"ispName\":\"isp1\",\"cryptoType\":\"AES\",\"cryptoKey\":\""
                + Base64.getEncoder().encodeToString(KEY) + "\"}"));
        CryptoUtil.resetCryptoServerPath(server.url("/ecm/isp/getISP").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void encryptsWithTheServersKeyAndDecryptsBack() throws Exception {
        serveKey(server);
        String secret = "密码 pass-1234";
        String encrypted = CryptoUtil.encrypt(secret);
        assertEquals("AES", CryptoUtil.getCryptoType());
        assertEquals("/ecm/isp/getISP", server.takeRequest().getPath());

        // The first 16 bytes are the IV and the rest is the ciphertext, decrypted here without
        // CryptoUtil.
        byte[] data = Base64.getDecoder().decode(encrypted);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(data, 0, 16));
        assertEquals(secret, new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8));

        assertEquals(secret, CryptoUtil.decrypt(encrypted));
        // Two encryptions of the same text differ, so the IV is fresh each time; the request count
        // then shows the key was fetched once and reused.
        assertNotEquals("random IV", encrypted, CryptoUtil.encrypt(secret));
        assertEquals(1, server.getRequestCount());

        // Ciphertext sent unencoded in a query comes back with each '+' as a space, a leading one too.
        String leading = encrypted;
        // The first Base64 character is '+' about once in 64 encryptions, so this loop ends
        // quickly in practice.
        while (!leading.startsWith("+")) {
            leading = CryptoUtil.encrypt(secret);
        }
        assertEquals(secret, CryptoUtil.decrypt(leading.replace('+', ' ')));
    }

    @Test
    public void givesEmptyTextForWhatItCannotDecrypt() {
        serveKey(server);
        String encrypted = CryptoUtil.encrypt("terminal-1");
        byte[] tampered = Base64.getDecoder().decode(encrypted);
        // XOR with 0x55 alters the last ciphertext byte, which scrambles the final plaintext
        // block.
        tampered[tampered.length - 1] ^= 0x55;
        byte[] zeros = new byte[48];
        Arrays.fill(zeros, (byte) 7);

        // Text that is not Base64, empty text, null, a tampered ciphertext and 48 bytes of 7 all
        // give "" rather than an exception.
        assertEquals("", CryptoUtil.decrypt("terminal-1"));
        assertEquals("", CryptoUtil.decrypt(""));
        assertEquals("", CryptoUtil.decrypt(null));
        assertEquals("", CryptoUtil.decrypt(Base64.getEncoder().encodeToString(tampered)));
        assertEquals("", CryptoUtil.decrypt(Base64.getEncoder().encodeToString(zeros)));
    }

    @Test
    public void givesEmptyTextWhileTheSchemeIsUnknown() {
        // A getISP answer with code "500" instead of "100" leaves CryptoUtil with no scheme.
        server.enqueue(new MockResponse().setBody("{\"code\":\"500\",\"message\":\"no isp\"}"));
        CryptoUtil.resetCryptoServerPath(server.url("/ecm/isp/getISP").toString());

        assertEquals("", CryptoUtil.encrypt("secret"));
        assertNull(CryptoUtil.getCryptoType());
    }
}
