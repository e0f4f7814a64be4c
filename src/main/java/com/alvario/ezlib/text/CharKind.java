package com.alvario.ezlib.text;

/**
 * The kind of in-band markup tag at a text position (see markup.CharClass): NONE for plain text,
 * IMG an image, RUBY ruby text for the next character, IMG_BLANK an invisible anchor, CMT_BEG and
 * CMT_END the start and end of a link.
 */
public enum CharKind {
    NONE,
    IMG,
    RUBY,
    IMG_BLANK,
    CMT_BEG,
    CMT_END
}
