package app.util;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable byte buffer written as an OutputStream. The first length() bytes of bytes hold the
 * data; the array may be longer.
 */
public class ByteBuf extends OutputStream {
	public byte[] bytes = new byte[256];
	private int count = 0;

	private void ensureCapacity(int size) {
		if (size > bytes.length) {
			bytes = Arrays.copyOf(bytes, Math.max(size, bytes.length * 2));
		}
	}

	@Override
	public void write(int b) {
		ensureCapacity(count + 1);
		bytes[count++] = (byte) b;
	}

	@Override
	public void write(byte[] data, int off, int len) {
		if (len <= 0) return;
		ensureCapacity(count + len);
		System.arraycopy(data, off, bytes, count, len);
		count += len;
	}

	public int length() {
		return count;
	}

	public void clear() {
		count = 0;
	}
}
