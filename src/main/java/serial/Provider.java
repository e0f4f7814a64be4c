package serial;

import java.io.IOException;

/**
 * Supplies the encoded contents of a value.
 */
public interface Provider {
    byte[] readContents() throws IOException;
}
