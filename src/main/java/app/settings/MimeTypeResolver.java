/*
 * Maps MIME types to file extensions and back, using two tables built once from an encoded asset.
 * Both public lookups first call loadTypeTables. It decodes the asset through readAssetChars,
 * parses it into extensionTable and fills mimeTypeTable with the same pairs reversed. If loading
 * fails, both tables stay null, lookups return "", and the next call tries again.
 */
package app.settings;

import android.content.Context;

import app.util.BitRotation;
import app.util.FileUtils;
import app.util.StringStore;
import app.util.TextBuffer;

import java.io.InputStream;

public class MimeTypeResolver {
    private StringStore extensionTable;
    private StringStore mimeTypeTable;

    private void loadTypeTables(Context context) {
        if(extensionTable != null && mimeTypeTable != null) {
            return;
        }

        extensionTable = null;
        mimeTypeTable = null;

        TextBuffer text = new TextBuffer();

        if(!MimeTypeResolver.readAssetChars(context, "han/type.ezm", text)) {
            return;
        }

        String content = new String(text.getBuffer(), 0, text.length());

        extensionTable = new StringStore();
        mimeTypeTable = new StringStore();

        // Newline separates entries and '=' separates key from value; getExtension looks this
        // table up by MIME type, so its keys are MIME types.
        extensionTable.parseBytes(content.getBytes(), (byte)'\n', (byte)'=');

        for(int i = 0; i < extensionTable.count(); i++) {
            mimeTypeTable.put(extensionTable.getValueAt(i), extensionTable.getKeyAt(i));
        }
    }

    public static boolean readAssetChars(Context context, String assetPath, TextBuffer buffer) {
        if(context == null || buffer == null) {
            return false;
        }

        InputStream in = null;

        try {
            buffer.clear();

            in = context.getAssets().open(assetPath);

            byte[] byteBuffer = new byte[2];

            // Each pass reads two bytes, rotates each in its own direction and packs them low byte
            // first into one char, so bytes 0x41 and 0x00 after rotation give char 0x41; a short
            // read ends the loop and drops an odd trailing byte.
            for(int i = 0; i < 1024 * 1024 * 16; i++) {
                int len = in.read(byteBuffer, 0, byteBuffer.length);

                if(len < byteBuffer.length) {
                    break;
                }

                byteBuffer[0] = FileUtils.rotateBits(byteBuffer[0], BitRotation.smLeft);
                byteBuffer[1] = FileUtils.rotateBits(byteBuffer[1], BitRotation.smRight);

                buffer.append((char)((byteBuffer[0] & 0xff) + ((byteBuffer[1] & 0xff) * 256)));
            }
        } catch(Exception err) {
            return false;
        } finally {
            // A failed close returns false from the finally block, even after a complete read.
            try {
                if(in != null) {
                    in.close();
                }
            } catch(Exception err) {
                return false;
            }
        }

        return true;
    }

    public String getExtension(Context context, String mimeType) {
        if(mimeType == null || mimeType.isEmpty()) {
            return "";
        }

        loadTypeTables(context);

        if(extensionTable == null) {
            return "";
        }

        String extension = extensionTable.lookup(mimeType);

        // With no table entry, substrings pick a fallback, tested in order; for example, a type
        // containing ".sheet" gives ".xlsx".
        if(extension.isEmpty()) {
            if(mimeType.contains(".presentation")) {
                extension = ".pptx";
            } else if(mimeType.contains(".sheet")) {
                extension = ".xlsx";
            } else if(mimeType.contains(".document")) {
                extension = ".docx";
            }
        }

        return extension;
    }

    public String getMimeType(Context context, String extension) {
        if(extension == null || extension.isEmpty()) {
            return "";
        }

        loadTypeTables(context);

        if(mimeTypeTable == null) {
            return "";
        }

        return mimeTypeTable.lookup(extension);		// 확장자에 해당하는 MIME 타입을 반환한다.
    }
}
