package codec;

import java.util.Arrays;

/**
 * Content equality and hashing of byte arrays.
 */
public final class ByteArrays {
    private ByteArrays() {
    }

    public static boolean equal(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    public static int hash(byte[] bytes) {
        return Arrays.hashCode(bytes);
    }
}
