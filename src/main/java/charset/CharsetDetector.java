package charset;

import android.content.Context;
import android.os.Build;

import app.util.TextBuffer;

import encoding.TextEncoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Charset sniffing and decoding for text files, plus the per-character helpers of the text view.
 * detect looks at a BOM first, then at UTF-16 zero patterns and UTF-8 validity, and otherwise
 * decodes the sample strictly with each CJK charset and keeps the one whose result holds the most
 * common characters of its language (KS = EUC-KR/CP949, KSSM = Johab). Decoding goes through
 * java.nio.charset; undecodable bytes become U+FFFD.
 */
public class CharsetDetector {
    /** BOM length found by the last detect (0 without a BOM). */
    private static int bomSize = 0;

    private static final String[] KS_NAMES = {"x-windows-949", "MS949", "EUC-KR"};
    private static final String[] KSSM_NAMES = {"x-Johab", "Johab"};

    /** Frequent syllables of Korean text. */
    private static final String COMMON_KO =
            "이다는의에고가을하지로서한기리를도으인사아게것수나그들대어있시자해라요면만했보정우내전"
            + "소일상적거미까부주장생무없여니러관제야오세구같되원안말";
    /** Frequent kanji of Japanese text (kana count as well). */
    private static final String COMMON_JA = "日本人一大年出中行見言思私事今時分上下前後生方何自手気来";
    /** Frequent hanzi, in simplified and traditional forms. */
    private static final String COMMON_ZH =
            "的一是不了在人有我他这這个個们們中来來上大为為和国國地到以说說时時要就出会會可也你对對生"
            + "能而子那得于於着著下自之年过過发發后後作里裡用道行所然家种種事成方多经經么麼去法学學如都"
            + "同现現当當没沒动動面起看定天分还還进進好小部其些主样樣理心她本前开開但因只从從想实實";

    /** Lazily built kana to Hangul table for the "change Japanese" option. */
    private static Map<Character, Character> kanaTable = null;
    private static final Map<Character, Character> hanjaCache = new HashMap<>();
    private static Object hanjaCollator = null;

    //------------------------------------------------------------------
    // State
    //------------------------------------------------------------------
    public static void reset() {
        bomSize = 0;
    }

    /** Builds the character tables used while drawing. */
    public static void prepare() {
        kanaTable();
    }

    public static int bomLength() {
        return bomSize;
    }

    public static int utf16LeOffset(byte[] data) {
        return (data != null && data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) ? 2 : 0;
    }

    public static int utf16BeOffset(byte[] data) {
        return (data != null && data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) ? 2 : 0;
    }

    private static int utf8BomLength(byte[] data, int length) {
        return (data != null && length >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB
                && (data[2] & 0xff) == 0xBF) ? 3 : 0;
    }

    public static boolean isSjisSupported(Context context) {
        return Charset.isSupported("Shift_JIS");
    }

    public static boolean allowsShiftJis(Context context) {
        return isSjisSupported(context);
    }

    //------------------------------------------------------------------
    // Detection
    //------------------------------------------------------------------
    /**
     * The encoding of the first maxLength bytes of data (all of it when maxLength <= 0). Pure
     * ASCII counts as UTF-8.
     */
    public static TextEncoding detect(byte[] data, int maxLength) {
        bomSize = 0;
        if (data == null || data.length == 0) {
            return TextEncoding.ttUTF8;
        }
        int n = (maxLength <= 0) ? data.length : Math.min(maxLength, data.length);
        if (utf8BomLength(data, n) > 0) {
            bomSize = 3;
            return TextEncoding.ttUTF8;
        }
        if (utf16LeOffset(data) > 0) {
            bomSize = 2;
            return TextEncoding.ttUNICODE;
        }
        if (utf16BeOffset(data) > 0) {
            bomSize = 2;
            return TextEncoding.ttUNICODE_BE;
        }

        // UTF-16 without BOM: the zero bytes of ASCII characters all sit on one side of the pairs
        int evenZero = 0, oddZero = 0, high = 0;
        for (int i = 0; i < n; i++) {
            int b = data[i] & 0xff;
            if (b == 0) {
                if ((i & 1) == 0) evenZero++; else oddZero++;
            } else if (b >= 0x80) {
                high++;
            }
        }
        if (oddZero > 0 && evenZero * 10 <= oddZero && utf16Plausibility(data, n, false) >= 0.9) {
            return TextEncoding.ttUNICODE;
        }
        if (evenZero > 0 && oddZero * 10 <= evenZero && utf16Plausibility(data, n, true) >= 0.9) {
            return TextEncoding.ttUNICODE_BE;
        }
        if (high == 0) {
            return TextEncoding.ttUTF8;
        }
        if (decodesStrictly(data, n, StandardCharsets.UTF_8)) {
            return TextEncoding.ttUTF8;
        }

        TextEncoding[] candidates = {TextEncoding.ttKS, TextEncoding.ttSJIS, TextEncoding.ttEUCJP,
                TextEncoding.ttGBK, TextEncoding.ttBIG5, TextEncoding.ttKSSM};
        TextEncoding best = null;
        double bestScore = -1;
        for (TextEncoding candidate : candidates) {
            Charset cs = charsetOf(candidate);
            if (cs == null) {
                continue;
            }
            String text = decodeSample(data, n, cs);
            if (text == null) {
                continue;
            }
            double score = score(candidate, text);
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        if (best != null && bestScore >= 0.15) {
            return best;
        }

        // Latin-1: high bytes stand alone between ASCII bytes instead of forming pairs
        int isolated = 0;
        for (int i = 0; i < n; i++) {
            if ((data[i] & 0xff) >= 0x80) {
                boolean before = (i == 0) || (data[i - 1] & 0xff) < 0x80;
                boolean after = (i == n - 1) || (data[i + 1] & 0xff) < 0x80;
                if (before && after) isolated++;
            }
        }
        if (isolated * 2 >= high) {
            return TextEncoding.ttISO8859;
        }
        if (utf16Plausibility(data, n, false) >= 0.9) {
            return TextEncoding.ttUNICODE;
        }
        if (utf16Plausibility(data, n, true) >= 0.9) {
            return TextEncoding.ttUNICODE_BE;
        }
        return (best != null) ? best : TextEncoding.ttKS;
    }

    /** The share of the first n bytes, read as UTF-16, that are characters of ordinary text. */
    private static double utf16Plausibility(byte[] data, int n, boolean bigEndian) {
        int pairs = n / 2;
        if (pairs == 0) {
            return 0;
        }
        int good = 0;
        for (int i = 0; i < pairs; i++) {
            int a = data[i * 2] & 0xff;
            int b = data[i * 2 + 1] & 0xff;
            int c = bigEndian ? (a << 8 | b) : (b << 8 | a);
            if (c == '\t' || c == '\n' || c == '\r' || (c >= 0x20 && c <= 0x7E) || (c >= 0xA0 && c <= 0x24F)
                    || (c >= 0x2000 && c <= 0x206F) || (c >= 0x3000 && c <= 0x30FF) || (c >= 0x4E00 && c <= 0x9FFF)
                    || (c >= 0xAC00 && c <= 0xD7A3) || (c >= 0xFF00 && c <= 0xFFEF)) {
                good++;
            }
        }
        return (double) good / pairs;
    }

    /** The share of non-ASCII characters that are common characters of the candidate's language. */
    private static double score(TextEncoding candidate, String text) {
        int wide = 0, common = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < 0x80) {
                continue;
            }
            wide++;
            switch (candidate) {
                case ttKS:
                case ttKSSM:
                    if (COMMON_KO.indexOf(c) >= 0) common += 3;
                    break;
                case ttSJIS:
                case ttEUCJP:
                    if (c >= 0x3040 && c <= 0x30FF) common += 2;
                    else if (COMMON_JA.indexOf(c) >= 0) common += 3;
                    else if (c >= 0xFF61 && c <= 0xFF9F) common -= 1;
                    break;
                default:
                    if (COMMON_ZH.indexOf(c) >= 0) common += 2;
                    break;
            }
        }
        return (wide == 0) ? 0 : (double) common / wide;
    }

    private static boolean decodesStrictly(byte[] data, int n, Charset cs) {
        return decodeSample(data, n, cs) != null;
    }

    /**
     * Strict decoding of the first n bytes; a sequence cut by the end of the sample is allowed.
     * Null when the bytes are not valid in cs.
     */
    private static String decodeSample(byte[] data, int n, Charset cs) {
        CharsetDecoder decoder = cs.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        CharBuffer out = CharBuffer.allocate(n + 16);
        ByteBuffer in = ByteBuffer.wrap(data, 0, n);
        boolean endOfInput = (n >= data.length);
        if (decoder.decode(in, out, endOfInput).isError()) {
            return null;
        }
        if (in.remaining() > 4) {
            return null;
        }
        out.flip();
        return out.toString();
    }

    //------------------------------------------------------------------
    // Decoding
    //------------------------------------------------------------------
    private static Charset charsetOf(TextEncoding encoding) {
        if (encoding == TextEncoding.ttKS) return charsetOf(KS_NAMES);
        if (encoding == TextEncoding.ttKSSM) return charsetOf(KSSM_NAMES);
        return charsetOf(new String[]{TextEncoding.toCodePage(encoding)});
    }

    private static Charset charsetOf(String... names) {
        for (String name : names) {
            try {
                if (name != null && !name.isEmpty() && Charset.isSupported(name)) {
                    return Charset.forName(name);
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** The charset for a name, trying the known spellings of the Korean ones too. */
    private static Charset charsetForName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Charset cs = charsetOf(name, name.replace('_', '-'));
        if (cs != null) {
            return cs;
        }
        String lower = name.toLowerCase();
        if (lower.contains("949") || lower.contains("euc-kr") || lower.contains("ksc")) {
            return charsetOf(KS_NAMES);
        }
        if (lower.contains("johab")) {
            return charsetOf(KSSM_NAMES);
        }
        return null;
    }

    private static String decodeString(byte[] data, int offset, int length, Charset cs) {
        if (data == null || cs == null) {
            return null;
        }
        if (length < 0 || offset + length > data.length) {
            length = data.length - offset;
        }
        if (length <= 0) {
            return "";
        }
        CharsetDecoder decoder = cs.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try {
            return decoder.decode(ByteBuffer.wrap(data, offset, length)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static boolean into(TextBuffer buffer, String text) {
        if (buffer == null || text == null) {
            return false;
        }
        buffer.setText(text);
        return true;
    }

    /** Decodes the first length bytes with the encoding detect finds for them. */
    public static boolean decode(Context context, TextBuffer buffer, byte[] data, int length) {
        if (data == null) {
            return false;
        }
        int n = (length < 0) ? data.length : Math.min(length, data.length);
        int savedBom = bomSize;
        TextEncoding encoding = detect(data, n);
        int bom = Math.min(bomSize, n);
        bomSize = savedBom;
        if (encoding == TextEncoding.ttUNICODE || encoding == TextEncoding.ttUNICODE_BE) {
            if (buffer == null) return false;
            if (encoding == TextEncoding.ttUNICODE) buffer.setUtf16Le(data, bom, n - bom);
            else buffer.setUtf16Be(data, bom, n - bom);
            return true;
        }
        return into(buffer, decodeString(data, bom, n - bom, charsetOf(encoding)));
    }

    /** Decodes all of data with the charset named codePage (see TextEncoding.toCodePage). */
    public static boolean decode(Context context, TextBuffer buffer, byte[] data, String codePage) {
        return into(buffer, decodeString(data, 0, -1, charsetForName(codePage)));
    }

    public static boolean decodeKs(Context context, TextBuffer buffer, byte[] data, int length) {
        return into(buffer, decodeString(data, 0, length, charsetOf(KS_NAMES)));
    }

    public static boolean decodeKssm(Context context, TextBuffer buffer, byte[] data, int length) {
        return into(buffer, decodeString(data, 0, length, charsetOf(KSSM_NAMES)));
    }

    /** A UTF-8 BOM is skipped. */
    public static boolean decodeUtf8(Context context, TextBuffer buffer, byte[] data, int length) {
        int n = (data == null) ? 0 : ((length < 0) ? data.length : Math.min(length, data.length));
        int bom = utf8BomLength(data, n);
        return into(buffer, decodeString(data, bom, n - bom, StandardCharsets.UTF_8));
    }

    private static char[] toChars(String text) {
        return (text == null) ? null : text.toCharArray();
    }

    public static char[] decodeKs(Context context, byte[] data, int length) {
        return toChars(decodeString(data, 0, length, charsetOf(KS_NAMES)));
    }

    public static char[] decodeKsSm(Context context, byte[] data, int length) {
        return toChars(decodeString(data, 0, length, charsetOf(KSSM_NAMES)));
    }

    public static char[] decodeUtf8(Context context, byte[] data, int length) {
        int n = (data == null) ? 0 : ((length < 0) ? data.length : Math.min(length, data.length));
        int bom = utf8BomLength(data, n);
        return toChars(decodeString(data, bom, n - bom, StandardCharsets.UTF_8));
    }

    /** Null when the charset is not available. */
    public static char[] decodeCharset(Context context, byte[] data, String charsetName) {
        return toChars(decodeString(data, 0, -1, charsetForName(charsetName)));
    }

    /**
     * Re-encodes KS (EUC-KR/CP949) bytes as UTF-8; all of data when length < 0.
     */
    public static byte[] decodeBytes(Context context, byte[] data, int length) {
        String text = decodeString(data, 0, length, charsetOf(KS_NAMES));
        return (text == null) ? data : text.getBytes(StandardCharsets.UTF_8);
    }

    //------------------------------------------------------------------
    // Character classes
    //------------------------------------------------------------------
    /** The first char of a surrogate pair, which is drawn together with the next one. */
    public static boolean isMultiByte(char c) {
        return Character.isHighSurrogate(c);
    }

    public static boolean isSpaceChar(char c) {
        return c == ' ' || c == '\t' || c == '\u00A0' || c == '\u3000';
    }

    /** Characters drawn at full (double) width: CJK, Hangul, kana and full-width forms. */
    public static boolean isWideChar(char c) {
        return (c >= 0x1100 && c <= 0x115F)
                || (c >= 0x2E80 && c <= 0xA4CF)
                || (c >= 0xAC00 && c <= 0xD7A3)
                || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0xFE30 && c <= 0xFE4F)
                || (c >= 0xFF00 && c <= 0xFF60)
                || (c >= 0xFFE0 && c <= 0xFFE6);
    }

    /** A Hanja (CJK ideograph), which the "change Hanja" option shows by its Hangul reading. */
    public static boolean isInvertible(char c) {
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF);
    }

    /**
     * The Hangul reading of a Hanja, found through the Korean collation, which sorts every Hanja
     * right after the syllable of its reading. c itself when no reading is found.
     */
    public static char invert(Context context, char c) {
        if (!isInvertible(c) || Build.VERSION.SDK_INT < 24) {
            return c;
        }
        synchronized (hanjaCache) {
            Character cached = hanjaCache.get(c);
            if (cached != null) {
                return cached;
            }
            char result = c;
            try {
                if (hanjaCollator == null) {
                    hanjaCollator = android.icu.text.Collator.getInstance(android.icu.util.ULocale.KOREAN);
                }
                android.icu.text.Collator collator = (android.icu.text.Collator) hanjaCollator;
                String target = String.valueOf(c);
                int lo = 0xAC00, hi = 0xD7A3, best = -1;
                while (lo <= hi) {
                    int mid = (lo + hi) >>> 1;
                    if (collator.compare(String.valueOf((char) mid), target) <= 0) {
                        best = mid;
                        lo = mid + 1;
                    } else {
                        hi = mid - 1;
                    }
                }
                // the syllable must differ only below the primary level to be the reading
                if (best >= 0) {
                    collator.setStrength(android.icu.text.Collator.PRIMARY);
                    if (collator.compare(String.valueOf((char) best), target) == 0) {
                        result = (char) best;
                    }
                    collator.setStrength(android.icu.text.Collator.TERTIARY);
                }
            } catch (Throwable ignored) {
            }
            hanjaCache.put(c, result);
            return result;
        }
    }

    private static synchronized Map<Character, Character> kanaTable() {
        if (kanaTable == null) {
            Map<Character, Character> t = new HashMap<>();
            String kana = "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん"
                    + "がぎぐげござじずぜぞだぢづでどばびぶべぼぱぴぷぺぽぁぃぅぇぉっゃゅょゎゔ";
            String hangul = "아이우에오카키쿠케코사시스세소타치츠테토나니누네노하히후헤호마미무메모야유요라리루레로와이에오ㄴ"
                    + "가기구게고자지즈제조다지즈데도바비부베보파피푸페포아이우에오ㅅ야유요와부";
            for (int i = 0; i < kana.length() && i < hangul.length(); i++) {
                char h = kana.charAt(i);
                t.put(h, hangul.charAt(i));
                // the katakana block mirrors the hiragana block 0x60 higher
                t.put((char) (h + 0x60), hangul.charAt(i));
            }
            kanaTable = t;
        }
        return kanaTable;
    }

    /** A kana, which the "change Japanese" option shows in Hangul. */
    public static boolean isVerticalForm(char c) {
        return kanaTable().containsKey(c);
    }

    /** The Hangul for a kana (per character); c itself for anything else. */
    public static char toVerticalForm(Context context, char c) {
        Character h = kanaTable().get(c);
        return (h == null) ? c : h;
    }
}
