package serial;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Lengths as 7-bit groups, lowest first; the high bit of a byte says that another follows.
 */
final class LengthEncoding {
    private LengthEncoding() {
    }

    static int sizeOf(int length) {
        int size = 1;
        while ((length >>>= 7) != 0) {
            size++;
        }
        return size;
    }

    static void write(OutputStream out, int length) throws IOException {
        while ((length & ~0x7F) != 0) {
            out.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        out.write(length);
    }
}
