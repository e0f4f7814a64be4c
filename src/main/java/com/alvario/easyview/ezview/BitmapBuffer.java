/*
 * Wraps one ARGB_8888 bitmap plus a mark index and a pending flag. ensureBuffer allocates only
 * while no bitmap exists, and release drops both the bitmap and the mark, so the next ensureBuffer
 * reallocates.
 */
package com.alvario.easyview.ezview;

import android.graphics.Bitmap;

public class BitmapBuffer {
  // computeSize()로 정한 크기의 비트맵 버퍼
  protected int width = 1;
  protected int height = 1;
  private boolean pending = false;
  private int markIndex = -1;
  private Bitmap buffer = null;

  public BitmapBuffer() {
    markIndex = -1;
    pending = false;
    ensureBuffer();
  }

  public void ensureBuffer() {
    if (buffer != null) return;
    computeSize();
    buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
  }

  public void release() {
    markIndex = -1;
    pending = false;
    buffer = null;
  }

  public Bitmap getBuffer() {
    return buffer;
  }

  public int getMarkIndex() {
    return markIndex;
  }

  public boolean isPending() {
    // A pending flag with no mark (index below 0) is cleared here, so pending reads true only
    // while a mark is set.
    if (pending == true && markIndex < 0) pending = false;
    return pending;
  }

  public void clearMark() {
    markIndex = -1;
  }

  public void setPending(boolean b) {
    pending = b;
  }

  public void setMarkIndex(int line_index) {
    markIndex = line_index;
  }

  /**
   * The base version always throws, so the constructor's ensureBuffer fails unless a subclass
   * overrides this to set width and height.
   */
  public void computeSize() throws NullPointerException {
    throw new NullPointerException();
  }
}
