// Stand-in server (stubs/server): the server side of the app's CryptoUtil scheme.
// Ciphertext = standard Base64 (no line breaks) of IV(16 random bytes) || AES/CBC/PKCS5Padding(UTF-8 text),
// with the 16-byte key the server hands out from GET /ecm/isp/getISP.
package stub.server;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final byte[] key;

    /** A null or wrongly sized key gives a fresh random key. */
    public Crypto(byte[] key) {
        if (key == null || key.length != 16) {
            key = new byte[16];
            RANDOM.nextBytes(key);
        }
        this.key = key;
    }

    public String keyBase64() {
        return Base64.getEncoder().encodeToString(key);
    }

    public String encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the value is not ciphertext made with this key. */
    public String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // A '+' turned into a space by form decoding is put back (before trimming: it may lead).
            byte[] all = Base64.getDecoder().decode(value.replace(' ', '+').trim());
            if (all.length < 32 || all.length % 16 != 0) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(all, 0, 16));
            byte[] plain = cipher.doFinal(all, 16, all.length - 16);
            // Strict decoding, as the app's CryptoUtil: bytes that are not UTF-8 mean "not ours".
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts a value the app may have encrypted once or twice (a stored, already encrypted
     * password passed through encrypt again); null when it is not ciphertext at all.
     */
    public String decryptDeep(String value) {
        String text = decrypt(value);
        for (int i = 0; text != null && i < 2; i++) {
            String inner = decrypt(text);
            if (inner == null) {
                break;
            }
            text = inner;
        }
        return text;
    }
}
