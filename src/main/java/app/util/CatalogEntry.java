package app.util;

import android.content.Context;

import encoding.TextEncoding;
import app.settings.StoragePaths;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CatalogEntry {
    private static final String recordSeparator = String.format("%c", (int) 1);
    private static final String fieldSeparator = String.format("%c", (int) 9);
    private final List<String> values = new ArrayList<>();
    public int pageCount = 0;
    private int page = -1;
    private long startOffset = 0;
    private long length = 0;
    private String path = "";
    private int rank = 0;
    private long createdTime = System.currentTimeMillis();
    private long modifiedTime = System.currentTimeMillis();
    private String title = "";
    private String author = "";
    private boolean deleted = false;
    private boolean visible = true;
    private String cacheKey = "";
    private String category = "";
    private String summary = "";
    private String comment = "";
    private TextEncoding kind = TextEncoding.ttAuto;
    private boolean blank = true;

    public CatalogEntry() {
        blank = true;
    }

    public CatalogEntry(CatalogEntry other) {
        copyFrom(other);
    }

    // Record layout: tab-terminated values, a \u0001 separator, then the tab-terminated attribute fields.
    public static String serialize(List<String> values, long page, long startOffset, long length, long pages, long rank, long modTime, long crtTime, boolean deleted, String title, String author, String category, String summary, String comment, String path, boolean visible, TextEncoding kind) {
        StringBuilder out = new StringBuilder();
        try {
            Locale l = Locale.getDefault();
            int count = values.size();
            for (int i = 0; i < count; i++) {
                String val = values.get(i);
                if (val.trim().isEmpty())
                    break;
                out.append(String.format(l, "%s%c", val, (int) 9));
            }
            out.append(String.format(l, "%c", (int) 1));
            out.append(String.format(l, "%d", page));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", startOffset));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", modTime));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%s", String.valueOf(title).replace('\t', ' ')));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", pages));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", rank));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", deleted ? 1 : 0));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", length));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%s", String.valueOf(summary).replace('\t', ' ')));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", visible ? 1 : 0));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%s", String.valueOf(comment).replace('\t', ' ')));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", crtTime));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%s", category));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%s", String.valueOf(author).replace('\t', ' ')));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%d", kind.getValue()));
            out.append(String.format(l, "%c", (int) 9));
            out.append(String.format(l, "%s", path));
            out.append(String.format(l, "%c", (int) 9));
        } catch (Exception ex) {
        }
        return out.toString();
    }

    public static CatalogEntry cleanValues(CatalogEntry e) {
        try {
            List<String> vals = e.getValues();
            for (int i = vals.size() - 1; i >= 0; i--) {
                String v = vals.get(i);
                if (v.isEmpty()) {
                    vals.remove(i);
                } else if (i > 0) {
                    FileType it = FileType.fromFileName(vals.get(i - 1));
                    if ((it == FileType.TIFF) || (it == FileType.PDF)) {
                        vals.remove(i);
                    }
                }
            }
        } catch (Exception exp) {
        }
        return e;
    }

    public static String joinPath(String str, boolean onlyLast, boolean cleanupMultiImage, String sep) {
        try {
            CatalogEntry entry = parse(str);
            if (entry == null)
                return "";
            List<String> vals = new ArrayList<>(entry.getValues());
            try {
                for (int i = vals.size() - 1; i >= 0; i--) {
                    String v = vals.get(i);
                    if (v.isEmpty())
                        vals.remove(i);
                }
            } catch (Exception e) {
            }
            if (vals.size() >= 2) {
                try {
                    if (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.EPUB)
                        vals.remove(vals.size() - 1);
                } catch (Exception e) {
                }
            }
            if (cleanupMultiImage) {
                if (vals.size() >= 2) {
                    try {
                        if (FileType.fromFileName(vals.get(vals.size() - 1)) == FileType.IMAGE)
                            vals.remove(vals.size() - 1);
                    } catch (Exception e) {
                    }
                }
                if (vals.size() >= 2) {
                    try {
                        if ((FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.ZIP)
                                && (FileType.fromFileName(vals.get(vals.size() - 1)) == FileType.IMAGE))
                            vals.remove(vals.size() - 1);
                    } catch (Exception e) {
                    }
                }
                if (vals.size() >= 2) {
                    try {
                        if (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.PDF)
                            vals.remove(vals.size() - 1);
                        else if (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.TIFF)
                            vals.remove(vals.size() - 1);
                    } catch (Exception e) {
                    }
                }
            }
            if (vals.size() <= 0)
                return "";
            StringBuilder res = new StringBuilder(vals.get(0));
            if (res.length() == 0)
                return res.toString();
            res = onlyLast ? new StringBuilder() : new StringBuilder(FileUtils.getFileName(res.toString()));
            for (int i = 1; i < vals.size(); i++) {
                String s = vals.get(i);
                if (s.isEmpty())
                    break;
                res.append(sep).append(s);
            }
            return (onlyLast ? (res.length() > 0 ? new StringBuilder(res.substring(1)) : res) : res).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static CatalogEntry parse(String str) {
        CatalogEntry ce = null;
        try {
            if ((str != null) && !str.isEmpty()) {
                ce = new CatalogEntry();
                if (!parseInto(ce, str))
                    ce = null;
            }
        } catch (Exception e) {
            ce = null;
        }
        return ce;
    }

    public static boolean parseInto(CatalogEntry entry, String str) {
        if (entry == null)
            return false;
        boolean res = false;
        try {
            entry.blank = true;
            entry.copyFrom(new CatalogEntry());
            entry.clear();
            String[] arr = str.split(recordSeparator, 25);
            if (arr.length <= 0)
                return false;
            arr = arr[0].split(fieldSeparator, 25);
            if (arr.length <= 0)
                return false;
            for (int i = 0; (i < arr.length) && (i < 25); i++) {
                if ((arr[i] != null) && !arr[i].isEmpty())
                    entry.setValue(i, arr[i]);
            }
            if (entry.getValues().size() <= 0)
                return false;
            if (entry.getValues().get(0).startsWith("_$") && (entry.getValues().get(0).length() < 10))
                return false;
            res = true;
            entry.blank = false;
            arr = str.split(recordSeparator, 25);
            if (arr.length <= 1)
                return true;
            arr = arr[1].split(fieldSeparator, 25);
            if (arr.length <= 0)
                return true;
            if (arr.length > 0)
                entry.setPageString(arr[0]);
            if (arr.length > 1)
                entry.setStartOffsetString(arr[1]);
            if (arr.length > 2)
                entry.setModifiedTimeString(arr[2]);
            if (arr.length > 3)
                entry.setTitle(arr[3]);
            if (arr.length > 4)
                entry.ensurePageCountString(arr[4]);
            if (arr.length > 5)
                entry.setRankString(arr[5]);
            if (arr.length > 6)
                entry.setDeletedText(arr[6]);
            if (arr.length > 7)
                entry.setLengthString(arr[7]);
            if (arr.length > 8)
                entry.setSummary(arr[8]);
            if (arr.length > 9)
                entry.setVisibleText(arr[9]);
            if (arr.length > 10)
                entry.setComment(arr[10]);
            if (arr.length > 11)
                entry.setCreatedTimeString(arr[11]);
            if (arr.length > 12)
                entry.setCategory(arr[12]);
            if (arr.length > 13)
                entry.setAuthor(arr[13]);
            if (arr.length > 14)
                entry.setKindString(arr[14]);
            if (arr.length > 15)
                entry.setPath(arr[15]);
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    public static boolean isSameRecord(CatalogEntry e1, CatalogEntry e2) {
        try {
            if ((e1 == null) || (e2 == null) || e1.getValue(0).isEmpty() || e2.getValue(0).isEmpty())
                return false;
            if (!e1.getValue(0).equalsIgnoreCase(e2.getValue(0)))
                return false;
            for (int i = 1; i < 25; i++) {
                if (e1.getValue(i).isEmpty() && e2.getValue(i).isEmpty())
                    return true;
                if (e2.getValue(i).isEmpty())
                    return false;
                if (e1.getValue(i).isEmpty())
                    return false;
                if (!e1.getValue(i).equalsIgnoreCase(e2.getValue(i)))
                    return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String buildKey(String path) {
        try {
            CatalogEntry entry = parse(path);
            if (entry == null)
                return "";
            List<String> vals = new ArrayList<>(entry.getValues());
            try {
                for (int i = vals.size() - 1; i >= 0; i--) {
                    String v = vals.get(i);
                    if (v.isEmpty())
                        vals.remove(i);
                }
            } catch (Exception ee) {
            }
            if (vals.size() >= 2) {
                try {
                    if (FileType.fromFileName(vals.get(vals.size() - 1)) == FileType.IMAGE)
                        vals.remove(vals.size() - 1);
                } catch (Exception exp) {
                }
            }
            if (vals.size() >= 2) {
                try {
                    if ((FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.PDF) || (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.TIFF) || (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.EPUB))
                        vals.remove(vals.size() - 1);
                } catch (Exception exp) {
                }
            }
            if (vals.size() >= 2) {
                try {
                    if ((FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.ZIP)
                            && (FileType.fromFileName(vals.get(vals.size() - 1)) == FileType.IMAGE))
                        vals.remove(vals.size() - 1);
                } catch (Exception exp) {
                }
            }
            if (vals.size() <= 0)
                return "";
            StringBuilder res = new StringBuilder(vals.get(0));
            if (res.length() == 0)
                return res.toString();
            res = new StringBuilder(FileUtils.getFileName(res.toString()));
            for (int i = 1; i < vals.size(); i++)
                res.append("#").append(FileUtils.getFileName(vals.get(i)));
            return res.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static String serializeRecord(CatalogEntry entry) {
        return (entry == null) ? "" : serialize(entry.getValues(), entry.getPage(), entry.getStartOffset(), entry.getLength(), entry.getPageCount(), entry.getRank(), entry.getModifiedTime(), entry.getCreatedTime(), entry.isDeleted(), entry.getTitle(), entry.getAuthor(), entry.getCategory(), entry.getSummary(), entry.getComment(), entry.getPath(), entry.isVisible(), entry.getKind());
    }

    public String getFirstValue() {
        return getFirstValueText(false);
    }

    public String getFirstValueText(boolean autoSlash) {
        try {
            String v = getValue(0);
            if (v == null)
                v = "";
            return FileUtils.getFileName(autoSlash ? FileUtils.stripTrailingSlash(v) : v);
        } catch (Exception e) {
            return "";
        }
    }

    public String joinWithHash() {
        return joinWith("#");
    }

    public String joinWith(String sepStr) {
        return joinPath(toString(), false, true, sepStr);
    }

    public String join(boolean fullPath, boolean autoCompress, String sep) {
        return joinPath(toString(), fullPath, autoCompress, sep);
    }

    public int getPage() {
        return page;
    }

    public String getPath() {
        return resolvePath(null);
    }

    public String resolvePath(Context ctx) {
        try {
            String s = path;
            if (!isDeleted()) {
                String thisPath = StoragePaths.resolvePath(ctx, getName());
                if (!s.isEmpty()) {
                    if (FileUtils.isEncodedForPath(thisPath, s))
                        return s;
                    s = "";
                }
                if (s.isEmpty() || !s.startsWith("ezfs_")) {
                    s = FileUtils.emptyPlaceholder(thisPath);
                    setPath(s != null ? s : "");
                }
            }
        } catch (Exception exp) {
        }
        return path;
    }

    public long getLength() {
        return length;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public int getRank() {
        return rank;
    }

    public String getAuthor() {
        try {
            return author.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isBlank() {
        return blank;
    }

    public boolean isActive() {
        return !deleted;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isVisible() {
        return visible;
    }

    public CatalogEntry setValue(int index, String value) {
        if ((index < 0) || (index >= 25))
            return this;
        try {
            for (int i = values.size(); i <= index + 1; i++)
                values.add("");
            values.set(index, value);
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
        blank = false;
        return this;
    }

    public CatalogEntry setCreatedTimeString(String createdTime) {
        try {
            createdTime = ((createdTime == null) || createdTime.isEmpty()) ? "0" : createdTime;
            setCreatedTime(Long.parseLong(createdTime));
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setKind(int kind) {
        try {
            this.kind = TextEncoding.fromValue(kind);
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setKindValue(TextEncoding newKind) {
        try {
            kind = newKind;
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setKindString(String kind) {
        try {
            kind = ((kind == null) || kind.isEmpty()) ? "0" : kind;
            int k = 0;
            try {
                k = Integer.parseInt(kind);
            } catch (Exception exp) {
            }
            setKind(k);
        } catch (Exception e) {
        }
        return this;
    }

    public void clear() {
        values.clear();
    }

    public CatalogEntry setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
        blank = false;
        return this;
    }

    public CatalogEntry copyFrom(CatalogEntry other) {
        try {
            values.clear();
            values.addAll(other.values);
            blank = other.blank;
            page = other.page;
            pageCount = other.pageCount;
            startOffset = other.startOffset;
            length = other.length;
            path = other.path;
            rank = other.rank;
            createdTime = other.createdTime;
            modifiedTime = other.modifiedTime;
            title = other.title;
            author = other.author;
            deleted = other.deleted;
            visible = other.visible;
            category = other.category;
            summary = other.summary;
            comment = other.comment;
            cacheKey = other.cacheKey;
            kind = other.kind;
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setModifiedTimeString(String modifiedTime) {
        try {
            modifiedTime = ((modifiedTime == null) || modifiedTime.isEmpty()) ? "0" : modifiedTime;
            setModifiedTime(Long.parseLong(modifiedTime));
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setValues(List<String> values) {
        try {
            this.values.clear();
            for (int i = 0; i < values.size(); i++) {
                String s = values.get(i);
                if (!s.isEmpty())
                    this.values.add(values.get(i));
            }
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setSummary(String summary) {
        try {
            summary = (summary == null) ? "" : summary;
            this.summary = summary.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public int getValueCount() {
        return values.size();
    }

    public boolean replaceLastValue(String newValue) {
        boolean res = false;
        try {
            List<String> vals = new ArrayList<>(getValues());
            try {
                for (int i = vals.size() - 1; i >= 0; i--) {
                    String v = vals.get(i);
                    if (v.isEmpty())
                        vals.remove(i);
                }
            } catch (Exception exp) {
            }
            values.clear();
            if (vals.size() > 0)
                vals.remove(vals.size() - 1);
            vals.add(newValue);
            values.addAll(vals);
            res = true;
        } catch (Exception e) {
        }
        return res;
    }

    public String getValue(int index) {
        if ((index < 0) || (index >= 25))
            return "";
        try {
            for (int i = values.size(); i <= index + 1; i++)
                values.add("");
            return values.get(index);
        } catch (Exception e) {
            return "";
        }
    }

    public CatalogEntry setComment(String comment) {
        try {
            comment = (comment == null) ? "" : comment;
            this.comment = comment.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public CatalogEntry setDeletedText(String deleted) {
        try {
            this.deleted = (deleted != null) && !deleted.isEmpty() && deleted.equals("1");
        } catch (Exception e) {
        }
        return this;
    }

    public String toKey() {
        return buildKey(toString());
    }

    public CatalogEntry setDeleted(boolean deleted) {
        try {
            this.deleted = deleted;
        } catch (Exception e) {
        }
        return this;
    }

    public CatalogEntry setCategory(String category) {
        try {
            category = (category == null) ? "" : category;
            this.category = category.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public TextEncoding getKind() {
        return kind;
    }

    public CatalogEntry ensurePageCount(int pages) {
        if (pageCount < pages)
            pageCount = pages;
        if (pageCount < page)
            pageCount = page;
        blank = false;
        return this;
    }

    public CatalogEntry ensurePageCountString(String pages) {
        try {
            pages = ((pages == null) || pages.isEmpty()) ? "-1" : pages;
            ensurePageCount(Integer.parseInt(pages));
        } catch (Exception e) {
        }
        return this;
    }

    public String getName() {
        return getValue(0);
    }

    public CatalogEntry setTitle(String title) {
        try {
            title = (title == null) ? "" : title;
            this.title = title.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public String getFormattedValues() {
        return formatValues(true);
    }

    public String joinValues(String sep, boolean skipFirst, boolean shorten) {
        try {
            List<String> vals = new ArrayList<>(getValues());
            try {
                for (int i = vals.size() - 1; i >= 0; i--) {
                    String v = vals.get(i);
                    if (v.isEmpty())
                        vals.remove(i);
                }
            } catch (Exception exp) {
            }
            if (vals.size() >= 2) {
                try {
                    if ((FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.PDF)
                            || (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.TIFF)
                            || (FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.EPUB))
                        vals.remove(vals.size() - 1);
                } catch (Exception exp) {
                }
            }
            if (shorten) {
                if (vals.size() >= 2) {
                    try {
                        if (FileType.fromFileName(vals.get(vals.size() - 1)) == FileType.IMAGE)
                            vals.remove(vals.size() - 1);
                    } catch (Exception exp) {
                    }
                }
                if (vals.size() >= 2) {
                    try {
                        if ((FileType.fromFileName(vals.get(vals.size() - 2)) == FileType.ZIP) && (FileType.fromFileName(vals.get(vals.size() - 1)) == FileType.IMAGE))
                            vals.remove(vals.size() - 1);
                    } catch (Exception exp) {
                    }
                }
            }
            if (vals.size() <= 0)
                return "";
            StringBuilder res = new StringBuilder(vals.get(0));
            if (res.length() == 0)
                return res.toString();
            res = skipFirst ? new StringBuilder(FileUtils.getFileName(res.toString())) : res;
            for (int i = 1; i < vals.size(); i++) {
                String s = vals.get(i);
                if (s.isEmpty())
                    break;
                res.append(sep).append(s);
            }
            return res.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public CatalogEntry setVisibleText(String visible) {
        try {
            this.visible = (visible != null) && !visible.isEmpty() && visible.equals("1");
        } catch (Exception exp) {
        }
        return this;
    }

    public String formatValues(boolean shorten) {
        return formatTabSeparated(false, shorten);
    }

    public CatalogEntry setVisible(boolean visible) {
        try {
            this.visible = visible;
        } catch (Exception e) {
        }
        return this;
    }

    public String formatTabSeparated(boolean skipFirst, boolean shorten) {
        return joinValues("\t", skipFirst, shorten);
    }

    public CatalogEntry setPage(int page) {
        this.page = page;
        if (pageCount < page)
            pageCount = page;
        blank = false;
        return this;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public CatalogEntry setPageString(String page) {
        try {
            page = (page == null || page.isEmpty()) ? "-1" : page;
            setPage(Integer.parseInt(page));
        } catch (Exception e) {
        }
        return this;
    }

    public String getSummary() {
        try {
            return summary.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public CatalogEntry setPath(String path) {
        if ((path != null) && !path.isEmpty()) {
            this.path = path;
            if (isDeleted())
                this.path = "";
            blank = false;
        }
        return this;
    }

    public String getLastValue() {
        return getLastValueText(false);
    }

    public CatalogEntry setLength(long length) {
        if (length > 0)
            this.length = length;
        blank = false;
        return this;
    }

    public String getLastValueText(boolean autoSlash) {
        try {
            List<String> vals = new ArrayList<>(getValues());
            try {
                for (int i = vals.size() - 1; i >= 0; i--) {
                    String s = vals.get(i);
                    if (s.isEmpty())
                        vals.remove(i);
                    else {
                        if (i > 0) {
                            FileType it = FileType.fromFileName(vals.get(i - 1));
                            if ((it == FileType.TIFF) || (it == FileType.PDF))
                                vals.remove(i);
                        }
                    }
                }
            } catch (Exception e) {
            }
            if (vals.size() <= 0)
                return "";
            String v = vals.get(vals.size() - 1);
            return ((v == null) || v.isEmpty()) ? v : ((autoSlash ? FileNameNormalizer.normalize(v) : v));
        } catch (Exception e) {
            return "";
        }
    }

    public CatalogEntry setLengthString(String length) {
        try {
            length = ((length == null) || length.isEmpty()) ? "0" : length;
            setLength(Long.parseLong(length));
        } catch (Exception e) {
        }
        return this;
    }

    public String getComment() {
        String res = "";
        try {
            comment = (comment == null) ? "" : comment;
            res = comment.trim();
        } catch (Exception e) {
        }
        return res;
    }

    public CatalogEntry setStartOffset(long startOffset) {
        this.startOffset = startOffset;
        blank = false;
        return this;
    }

    @Override
    public String toString() {
        try {
            return serializeRecord(this);
        } catch (Exception e) {
            return "";
        }
    }

    public String getParentPath() {
        CatalogEntry entry = new CatalogEntry();
        entry.copyFrom(this);
        if (entry.getValues().size() > 0)
            entry.getValues().remove(0);
        return entry.joinValues("/", true, false);
    }

    public CatalogEntry setStartOffsetString(String startOffset) {
        try {
            startOffset = ((startOffset == null) || startOffset.isEmpty()) ? "0" : startOffset;
            setStartOffset(Long.parseLong(startOffset));
        } catch (Exception e) {
        }
        return this;
    }

    public List<String> getValues() {
        try {
            for (int i = values.size() - 1; i >= 0; i--) {
                String v = values.get(i);
                if (v.isEmpty())
                    values.remove(i);
            }
        } catch (Exception e) {
        }
        return values;
    }

    public CatalogEntry setRank(int rank) {
        this.rank = rank < 0 ? -1 : rank;
        blank = false;
        return this;
    }

    public String getCategory() {
        try {
            return category.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public CatalogEntry setRankString(String rank) {
        try {
            rank = ((rank == null) || rank.isEmpty()) ? "-1" : rank;
            setRank(Integer.parseInt(rank));
        } catch (Exception e) {
        }
        return this;
    }

    public int getPageCount() {
        return pageCount;
    }

    public CatalogEntry setPageCount(int pages) {
        pageCount = pages;
        blank = false;
        return this;
    }

    /** A folder record: its path ends with "/" or names a folder. */
    public boolean isDirectory() {
        return getPath().endsWith("/") || new java.io.File(getPath()).isDirectory();
    }

    public CatalogEntry setAuthor(String author) {
        try {
            author = (author == null) ? "" : author;
            this.author = author.trim();
        } catch (Exception e) {
        }
        return this;
    }

    public String getTitle() {
        try {
            return title.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public void loadFrom(String value) {
        try {
            parseInto(this, value);
        } catch (Exception e) {
        }
    }

    public CatalogEntry normalize() {
        return cleanValues(this);
    }

    public String getCacheKey() {
        try {
            if (cacheKey.isEmpty())
                cacheKey = FileNameNormalizer.normalize(getFirstValueText(true));
            return cacheKey;
        } catch (Exception e) {
            return cacheKey;
        }
    }
}
