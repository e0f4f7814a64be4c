/*
 * Decodes a byte array as UTF-8 text; malformed sequences become replacement characters.
 */
package codec;

import java.nio.charset.StandardCharsets;

/**
 * Text from UTF-8 bytes.
 */
public final class ByteStrings {
    private ByteStrings() {
    }

    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
