/*
 * Bundles display settings as public mutable fields with defaults and no methods or validation, so
 * any holder of an instance can read or change every value directly.
 */
package com.alvario.easyview.ezview;

import com.alvario.ezlib.text.ReadingDirection;

public class ViewSettings2 {
  public int pageLeft = 0;
  public int pageTop = 0;
  public int zoomPercent = 100;
  public boolean showRuler = true;
  public boolean fullscreen = false;
  public boolean smoothScroll = true;
  public int lineCount = 1;
  public boolean boldText = false;
  public SelectionUnit wordMode = SelectionUnit.ENG_WORD;
  public boolean autoLineBreak = true;
  /**
   * colorMode holds a TextFormat and highlightMode holds a SplitMode, not this package's ColorMode
   * enum.
   */
  public TextFormat colorMode = TextFormat.AUTO;
  public boolean invert = false;
  public boolean vertical = false;
  public SplitMode highlightMode = SplitMode.NONE;
  public boolean showPageNum = true;
  public boolean showGrid = false;
  public boolean keepScreenOn = false;
  public int fontSizePercent = 100;
  public boolean underline = false;
  /**
   * Defaults to STRETCH, while BackgroundFit.fromCode falls back to TILE for unknown codes.
   */
  public BackgroundFit backgroundFit = BackgroundFit.STRETCH;
  public String fontFamily = "";
  public int rotation = 0;
  public boolean readOnly = false;
  public ReadingDirection textAlign = ReadingDirection.AUTO;
  public LineEditMode shadowMode = LineEditMode.NONE;
  public PageDirection pageDirection = PageDirection.LEFT_RIGHT;
}
