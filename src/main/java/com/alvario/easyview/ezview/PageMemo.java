/*
 * Plain holder for one memo entry: text, title, row number and an optional image. Title and memo
 * start empty, and rowNumber stays -1 until it is set.
 */
package com.alvario.easyview.ezview;

import android.graphics.Bitmap;

public class PageMemo {
  private String memo = "";
  private String title = "";
  private int rowNumber = -1;
  private Bitmap image = null;

  public Bitmap getImage() {
    return image;
  }

  public String getTitle() {
    return title;
  }

  public String getMemo() {
    return memo;
  }

  public int getRowNumber() {
    return rowNumber;
  }

  public void setImage(Bitmap image) {
    try {
      // Stores the result of Bitmap.createBitmap(image), an immutable bitmap, rather than keeping
      // the caller's reference directly; if that throws, the previous image is kept.
      if (image != null) this.image = Bitmap.createBitmap(image);
      else this.image = null;
    } catch (Exception e) {
    }
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setMemo(String memo) {
    this.memo = memo;
  }

  public void setRowNumber(int rowNumber) {
    this.rowNumber = rowNumber;
  }
}
