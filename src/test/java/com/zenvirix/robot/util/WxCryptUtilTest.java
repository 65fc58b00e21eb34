/*
 * Builds WeCom-style encrypted payloads and signatures independently of WxCryptUtil, then checks
 * that the utility decrypts a matching payload. It must also reject a wrong signature or a payload
 * whose trailing receiver id differs from its own.
 */
package com.zenvirix.robot.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class WxCryptUtilTest {

    private static final String AES_KEY = "abcdefghijklmnopqrstuvwxyz0123456789ABCDEFG";

    private final WxCryptUtil cryptUtil = new WxCryptUtil("token", AES_KEY, "wwCorp");

    @Test
    void decryptsOwnMessageAndRefusesWrongSignature() throws Exception {
        String encrypt = encrypt("<xml/>", "wwCorp");
        assertEquals("<xml/>", cryptUtil.decryptMsg(sign("1", "2", encrypt), "1", "2", encrypt));
        // Any signature that does not match the SHA-1 of the sorted parts is rejected with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> cryptUtil.decryptMsg("bad", "1", "2", encrypt));
    }

    @Test
    void refusesForeignReceiverId() throws Exception {
        String encrypt = encrypt("hello", "wwOther");
        assertThrows(IllegalArgumentException.class,
                () -> cryptUtil.verifyUrl(sign("1", "2", encrypt), "1", "2", encrypt));
    }

    /**
     * Sorts the token, timestamp, nonce and ciphertext lexicographically, joins them and returns
     * the SHA-1 digest as lowercase hex.
     */
    private static String sign(String timestamp, String nonce, String encrypt) throws Exception {
        String[] parts = {"token", timestamp, nonce, encrypt};
        Arrays.sort(parts);
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1")
                .digest(String.join("", parts).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Lays out 16 zero bytes, a big-endian 4-byte message length, the message and the receiver id,
     * then pads to a multiple of 32. Each pad byte holds the pad count. For "<xml/>" with
     * "wwCorp": 20 + 6 + 6 = 32, so pad = 32 and a full extra block is added, giving 64 bytes.
     * receiveId.length() counts chars, which equals its byte count only for ASCII ids.
     */
    private static String encrypt(String text, String receiveId) throws Exception {
        byte[] msg = text.getBytes(StandardCharsets.UTF_8);
        int length = 20 + msg.length + receiveId.length();
        int pad = 32 - length % 32;
        ByteBuffer plain = ByteBuffer.allocate(length + pad);
        plain.put(new byte[16]).putInt(msg.length).put(msg).put(receiveId.getBytes(StandardCharsets.UTF_8));
        while (plain.hasRemaining()) {
            plain.put((byte) pad);
        }
        // The 43-character key plus "=" decodes to 32 bytes, giving AES-256. The IV is the key's
        // first 16 bytes.
        byte[] key = Base64.getDecoder().decode(AES_KEY + "=");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOfRange(key, 0, 16)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.array()));
    }
}
