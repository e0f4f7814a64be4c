package markup;

import app.util.StringStore;
import app.util.TextBuffer;

import com.alvario.ezlib.text.CharKind;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The in-band markup of the text view and the converters that write it.
 * <p>
 * A tag is TAG_LENGTH (7) chars inside the text: TAG_MARK (a Unicode noncharacter, never found in
 * real text), one kind char, then a 5-char key. The key is looked up in the store of its kind:
 * images (key to image path), rubies (key to ruby text drawn over the next char), links (key to
 * href; CMT_BEG/CMT_END enclose the link text) and anchors (id to the key of an invisible anchor
 * tag). An image tag is always followed by a line break. The stores and the found-flags are static:
 * a conversion fills them for the text it produces, and the view reads them while drawing.
 */
public class CharClass {
    public static final char TAG_MARK = '\uFDD0';
    public static final int TAG_LENGTH = 7;
    public static final int KEY_LENGTH = 5;

    public static final char TAG_IMG = '\u0001';
    public static final char TAG_RUBY = '\u0002';
    public static final char TAG_ANCHOR = '\u0003';
    public static final char TAG_LINK_BEG = '\u0004';
    public static final char TAG_LINK_END = '\u0005';

    /** Looks a tag key up in one of the stores. */
    public interface Resolver {
        String resolve(String key);
    }

    private static final StringStore images = new StringStore();
    private static final StringStore rubies = new StringStore();
    private static final StringStore links = new StringStore();
    private static final StringStore anchors = new StringStore();
    private static boolean rubyFound = false;
    private static boolean imagesFound = false;
    private static boolean templateEnabled = false;
    private static int anchorCount = 0;

    private static final CharClass instance = new CharClass();

    private static final Resolver imageResolver = key -> images.lookup(padKey(key));
    private static final Resolver rubyResolver = key -> rubies.lookup(padKey(key));
    private static final Resolver linkResolver = key -> links.lookup(padKey(key));

    public static CharClass getInstance() {
        return instance;
    }

    /** The image path of a tag key ("" when unknown). */
    public String resolvePath(String key) {
        return imageResolver.resolve(key);
    }

    //------------------------------------------------------------------
    // Tags in text
    //------------------------------------------------------------------
    /** A key cut or padded (with leading zeros) to KEY_LENGTH chars. */
    public static String padKey(String key) {
        String k = (key == null) ? "" : key.trim();
        if (k.length() > KEY_LENGTH) {
            return k.substring(k.length() - KEY_LENGTH);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = k.length(); i < KEY_LENGTH; i++) {
            sb.append('0');
        }
        return sb.append(k).toString();
    }

    /** Whether a whole tag starts at i within the first limit chars. */
    public static boolean isTagAt(char[] chars, int i, int limit) {
        return chars != null && i >= 0 && i + TAG_LENGTH <= Math.min(limit, chars.length)
                && classify(chars, i) != CharKind.NONE;
    }

    /** The kind of the tag starting at i; NONE when there is none. */
    public static CharKind classify(char[] chars, int i) {
        if (chars == null || i < 0 || i + TAG_LENGTH > chars.length || chars[i] != TAG_MARK) {
            return CharKind.NONE;
        }
        switch (chars[i + 1]) {
            case TAG_IMG:
                return CharKind.IMG;
            case TAG_RUBY:
                return CharKind.RUBY;
            case TAG_ANCHOR:
                return CharKind.IMG_BLANK;
            case TAG_LINK_BEG:
                return CharKind.CMT_BEG;
            case TAG_LINK_END:
                return CharKind.CMT_END;
            default:
                return CharKind.NONE;
        }
    }

    public static CharKind nextCharKind(char[] chars, int i) {
        return classify(chars, i);
    }

    public static CharKind getTagKind(char[] chars, int i) {
        return classify(chars, i);
    }

    public static CharKind getTagType(char[] chars, int i) {
        return classify(chars, i);
    }

    public static CharKind tagTypeAt(char[] chars, int i) {
        return classify(chars, i);
    }

    public static CharKind typeAt(char[] chars, int i) {
        return classify(chars, i);
    }

    /**
     * start moved past a tag that it falls inside of, so reading never begins within a tag. At
     * most count chars from start are considered.
     */
    public static int adjustStart(char[] chars, int start, int count) {
        if (chars == null || start <= 0) {
            return start;
        }
        for (int k = 1; k < TAG_LENGTH && start - k >= 0; k++) {
            if (classify(chars, start - k) != CharKind.NONE) {
                int end = start - k + TAG_LENGTH;
                return (end - start <= Math.max(count, 0)) ? end : start;
            }
        }
        return start;
    }

    /** Appends a tag of that kind whose key is the length chars at start of key. */
    public static void writeTag(TextBuffer dst, char kind, char[] key, int start, int length) {
        if (dst == null) {
            return;
        }
        String k = (key == null || length <= 0) ? "" : new String(key, Math.max(0, start),
                Math.min(length, key.length - Math.max(0, start)));
        dst.append(TAG_MARK).append(kind).append(padKey(k));
    }

    private static void writeTag(StringBuilder out, char kind, String key) {
        out.append(TAG_MARK).append(kind).append(padKey(key));
    }

    /** The text without its tags. */
    public static String stripTags(String text) {
        if (text == null || text.indexOf(TAG_MARK) < 0) {
            return (text == null) ? "" : text;
        }
        char[] chars = text.toCharArray();
        StringBuilder sb = new StringBuilder(chars.length);
        for (int i = 0; i < chars.length; i++) {
            if (classify(chars, i) != CharKind.NONE) {
                i += TAG_LENGTH - 1;
                continue;
            }
            sb.append(chars[i]);
        }
        return sb.toString();
    }

    //------------------------------------------------------------------
    // Stores and flags
    //------------------------------------------------------------------
    private static String nextKey(StringStore store) {
        return String.format(Locale.US, "%05X", (store.count() + 1) & 0xFFFFF);
    }

    public static synchronized void addImage(String key, String path) {
        images.put(padKey(key), path);
    }

    public static synchronized void clearImages() {
        images.clear();
    }

    public static StringStore getImages() {
        return images;
    }

    public static StringStore getImageStore() {
        return images;
    }

    /** The image references of the last template (key to path), which callers may rewrite. */
    public static StringStore getStringStore() {
        return images;
    }

    /** Anchor ids (element ids of the converted HTML) to the keys of their anchor tags. */
    public static StringStore getImageTags() {
        return anchors;
    }

    public static boolean hasImages() {
        return imagesFound;
    }

    public static void setImagesFound(boolean found) {
        imagesFound = found;
    }

    public static boolean hasRuby() {
        return rubyFound;
    }

    public static void setRubyFound(boolean found) {
        rubyFound = found;
    }

    /** Whether the last template holds image references. */
    public static boolean isTemplateEnabled() {
        return templateEnabled;
    }

    public static Resolver getImageResolver() {
        return imageResolver;
    }

    public static Resolver getRubyResolver() {
        return rubyResolver;
    }

    public static Resolver getCommentResolver() {
        return linkResolver;
    }

    private static void clearStores() {
        images.clear();
        rubies.clear();
        links.clear();
        anchors.clear();
        rubyFound = false;
        imagesFound = false;
        templateEnabled = false;
        anchorCount = 0;
    }

    //------------------------------------------------------------------
    // Paths
    //------------------------------------------------------------------
    private static boolean isExternal(String path) {
        String p = path.toLowerCase(Locale.US);
        return p.contains("://") || p.startsWith("mailto:") || p.startsWith("data:");
    }

    /** Drops empty and "." segments and resolves ".." where a segment precedes it. */
    private static String normalizePath(String path) {
        String[] parts = path.replace('\\', '/').split("/");
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..") && !out.isEmpty() && !out.get(out.size() - 1).equals("..")) {
                out.remove(out.size() - 1);
            } else {
                out.add(part);
            }
        }
        return String.join("/", out);
    }

    private static String trimSlashes(String dir) {
        String d = (dir == null) ? "" : dir.replace('\\', '/');
        while (d.endsWith("/")) {
            d = d.substring(0, d.length() - 1);
        }
        while (d.startsWith("/")) {
            d = d.substring(1);
        }
        return d;
    }

    /**
     * rel (an href inside an archive) resolved against the folder dir: "OPS" and "../img/a.png"
     * give "img/a.png"; a leading "/" means the archive root. URLs are returned unchanged.
     */
    public static String resolvePath(String dir, String rel) {
        if (rel == null) {
            return "";
        }
        if (isExternal(rel)) {
            return rel;
        }
        String r = rel.replace('\\', '/');
        if (r.startsWith("/")) {
            return normalizePath(r);
        }
        String d = trimSlashes(dir);
        return normalizePath(d.isEmpty() ? r : d + "/" + r);
    }

    /**
     * Like resolvePath, except that a path already under dir is not prefixed again:
     * "OPS" and "OPS/a.html" give "OPS/a.html".
     */
    public static String joinPath(String dir, String rel) {
        if (rel == null) {
            return "";
        }
        if (isExternal(rel)) {
            return rel;
        }
        String d = trimSlashes(dir);
        String r = normalizePath(rel);
        if (!d.isEmpty() && !rel.startsWith("/") && !r.equals(d) && !r.startsWith(d + "/")) {
            return resolvePath(d, rel);
        }
        return r;
    }

    //------------------------------------------------------------------
    // Attributes
    //------------------------------------------------------------------
    /**
     * Reads the attributes of one element tag ("<item id='x' href=\"a.html\"/>"; the element name
     * may be missing) into store, with lower-case names and decoded values. Without keep the
     * store is cleared first. False when no attribute was found.
     */
    public static boolean parseAttributes(TextBuffer tag, StringStore store, boolean keep) {
        if (store == null) {
            return false;
        }
        if (!keep) {
            store.clear();
        }
        if (tag == null) {
            return false;
        }
        String s = tag.toString();
        int n = s.length();
        int i = 0;
        while (i < n && Character.isWhitespace(s.charAt(i))) i++;
        if (i < n && s.charAt(i) == '<') {
            i++;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>' && s.charAt(i) != '/') i++;
        }
        int found = 0;
        while (i < n) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '/') {
                i++;
                continue;
            }
            if (c == '>') {
                break;
            }
            int nameStart = i;
            while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '='
                    && s.charAt(i) != '>' && !(s.charAt(i) == '/' && i + 1 < n && s.charAt(i + 1) == '>')) {
                i++;
            }
            String name = s.substring(nameStart, i).toLowerCase(Locale.US);
            while (i < n && Character.isWhitespace(s.charAt(i))) i++;
            String value = name;
            if (i < n && s.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(s.charAt(i))) i++;
                if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
                    char quote = s.charAt(i++);
                    int end = s.indexOf(quote, i);
                    if (end < 0) end = n;
                    value = s.substring(i, end);
                    i = Math.min(n, end + 1);
                } else {
                    int valueStart = i;
                    while (i < n && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '>') i++;
                    value = s.substring(valueStart, i);
                }
            }
            if (!name.isEmpty()) {
                store.put(name, decodeEntities(value));
                found++;
            }
        }
        return found > 0;
    }

    private static final Map<String, Character> ENTITIES = new HashMap<>();

    static {
        String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp", "hellip", "mdash", "ndash", "lsquo",
                "rsquo", "ldquo", "rdquo", "middot", "laquo", "raquo", "bull", "copy", "reg", "trade",
                "times", "deg", "shy", "thinsp", "ensp", "emsp"};
        String chars = "&<>\"'\u00a0\u2026\u2014\u2013\u2018\u2019\u201c\u201d\u00b7\u00ab\u00bb\u2022\u00a9\u00ae\u2122"
                + "\u00d7\u00b0\u00ad\u2009\u2002\u2003";
        for (int i = 0; i < names.length; i++) {
            ENTITIES.put(names[i], chars.charAt(i));
        }
    }

    /**
     * The entity at i ("&amp;", "&#44;", "&#x2C;") as text, with the index after it in end[0];
     * null when there is no known entity at i.
     */
    private static String entityAt(String s, int i, int[] end) {
        int semi = s.indexOf(';', i);
        if (semi < 0 || semi - i > 12) {
            return null;
        }
        String body = s.substring(i + 1, semi);
        String text = null;
        try {
            if (body.startsWith("#x") || body.startsWith("#X")) {
                text = new String(Character.toChars(Integer.parseInt(body.substring(2), 16)));
            } else if (body.startsWith("#")) {
                text = new String(Character.toChars(Integer.parseInt(body.substring(1))));
            } else {
                Character c = ENTITIES.get(body.toLowerCase(Locale.US));
                text = (c == null) ? null : String.valueOf(c);
            }
        } catch (Exception ignored) {
        }
        if (text != null) {
            end[0] = semi + 1;
        }
        return text;
    }

    private static String decodeEntities(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int[] end = new int[1];
        for (int i = 0; i < s.length(); ) {
            String e = (s.charAt(i) == '&') ? entityAt(s, i, end) : null;
            if (e != null) {
                sb.append(e);
                i = end[0];
            } else {
                sb.append(s.charAt(i++));
            }
        }
        return sb.toString();
    }

    //------------------------------------------------------------------
    // HTML conversion
    //------------------------------------------------------------------
    private static final String SKIPPED = ",head,script,style,title,rp,";
    private static final String BLOCKS = ",p,div,h1,h2,h3,h4,h5,h6,li,dt,dd,blockquote,section,article,header,"
            + "footer,tr,table,ul,ol,dl,pre,hr,body,figure,figcaption,aside,nav,center,";
    private static final String PARAGRAPHS = ",p,h1,h2,h3,h4,h5,h6,blockquote,";

    /** One HTML to tagged-text conversion; the stores are filled as tags are written. */
    private static class HtmlConverter {
        final StringBuilder out = new StringBuilder();
        final String baseDir;
        final String hideText;
        final boolean rubyEnabled;
        final boolean imagesHidden;
        final boolean keepBreaks;
        final int layoutMode;
        final int margin;
        int skipDepth = 0;
        int preDepth = 0;
        int openLinks = 0;
        boolean pendingSpace = false;
        int rubyStart = -1;
        StringBuilder rubyText = null;
        boolean inRt = false;

        HtmlConverter(String baseDir, String hideText, boolean rubyEnabled, boolean imagesHidden,
                      boolean keepBreaks, int layoutMode, int margin) {
            this.baseDir = (baseDir == null) ? "" : baseDir;
            this.hideText = (hideText == null) ? "" : hideText;
            this.rubyEnabled = rubyEnabled;
            this.imagesHidden = imagesHidden;
            this.keepBreaks = keepBreaks;
            this.layoutMode = layoutMode;
            this.margin = Math.max(0, margin);
        }

        void lineBreak() {
            pendingSpace = false;
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                out.append('\n');
            }
        }

        void blankLine() {
            lineBreak();
            int n = out.length();
            if (n > 1 && out.charAt(n - 2) != '\n') {
                out.append('\n');
            }
        }

        void text(char c) {
            if (skipDepth > 0 || c == '\r') {
                return;
            }
            boolean white = c == ' ' || c == '\t' || c == '\n';
            if (inRt) {
                if (!white) rubyText.append(c);
                return;
            }
            if (preDepth > 0 || keepBreaks) {
                out.append(c);
                return;
            }
            if (white) {
                pendingSpace = true;
                return;
            }
            if (pendingSpace && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                out.append(' ');
            }
            pendingSpace = false;
            out.append(c);
        }

        void text(String s) {
            for (int i = 0; i < s.length(); i++) {
                text(s.charAt(i));
            }
        }

        void image(String src) {
            if (src == null || src.isEmpty()) {
                return;
            }
            if (imagesHidden) {
                if (!hideText.isEmpty()) {
                    lineBreak();
                    out.append(hideText);
                    lineBreak();
                }
                return;
            }
            lineBreak();
            for (int i = 0; i < margin; i++) out.append('\n');
            String key = nextKey(images);
            images.put(key, joinPath(baseDir, src));
            writeTag(out, TAG_IMG, key);
            out.append('\n');
            for (int i = 0; i < margin; i++) out.append('\n');
        }

        void tag(String tag) {
            if (tag.startsWith("<!") || tag.startsWith("<?")) {
                return;
            }
            boolean closing = tag.startsWith("</");
            int i = closing ? 2 : 1;
            int nameEnd = i;
            while (nameEnd < tag.length() && !Character.isWhitespace(tag.charAt(nameEnd))
                    && tag.charAt(nameEnd) != '>' && tag.charAt(nameEnd) != '/') {
                nameEnd++;
            }
            String name = tag.substring(i, nameEnd).toLowerCase(Locale.US);
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
            boolean selfClosing = tag.endsWith("/>");
            String key = "," + name + ",";

            if (SKIPPED.contains(key)) {
                if (closing) {
                    skipDepth = Math.max(0, skipDepth - 1);
                } else if (!selfClosing) {
                    skipDepth++;
                }
                return;
            }
            if (skipDepth > 0) {
                return;
            }

            StringStore attrs = new StringStore();
            if (!closing) {
                parseAttributes(new TextBuffer(tag), attrs, false);
                String id = attrs.lookup("id");
                if (id.isEmpty() && name.equals("a")) {
                    id = attrs.lookup("name");
                }
                if (!id.isEmpty() && !inRt) {
                    String anchorKey = String.format(Locale.US, "%05X", (++anchorCount) & 0xFFFFF);
                    anchors.put(id, anchorKey);
                    writeTag(out, TAG_ANCHOR, anchorKey);
                }
            }

            if (name.equals("br")) {
                out.append('\n');
                pendingSpace = false;
            } else if (BLOCKS.contains(key)) {
                if (name.equals("pre")) {
                    preDepth = closing ? Math.max(0, preDepth - 1) : preDepth + 1;
                }
                if (closing && layoutMode == 1 && PARAGRAPHS.contains(key)) {
                    blankLine();
                } else {
                    lineBreak();
                }
            } else if (name.equals("img") || name.equals("image")) {
                if (!closing) {
                    String src = attrs.lookup("src");
                    if (src.isEmpty()) src = attrs.lookup("xlink:href");
                    if (src.isEmpty()) src = attrs.lookup("href");
                    image(src);
                }
            } else if (name.equals("a")) {
                if (!closing && !attrs.lookup("href").isEmpty() && !selfClosing) {
                    String linkKey = nextKey(links);
                    links.put(linkKey, attrs.lookup("href"));
                    writeTag(out, TAG_LINK_BEG, linkKey);
                    openLinks++;
                } else if (closing && openLinks > 0) {
                    writeTag(out, TAG_LINK_END, "");
                    openLinks--;
                }
            } else if (name.equals("ruby")) {
                if (!closing) {
                    if (pendingSpace && out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                        out.append(' ');
                    }
                    pendingSpace = false;
                    rubyStart = out.length();
                    rubyText = new StringBuilder();
                } else if (rubyStart >= 0) {
                    endRuby();
                }
            } else if (name.equals("rt")) {
                inRt = !closing && rubyText != null;
            }
        }

        void endRuby() {
            String base = out.substring(Math.min(rubyStart, out.length()));
            String reading = rubyText.toString();
            out.setLength(Math.min(rubyStart, out.length()));
            if (rubyEnabled && !reading.isEmpty() && !base.isEmpty()) {
                String key = nextKey(rubies);
                rubies.put(key, reading);
                writeTag(out, TAG_RUBY, key);
                rubyFound = true;
            }
            out.append(base);
            rubyStart = -1;
            rubyText = null;
            inRt = false;
        }

        void convert(String html, int start) {
            int n = html.length();
            int i = Math.max(0, start);
            int[] end = new int[1];
            while (i < n) {
                char c = html.charAt(i);
                if (c == '<') {
                    if (html.startsWith("<!--", i)) {
                        int e = html.indexOf("-->", i + 4);
                        i = (e < 0) ? n : e + 3;
                        continue;
                    }
                    if (html.startsWith("<![CDATA[", i)) {
                        int e = html.indexOf("]]>", i + 9);
                        text(html.substring(i + 9, (e < 0) ? n : e));
                        i = (e < 0) ? n : e + 3;
                        continue;
                    }
                    int e = tagEnd(html, i);
                    if (e < 0 || (i + 1 < n && !Character.isLetter(html.charAt(i + 1))
                            && html.charAt(i + 1) != '/' && html.charAt(i + 1) != '!' && html.charAt(i + 1) != '?')) {
                        text(c);
                        i++;
                        continue;
                    }
                    tag(html.substring(i, e + 1));
                    i = e + 1;
                    continue;
                }
                if (c == '&') {
                    String entity = entityAt(html, i, end);
                    if (entity != null) {
                        text(entity.equals("\u00a0") ? " " : entity);
                        i = end[0];
                        continue;
                    }
                }
                text(c);
                i++;
            }
            if (rubyStart >= 0) {
                endRuby();
            }
            while (openLinks > 0) {
                writeTag(out, TAG_LINK_END, "");
                openLinks--;
            }
        }

        /** The index of the '>' closing the tag at start, skipping quoted values. */
        static int tagEnd(String html, int start) {
            char quote = 0;
            for (int i = start + 1; i < html.length(); i++) {
                char c = html.charAt(i);
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == '>') {
                    return i;
                } else if (c == '<') {
                    return -1;
                }
            }
            return -1;
        }

        String result() {
            int s = 0;
            while (s < out.length() && out.charAt(s) == '\n') s++;
            int e = out.length();
            while (e > s && (out.charAt(e - 1) == '\n' || out.charAt(e - 1) == ' ')) e--;
            return out.substring(s, e);
        }
    }

    /** Whether the text is an HTML document rather than plain text with a few tags in it. */
    private static boolean looksLikeHtml(String text) {
        String head = text.substring(0, Math.min(text.length(), 4096)).toLowerCase(Locale.US);
        return head.contains("<html") || head.contains("<body") || head.contains("<p>") || head.contains("<p ")
                || head.contains("<br") || head.contains("<div");
    }

    /**
     * Converts the HTML in src (from start) into tagged text in dst: elements become line
     * breaks, ruby, images (joined to baseDir; hideText replaces them when imagesHidden), links and
     * anchors become tags, entities are decoded and white space is collapsed unless keepBreaks is
     * set or src is plain text with only a few tags (such as ruby) in it. With rubyEnabled off, the
     * ruby text is dropped. The stores are cleared first. False only for missing buffers.
     */
    public static synchronized boolean parseHtmlRuby(TextBuffer dst, int start, TextBuffer src, String baseDir,
                                                     String hideText, boolean rubyEnabled, boolean imagesHidden,
                                                     boolean keepBreaks) {
        if (dst == null || src == null) {
            return false;
        }
        clearStores();
        String html = src.toString();
        HtmlConverter converter = new HtmlConverter(baseDir, hideText, rubyEnabled, imagesHidden,
                keepBreaks || !looksLikeHtml(html), 0, 0);
        converter.convert(html, start);
        imagesFound = images.count() > 0;
        dst.setText(converter.result());
        return true;
    }

    /** The same conversion as parseHtmlRuby. */
    public static boolean convertHtml(TextBuffer dst, int start, TextBuffer src, String baseDir, String hideText,
                                      boolean rubyEnabled, boolean imagesHidden, boolean keepBreaks) {
        return parseHtmlRuby(dst, start, src, baseDir, hideText, rubyEnabled, imagesHidden, keepBreaks);
    }

    /**
     * Converts one HTML page of a book into tagged text (see parseHtmlRuby). Image references
     * go to getStringStore() (joined to baseDir), where the caller may replace them by local
     * paths; with imagesHidden each image becomes hideText. layoutMode 1 puts a blank line after
     * each paragraph; margin is the number of empty lines around each image.
     */
    public static synchronized String buildTemplate(int start, String html, String baseDir, String hideText,
                                                    int layoutMode, boolean imagesHidden, int margin) {
        clearStores();
        if (html == null) {
            return "";
        }
        HtmlConverter converter = new HtmlConverter(baseDir, hideText, true, imagesHidden, false, layoutMode, margin);
        converter.convert(html, start);
        templateEnabled = !imagesHidden && images.count() > 0;
        imagesFound = templateEnabled;
        return converter.result();
    }

    //------------------------------------------------------------------
    // Ruby in plain text
    //------------------------------------------------------------------
    private static boolean isIdeograph(char c) {
        return (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0x3400 && c <= 0x4DBF) || (c >= 0xF900 && c <= 0xFAFF)
                || c == '\u3005' || c == '\u3006';
    }

    /**
     * Converts ruby written in plain text ("漢字《かんじ》", "本文(덧말:reading)") into ruby tags: for
     * each open mark of opens with its close mark (same index in closes) on the same line, the
     * reading goes to the ruby store and a tag is put before its base. The base is the text after
     * a '|' or '｜' mark in front of it, or else the run of ideographs (or of letters) just before
     * the open mark. The text before start is copied unchanged. False only for missing buffers.
     */
    public static synchronized boolean parseRuby(TextBuffer dst, int start, TextBuffer src, List<String> opens,
                                                 List<String> closes) {
        if (dst == null || src == null || opens == null || closes == null) {
            return false;
        }
        if (src.toString().indexOf(TAG_MARK) < 0) {
            rubies.clear();
        }
        char[] s = src.toCharArray();
        int n = s.length;
        StringBuilder out = new StringBuilder(n + 64);
        int i = Math.max(0, Math.min(start, n));
        out.append(s, 0, i);
        int floor = out.length();
        String text = new String(s);
        while (i < n) {
            if (classify(s, i) != CharKind.NONE) {
                out.append(s, i, TAG_LENGTH);
                i += TAG_LENGTH;
                floor = out.length();
                continue;
            }
            if (s[i] == '\n') {
                out.append('\n');
                i++;
                floor = out.length();
                continue;
            }
            boolean done = false;
            for (int k = 0; k < opens.size() && k < closes.size() && !done; k++) {
                String open = opens.get(k);
                String close = closes.get(k);
                if (open == null || open.isEmpty() || close == null || close.isEmpty() || !text.startsWith(open, i)) {
                    continue;
                }
                int closeAt = text.indexOf(close, i + open.length());
                int lineEnd = text.indexOf('\n', i);
                if (closeAt < 0 || (lineEnd >= 0 && closeAt > lineEnd) || closeAt - i - open.length() > 64) {
                    continue;
                }
                String reading = text.substring(i + open.length(), closeAt).trim();
                int baseStart = out.length();
                int bar = -1;
                for (int j = out.length() - 1; j >= floor && j >= out.length() - 32; j--) {
                    if (out.charAt(j) == '|' || out.charAt(j) == '\uFF5C') {
                        bar = j;
                        break;
                    }
                }
                if (bar >= 0) {
                    baseStart = bar + 1;
                } else if (baseStart > floor) {
                    boolean ideo = isIdeograph(out.charAt(baseStart - 1));
                    while (baseStart > floor && out.length() - baseStart < 20) {
                        char c = out.charAt(baseStart - 1);
                        if (ideo ? !isIdeograph(c) : !Character.isLetterOrDigit(c)) break;
                        baseStart--;
                    }
                }
                String base = out.substring(baseStart);
                if (reading.isEmpty() || base.isEmpty()) {
                    continue;
                }
                out.setLength(bar >= 0 ? bar : baseStart);
                String key = nextKey(rubies);
                rubies.put(key, reading);
                writeTag(out, TAG_RUBY, key);
                out.append(base);
                floor = out.length();
                rubyFound = true;
                i = closeAt + close.length();
                done = true;
            }
            if (!done) {
                out.append(s[i]);
                i++;
            }
        }
        dst.setText(out.toString());
        return true;
    }
}
