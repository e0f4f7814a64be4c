package serial;

/**
 * Hands out a value; IO failures come as SerialException.
 */
public interface ValueSource {
    Value get();
}
