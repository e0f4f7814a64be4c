package serial;

import java.io.IOException;

/**
 * Loads a value from its source.
 */
public interface ValueLoader {
    Value load() throws IOException;
}
