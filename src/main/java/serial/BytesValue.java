/*
 * Wraps a byte array as a Value: equality and hash compare contents through ByteArrays, writing
 * emits it with code 19, and asText decodes it through ByteStrings.
 */
package serial;

import java.io.IOException;

import codec.ByteArrays;
import codec.ByteStrings;

public class BytesValue extends Value {

    private final byte[] bytes;

    BytesValue(byte[] bytes) { this.bytes = bytes; }

    @Override
    boolean equalsValue(Value v) {
        if (!(v instanceof BytesValue)) {
            return false;
        }
        BytesValue b = (BytesValue)v;
        return ByteArrays.equal(bytes, b.bytes);
    }

    @Override
    void writeTo(ValueWriter writer) throws IOException {
        writer.writeEncoded(19, bytes);
    }

    @Override
    int encodedSize() {
        // 1 for the leading code, then the length prefix, then the bytes; for 10 bytes this gives
        // 1 + LengthEncoding.sizeOf(10) + 10.
        return 1 + LengthEncoding.sizeOf(bytes.length) + bytes.length;
    }

    @Override
    public int hashCode() {
        return ByteArrays.hash(bytes);
    }

    @Override
    boolean isContainer() {
        return false;
    }

    public String asText() {
        return ByteStrings.fromBytes(bytes);
    }

    @Override
    public String toString() {
        return asText();
    }
}
