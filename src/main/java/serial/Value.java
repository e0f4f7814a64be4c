package serial;

import java.io.IOException;

/**
 * A tagged value of the binary codec. Two values are equal when their contents are.
 */
public abstract class Value {
    abstract boolean equalsValue(Value v);

    abstract void writeTo(ValueWriter writer) throws IOException;

    /**
     * The number of bytes that writeTo writes.
     */
    abstract int encodedSize();

    abstract boolean isContainer();

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && equalsValue((Value)o);
    }

    @Override
    public abstract int hashCode();
}
