package app.util;

import java.text.Normalizer;

/**
 * Brings file and entry names to one Unicode form (NFC), so that a name stored decomposed (as
 * archives made on macOS do) matches, sorts and dedupes like the same name typed in composed form.
 */
public class FileNameNormalizer {
    /** The NFC form of name; "" for null. */
    public static String normalize(String name) {
        if (name == null) {
            return "";
        }
        if (Normalizer.isNormalized(name, Normalizer.Form.NFC)) {
            return name;
        }
        return Normalizer.normalize(name, Normalizer.Form.NFC);
    }
}
