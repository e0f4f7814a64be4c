/*
 * Keeps a value as its tag and its already encoded contents. writeTo passes both to
 * ValueWriter.writeEncoded, and equalsValue and hashCode use the tag and the bytes of the
 * contents.
 */
package serial;

import java.io.IOException;

import codec.ByteArrays;

/**
 * A value read back from its tag and encoded contents.
 */
class Decoder extends Value {
    private final int tag;
    private final byte[] contents;

    Decoder(int tag, byte[] contents) {
        this.tag = tag;
        this.contents = contents;
    }

    @Override
    boolean equalsValue(Value v) {
        if (!(v instanceof Decoder)) {
            return false;
        }
        Decoder d = (Decoder)v;
        return tag == d.tag && ByteArrays.equal(contents, d.contents);
    }

    @Override
    void writeTo(ValueWriter writer) throws IOException {
        writer.writeEncoded(tag, contents);
    }

    @Override
    int encodedSize() {
        // One tag byte, then the length as 7-bit groups, then the bytes. For example, 200 bytes of
        // contents need two length bytes, so the size is 1 + 2 + 200 = 203.
        return 1 + LengthEncoding.sizeOf(contents.length) + contents.length;
    }

    @Override
    public int hashCode() {
        return 31 * tag + ByteArrays.hash(contents);
    }

    @Override
    boolean isContainer() {
        return false;
    }
}
