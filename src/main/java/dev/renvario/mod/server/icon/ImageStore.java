package dev.renvario.mod.server.icon;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Server-side store of icon image bytes, keyed by the hex SHA-256 of the bytes.
 *
 * The store is swapped whole by {@link #replaceAll}: the reload runs on the
 * server thread while {@link ImageStreamer} reads from its own thread, so a
 * reader sees either the old map or the new one, never a mix.
 */
public final class ImageStore {

    /**
     * Starts empty, so get returns null for every hash until the first replaceAll.
     */
    private static final AtomicReference<Map<String, byte[]>> IMAGES =
            new AtomicReference<>(Collections.emptyMap());

    private ImageStore() {
    }

    /** Lower-case hex SHA-256 of the bytes; the key that icons and clients use. */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            // Two hex digits per byte: SHA-256's 32 bytes give 64 characters, well within the
            // 128-char request cap.
            byte[] hex = new byte[digest.length * 2];
            byte[] digits = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
            for (int i = 0; i < digest.length; i++) {
                // Bytes are signed, so the shift is masked. For 0xAB (-85): -85 >> 4 is -6, and -6
                // & 0xF is 10, so 'a' is written, then 'b'.
                hex[i * 2] = digits[(digest[i] >> 4) & 0xF];
                hex[i * 2 + 1] = digits[digest[i] & 0xF];
            }
            return new String(hex, StandardCharsets.US_ASCII);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime ships SHA-256.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Replaces the whole store. The map is copied, so the caller may keep changing its own.
     */
    public static void replaceAll(Map<String, byte[]> images) {
        // Only the map is copied; the byte arrays stay shared with the caller.
        IMAGES.set(Collections.unmodifiableMap(new HashMap<>(images)));
    }

    /** The bytes stored under the hash, or null for a hash the store does not hold. */
    public static byte[] get(String hash) {
        // A null hash yields null without looking in the map.
        return hash == null ? null : IMAGES.get().get(hash);
    }
}
