package serial;

/**
 * An unchecked failure of the codec, with its cause.
 */
public class SerialException extends RuntimeException {
    public SerialException(String message, Throwable cause) {
        super(message, cause);
    }
}
