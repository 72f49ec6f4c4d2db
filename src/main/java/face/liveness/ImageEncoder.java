package face.liveness;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * 结果图片编码: a JPEG that carries the result metadata as a comment segment, optionally
 * encrypted for the licence holder.
 */
public final class ImageEncoder {

    /**
     * JPEG at quality 90 with the metadata JSON in a COM (0xFFFE) segment right after SOI, so any
     * JPEG reader still shows the image. A null bitmap gives null.
     */
    public static byte[] encodeImage(Bitmap bitmap, JSONObject info) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] image = jpeg.toByteArray();
        byte[] comment = info.toString().getBytes(StandardCharsets.UTF_8);
        int length = comment.length + 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(image.length + length + 2);
        out.write(image, 0, 2);
        out.write(0xFF);
        out.write(0xFE);
        out.write(length >> 8);
        out.write(length & 0xFF);
        out.write(comment, 0, comment.length);
        out.write(image, 2, image.length - 2);
        return out.toByteArray();
    }

    /**
     * AES-128/CBC: the key is the first 16 bytes of SHA-256(licenseKey), the IV the first 16 bytes
     * of SHA-256(randomKey). The IV is written in front of the cipher text so the licence holder
     * can decrypt. Null data gives null.
     */
    public static byte[] encryptImage(byte[] data, String licenseKey, String randomKey) {
        if (data == null) {
            return null;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] key = Arrays.copyOf(sha.digest(licenseKey.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = Arrays.copyOf(sha.digest(randomKey.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
