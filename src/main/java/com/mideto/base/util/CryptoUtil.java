package com.mideto.base.util;

import android.os.Looper;
import android.text.TextUtils;

import com.mideto.base.http.https.UnSafeHostnameVerifier;
import com.mideto.base.http.https.UnSafeTrustManager;
import com.mideto.base.log.LogManager;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's protocol encoding for passwords, terminal names, the sign header and the secrets the
 * server hands out. The server names the scheme and key in its getISP answer
 * {"code":"100","ispName":..,"cryptoType":"AES","cryptoKey":"<Base64 of 16 bytes>"}; the key is
 * kept in memory only. Encrypted text is Base64(IV(16 random bytes) || AES/CBC/PKCS5Padding(UTF-8
 * text)). While the scheme is unknown, encrypt and decrypt give "" rather than plain text.
 */
public class CryptoUtil {
    private static final String TAG = "CryptoUtil";
    private static final String TYPE_AES = "AES";
    private static final int IV_LENGTH = 16;

    private static volatile String sServerPath;
    private static volatile String sCryptoType;
    private static volatile SecretKeySpec sKey;

    /**
     * Sets the getISP url and forgets the known scheme, so the next use asks that server.
     */
    public static synchronized void resetCryptoServerPath(String url) {
        sServerPath = url;
        sCryptoType = null;
        sKey = null;
    }

    /**
     * The scheme name ("AES"), or null until a getISP answer was read.
     */
    public static String getCryptoType() {
        return sCryptoType;
    }

    /**
     * Asks the getISP server for the scheme and key; blocks until answered. On the main thread the
     * call runs on a helper thread (Android forbids network on the main thread) and is waited for.
     */
    public static void initCryptoType() {
        if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
            Thread thread = new Thread(CryptoUtil::fetchCryptoType, "crypto-init");
            thread.start();
            try {
                thread.join(15000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } else {
            fetchCryptoType();
        }
    }

    private static synchronized void fetchCryptoType() {
        String path = sServerPath;
        if (sCryptoType != null || TextUtils.isEmpty(path)) {
            return;
        }
        UnSafeTrustManager trustManager = new UnSafeTrustManager();
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(trustManager.createSSLContext().getSocketFactory(), trustManager)
                .hostnameVerifier(new UnSafeHostnameVerifier())
                .connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(new Request.Builder().url(path).get().build()).execute()) {
            JSONObject answer = new JSONObject(response.body() == null ? "" : response.body().string());
            String type = answer.optString("cryptoType");
            byte[] key = Base64Util.decode(answer.optString("cryptoKey"));
            if (!"100".equals(answer.optString("code")) || !TYPE_AES.equalsIgnoreCase(type) || key.length != 16) {
                LogManager.e(TAG, "getISP gave no usable crypto scheme: code=" + answer.optString("code") + ", type=" + type);
                return;
            }
            sKey = new SecretKeySpec(key, TYPE_AES);
            sCryptoType = TYPE_AES;
        } catch (Exception e) {
            LogManager.e(TAG, "getISP failed: " + e);
        }
    }

    private static SecretKeySpec key() {
        if (sCryptoType == null) {
            initCryptoType();
        }
        return sKey;
    }

    public static String encrypt(String text) {
        SecretKeySpec key = key();
        if (key == null || text == null) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64Util.encode(ByteBuffer.allocate(IV_LENGTH + body.length).put(iv).put(body).array());
        } catch (Exception e) {
            LogManager.e(TAG, "encrypt failed: " + e);
            return "";
        }
    }

    /**
     * The plain text, or "" for input that is not text encrypted under the current key (callers
     * such as SocketSignalingChannel.isRSAEncrypt rely on that to tell encrypted from plain).
     */
    public static String decrypt(String text) {
        byte[] data = Base64Util.decode(text);
        if (data.length < 2 * IV_LENGTH || data.length % IV_LENGTH != 0) {
            return "";
        }
        SecretKeySpec key = key();
        if (key == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
