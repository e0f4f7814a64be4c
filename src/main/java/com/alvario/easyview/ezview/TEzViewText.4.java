package com.alvario.easyview.ezview;

import android.widget.TextView;

import com.alvario.ezlib.text.CharKind;
import com.alvario.ezlib.text.ReadingDirection;

import app.util.BookNavigator;
import app.util.CatalogEntry;
import app.util.Document;
import app.util.FileExtensions;
import app.util.FileType;
import app.util.FileUtils;
import app.util.StringStore;
import app.util.TextBuffer;
import app.settings.AppSettings;
import app.settings.StorageHelper;
import app.settings.StoragePaths;
import app.settings.TabRefresher;
import charset.CharsetDetector;
import encoding.TextEncoding;
import markup.CharClass;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends ReaderView {
    public interface FontLoadListener {
        void onFileChanged(String str);

        void onClose();
    }

    private static class Bounds {
        float bottom;
        float left;
        float right;
        float top;

        private Bounds() {
            this.left = 0.0f;
            this.top = 0.0f;
            this.right = 0.0f;
            this.bottom = 0.0f;
        }
    }

    private FlingTask flinger;
    public final TextBuffer textBuffer = new TextBuffer();
    private final Bounds padding = new Bounds();
    private final List<Integer> lineStarts = new ArrayList<>();
    public int anchorLine = -1;
    // set when ruby display is on but the loaded text holds no ruby
    public boolean rubyMissing = false;
    public TextEncoding bidiModeValue;
    public TextEncoding encodeType = bidiModeValue = TextEncoding.ttAuto;
    public int currentPage = 0;
    public int currentRow = 0;
    public int selectedIndex = -1;
    protected int bookmark = 0;
    private String rubyOpen = "\u300a";
    private String closeMark = "\u300b";
    private float charSpacing = 0.0F;
    private boolean hasRuby = false;
    private int lineCount = 0;
    private int contentHeight = 0;
    private boolean imageMode = false;
    private int imageIndex = 0;
    private ReadingDirection bidiMode;
    private float extraSpace = 0.0F;
    private volatile boolean loading3 = false;
    private TextView textView = null;
    private boolean autoWrap = false;
    private String pendingText = "";
    private FontLoadListener listener = null;
    private boolean closed = false;

    public boolean openFile(TextBuffer buffer, List<Integer> list, String fileName, int startPos) {
        if (inProgress) {
            return false;
        }

        if (isLoading()) {
            return false;
        }

        AppSettings.statusText = "";
        loading3 = AppSettings.isSqlMode();
        selectedIndex = -1;
        anchorLine = -1;

        buffer.clear();
        buffer.release();

        clearChapters();
        refreshBlocks();
        redrawAndReset(false);

        String path = StoragePaths.resolvePath(getContext(), fileName);
        CatalogEntry entry = CatalogEntry.parse(path);

        String pendingKey = pendingText;
        pendingText = "";

        TextEncoding encoding = entry != null ? entry.getKind() : TextEncoding.ttAuto;

        try {
            inProgress = true;

            setImageOnly(false);
            resetImageCount();

            if (fileOpenListener != null) {
                fileOpenListener.onFileClosed(path);
            }

            StorageHelper.getManager().setState(-5);
            StorageHelper.getManager().setState(-4);

            initAppFile();

            if (entry == null) {
                return false;
            }

            String entryName = entry.getName();
            if (entryName == null || entryName.isEmpty()) {
                return false;
            }

            AppSettings.runAsync(() -> updateBookEdit(entry));

            sendRootMessage(2113);

            StorageHelper.getManager().setState(-5);

            String fileNameOld = getFileNameOld();
            if (!fileNameOld.isEmpty()) {
                getAppFile().switchFile(getRootActivity(), fileNameOld, path, false);

                CatalogEntry oldEntry = CatalogEntry.parse(fileNameOld);
                if (oldEntry != null) {
                    oldEntry.setCreatedTime(System.currentTimeMillis())
                            .setPage(getLineStart(currentRow))
                            .ensurePageCount(getLastPos());
                    AppSettings.saveEntry(getRootActivity(), oldEntry);
                    AppSettings.saveHistory(getContext());
                    TabRefresher.refreshAllTabs();

                    if (!oldEntry.getName().equalsIgnoreCase(entryName)) {
                        setFileName("");
                        currentRow = 0;
                        lineStarts.clear();
                        textBuffer.clear();
                        rubyMissing = false;
                        BookNavigator.openPathDirect("");
                    }
                }
            } else {
                rubyMissing = false;
                BookNavigator.openPathDirect("");
            }

            resetLineCount();
            currentRow = 0;
            eventStart.set(0.0F, 0.0F);
            pinchBase = -1.0F;
            pinchCurrent = -1.0F;
            pinchRatio = 0.5F;
            multiTouch = false;
            hasRuby = false;
            setFileName("");
            BookNavigator.setTwoPage(AppSettings.isTwoPage());
            BookNavigator.markDirty(AppSettings.isMarkDirty());
            BookNavigator.setClosed(AppSettings.isSqlMode());

            if (!getAppFile().open(getRootActivity(), path, startPos, false, false)) {
                return false;
            }

            entry.loadFrom(getAppFile().getCurrent());
            entry.pageCount = 0;

            setFileName(entry.toString());
            int page = entry.getPage();

            currentPage = page;

            this.textBuffer.clear();

            lineStarts.clear();

            String filePath = StorageHelper.getSettings().getCurrentTitle(getContext());

            // a readable side file marks the document as a set of images
            boolean hasEzimg = false;
            if (FileUtils.isFileFresh(filePath + FileExtensions.getEzimgExtensions(), 0L)) {
                byte[] ezimgData;
                try (FileInputStream stream = StorageHelper.openInputStream(getContext(), filePath + FileExtensions.getEzimgExtensions())) {
                    ezimgData = FileUtils.readStreamBytes(stream, 104857600L);
                } catch (Exception ignored) {
                    ezimgData = null;
                }
                hasEzimg = ezimgData != null;
            }

            FileType sourceType = FileType.fromFileNameLoose(FileUtils.normalizePath(entry.getSourcePath(false).replace('\t', '/')));
            FileType fileType = FileType.fromFileNameLoose(filePath);
            if (hasEzimg
                    || fileType == FileType.IMAGE
                    || fileType == FileType.PDF
                    || fileType == FileType.DOC
                    || sourceType == FileType.IMAGE) {
                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                if (!new File(filePath).exists()) {
                    StorageHelper.getManager().setState(-3);
                    AppSettings.showOpenError(getRootActivity());
                    sendRootMessage(2503);
                    return false;
                }

                if (!isImageViewAllowed()) {
                    if (AppSettings.isExternalViewerEnabled()) {
                        AppSettings.resetViewer();
                        AppSettings.clearViewer();
                        StorageHelper.getManager().setState(0);
                        AppSettings.pendingFile = entry.toString();
                        AppSettings.sendDelayed(2022, 50);
                        sendRootMessage(2503);
                        return false;
                    }

                    if (!hasEzimg) {
                        StorageHelper.getManager().setState(-12);
                        AppSettings.showOpenError(getRootActivity());
                        sendRootMessage(2503);
                        return false;
                    }
                }

                setImageOnly(true);
                resetImageCount();
                incrementCount();
            }

            StorageHelper.getManager().setState(-3);
            if (!FileUtils.isFileFresh(filePath, 0L)) {
                return false;
            }

            if (FileType.fromFileName(filePath) == FileType.IMAGE) {
                setImageOnly(true);
                resetImageCount();
                incrementCount();
            }

            if (!isImageMode()) {
                hasRuby = CharClass.hasRuby();
                CharClass.setRubyFound(false);

                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }
            }

            currentPage = page;

            StorageHelper.getManager().setState(0);
            byte[] data = null;

            if (!isImageMode()) {
                try {
                    if (!FileUtils.hasReadableSize(filePath, 104857600L)) {
                        StorageHelper.getManager().setState(-6);
                        return false;
                    }
                    data = FileUtils.readStreamBytes(StorageHelper.openInputStream(getContext(), filePath), 104857600L);
                } catch (Exception ignored) {
                }

                if (data == null) {
                    StorageHelper.getManager().setState(-6);
                    return false;
                }
            }

            if (data == null || data.length == 0) {
                data = new byte[]{32, 32};
            }

            this.textBuffer.release();
            this.textBuffer.clear();

            if (!isImageMode()) {
                boolean decodeFailed = false;
                try {
                    CharsetDetector.reset();
                    TextEncoding forced = getEncodeType();
                    if (forced != TextEncoding.ttAuto) {
                        encoding = forced;
                    }
                    this.encodeType = encoding;

                    if (encoding == TextEncoding.ttAuto) {
                        encoding = CharsetDetector.detect(data, 4096);

                        CatalogEntry settingsEntry = StorageHelper.getSettings().getProgress(getContext());
                        if (settingsEntry != null && !settingsEntry.isRemoved()
                                && FileExtensions.getFileTypeByPriority(settingsEntry.getFormattedValues()) == FileType.EPUB) {
                            if (encoding != TextEncoding.ttUTF8 && encoding != TextEncoding.ttUNICODE) {
                                encoding = TextEncoding.ttUTF8;
                            }
                        }
                    }

                    // an undetected encoding leaves the buffer empty
                    if (encoding != TextEncoding.ttAuto) {
                        if (encoding == TextEncoding.ttSJIS && !CharsetDetector.isSjisSupported(getContext())) {
                            encoding = TextEncoding.ttKS;
                        }

                        this.bidiModeValue = encoding;

                        try {
                            StorageHelper.getManager().setState(-6);

                            int dataLen = data.length;

                            switch (encoding) {
                                case ttKS:
                                    if (!CharsetDetector.decodeKs(getContext(), buffer, data, dataLen)) {
                                        buffer.clear();
                                    }
                                    break;

                                case ttKSSM:
                                    if (!CharsetDetector.decodeKssm(getContext(), buffer, data, dataLen)) {
                                        buffer.clear();
                                        decodeFailed = true;
                                    }
                                    break;

                                case ttUTF8:
                                    if (!CharsetDetector.decodeUtf8(getContext(), buffer, data, dataLen)) {
                                        buffer.clear();
                                        decodeFailed = true;
                                    }
                                    break;

                                case ttUNICODE: {
                                    int offset = CharsetDetector.utf16LeOffset(data);
                                    buffer.setUtf16Le(data, offset, data.length - offset);
                                    break;
                                }

                                case ttUNICODE_BE: {
                                    int offset = CharsetDetector.utf16BeOffset(data);
                                    buffer.setUtf16Be(data, offset, data.length - offset);
                                    break;
                                }

                                default:
                                    if (!CharsetDetector.decode(getContext(), buffer, data, TextEncoding.toCodePage(encoding))) {
                                        buffer.clear();
                                    }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    CharsetDetector.reset();
                }

                if (decodeFailed) {
                    return false;
                }
            }

            CatalogEntry progress = StorageHelper.getSettings().getProgress(getContext());
            FileType progressType = FileExtensions.getFileTypeByPriority(progress.getFormattedValues());
            if (progress.isRemoved()) {
                return false;
            }

            StorageHelper.getManager().setState(0);

            boolean handledByBookNavigator = false;

            if (!isImageMode()) {
                currentPage = page;

                if (progressType != FileType.EPUB && progressType != FileType.PDF && progressType != FileType.TIFF) {
                    if (AppSettings.isMarkupFile(filePath, false)) {
                        StorageHelper.getManager().setState(-2);

                        TextBuffer tempBuffer = new TextBuffer();

                        boolean sqlMode = AppSettings.isSqlMode();
                        if (CharClass.parseHtmlRuby(tempBuffer, 0, buffer, "", "", isRubyEnabled(), false, sqlMode)) {
                            if (isRubyEnabled() && !CharClass.hasRuby()) {
                                rubyMissing = true;
                            }

                            hasRuby = CharClass.hasRuby();

                            CharClass.setRubyFound(false);

                            tempBuffer.copyTo(buffer);
                        }

                        tempBuffer.release();
                    }

                    currentPage = page;

                    if (!hasRuby && isRubyEnabled()) {
                        TextBuffer tempBuffer = new TextBuffer();

                        if (getRubyType() == TextFormat.HTML_TAG) {
                            boolean sqlMode = AppSettings.isSqlMode();
                            if (CharClass.parseHtmlRuby(tempBuffer, 0, buffer, "", "", isRubyEnabled(), false, sqlMode)) {
                                if (isRubyEnabled() && !CharClass.hasRuby()) {
                                    rubyMissing = true;
                                }

                                hasRuby = CharClass.hasRuby();

                                CharClass.setRubyFound(false);

                                tempBuffer.copyTo(buffer);

                                tempBuffer.release();
                            }
                        } else {
                            List<String> openList = new ArrayList<>();
                            List<String> closeList = new ArrayList<>();

                            if (getRubyType() == TextFormat.AUTO) {
                                openList.add("\u300a");
                                closeList.add("\u300b");

                                openList.add("(\ub367\ub9d0:");
                                closeList.add(")");
                            } else {
                                openList.add(rubyOpen);
                                closeList.add(closeMark);
                            }

                            if (CharClass.parseRuby(tempBuffer, 0, buffer, openList, closeList)) {
                                if (isRubyEnabled() && !CharClass.hasRuby()) {
                                    rubyMissing = true;
                                }

                                hasRuby = CharClass.hasRuby();

                                CharClass.setRubyFound(false);

                                tempBuffer.copyTo(buffer);
                                tempBuffer.release();
                            }
                        }

                        tempBuffer.release();
                    }
                } else if (progressType == FileType.EPUB
                        && BookNavigator.isScanned()
                        && !BookNavigator.getCurrentPath().isEmpty()) {
                    FontLoadListener currentListener = this.listener;
                    if (currentListener != null) {
                        try {
                            currentListener.onFileChanged(BookNavigator.getCurrentPath());
                        } catch (Exception ignored) {
                        }
                    }
                    handledByBookNavigator = true;
                }
            }

            if (!handledByBookNavigator) {
                FontLoadListener currentListener = this.listener;
                if (currentListener != null) {
                    try {
                        currentListener.onClose();
                    } catch (Exception ignored) {
                    }
                }
            }

            currentPage = page;
            StorageHelper.getManager().setState(0);

            CatalogEntry current = StorageHelper.getSettings().getProgress(getContext());

            if (current != null && !current.isRemoved()) {
                File file = new File(current.getName());
                if (file.exists()) {
                    current.setModifiedTime(file.lastModified());
                }
                current.setPage(currentPage)
                        .ensurePageCount(lineCount)
                        .setStartOffset(textBuffer.length())
                        .setCreatedTime(System.currentTimeMillis())
                        .setKindValue(getEncodeType());
                setFileName(current.toString());
                setFileNameOld(getFileName());
            }

            AppSettings.currentFileName = getFileName();
            AppSettings.lastFileName = getFileName();

            if (progressType == FileType.IMAGE && FileType.fromFileName(filePath) == FileType.IMAGE) {
                String pageName = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(pageName);

                TextBuffer tb0 = new TextBuffer();
                CharClass.writeTag(tb0, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb0.append('\n');

                CharClass.clearImages();
                CharClass.addImage(pageName, filePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();

                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb0);

            } else if (progressType == FileType.PDF) {
                String pageName = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(pageName);

                TextBuffer tb0 = new TextBuffer();
                CharClass.writeTag(tb0, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb0.append('\n');

                CharClass.clearImages();
                CharClass.addImage(pageName, filePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb0);

            } else if (progressType == FileType.TIFF) {
                String pageName = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(pageName);

                TextBuffer tb0 = new TextBuffer();
                CharClass.writeTag(tb0, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb0.append('\n');

                CharClass.clearImages();
                CharClass.addImage(pageName, filePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb0);

            } else if (FileUtils.hasExtension(current.getLastValueText(false), FileExtensions.getImageExtensionsBasic())) {
                String innerName = current.getLastValueText(false);
                String fileName0 = FileUtils.formatHex5(getPage() + 1);

                TextBuffer tempBuffer = new TextBuffer();
                tempBuffer.setText(fileName0);

                TextBuffer tb1 = new TextBuffer();
                String joinedPath = FileUtils.joinPath(current.getFormattedValues(), innerName);

                String cachePath = FileUtils.getCachePath(getContext(), joinedPath);

                Document node = StorageHelper.getSettings().getCurrentNode();
                if (node == null) {
                    return false;
                }
                Document parent = node.getParentDocument();
                if (parent == null) {
                    return false;
                }

                if (parent.getArchive().extract(cachePath, innerName)) {
                    Document.addCachedFile(cachePath);
                }

                CharClass.writeTag(tb1, '\u0001', tempBuffer.chars, 0, tempBuffer.length());
                tb1.append('\n');

                CharClass.clearImages();
                CharClass.addImage(fileName0, cachePath);

                CharClass.setImagesFound(true);
                imageMode = CharClass.hasImages();
                CharClass.setImagesFound(false);

                if (imageMode && CharClass.getImages().count() <= 0) {
                    imageMode = false;
                }

                buffer.assign(tb1);

            } else if (FileUtils.hasExtension(filePath, ".txt;.ezimg")) {
                setImageOnly(true);
                resetImageCount();

                // the text counts as an image list only if every line is an image tag
                int idx = 0;
                while (idx < buffer.count) {
                    char[] chars = buffer.chars;
                    if (chars[idx] == '\r' || chars[idx] == '\n') {
                        idx++;
                        continue;
                    }
                    if (CharClass.getTagKind(chars, idx) != CharKind.IMG) {
                        setImageOnly(false);
                        break;
                    }
                    idx += 7;
                    incrementCount();
                }

                if (getImageCount() == 0) {
                    setImageOnly(false);
                }
            }

            setZoomEnabled(false);

            if (StorageHelper.getSettings().isVertical()) {
                bidiMode = StorageHelper.getSettings().getReadingDirection();
            } else {
                bidiMode = ReadingDirection.HORZ;
            }

            setLoading(false);

            setTextData_Buffer(buffer);
            wrapLines(buffer, list);

            if (isImageMode()) {
                int length = buffer.length();
                int imageCount = getImageCount();
                int charsPerImage;
                if (imageCount > 0) {
                    charsPerImage = length / getImageCount();
                } else {
                    charsPerImage = 8;
                }
                int index = page / (charsPerImage > 0 ? charsPerImage : 8);
                if (index >= getImageCount()) {
                    index = getImageCount() - 1;
                }
                loadImage(index < 0 ? 0 : index);
            }

            if (pendingKey != null && !pendingKey.isEmpty()) {
                StringStore store = CharClass.getImageTags();
                if (store.count() > 0) {
                    String imgTag = store.lookup(pendingKey);
                    if (!imgTag.isEmpty()) {
                        TextBuffer searchPattern = new TextBuffer();
                        TextBuffer keyBuffer = new TextBuffer(imgTag);
                        CharClass.writeTag(searchPattern, '\u0003', keyBuffer.chars, 0, keyBuffer.length());

                        int found = buffer.indexOf(0, searchPattern.getText(), false);
                        if (found >= 0) {
                            page = found;
                        }

                        if (found < 0) {
                            int length = buffer.length();
                            for (int x = 0; x < length - 7; x++) {
                                if (FileUtils.matchCharsWithLength(buffer.chars, x, buffer.length(),
                                        searchPattern.chars, searchPattern.length()) == 0) {
                                    page = x;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            currentPage = page;
            selectedIndex = page;

            if (isRubyActive()) {
                applyAfterLoad();
            }

            StorageHelper.getManager().setState(0);

            return true;
        } catch (OutOfMemoryError e) {
            StorageHelper.getManager().setState(-2);
            return false;
        } catch (Exception ex) {
            return false;
        }
    }
}
