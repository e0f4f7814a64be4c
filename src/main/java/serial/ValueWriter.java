package serial;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes values as a tag byte, the length of the contents and the contents.
 */
public class ValueWriter {
    private final OutputStream out;

    public ValueWriter(OutputStream out) {
        this.out = out;
    }

    public void write(Value value) throws IOException {
        value.writeTo(this);
    }

    void writeEncoded(int tag, byte[] contents) throws IOException {
        out.write(tag);
        LengthEncoding.write(out, contents.length);
        out.write(contents);
    }
}
