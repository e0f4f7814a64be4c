/*
 * Defers decoding: each get or load reads the provider's contents again and wraps them in a new
 * Decoder with the stored tag, and no result is cached.
 */
package serial;

import java.io.IOException;

public class LazyValue implements ValueSource, ValueLoader {

    private final int tag;
    private final Provider provider;

    LazyValue(int tag, Provider provider) {
        this.tag = tag;
        this.provider = provider;
    }

    @Override
    public Value get() {
        try {
            return load();
        }
        catch (IOException ex) {
            // get cannot throw checked exceptions, so an IOException is rethrown as
            // SerialException with its message and cause.
            throw new SerialException(ex.getMessage(), ex);
        }
    }

    @Override
    public Value load() throws IOException {
        Decoder decoder = new Decoder(tag, provider.readContents());
        return decoder;
    }
}
