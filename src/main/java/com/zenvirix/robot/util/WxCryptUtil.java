/*
 * Checks and decrypts WeCom callback payloads. decryptMsg first compares a SHA-1 signature, taken
 * over the sorted token, timestamp, nonce and ciphertext, with the supplied one. It then AES-CBC
 * decrypts the Base64 ciphertext with the key from the constructor and strips the padding. Finally
 * it splits out the message and the trailing receiver id, which must equal the configured
 * receiveId. verifyUrl applies the same steps to the echostr of a URL check.
 */
package com.zenvirix.robot.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 企业微信回调消息加解密
 */
public class WxCryptUtil {

    private final String token;
    private final byte[] aesKey;
    private final String receiveId;

    public WxCryptUtil(String token, String encodingAesKey, String receiveId) {
        this.token = token;
        // A 43-character key plus one '=' is 44 Base64 characters with one pad, which decode to 32
        // bytes, so AES-256 is used.
        this.aesKey = Base64.getDecoder().decode(encodingAesKey + "=");
        this.receiveId = receiveId;
    }

    /**
     * 验证回调URL，返回解密后的echostr
     */
    public String verifyUrl(String msgSignature, String timestamp, String nonce, String echostr) {
        return decryptMsg(msgSignature, timestamp, nonce, echostr);
    }

    /**
     * 校验签名并解密消息
     */
    public String decryptMsg(String msgSignature, String timestamp, String nonce, String encrypt) {
        // The signature is checked before any decryption. A null msgSignature fails here as a
        // mismatch.
        if (!signature(timestamp, nonce, encrypt).equals(msgSignature)) {
            throw new IllegalArgumentException("签名校验失败");
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            // The IV is the first 16 bytes of the key. NoPadding is used because the padding is
            // removed by hand after decryption.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(aesKey, 0, 16)));
            plain = cipher.doFinal(Base64.getDecoder().decode(encrypt));
        } catch (Exception e) {
            throw new IllegalArgumentException("消息解密失败", e);
        }
        // 去除PKCS#7补位
        int end = plain.length - plain[plain.length - 1];
        // 16字节随机串 + 4字节消息长度 + 消息 + receiveId
        int length = ByteBuffer.wrap(plain, 16, 4).getInt();
        // Example: a 64-byte plaintext ending in pad byte 12 gives end 52. A stored big-endian
        // length of 10 then puts the message in bytes 20 to 29 and the receiver id in bytes 30 to
        // 51.
        String message = new String(plain, 20, length, StandardCharsets.UTF_8);
        String fromReceiveId = new String(plain, 20 + length, end - 20 - length, StandardCharsets.UTF_8);
        // Rejects a payload meant for another receiver, even though its signature and decryption
        // both succeeded.
        if (!receiveId.equals(fromReceiveId)) {
            throw new IllegalArgumentException("ReceiveId不匹配: " + fromReceiveId);
        }
        return message;
    }

    /**
     * 签名：token、timestamp、nonce、密文排序拼接后的SHA-1
     */
    private String signature(String timestamp, String nonce, String encrypt) {
        // Sorting puts the four strings in lexicographic order before they are joined, so the
        // order they arrive in does not matter. HexFormat.of() gives lowercase hex, so the
        // supplied signature must be lowercase too.
        String[] parts = {token, timestamp, nonce, encrypt};
        Arrays.sort(parts);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                    .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
