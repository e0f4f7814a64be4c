package encoding;

/**
 * The text encodings the reader can decode. The code of each constant is its position in the
 * encoding picker (R.array.arrEncodeType), so the array must list them in this order; ttAuto (0)
 * means "detect". CatalogEntry stores the code.
 */
public enum TextEncoding {
    ttAuto(0, ""),
    ttUTF8(1, "UTF-8"),
    ttUNICODE(2, "UTF-16LE"),
    ttUNICODE_BE(3, "UTF-16BE"),
    ttKS(4, "x-windows-949"),
    ttKSSM(5, "x-Johab"),
    ttSJIS(6, "Shift_JIS"),
    ttEUCJP(7, "EUC-JP"),
    ttBIG5(8, "Big5"),
    ttBIG5_HK(9, "Big5-HKSCS"),
    ttGB2312(10, "GB2312"),
    ttGBK(11, "GBK"),
    ttGB18030(12, "GB18030"),
    ttISO8859(13, "ISO-8859-1");

    private final int code;
    private final String charsetName;

    TextEncoding(int code, String charsetName) {
        this.code = code;
        this.charsetName = charsetName;
    }

    public int getCode() {
        return code;
    }

    public int getValue() {
        return code;
    }

    /**
     * The Java charset name that decodes this encoding; "" for ttAuto.
     */
    public String getCharsetName() {
        return charsetName;
    }

    /**
     * The constant with that code; ttAuto for an unknown code.
     */
    public static TextEncoding fromValue(int value) {
        for (TextEncoding e : values()) {
            if (e.code == value) {
                return e;
            }
        }
        return ttAuto;
    }

    /**
     * The code page (Java charset name) that CharsetDetector.decode takes for this encoding.
     */
    public static String toCodePage(TextEncoding encoding) {
        return (encoding == null) ? "" : encoding.charsetName;
    }
}
