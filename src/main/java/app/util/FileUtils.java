package app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.alvario.ezlib.text.CharKind;

import activity.BaseActivity;

import charset.CharsetDetector;
import encoding.TextEncoding;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;

import app.settings.StorageHelper;

import markup.CharClass;

public final class FileUtils {
  /**
   * The last toast shown, kept so the next one can cancel it.
   */
  private static Toast toast = null;

  /**
   * Alphabet for encodeText and decodeText. A byte's position in this table is its digit value, so
   * entries must stay unique and in this order. Reordering, adding or removing entries makes
   * strings encoded earlier decode to different bytes.
   */
  private static final byte[] codeTable = {(byte)33, (byte)64, (byte)35, (byte)36,
      (byte)59, (byte)94, (byte)38, (byte)42, (byte)40, (byte)41, (byte)45, (byte)61,
      (byte)43, (byte)126,//特殊字符

      (byte)48,(byte)49,(byte)50,(byte)51,(byte)52,(byte)53,(byte)54,(byte)55,(byte)56,(byte)57, //0-9
      (byte)97, (byte)98, (byte)99, (byte)100, (byte)101, (byte)102, (byte)103, (byte)104,
      (byte)105, (byte)106, (byte)107, (byte)108, (byte)109, (byte)110, (byte)111,
      (byte)112, (byte)113, (byte)114, (byte)115, (byte)116, (byte)117, (byte)118,
      (byte)119, (byte)120, (byte)121, (byte)122,//a-z
      (byte)65, (byte)66, (byte)67, (byte)68, (byte)69, (byte)70, (byte)71, (byte)72,
      (byte)73, (byte)74, (byte)75, (byte)76, (byte)77, (byte)78, (byte)79,
      (byte)80, (byte)81, (byte)82, (byte)83, (byte)84, (byte)85, (byte)86,
      (byte)87, (byte)88, (byte)89, (byte)90
  };//共为14+10+26+26=76个字符

  /**
   * One shared Rect, updated in place by updateSafeInsets, updateCutoutInsets and setFullscreen.
   */
  private static final Rect safeInsets = new Rect();

  private static final StringStore bitmapCache = new StringStore();

  /**
   * Stored with a trailing slash. "" means not yet resolved.
   */
  public static String sdPath = "";
  public static String extSdPath = "";
  public static String usbPath = "";
  public static String protectedPath = "";

  public static String customCacheRoot = null;
  /**
   * Set when the layout extends under the system bars or the cutout. Read by hasImmersiveLayout.
   */
  @SuppressWarnings("PMD.AvoidUsingVolatile")
  private static boolean fullscreenActive = false;
  /**
   * The last state requested through setFullscreen. isFullscreen returns it whatever context is
   * passed.
   */
  @SuppressWarnings("PMD.AvoidUsingVolatile")
  private static boolean fullscreen = false;
  private static ZipFile zipFile = null;

  /**
   * Cached storage paths are cleared again after this many ms (10 s) by refreshStoragePaths.
   */
  public static int refreshIntervalMs = 10000;
  /**
   * 0 means the paths were never refreshed.
   */
  private static long lastRefreshTime = 0;

  public static boolean isInSdCard(Context context, String path) {
    return FileUtils.isPathUnder(context, "#SD",  path, true);
  }

  /**
   * Returns whether the app is currently tracked as fullscreen.
   *
   * @param context context
   * @return true when fullscreen
   */
  public static boolean isFullscreen(Context context) {
    return FileUtils.fullscreen;
  }

  /**
   * Sort and merge files and folders.
   *
   * @param result target output
   * @param folders folder items
   * @param files file items
   * @param foldersFirst whether folders go first
   * @param sortType sort type id
   * @param ignoreCase whether to ignore name case
   * @param desc whether to sort descending
   */
  public static void sortAndMergeItems(List<CatalogEntry> result, List<CatalogEntry> folders,
      List<CatalogEntry> files, boolean foldersFirst, SortKey sortType,
      boolean ignoreCase, boolean desc) {
    // If any list is null, nothing happens and result keeps its previous contents.
    if (result == null || folders == null || files == null) return;

    try {
      if (sortType == SortKey.SIZE) {         // 目录排序区分大小时，按名称排序
        // When sorting by size, folders are ordered ascending and desc is not applied to them.
        quickSortItems(folders, 0, folders.size() - 1, SortKey.NAME, ignoreCase, false);
      } else {
        quickSortItems(folders, 0, folders.size() - 1, sortType, ignoreCase, desc);
      }
      quickSortItems(files, 0, files.size() - 1, sortType, ignoreCase, desc);

      // result is cleared only after both sorts have run.
      result.clear();
      if (foldersFirst) {
        result.addAll(folders);
        result.addAll(files);
      } else {
        result.addAll(files);
        result.addAll(folders);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Checks whether the path is in usb.
   *
   * @param context context
   * @param path path
   * @return true when the result is true
   */
  public static boolean isInUsb(Context context, String path) {
    return FileUtils.isPathUnder(context, "#USB",  path, true);
  }

  /**
   * Returns the file length.
   *
   * @param path path
   * @return matched long
   */
  public static long getFileLength(String path) {
    try {
      // Returns -1 for an empty path, a missing file or any error. A null path throws inside the
      // try and also gives -1.
      if (path.isEmpty()) {
        return -1;
      }

      File file = new File(path);

      if (!file.exists()) {
        return -1;
      }
      return file.length();
    } catch (Exception e) {
      // ignore
    }

    return -1;
  }

  /**
   * Checks whether the device is before lollipop.
   *
   * @return true when the result is true
   */
  public static boolean isBeforeLollipop() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Sort file names.
   *
   * @param files file names inside folder
   * @param foldersFirst whether folders go first
   * @param sortType sort type id
   * @param ignoreCase whether to ignore name case
   * @param desc whether to sort descending
   */
  public static void sortPaths(List<String> files, boolean foldersFirst,
      SortKey sortType, boolean ignoreCase, boolean desc) {
    final List<CatalogEntry> result = new ArrayList<>();
    final List<CatalogEntry> folders = new ArrayList<>();
    final List<CatalogEntry> child = new ArrayList<>();

    for (String file : files) {
      CatalogEntry item = CatalogEntry.parse(file);
      // Strings that CatalogEntry.parse rejects are dropped from the list.
      if (item == null) continue;
      item.getCacheKey();
      // Entries where isActive() is true are passed as the files group, and the rest as folders.
      // foldersFirst therefore decides where the isActive entries land.
      if (item.isActive()) {
        child.add(item);
      } else {
        folders.add(item);
      }
    }

    FileUtils.sortAndMergeItems(result, folders, child, foldersFirst,
        sortType, ignoreCase, desc);

    // The list is rewritten in place with each entry's toString(), not with the original strings.
    files.clear();
    for (CatalogEntry item : result) {
      files.add(item.toString());
    }
  }

  /**
   * Clears the cache directories and returns the freed bytes.
   *
   * @param context context
   * @return the freed bytes
   */
  public static long getCacheSize(Context context, long minSize, long minAge, boolean ignoreTime) {
    long result = 0;
    try {
      result += clearDirCache(context, FileUtils.addTrailingSlash(context.getCacheDir().getAbsolutePath()),
          minSize, minAge, ignoreTime);
    } catch (Exception e) {
      // ignore
    }

    // Each folder is handled in its own try, so a null external cache dir does not lose the
    // internal result.
    try {
      @SuppressWarnings("PMD.UseProperClassLoader")
      File extCache = context.getExternalCacheDir();
      result += clearDirCache(context, FileUtils.addTrailingSlash(extCache.getAbsolutePath()),
          minSize, minAge, ignoreTime);
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Formats size.
   *
   * @param bytes bytes
   * @return the current string
   */
  public static String formatSize(long bytes) {
    if (bytes < 1024) {
      return String.format(Locale.getDefault(), "%d ", bytes) + "B";
    }
    if (bytes < 1024*1024) {
      // Example: 1536 bytes gives "1.5 KB". The decimal separator follows the default locale.
      return String.format(Locale.getDefault(), "%.1f ", bytes/1024f) + "KB";
    }
    // 1024 * 1024 * 1024 still fits in an int. Values from 1 GB up fall through to GB.
    if (bytes < 1024*1024*1024) {
      return String.format(Locale.getDefault(), "%.1f ", bytes/1024f/1024f) + "MB";
    }

    return String.format(Locale.getDefault(), "%.1f ", bytes/1024f/1024f/1024f) + "GB";
	}

  /**
   * Checks whether the window is resized.
   *
   * @param activity activity
   * @return true when the result is true
   */
	public static boolean isWindowResized(Activity activity) {
	   if (activity == null) return false;

    try {
      // From N on the platform reports multi-window mode directly. The size comparison below is
      // only reached on older versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        return activity.isInMultiWindowMode();
      }

      // realSize is the whole display and size is the area the app gets. A large gap between them
      // means the window is split or floating.
      Point realSize = FileUtils.getRealDisplaySize(activity);
      Point size = FileUtils.getDisplaySize(activity);// 获取应用可显示窗口大小
      int navHeight = FileUtils.getVisibleNavBarHeight(activity);

      // Unknown sizes count as not resized.
      if (realSize.x <= 0 || realSize.y <= 0 || size.x <= 0 || size.y <= 0) return false;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        View decorView = activity.getWindow().getDecorView();
        boolean landspace = false;
        try {
          landspace = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        } catch (Exception e) {
          // ignore
        }
        try {
          DisplayCutout cutout = decorView.getDisplay().getCutout();
          if (cutout != null) {
            if (landspace) {
              int v = navHeight + cutout.getSafeInsetLeft() + cutout.getSafeInsetRight();
              realSize.x = realSize.x - v;
            } else {
              int v = navHeight + cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
              realSize.y = realSize.y - v;
            }
          }
        } catch (Exception e) {
          // ignore
        }
      }

      // 允许误差1/4
      int dx = Math.abs(size.x/4);
      // Example: a 1080x1920 window allows 270 px of horizontal and 480 px of vertical difference.
      // A 1080x2340 display, 420 px taller, therefore still counts as full size.
      int dy = Math.abs(size.y/4);
      if ((Math.abs(realSize.x - size.x) > dx) ||
          (Math.abs(realSize.y - size.y) > dy)) {
        return true;
      }
    } catch (Exception e) {
      // ignore
    }

    return false;
	}

  /**
   * Quick sort items.
   *
   * @param items items that can be sorted
   * @param min min
   * @param max max
   * @param sort sort
   * @param ignoreCase whether to ignore name case
   * @param desc whether to sort descending
   */
  @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
  private static void quickSortItems(List<CatalogEntry> items, int min, int max,
                                     SortKey sort, boolean ignoreCase, boolean desc) {
    // Any exception, such as a null entry, leaves the list partly sorted and is not reported to
    // the caller.
    try {
      if (items == null || items.size() == 0) return;
      if (min >= max) return;

      int low = min;
      int high = max;

      // The middle element is the pivot. Writing (max - min) / 2 + min avoids the int overflow
      // that (min + max) / 2 can hit.
      CatalogEntry pivot = items.get((max - min) / 2 + min);

      // Hoare-style partition: scan in from both ends, swap pairs on the wrong side, and stop when
      // the cursors cross.
      while (low <= high) {

        // The inner scans have no bounds checks. The pivot value stops each scan the first time,
        // and swapped items stop them after that.
        if (sort == SortKey.DATE) {
          while (FileUtils.compareTimes(items.get(low).getModifiedTime(), pivot.getModifiedTime(), desc) < 0) {
            low++;
          }

          while (FileUtils.compareTimes(items.get(high).getModifiedTime(), pivot.getModifiedTime(), desc) > 0) {
            high--;
          }

        } else if (sort == SortKey.MODIFY_DATE) {
          while (FileUtils.compareTimes(items.get(low).getCreatedTime(), pivot.getCreatedTime(), desc) < 0) {
            low++;
          }

          while (FileUtils.compareTimes(items.get(high).getCreatedTime(), pivot.getCreatedTime(), desc) > 0) {
            high--;
          }
        } else if (sort == SortKey.SIZE) {
          while (FileUtils.compareTimes(items.get(low).getStartOffset(), pivot.getStartOffset(), desc) < 0) {
            low++;
          }

          while (FileUtils.compareTimes(items.get(high).getStartOffset(), pivot.getStartOffset(), desc) > 0) {
            high--;
          }
        } else {

          // Name order compares getCacheKey values through compareNames. desc flips the sign
          // inside the comparator, so the same partition code serves both directions.
          while (compareNames(items.get(low).getCacheKey(), pivot.getCacheKey(), ignoreCase, desc) < 0) {
            low++;
          }

          while (compareNames(items.get(high).getCacheKey(), pivot.getCacheKey(), ignoreCase, desc) > 0) {
            high--;
          }
        }

        // Swapping and stepping both cursors keeps the invariant: everything before low is <=
        // pivot and everything after high is >= pivot.
        if (low <= high) {
          if (low != high) {
            CatalogEntry name = items.get(low);
            items.set(low, items.get(high));
            items.set(high, name);
          }
          low++;
          high--;
        }
      }

      // Each side is recursed into only when it holds at least two items.
      if (min < high) {
        quickSortItems(items, min, high, sort, ignoreCase, desc);
      }

      if (max > low) {
        quickSortItems(items, low, max, sort, ignoreCase, desc);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Cleans the cache folder.
   *
   * @param context context
   * @param folder folder path
   * @param minSize age limit for local cache files
   * @param minAge age limit for ftp cache files
   * @param ignoreTime whether modified time is ignored
   * @return number of bytes freed
   */
  public static long clearDirCache(Context context, String folder, long minSize, long minAge, boolean ignoreTime) {
    try {
      if (folder == null || folder.isEmpty()) return 0;
      return FileUtils.cleanDirectory(context, new File(folder), minSize, minAge, ignoreTime);
    } catch (Exception e) {
      // ignore
    }

    return 0;
  }

  /**
   * Checks whether the immersive layout is active.
   *
   * @param activity activity
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.LinguisticNaming")
  public static boolean hasImmersiveLayout(Activity activity) {
    // A resized window never reports an immersive layout, whatever fullscreenActive says.
    if (isWindowResized(activity)) return false; // 多窗口
    return fullscreenActive;
  }

  /**
   * Quick sort strings.
   *
   * @param items items that can be sorted
   * @param min min
   * @param max max
   * @param reverse whether to compare ignoring case
   */
  @SuppressWarnings("PMD.AvoidReassigningLoopVariables")
  private static void quickSortStrings(List<String> items, int min, int max,
                                       boolean reverse) {
    // A null list is ignored. Null elements throw NullPointerException to the caller, because
    // nothing here catches it.
    if (items == null) return;

    if (min >= max) return;

    int low = min;
    int high = max;

    String pivot = items.get((max-min)/2+min);

    while(low <= high) {

      // Despite its name, reverse selects case-insensitive comparison. The order is always
      // ascending.
      if (reverse) {
        while (items.get(low).compareToIgnoreCase(pivot) < 0) {
          low++;
        }

        while ((items.get(high).compareToIgnoreCase(pivot) > 0)) {
          high--;
        }
      } else {
        while (items.get(low).compareTo(pivot) < 0) {
          low++;
        }

        while ((items.get(high).compareTo(pivot) > 0)) {
          high--;
        }
      }

      // Unlike quickSortItems, this also swaps when low == high, which leaves the item in place.
      if (low <= high) {
        String name = items.get(low);
        items.set(low, items.get(high));
        items.set(high, name);
        low++;
        high--;
      }
    }

    if (min < high) quickSortStrings(items, min, high, reverse);
    if (max > low) quickSortStrings(items, low, max, reverse);
  }

  /**
   * Clears text files.
   *
   * @param context context
   * @param folder folder
   * @return the matching long
   */
  public static long clearTextFiles(Context context, String folder) {
    return clearTempFiles(context, new File(folder));
  }

  /**
   * Returns the last char.
   *
   * @param text text
   * @return the current string
   */
	public static String lastChar(String text) {
		int sz = text.length();
		return sz > 0 ? text.substring(sz - 1) : "";
	}

  /**
   * Sort strings.
   *
   * @param items items that can be sorted
   * @param reverse whether to compare ignoring case
   */
  public static void sortStrings(List<String> items, boolean reverse) {
    // An empty list gives max = -1, and the min >= max check returns at once.
    FileUtils.quickSortStrings(items, 0, items.size()-1, reverse);
  }

  /**
   * match chars.
   *
   * @param text text
   * @param start start
   * @param length length
   * @param chars chars
   * @return the matching int
   */
  public static int matchChars(char[] text, int start, int length, char[] chars, boolean ignoreCase) {
    // The comparison is always case-sensitive and covers the whole pattern.
    return FileUtils.compareChars(text, start, length, chars, -1, false);
  }

  /**
   * gets md5.
   *
   * @param code code
   * @return the matching string
   */
	public static String md5(String code) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			digest.update(code.getBytes());
			byte[] messageDigest = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Adding 0x100 forces three hex digits, and substring(1) keeps a zero-padded pair.
				// Example: 0x0A gives "10a", then "0a".
				hexString.append(Integer.toString((aMessageDigest & 0xFF) + 0x100, 16).substring(1));
			}
			code = hexString.toString();
		} catch (OutOfMemoryError | Exception e) {
		  // ignore
		}
		// On failure the input itself is returned, not a hash.
		return code;
	}

  /**
   * Compares names.
   *
   * @param s1 first string
   * @param s2 second string
   * @param ignoreCase whether letter case should be ignored
   * @return the matching int
   */
	public static int compareNames(String s1, String s2, boolean ignoreCase, boolean reverse) {
		// These early returns skip the reverse step, so nulls and then empty strings stay at the
		// end in both directions.
		if (s1 == null && s2 == null) return 0;
		if (s1 == null) return 1;
		if (s2 == null) return -1;
		if (s1.isEmpty() && s2.isEmpty()) return 0;
		if (s1.isEmpty()) return 1;
		if (s2.isEmpty()) return -1;
		int result;
		if (ignoreCase) {
		  try {
		    result = s1.compareToIgnoreCase(s2);
      } catch (Exception e) {
        TextBuffer tb = new TextBuffer(s1);
        result = tb.compareFrom(0, s2, ignoreCase);
      }
		} else {
      try {
        result = s1.compareTo(s2);
      } catch (Exception e) {
        TextBuffer tb = new TextBuffer(s1);
        result = tb.compareFrom(0, s2, ignoreCase);
      }
		}
		// Natural number order ("file_sort_ai"): digit runs compare by value, so 2 comes before 10.
		if (app.settings.AppSettings.isFileSortAI()) result = compareNatural(s1, s2, ignoreCase, result);

		if (reverse) return -result;

		return result;
	}

  /** Compares with each run of digits taken by its value; fallback where the two tie. */
  private static int compareNatural(String s1, String s2, boolean ignoreCase, int fallback) {
    int i = 0, j = 0;
    while (i < s1.length() && j < s2.length()) {
      if (Character.isDigit(s1.charAt(i)) && Character.isDigit(s2.charAt(j))) {
        int a = i, b = j;
        while (i < s1.length() && Character.isDigit(s1.charAt(i))) i++;
        while (j < s2.length() && Character.isDigit(s2.charAt(j))) j++;
        String n1 = s1.substring(a, i).replaceFirst("^0+", ""), n2 = s2.substring(b, j).replaceFirst("^0+", "");
        int c = n1.length() != n2.length() ? n1.length() - n2.length() : n1.compareTo(n2);
        if (c != 0) return c;
      } else {
        char c1 = s1.charAt(i++), c2 = s2.charAt(j++);
        if (ignoreCase) { c1 = Character.toLowerCase(c1); c2 = Character.toLowerCase(c2); }
        if (c1 != c2) return c1 - c2;
      }
    }
    int rest = (s1.length() - i) - (s2.length() - j);
    return rest != 0 ? rest : fallback;
  }

  /**
   * Compares chars length.
   *
   * @param text text
   * @param start start
   * @param length length
   * @param chars chars
   * @param count count
   * @return the matching int
   */
  public static int matchCharsWithLength(char[] text, int start, int length,
                                         char[] chars, int count) {
    return FileUtils.compareChars(text, start, length, chars, count, false);
  }

  /**
   * Returns the visible nav bar height.
   *
   * @param activity activity
   * @return the current int
   */
  @SuppressWarnings("PMD.CyclomaticComplexity")
  public static int getVisibleNavBarHeight(Activity activity) {
    if (activity == null) return 0;
    try {
      // Returns 0 unless fullscreen is being tracked and the device has a navigation bar.
      if (!FileUtils.isFullscreen(activity)) return 0;
      if (!FileUtils.hasNavigationBar(activity)) return 0;
    } catch (Exception e) {
      return 0;
    }

    int result = 0;
    try {
      int navigationBarHeight = 0;
      // The platform dimension is looked up by name. If the resource is missing the result is 0.
      int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
      if (resourceId > 0) {
        navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
      }

      if (navigationBarHeight > 0) {
        result = navigationBarHeight;
      } else {
        return 0;
      }
    } catch (Exception e) {
      return result;
    }

    try {
      // A null display keeps the height read from resources.
      if (FileUtils.getDisplay2(activity) == null) return result;

      Point realSize = new Point();
      FileUtils.getDisplay2(activity).getSize(realSize);
      int width = realSize.x;
      int height = realSize.y;

      // 横屏时不计导航栏高度
      if (width > 0 && height > 0 && width > height * 1.2) {
        // Example: 2340x1080 is wider than 1.2 x 1080 = 1296, so landscape reports 0. A 1080x2340
        // portrait display keeps the height.
        result = 0;
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Compares names order.
   *
   * @param s1 first string
   * @param s2 second string
   * @param ignoreCase whether letter case should be ignored
   * @param reverse reverse
   * @param unicodeFront unicode front
   * @return the matching int
   */
  public static int compareNamesWithOrder(String s1, String s2, boolean ignoreCase,
                                          boolean reverse, boolean unicodeFront) {
    if (s1 == null && s2 == null) return 0;
    if (s1 == null) return 1;
    if (s2 == null) return -1;
    if (s1.isEmpty() && s2.isEmpty()) return 0;
    if (s1.isEmpty()) return 1;
    if (s2.isEmpty()) return -1;

    // With unicodeFront, a name whose first char is 128 or above sorts before an ASCII-first name.
    // This result also skips reverse.
    if (unicodeFront) {
      TextBuffer tb1 = new TextBuffer(s1);
      TextBuffer tb2 = new TextBuffer(s2);
      if (tb1.chars[0] < 128 && tb2.chars[0] >= 128) return 1;
      if (tb1.chars[0] >= 128 && tb2.chars[0] < 128) return -1;
    }

    int result;
    try {
      result = ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
    } catch (Exception e) {
      TextBuffer tb = new TextBuffer(s1);
      result = tb.compareFrom(0, s2, ignoreCase);
    }

    if (reverse) return -result;

    return result;
  }

  /**
   * Compares chars.
   *
   * @param text first string
   * @param start start
   * @param length length
   * @param pattern pattern
   * @param ignoreCase whether letter case should be ignored
   * @return the matching int
   */
  public static int compareChars(char[] text, int start, int length,
                                 char[] pattern, int patternLength, boolean ignoreCase) {
    if (pattern == null) return -1;
    if (text == null) return 1;
    if (start < 0) return -1;
    if (start >= length) return -1;// -1就退出
    // A negative patternLength means the whole pattern.
    if (patternLength < 0) patternLength = pattern.length;

    if (patternLength <= 0) return -1;
    //只解析到text实际的位置
    for (int i = 0; i < patternLength; i++) {
      int j = start + i;
      // Running past length before the pattern ends counts as a mismatch (-1), so text shorter
      // than the pattern never matches.
      if (j >= length) return -1;
      // As in String.compareTo, the result is the difference of the first differing chars. 0 means
      // all patternLength chars matched at start.
      int c = toLowerIfIgnoreCase(text[j], ignoreCase) - toLowerIfIgnoreCase(pattern[i], ignoreCase);
      if (c != 0) return c;
    }
    return 0;
  }

  /**
   * Returns the nav bar height default.
   *
   * @param activity activity
   * @return the current int
   */
  public static int getNavBarHeightDefault(Activity activity, boolean ignoreAutoFullscreen) {
    // Only reports a height while fullscreen is being tracked.
    return FileUtils.getNavBarHeight(activity, true, false);
  }

  /**
   * Checks whether the device has a navigation bar.
   *
   * @param context context
   * @return true when the result is true
   */
  public static boolean hasNavigationBar(Context context) {
    if (context == null) {
      return false;
    }
    try {
      // Emulators are assumed to have a software navigation bar.
      if (FileUtils.isEmulator()) {
        return true;
      }
      // The framework bool config_showNavigationBar decides when it exists. Otherwise a bar is
      // assumed when Back or Home is missing as a hardware key.
      int resourceId = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
      if (resourceId > 0) {
        return context.getResources().getBoolean(resourceId);
      }
      boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
      boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
      return !hasBackKey || !hasHomeKey;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * To drawable.
   *
   * @param context context
   * @param bitmap bitmap
   * @return the matching drawable
   */
  public static Drawable toDrawable(Context context, Bitmap bitmap) {
    if (bitmap == null) {
      return null;
    }
    try {
	    return new BitmapDrawable(context.getResources(), bitmap);
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  /**
   * Returns the nav bar height.
   *
   * @param activity activity
   * @param ignoreAutoFullscreen ignore auto fullscreen
   * @param returnRealHeight whether the fullscreen state is not checked
   * @return the current int
   */
  @SuppressWarnings("PMD.CyclomaticComplexity")
  public static int getNavBarHeight(Activity activity, boolean ignoreAutoFullscreen,
                                    boolean returnRealHeight) {
    if (activity == null) return 0;
    try {
      if ((!returnRealHeight) && (!FileUtils.isFullscreen(activity))) return 0;
      if (!FileUtils.hasNavigationBar(activity)) return 0;
    } catch (Exception e) {
      return 0;
    }

    int result = 0;
    try {
      int navigationBarHeight = 0;
      int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
      if (resourceId > 0) {
        navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
      }

      if (navigationBarHeight > 0) {
        if (FileUtils.isWindowResized(activity)) {
          return result;
        }
        result = navigationBarHeight;
      } else {
        return 0;
      }
    } catch (Exception e) {
      return result;
    }

    try {
      if (FileUtils.getDisplay2(activity) == null) return result;

      Point realSize = new Point();
      FileUtils.getDisplay2(activity).getSize(realSize);
      int width = realSize.x;
      int height = realSize.y;

      // 横屏时不计导航栏高度
      if (width > 0 && height > 0 && width > height * 1.2) {
        // The same landscape rule applies: width above 1.2 x height reports 0.
        result = 0;
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Creates a builder.
   *
   * @param context context
   * @return the matching builder
   */
  public static AlertDialog.Builder createDialogBuilder(Context context) {
    return FileUtils.createThemedDialogBuilder(context, 0);
  }

  /**
   * Gets safe insets.
   *
   * @return Rect
   */
  public static Rect getSafeInsets() {
    // Returns the shared instance, not a copy. Callers see later updates and must not modify it.
    return safeInsets;
  }

  /**
   * Checks whether the character is punct.
   *
   * @param ch ch
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isPunctuation(char ch) {
    // Because isSeparator is checked first, '.', ',', '?' and '!' are not reported as punctuation
    // here.
    return FileUtils.isWordChar(ch, true);
  }

  /**
   * Format the text.
   *
   * @param result result
   * @param text text
   * @return the current string
   */
  public static String formatText(TextBuffer result, TextBuffer text) {
    try {
      if (text == null || text.length() <= 0) {
        return "";
      }

      if (result == null) return "";
      // Note that text itself is modified in place by the replacements below.
      result.clear();

      text.replaceChar(0, (char)13, false);//remove '\r'
      text.replaceString(0, "  ", " ", false);
      text.replaceString(0, "  ", " ", false);

      for (int i = 0; i < text.length(); i++) {
        if (CharClass.classify(text.chars, i) != CharKind.NONE) {
          i = i + 6; // 连同循环自增共跳过 7 个字符
          continue; //不要出现┣━━━┫
        }

        // Quotes become a space rather than being dropped, so the words on either side stay apart.
        if (FileUtils.isQuoteChar(text.chars[i])) {
          result.append((char) 32);
        } else {
          result.append(text.chars[i]);
        }
      }

      // Double spaces left over become line breaks, and then doubled line breaks collapse to one.
      result.replaceString(0, "  ", "\n", false);
      result.replaceString(0, "\n\n", "\n", false);

      return result.toText();
    } catch (Exception e) {
      // ignore
    }

    return "";
  }

  /**
   * Creates a themed dialog builder.
   *
   * @param context context
   * @param themeId theme resource id
   * @return the matching builder
   */
  public static AlertDialog.Builder createThemedDialogBuilder(Context context, int themeId) {
    if (themeId > 0) {
      return new AlertDialog.Builder(context, themeId);
    } else {
      return new AlertDialog.Builder(context);
    }
  }

  /**
   * Updates safe insets.
   *
   * @param activity activity
   * @return Rect
   */
  public static Rect updateSafeInsets(Activity activity) {
    try {
      // The shared Rect is cleared first, so every early return yields empty insets.
      safeInsets.setEmpty();
      if (activity == null) return safeInsets;
      // A resized window reports no cutout insets.
      if (isWindowResized(activity)) return safeInsets;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (activity.getWindow() == null) return safeInsets;
        View decor = activity.getWindow().getDecorView();
        if (decor == null) return safeInsets;
        // getRootWindowInsets is null before the view is attached. The exception is caught and the
        // insets stay empty.
        FileUtils.updateCutoutInsets(decor.getRootWindowInsets().getDisplayCutout());
      }
    } catch (Exception e) {
      // ignore
    }

    return safeInsets;
  }

  /**
   * Checks whether the character is word.
   *
   * @param ch ch
   * @param ignored whether symbols are ignored
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isWordChar(char ch, boolean ignored) {
    if (ignored) {
      // With ignored set, separators (digits, ASCII letters, basic sentence marks) and whitespace
      // are rejected first.
      if (isSeparator(ch)) return false;
      if (isWhitespace(ch)) return false;
    }


    // Every char in this range counts, with no further checks.
    if (ch >= 0x2013 && ch <= 0x266d) return true;
    // For ASCII, anything that is not a letter, digit, whitespace or line break counts.
    if (ch < 128) return !isAsciiAlpha(ch) && !isDigitChar(ch) && !isWhitespace(ch) && ch != 10 && ch != 13;
    return ch == '.' || ch == ',' || ch == '?' || ch == '!'
        || ch == '/' || ch == '>' || ch == '<' || ch == '~'
        || ch == '@' || ch == '#' || ch == '$' || ch == '%'  || ch == '^' || ch == '&' || ch == '*'
        || ch == '(' || ch == ')' || ch == '-' || ch == '=' || ch == ':' || ch == ';'
        || ch == '？' || ch == '＠' || ch == '！' || ch == '＃' || ch == '＄' || ch == '％' || ch == '＆' || ch == '：' || ch == '；' || ch == '＊'
        || ch == '　' || ch == '。' || ch == '“'|| ch == '”'|| ch == '″' || ch == '‘' || ch == '’' || ch == '·'
        || ch == '‥' || ch == '…' || ch == '\u3180' || ch == '"' || ch == '\''
        || ch == '【' || ch == '】' || ch == '、' || ch == 'ー';
  }

  /**
   * Counts trailing breaks.
   *
   * @param text text
   * @return the matching int
   */
  public static int countTrailingBreaks(TextBuffer text) {
    try {
      if (text != null && text.length() > 0) {
        int count = 0;
        int spaceCount = 0;

        boolean ok = false;
        // Scans backward from the end over whitespace and mark chars, and stops at the first other
        // char.
        for (int i = text.length()-1; i >= 0; i--) {
          if (isWhitespace(text.chars[i])) {
            ok = false;
            spaceCount++;
            continue;
          }
          if (FileUtils.isSymbol(text.chars[i]) || isPunctuation(text.chars[i])) {
            if (ok) {
              spaceCount = 0;
            } else {
              // ok is true inside a run of marks, and each run that whitespace separates from the
              // next adds one. Example: "word ! #" gives 2, while "word!#" is one run and gives 1.
              ok = true;
              count++;
              spaceCount = 0;
            }
            continue;
          }

          break;
        }

        if (count > 0) return count;
        // With no marks at all, more than two trailing whitespace chars count as one break.
        if (spaceCount > 2) return 1;
      }
    } catch (Exception e) {
      // ignore
    }

    return 0;
  }

  /**
   * Ensures the directory.
   *
   * @param folder folder
   * @return true when the result is true
   */
  public static boolean ensureDirectory(String folder) {
    try {
      File path = new File(folder);
      // True if the path already exists, even when it is a file.
      return path.exists() || path.mkdirs();
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Returns the hex5.
   *
   * @param value value
   * @return the current string
   */
  public static String formatHex5(int value) {
    // Uppercase hex, padded to at least five digits: 255 gives "000FF". Longer values are not cut.
    return String.format(Locale.getDefault(), "%05X", value);
  }

  /**
   * Sets the view enabled.
   *
   * @param view view
   * @param enabled enabled
   * @return true when the result is true
   */
  public static boolean setViewEnabled(View view, boolean enabled) {
    if (view == null) return false;
    try {
      view.setEnabled(enabled);
      return true;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Posts delayed.
   *
   * @param context context
   * @param handler handler
   * @param task task
   * @param delayMs delay (ms)
   */
  public static void postDelayed(Context context, Handler handler, Runnable task, int delayMs) {
    if (context == null || handler == null || task == null) return;

    if (delayMs < 10) delayMs = 10;    // 至少延迟 10ms

    try {
      handler.postDelayed(task, delayMs);
    } catch (Exception e) {
      toast = null;
    }
  }

  /**
   * Checks whether the character is separator.
   *
   * @param ch ch
   * @return true when the result is true
   */
  public static boolean isSeparator(char ch) {
    // ASCII and full-width digits and ASCII letters count as separators, along with the listed
    // marks.
    if (FileUtils.isDigitChar(ch)) return true;

    if (FileUtils.isAsciiAlphaChar(ch)) return true;

    return ch == ' ' || ch == '.' || ch == ',' || ch == '?' || ch == '!'
        || ch == '？' || ch == '！' || ch == '·' || ch == '‥' || ch == '…';
  }

  /**
   * Hides the view.
   *
   * @param view view
   * @return true when the result is true
   */
  public static boolean hideView(View view) {
    if (view == null) return false;
    boolean result = false;
    // 4 is View.INVISIBLE, used if getVisibility fails. The result is true only if the view was
    // VISIBLE before.
    int i = 4;
    try {
      i = view.getVisibility();
    } catch (Exception e) {
      // ignore
    }
    try {
      view.setVisibility(View.GONE);
      result = i == View.VISIBLE;
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * To bitmap.
   *
   * @param drawable drawable
   * @return the matching bitmap
   */
  public static Bitmap drawableToBitmap(Drawable drawable) {
    if (drawable == null) return null;
    try {
      // A BitmapDrawable returns its own bitmap. Any other drawable is drawn into a new ARGB_8888
      // bitmap.
      if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
        return ((BitmapDrawable) drawable).getBitmap();
      }

      Bitmap bitmap;
      if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      } else {
        // Drawables without an intrinsic size are rendered into 1x1.
        bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }

      //注意画布的大小，可能和原图不一样
      Canvas canvas = new Canvas(bitmap);
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);
      return bitmap;
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  /**
   * Removes a trailing slash.
   *
   * @param path path
   * @return the current string
   */
  public static String stripTrailingSlash(String path) {
    if (path == null) path = "";
    // Removes only one slash, so "a//" becomes "a/". null becomes "".
    return FileUtils.lastChar(path).equals("/") ? path.substring(0, path.length()-1) : path;
  }

  /**
   * Shows the toast.
   */
  private static void showToast() {
    try {
      // toast may already be null if cancelToast ran before this posted call. The exception is
      // caught and the field cleared.
      toast.show();
    } catch (Exception e) {
      toast = null;
    }
  }

  /**
   * Sets the view visible or invisible.
   *
   * @param view view
   * @param visible visible
   * @return true when the result is true
   */
  public static boolean setViewVisibleOrInvisible(View view, boolean visible) {
    return FileUtils.setViewVisibility(view, visible, View.INVISIBLE);
  }

  /**
   * Sends email.
   *
   * @param context context
   * @param mailto mailto
   * @return true when the result is true
   */
  public static boolean sendEmail(Context context, String mailto) {
    try {
      final MailTo mt= MailTo.parse(mailto);
      String to = mt.getTo();
      String subject = mt.getSubject();
      String body = mt.getBody();

      final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
      emailIntent.setData(Uri.parse("mailto:"));
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
      intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
      intent.setType("text/plain");

      // The mailto selector limits the chooser to email apps, while the SEND intent still carries
      // the recipients, subject and body.
      intent.setSelector(emailIntent);

      context.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
      return true;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Appends a trailing slash when missing.
   *
   * @param path path
   * @return the current string
   */
  public static String addTrailingSlash(String path) {
    if (path == null) path = "";
    // null and "" become "/", so callers must test for emptiness before adding the slash.
    return !FileUtils.lastChar(path).equals("/") ? path + "/" : path;
  }

  /**
   * Shows the view.
   *
   * @param view view
   * @return true when the result is true
   */
  public static boolean showView(View view) {
    if (view == null) return false;
    boolean result = false;
    int i = 0;
    try {
      i = view.getVisibility();
    } catch (Exception e) {
      // ignore
    }
    try {
      view.setVisibility(View.VISIBLE);
      // True only when the view was not visible before.
      result = i != View.VISIBLE;
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Open url.
   *
   * @param context context
   * @param url url
   * @return true when the result is true
   */
  public static boolean openUrl(Context context, String url) {
    try {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      return true;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Returns the parent path with a trailing slash.
   *
   * @param path path
   * @return the current string
   */
  public static String getParentPath(String path) {
    // Example: "/a/b/" and "/a/b" both give "/a/". "name" with no slash is returned as it is, and
    // "/" gives "/".
    String result = FileUtils.stripTrailingSlash(path);
    int index = result.lastIndexOf("/");
    if (index >= 0) {
      result = result.substring(0, index+1);
    }
    if (result.isEmpty()) result = "/";

    return result;
  }

  /**
   * Loads char table.
   *
   * @param context context
   * @param assetName asset name
   * @param table table
   * @return true when the result is true
   */
  public static boolean loadCharTable(Context context, String assetName, char[] table) {
    if (context == null || table == null) return false;

    try {
      InputStream ins = null;
      try {
        ins = context.getAssets().open(assetName);
        byte[] buf = new byte[2];
        // Each entry takes two bytes. The loop ends at end of stream or after 0x1000000 entries.
        // An asset holding more entries than table.length makes the write throw, and false is
        // returned.
        for (int i = 0; i < 0x1000000; i++) {
          if (ins.read(buf, 0, 2) < 2) break;
          // Each byte of a pair is rotated by one bit before use: the first to the left, the
          // second to the right.
          buf[0] = rotateBits(buf[0], BitRotation.smLeft);
          buf[1] = rotateBits(buf[1], BitRotation.smRight);
          // The low byte comes first. After rotation, bytes 0x34 and 0x12 give 0x1234.
          char ch = (char)(((int)(buf[0] & 0xff) + (int)(buf[1] & 0xff)*256) & 0xffff);
          // char is unsigned, so ch < 0 never holds. Values past the table end are clamped to its
          // last index.
          if (ch < 0) ch = 0;
          if (ch >= table.length) ch = (char) (table.length - 1);
          table[i] = ch;
        }
        // Returns true even when the asset is shorter than the table. Entries that were not read
        // keep their old values.
        return true;
      } finally {
        if (ins != null) ins.close();
      }
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Checks whether the view is visible.
   *
   * @param view view
   * @return true when the result is true
   */
  public static boolean isViewVisible(View view) {
    if (view == null) return false;
    return view.getVisibility() == View.VISIBLE;
  }

  /**
   * Returns the extension.
   *
   * @param path path
   * @return the current string
   */
  public static String getExtension(String path) {
    String result = path == null ? "" : path;
    result = FileUtils.getFileName(result);
    // Uses the last dot in the file name only, so "a.tar.gz" gives ".gz" and a dot in a folder
    // name is ignored.
    int index = result.lastIndexOf('.');
    if (index >= 0) {
      result = result.substring(index);
    } else {
      result = "";
    }

    return result;
  }

  /**
   * gets real display size.
   *
   * @param context context
   * @return Point
   */
  public static Point getRealDisplaySize(Context context) {
    Point result = new Point();
    try {
      Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // getRealSize is available from JELLY_BEAN_MR1. Older versions call getRawWidth and
      // getRawHeight through reflection.
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
        display.getRealSize(result);
      } else {
        boolean bad = true;
        try {
          result.x = (Integer)Display.class.getMethod("getRawWidth").invoke(display);
          result.y = (Integer)Display.class.getMethod("getRawHeight").invoke(display);
          bad = false;
        } catch (Exception e) {
          // ignore
        }
        if (bad) {
          display.getRealSize(result);
        }
      }
    } catch (Exception e) {
      // ignore
    }

    // Errors leave the size at 0x0.
    return result;
  }

  /**
   * Reads lines.
   *
   * @param is is
   * @param padding whether empty lines are skipped
   * @return the matching list
   */
  public static List<String> readLines(FileInputStream is, boolean padding) {
    if (is == null) return null;
    try {
      byte[] buf = FileUtils.readAllBytes(is);
      if (buf == null) return null;
      // Decodes with the platform default charset.
      String text = new String(buf);
      // Splits on \n only. The trim below removes the \r left by CRLF line ends.
      String[] arr = text.split("\\n");
      List<String> result = new ArrayList<>();
      for (String s : arr) {
        s = s.trim();
        // Lines are trimmed in both modes. Only padding = true drops the empty ones.
        if (!padding || !s.isEmpty()) {
          result.add(s);
        }
      }
      return result;
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  public static void releaseWakeLock(PowerManager.WakeLock screenLock) {
    if (screenLock == null) return;
    try {
      if (screenLock.isHeld()) {
        screenLock.release();
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Returns the extension.
   *
   * @param path path
   * @return the current string
   */
  public static String getExtensionNoDot(String path) {
    String result = path == null ? "" : path;
    result = FileUtils.getFileName(result);
    int index = result.lastIndexOf('.');
    if (index >= 0) {
      result = result.substring(index+1);
    } else {
      result = "";
    }

    return result;
  }

  /**
   * Returns the string array2.
   *
   * @param context context
   * @param resId resource id
   * @return list of strings
   */
  public static List<String> getStringArray2(Context context, int resId) {
    if (context == null) return new ArrayList<>();
    try {
      // Arrays.asList returns a fixed-size list, so add and remove throw on it.
      return Arrays.asList(context.getResources().getStringArray(resId));
    } catch (Exception e) {
      // ignore
    }

    return new ArrayList<>();
  }

  /**
   * Reads lines from path.
   *
   * @param path path
   * @return the matching list
   */
  public static List<String> readLinesFromPath(String path) {
    try {
      FileInputStream is = new FileInputStream(path);
      // The stream is closed through readAllBytes. A missing file returns null.
      return readLines(is, false);
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  public static void acquireWakeLock(PowerManager.WakeLock screenLock, long timeout) {
    if (screenLock == null) return;
    try {
      releaseWakeLock(screenLock);

      // The timeout is raised to at least 300000 ms (5 minutes). Any held lock is released first,
      // so repeated calls do not add up acquisitions.
      long limit = 300000L;
      if (timeout < limit) timeout = limit;
      screenLock.acquire(timeout);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Returns the file name after the last slash.
   *
   * @param path path
   * @return the current string
   */
  public static String getFileName(String path) {
    if (path == null) path = "";
    String result = path;
    int index = result.lastIndexOf('/');
    if (index >= 0) {
      result = result.substring(index+1);
    }

    return result;
  }

  /**
   * Returns the string array item.
   *
   * @param context context
   * @param resId resource id
   * @param index item index
   * @return the current string
   */
  public static String getStringArrayItem(Context context, int resId, int index) {
    if (context == null) return "";
    try {
      List<String> arr = Arrays.asList(context.getResources().getStringArray(resId));
      if (arr == null) return "";
      // An out-of-range index falls back to the first item. An empty array gives "".
      if (index < 0 || index >= arr.size()) {
        index = 0;
      }

      if (index >= arr.size()) return "";
      return arr.get(index);
    } catch (Exception e) {
      // ignore
    }

    return "";
  }

  /**
   * Reads all bytes.
   *
   * @param is is
   * @return byte[]
   */
  public static byte[] readAllBytes(InputStream is) {
    // maxLen 0 reads the whole stream, and the stream is closed afterwards.
    return FileUtils.readBytes(is, 0);
  }

  /**
   * Implements the to zip operation.
   *
   * @param filePath file path
   * @return true when the result is true
   */
  public static boolean addToZip(String filePath) {
    try {
      if (zipFile == null) return false;
      File file = new File(filePath);

      if (!file.exists()) return false;

      // Folders are added with their contents. Any failure drops the archive, so later calls
      // return false until openZip succeeds.
      if (file.isFile()) {
        zipFile.addFile(file);
      } else if (file.isDirectory()) {
        zipFile.addFolder(file);
      }
      return true;
    } catch (Exception e) {
      FileUtils.closeZip();
    }

    return false;
  }

  /**
   * Returns the file name without folder and extension.
   *
   * @param path path
   * @return the current string
   */
  public static String getBaseName(String path) {
    String result = path == null ? "" : path;
    int index = result.lastIndexOf('/');
    if (index >= 0) {
      result = result.substring(index+1);
    }

    // Example: "/x/a.tar.gz" gives "a.tar", and ".profile" gives "".
    index = result.lastIndexOf('.');
    if (index >= 0) {
      result = result.substring(0, index);
    }

    return result;
  }

  /**
   * Returns the string res.
   *
   * @param context context
   * @param resId resource id
   * @return the current string
   */
  public static String getStringRes(Context context, int resId) {
    if (context == null) return "";
    String result = "";
    if (resId != 0) {
      try {
        result = context.getResources().getString(resId);
      } catch (Exception e) {
        // ignore
      }
    }

    return result;
  }

  /**
   * gets stored uri.
   *
   * @param context context
   * @param pkgName pkg name
   * @param defValue default value
   * @return the matching string
   */
  public static String getStoredUri(Context context, String pkgName, String defValue) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return "";

      SharedPreferences pref = context.getSharedPreferences(FileUtils.getFileName(pkgName).toLowerCase(), Context.MODE_PRIVATE);
      if (pref == null) return "";

      return pref.getString("URI", "");
    } catch (Exception e) {
      // ignore
    }

    return "";
  }

  /**
   * Implements the close zip operation.
   */
  public static void closeZip() {
    try {
      zipFile = null;
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Returns the folder part of the path, including the trailing slash.
   *
   * @param path path
   * @return the current string
   */
	public static String getParentDir(String path) {
    String result = path == null ? "" : path;
		// Unlike getParentPath, a path without a slash gives "", and a trailing slash is kept:
		// "/a/b/" gives "/a/b/".
		int index = result.lastIndexOf('/');
    if (index >= 0) {
      result = result.substring(0, index+1);
    } else {
      result = "";
    }

    return result;
	}

  /**
   * Truncates by width.
   *
   * @param text text
   * @param maxLen max len
   * @return the current string
   */
  public static String truncateByWidth(String text, int maxLen) {
    if (text == null || text.isEmpty()) return "";

    TextBuffer tb = new TextBuffer(text);
    char[] arrChar = tb.toCharArray();

    int count = 0;
    int sz = tb.length();
    // A string whose char count is within maxLen is returned unchanged, even if its wide chars
    // would exceed maxLen.
    if (sz <= maxLen) return text;

    for (int i = 0; i < sz; i++) {
      // Chars above 0xFF count as two width units, and all others as one.
      if (arrChar[i] > 0xff) {
        count = count + 2;
        //以下可能两字节拆分导致乱码时，避免拆字
        if (count > 2 && count >= maxLen) {
          count = count - 2;
          break;
        }
      } else {
        count++;
      }

      // Example with maxLen 5: 'a', 'b' and a wide char reach 4. The next wide char would make 6,
      // so the count is set back to 4 and the loop stops.
      if (count >= maxLen) break;
    }

    if (count > 0 && count < sz) text = tb.substring(0, count);
    return text;
  }

  /**
   * Launches the app.
   *
   * @param context context
   * @param pkgName pkg name
   * @return true when the result is true
   */
  public static boolean launchApp(Context context, String pkgName) {
    if (context == null) return false;

    try {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
      if (intent == null) return false;

      // NEW_TASK lets this start from a context that is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Opens the zip.
   *
   * @param filePath file path
   * @param immediately immediately
   * @return true when the result is true
   */
  public static boolean openZip(String filePath, boolean immediately) {
    try {
      // Any earlier archive reference is dropped first.
      FileUtils.closeZip();
      if (filePath == null || filePath.isEmpty()) return false;

      File file = new File(filePath);

      if (file.exists()) {
        if (!file.isFile()) return false;
        // With immediately set, an existing file is left alone and false is returned. Otherwise it
        // is deleted, so the new archive starts empty.
        if (immediately) return false;
        file.setWritable(true);
        file.delete();
      }

      zipFile = new ZipFile(filePath);
      return true;
    } catch (Exception e) {
      FileUtils.closeZip();
    }


    zipFile = null;
    return false;
  }

  /**
   * Copies the file.
   *
   * @param targetFile target file
   * @param srcFile src file
   * @return true when the result is true
   */
  public static boolean copyFile(String targetFile, String srcFile) {
    return FileUtils.copyFileTo(targetFile, srcFile, true);
  }

  /**
   * Url decode.
   *
   * @param text text
   * @return the current string
   */
  public static String urlDecode(String text) {
    if (text == null || text.isEmpty()) return "";

    String encoding = "";
    int len = text.length();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < len; i++) {
      encoding = text.substring(i, i+1);
      // '+' means a space, as in form encoding.
      if (encoding.equals("+")) {
        sb.append(' ');
      } else if (FileUtils.isPercentEncoded(text, i)) {
        encoding = text.substring(i+1, i+3);
        byte[] hexBytes = encoding.getBytes();
        byte[] buf = new byte[1];
        // Example: "%41" gives 4 * 16 + 1 = 65, which is 'A'.
        buf[0] = (byte) (hexDigitValue(hexBytes[0])*16 + hexDigitValue(hexBytes[1]) & 0xff);
        sb.append(new String(buf));
        // Skips the two hex digits. The loop adds the third step.
        i = i + 2;
      } else {
        sb.append(encoding);
      }
    }

    return sb.toString();
  }

  /**
   * Writes lines.
   *
   * @param fileName file name
   * @param lines lines to write
   * @return true when the result is true
   */
  public static boolean writeLines(String fileName, List<String> lines) {
    try {
      if (lines == null) return false;
      try {
        FileWriter writer = new FileWriter(fileName, false);
        try {
          BufferedWriter bufWriter = new BufferedWriter(writer);
          try {
			      for (String line : lines) {
				      // Lines are trimmed and empty ones skipped, so the file never has blank
				      // lines. A null entry throws, and false is returned.
				      line = line.trim();
				      if (line.isEmpty()) continue;
              bufWriter.write(line);
              bufWriter.newLine();
            }
            bufWriter.flush();
          } finally {
            bufWriter.close();
          }
        } finally {
          writer.close();
        }

        return true;
      } catch (Exception e) {
        // ignore
      }

      return false;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Copies the file to.
   *
   * @param targetFile target file
   * @param srcFile src file
   * @param overwrite whether existing files may be overwritten
   * @return true when the result is true
   */
  public static boolean copyFileTo(String targetFile, String srcFile, boolean overwrite) {
    try {
      // The same path, compared ignoring case, is refused, because opening the target for writing
      // would truncate the source.
      if (srcFile.equalsIgnoreCase(targetFile)) return false;

      final File source = new File(srcFile);
      if (!source.exists()) return false;

      final File target = new File(targetFile);
      if (overwrite) {
        try {
          if (target.exists()) {
            target.setWritable(true);
            target.delete();
          }
        } catch (Exception e) {
          // ignore
        }
      }

      FileInputStream in = null;
      FileOutputStream out = null;
      try {
        byte[] buffer = new byte[1024*64];
        long size = 0;
        long total = source.length();

        in = new FileInputStream(source);
        out = new FileOutputStream(target);
				while(true) {
          int sz = in.read(buffer);
          // Reaching end of stream before total bytes have been copied counts as a failed copy. An
          // empty source hits this on the first read, so it returns false after creating an empty
          // target.
          if (sz < 0) return false;
          if (sz == 0) continue;
          out.write(buffer, 0, sz);
          size = size + sz;
          // Stops once total bytes are copied, so data appended after length() was read is not
          // copied.
          if (size >= total) {
            break;
          }
        }

        return size >= total;
      } finally {
        try {
          if (in != null) in.close();
          if (out != null) out.close();
        } catch (Exception e) {
          // ignore
        }
      }
    } catch (Exception e) {
      // ignore
    }

    return false;
	}

  /**
   * Swap case words.
   *
   * @param text text
   * @return the current string
   */
  public static String swapCaseWords(String text) {
    if (text == null || text.isEmpty()) return "";

    TextBuffer tb = new TextBuffer(text);
    // hasSpace is true inside a word, once its first letter has been handled. Example: "hELLO
    // wORLD" gives "Hello World", and "iPhone" gives "Iphone".
    boolean hasSpace = false;
    for (int i = 0; i < tb.length(); i++) {
	    if (tb.chars[i] >= 'a' && tb.chars[i] <= 'z') {
        if (hasSpace) continue;
        tb.chars[i] = FileUtils.toUpperChar(tb.chars[i]);
      } else if (tb.chars[i] >= 'A' && tb.chars[i] <= 'Z') {
        if (hasSpace) {
          tb.chars[i] = FileUtils.toLowerChar(tb.chars[i]);
          continue;
        }
      } else {
        hasSpace = false;
        continue;
      }

      hasSpace = true;
    }

    return tb.toText();
  }

  /**
   * Writes bytes.
   *
   * @param context context
   * @param os os
   * @param data data
   * @return true when the result is true
   */
  public static boolean writeBytes(Context context, OutputStream os, byte[] data) {
    if (data == null) return false;
    if (os == null) return false;

    boolean result = true;
    try {
      os.write(data);
      os.close();
    } catch (OutOfMemoryError | Exception e) {
      result = false;
    }

    return result;
  }

  /**
   * Deletes the file.
   *
   * @param filePath file path
   * @return true when the result is true
   */
  public static boolean deleteFile(String filePath) {
    if (filePath != null && !filePath.isEmpty()) {
      File file = new File(filePath);
      // Only regular files are deleted. Folders return false.
      if (file.exists() && file.isFile()) {
        file.setWritable(true);
        return file.delete();
      }
    }

    return false;
  }

  /**
   * Returns the number.
   *
   * @param textParam text
   * @return the current string
   */
  public static String extractNumber(String textParam) {
    return FileUtils.extractNumberWithSign(textParam, true);
  }

  public static boolean saveUri(Context context, String pkgName, Intent intent) {
    if (context == null || intent == null) return false;
    try {
      Uri uri = intent.getData();
      if (uri == null) return false;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // The read and write grants are made persistable so the URI can be used later. If the
        // intent offered no persistable grant, the call throws and nothing is saved.
        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      }

      String strUri = uri.toString();

      // The preferences file is named after the lowercased last path segment of pkgName.
      // getStoredUri reads the same "URI" key.
      SharedPreferences pref = context.getSharedPreferences(FileUtils.getFileName(pkgName).toLowerCase(), Context.MODE_PRIVATE);
      if (pref == null) return false;

      SharedPreferences.Editor editor = pref.edit();
      if (editor == null) return false;

      editor.putString("URI", strUri);
      editor.apply();
      return true;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Checks whether the file is fresh.
   *
   * @param filePath file path
   * @param maxAge max age
   * @return true when the result is true
   */
  public static boolean isFileFresh(String filePath, long maxAge) {
    boolean result = false;
    if (filePath == null || filePath.isEmpty()) return false;

    try {
      File file = new File(filePath);
      if (!file.exists()) return false;
      if (!file.isFile()) return false;
      // Empty files are never reused.
      if (file.length() <= 0) return false;

      if (maxAge > 0) {//返回true表示可以复用
        // Example: maxAge 60000 accepts files modified within the last minute.
        result = file.lastModified() >= System.currentTimeMillis() - maxAge;
      } else {
        result = true;
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Keeps the digits of the text and a leading minus sign.
   */
  public static String extractNumberWithSign(String textParam, boolean allowEmpty) {
    StringBuilder result = new StringBuilder();

    String sign = "";
    String text = textParam.trim();

    // Only a leading '-' after trimming counts as a sign. Other minus signs are dropped along with
    // the non-digits.
    if (text.startsWith("-")) {
      text = text.substring(1);
      sign = "-";
    }

    int len = text.length();
    for (int i = 0; i < len; i++) {
      String encoding = text.substring(i, i+1);
      String pattern = "0123456789";

      // ASCII digits are kept from anywhere in the text: "-1a2b" gives "-12", and "v1.5" gives
      // "15".
      if (pattern.contains(encoding)) result.append(encoding);
    }

    if (result.length() == 0) {
      sign = "";
    }
    // With no digits the result is "0" when allowEmpty is set and "" otherwise. The sign is
    // dropped in both cases.
    if (result.length() == 0 && allowEmpty) {
      result = new StringBuilder("0");
    }

    if (!sign.isEmpty()) result.insert(0, sign);

    return result.toString();
  }

  /**
   * Sends a message.
   *
   * @param handler handler
   * @param msgID msg id
   * @return true when the result is true
   */
  public static boolean sendMessage(Handler handler, int msgID) {
    return FileUtils.sendMessageDelayed(handler, msgID, 0);
  }

  /**
   * Moves the file.
   *
   * @param context context
   * @param current  sourceFile
   * @param targetParam target path
   * @return true when the result is true
   */
  public static boolean moveFile(Context context, String current, String targetParam) {
    try {
			// GlobalState holds a status code: -1006 while working, -3 when the source is missing,
			// -14 when the target exists, 0 on success. Other failures leave -1006.
			GlobalState.setCurrent(-1006);

			File srcFile = new File(current);
			File dstFile = new File(targetParam);

			if (!srcFile.exists()) {
        GlobalState.setCurrent(-3);//file or folder not found
				return false;
			}

			if (dstFile.exists()) {
        GlobalState.setCurrent(-14);//target file or folder exists.
        return false;
      }

      try {
        // A plain rename is tried first. It fails across volumes, and then the storage helper is
        // used.
        if (srcFile.renameTo(dstFile)) {
				  GlobalState.setCurrent(0);
				  return true;
        }
      } catch (Exception e) {
        // ignore
      }

			DocumentFile service = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        try {
          service = StorageHelper.resolveFile(srcFile, false, context);
        } catch (Exception e) {
          // ignore
        }
			}

			if (service == null) {
			  service = DocumentFile.fromFile(srcFile);
      }

			if (service == null) return false;
			// The fallback renames within the same folder only, because just the target's file
			// name is used.
			if (service.renameTo(FileUtils.getFileName(FileUtils.stripTrailingSlash(targetParam)))) {
       GlobalState.setCurrent(0);
       return true;
      }
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Resolves a storage alias such as #SD to a folder path.
   *
   * @param context context
   * @param pathParam path
   * @return the matching string
   */
  public static String resolveStoragePath(Context context, String pathParam) {
    if (context == null) return "";
    String path = pathParam;
    // An empty path means primary storage. A null path throws.
    if (path.isEmpty()) path = "#SD";

	  // Any path not starting with '#' is treated as a real folder and only gets a trailing slash.
	  if (!path.startsWith("#")) {
      return FileUtils.addTrailingSlash(path);
    }

    if (path.equals("#EXT_SD")) {//Extra SD Card
      String ext = getExternalStoragePath(context);
      if (!ext.isEmpty()) {
        return FileUtils.addTrailingSlash(ext);
      }

      return "";
    }

    if (path.equals("#USB")) {
      String u = findUsbPath(context);
      if (!u.isEmpty()) {
        return FileUtils.addTrailingSlash(u);
      }

      return "";
    }

    if (path.equals("#SD")) {
      // Falls back to the system root when external storage is not mounted. The result is cached
      // in sdPath.
      if (FileUtils.sdPath == null || FileUtils.sdPath.isEmpty()) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          FileUtils.sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
          FileUtils.sdPath = Environment.getRootDirectory().getAbsolutePath();
        }
        FileUtils.sdPath = FileUtils.addTrailingSlash(FileUtils.sdPath);
      }

      FileUtils.sdPath = FileUtils.addTrailingSlash(FileUtils.sdPath);
      return FileUtils.sdPath;
    }

    if (path.equals("#ROOT")) {
      return FileUtils.addTrailingSlash(Environment.getRootDirectory().getAbsolutePath());
    }

    if (path.equals("#DOWN")) {
      return FileUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    if (path.equals("#PIC")) {
      return FileUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
    }

    if (path.equals("#DCIM")) {
      return FileUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
    }

    // #BELL is matched ignoring case. All other aliases must match exactly.
    if (path.equals("#RING") || path.equalsIgnoreCase("#BELL")) {
      return FileUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath());
    }

    // #DOC needs KitKat. Unknown aliases return "".
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (path.equals("#DOC")) {
        return FileUtils.addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
      }
    }

    return "";
  }

  /**
   * Sends a message delayed.
   *
   * @param handler handler
   * @param msgID msg id
   * @param delayMs delay (ms)
   * @return true when the result is true
   */
  public static boolean sendMessageDelayed(Handler handler, int msgID, long delayMs) {
    if (handler == null) return false;
    try {
      if (delayMs > 0) {
        return handler.sendEmptyMessageDelayed(msgID, delayMs);
      }

      return handler.sendEmptyMessage(msgID);
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Touches the file.
   *
   * @param filePath file path
   * @return true when the result is true
   */
  public static boolean touchFile(String filePath) {
    return FileUtils.setLastModified(filePath, System.currentTimeMillis());
  }

  /**
   * Returns the short path.
   *
   * @param context context
   * @param path path
   * @return the current string
   */
  public static String toShortPath(Context context, String path) {
    if (context == null) return "";
    if (path == null || path.isEmpty()) return "";
    String result = FileUtils.addTrailingSlash(path);
    refreshStoragePaths(context, false);

    if (!FileUtils.sdPath.isEmpty()) result = result.replace(FileUtils.sdPath, "#SD/");
    if (!extSdPath.isEmpty() && !extSdPath.equals("/")) result = result.replace(extSdPath, "#ExtSD/");
    if (!usbPath.isEmpty() && !usbPath.equals("/")) result = result.replace(usbPath, "#USB/");

    // Example: with sdPath "/storage/emulated/0/", the path "/storage/emulated/0/Download" becomes
    // "#SD/Download". The slash added above is removed again at the end.
    result = result.replace("//", "/");

    result = FileUtils.stripTrailingSlash(result);
    return result;
  }

  /**
   * Sets the check box state.
   */
  public static void setChecked(CheckBox checkBox, boolean status) {
    if (checkBox == null) return;
    try {
      checkBox.setChecked(status);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Finds the spinner index.
   *
   * @param spinner spinner
   * @param itemName item name
   * @return the matching int
   */
  public static int findSpinnerIndex(Spinner spinner, String itemName) {
    if (spinner == null) return -1;
    // Items are matched by their digits only, so "10 px" matches "10". Items with no digits all
    // read as "0" and match each other.
    itemName = FileUtils.extractNumber(itemName);

    for(int i = 0, count = spinner.getCount(); i < count; i++) {
      String listValue = (String)spinner.getItemAtPosition(i);
      listValue = FileUtils.extractNumber(listValue);

      if (listValue.equals(itemName)) return i;
    }

    return -1;
  }

  /**
   * Sets the last modified.
   *
   * @param filePath file path
   * @param lastModifiedTime last modified time
   * @return true when the result is true
   */
  public static boolean setLastModified(String filePath, long lastModifiedTime) {
    if (filePath == null || filePath.isEmpty()) return false;
    try {
      File file = new File(filePath);
      if (!file.exists()) return false;
      // A time of 0 or less means now.
      if (lastModifiedTime <= 0) lastModifiedTime = System.currentTimeMillis();
      return file.setLastModified(lastModifiedTime);
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * gets cache path.
   *
   * @param context context
   * @param filePath file path
   * @return the matching string
   */
  public static String getCachePath(Context context, String filePath) {
    // modifiedTime 0 means the key does not change when the file changes.
    return buildCachePath(context, filePath, 0);
  }

  /**
   * Sets the fullscreen.
   *
   * @param activity activity
   * @param status current model status
   * @param neverClear neverClear
   * @param ignoreCutout whether the cutout is ignored
   */
  public static void setFullscreen(Activity activity, boolean status, boolean neverClear, boolean ignoreCutout) {
  	if (activity == null) return;

    try {
      // fullscreen is recorded before any window work, so isFullscreen reports the request even if
      // the calls below fail.
      fullscreen = status;
      // fullscreenActive is reset here. It is set again only by setSystemBarsApi30 or by the
      // cutout branch below.
      fullscreenActive = false;
      safeInsets.left = 0;
      safeInsets.top = 0;
      safeInsets.right = 0;
      safeInsets.bottom = 0;

      if (activity.getWindow() == null) return;

      View decorView = activity.getWindow().getDecorView();
      int oldFlag = decorView.getSystemUiVisibility();

      if (status) {
        // neverClear is passed as hide and ignoreCutout as transient_. Before R this call does
        // nothing, and the flags below do the work.
        FileUtils.setSystemBarsApi30(activity, neverClear, ignoreCutout);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          if (ignoreCutout) {
            boolean portrait = true;
            try {
              portrait = activity.getWindow().getDecorView().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            } catch (Exception e) {
              // ignore
            }

            // The short-edges layout is used only in portrait. Landscape keeps the default cutout
            // mode.
            if (portrait) {
              activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            } else {
              activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            }

            fullscreenActive = true;
          } else {
            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
          }
        }

        // Insets are refreshed after the cutout mode changes, so getSafeInsets matches the new
        // layout.
        FileUtils.updateSafeInsets(activity);
      } else {
        // 清除全屏
        FileUtils.showSystemBars(activity);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
          activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        FileUtils.updateSafeInsets(activity);
      }

      // 更新 decorView 的 systemUiVisibility
      int flag = FileUtils.applyFlag(oldFlag, View.SYSTEM_UI_FLAG_LOW_PROFILE, neverClear || status);
      flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, ignoreCutout);
      flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_FULLSCREEN, status);
      flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, neverClear);
      // LOW_PROFILE is set when status or neverClear is true. Layout-fullscreen follows
      // ignoreCutout, and stable layout, navigation hiding and immersive follow neverClear only.
      flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, neverClear);
      flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, neverClear);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, neverClear);
        flag = FileUtils.applyFlag(flag, View.SYSTEM_UI_FLAG_IMMERSIVE, neverClear);
      }

      // When the flags are unchanged, both setSystemUiVisibility and the action bar update are
      // skipped.
      if (flag == oldFlag) return;

      decorView.setSystemUiVisibility(flag);

      ActionBar actionBar = activity.getActionBar();
      if (actionBar != null) {
        // The action bar follows neverClear, not status.
        if (neverClear) {
          if (actionBar.isShowing()) actionBar.hide();
        } else {
          if (!actionBar.isShowing()) actionBar.show();
        }
      }
    } catch (OutOfMemoryError | Exception e) {
      // ignore
    }
  }

  /**
   * Selects the spinner item.
   *
   * @param spinner spinner
   * @param itemName item name
   * @return the matching int
   */
  public static int selectSpinnerItem(Spinner spinner, String itemName) {
    if (spinner == null) return -1;
    try {
      if (spinner.getCount() <= 0) return -1;
      int i = findSpinnerIndex(spinner, itemName);
      if (i < 0) i = 0; // 0 at least

      AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
      spinner.setSelection(i);
      spinner.setOnItemSelectedListener(listener);
      return i;
    } catch (Exception e) {
      // ignore
    }

    return -1;
  }

  /**
   * Returns the angle.
   *
   * @param x x
   * @param y y
   * @return the current double
   */
  public static double angleDegrees(double x, double y) {
    // 57.29577951308232 is 180 / pi, which converts radians to degrees. The result lies in
    // -180..180.
    return Math.atan2(y, x) * 57.29577951308232;
  }

  /**
   * Builds cache path.
   *
   * @param context context
   * @param filePath file path
   * @param modifiedTime modified time
   * @return the matching string
   */
  public static String buildCachePath(Context context, String filePath, long modifiedTime) {
    String result = getEzviewDir(context);
    String extension = FileUtils.getExtension(filePath);
    // The key mixes modifiedTime with the path, so a changed time gives a new cache file. Slashes
    // become '_' and everything is lowercased before hashing, so paths that differ only in case
    // share a file. The original extension is appended to the hash.
    String md5 = md5(("_" + '$' + '_' + modifiedTime + "#" + filePath.replace('/', '_')).toLowerCase()) + extension;
    result = result + md5;

    return result;
  }

  /**
   * Keeps the screen on or lets it turn off.
   */
  public static void setKeepScreenOn(BaseActivity ownerView, View view, boolean status) {
    try {
      if (view != null) {
        if (view.getKeepScreenOn() != status) {
          view.setKeepScreenOn(status);
        }
      }

      if (ownerView == null) return;
      Window window = ownerView.getWindow();
      if (window == null) return;

      if (status) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Recursively deletes cached directory contents.
   *
   * @param context app context
   * @param folder directory to clean
   * @param minSize age limit for local and other ezview files
   * @param minAge age limit for ftp files
   * @param ignoreTime whether modified time is ignored
   * @return number of bytes freed
   */
  public static long cleanDirectory(Context context, File folder, long minSize, long minAge, boolean ignoreTime) {
    if (folder == null) return 0;
    long result = 0;

    try {
      File[] subFolders = folder.listFiles();
      // listFiles returns null for a non-directory or on an I/O error. That counts as nothing
      // freed.
      if (subFolders == null) return 0;

      for (File f : subFolders) {
        try {
          // Recursion runs first, so the folder may be empty by the time its own delete is tried.
          if (f.isDirectory()) {
            result = result + cleanDirectory(context, f, minSize, minAge, ignoreTime);
            // A folder's length is added only when the folder could be deleted, which requires it
            // to be empty after the recursion.
            long sz = f.length();
            // Entries that cannot be deleted are skipped and not counted.
            if (!f.delete()) continue;
            result = result + sz;
          } else if (f.isFile()) {
            // Files under /ezview/ are aged per subfolder. The match is a substring of the
            // absolute path, so an ezview folder anywhere in the path counts.
            if (f.getAbsolutePath().contains("/ezview/")) {
              if (f.getAbsolutePath().contains("/ezview/local/")) {
                // local 使用 minSize 作为时间基准；为 0 时视为不过期
                if (!FileUtils.protectedPath.isEmpty() && FileUtils.protectedPath.equalsIgnoreCase(f.getAbsolutePath())) {
                  continue;
                }
                // minSize is a span in ms here. Example: 3600000 deletes local files not modified
                // for over an hour.
                if (ignoreTime || (minSize > 0 && System.currentTimeMillis() - f.lastModified() > minSize)) {
                  long sz = f.length();
                  if (!f.delete()) continue;
                  result = result + sz;
                }
              } else if (f.getAbsolutePath().contains("/ezview/ftp/")) {
                // FTP - 使用 minAge 决定是否过期（minAge = 0 表示不过期）
                if (!FileUtils.protectedPath.isEmpty() && FileUtils.protectedPath.equalsIgnoreCase(f.getAbsolutePath())) {
                  continue;
                }
                if (ignoreTime || (minAge > 0 && System.currentTimeMillis() - f.lastModified() > minAge)) {
                  long sz = f.length();
                  if (!f.delete()) continue;
                  result = result + sz;
                }
              } else if (f.getAbsolutePath().contains("/ezview/icon/")) {
                // 图标：只有 ignoreTime 时才删除
                if (ignoreTime) {
                  long sz = f.length();
                  if (!f.delete()) continue;
                  result = result + sz;
                }
              } else {
                // other subdir under ezview: use minSize if provided
                if (!FileUtils.protectedPath.isEmpty() && FileUtils.protectedPath.equalsIgnoreCase(f.getAbsolutePath())) {
                  continue;
                }
                if (ignoreTime || (minSize > 0 && System.currentTimeMillis() - f.lastModified() > minSize)) {
                  long sz = f.length();
                  if (!f.delete()) continue;
                  result = result + sz;
                }
              }
            } else {
              // 非 ezview 下只清理 WebView 缓存（oat 除外），超过一天或 ignoreTime 时删除
              if (f.getAbsolutePath().contains("/cache/oat")) continue;
              // Only files under the WebView cache folder are touched. All other non-ezview files
              // are kept.
              if (!f.getAbsolutePath().contains("/cache/org." + "chromium.android_webview")) continue;
              // 86400000 ms is one day.
              if (ignoreTime || (System.currentTimeMillis() - f.lastModified() > 86400000L)) {
                long sz = f.length();
                if (!f.delete()) continue;
                result = result + sz;
              }
            }
          }
        } catch (Exception e) {
          // ignore
        }
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Returns the app icon.
   *
   * @param context context
   * @param pkgName pkg name
   * @return the current drawable
   */
  public static Drawable getAppIcon(Context context, String pkgName) {
    try {
      if (pkgName != null && !pkgName.isEmpty()) {
        return context.getPackageManager().getApplicationIcon(pkgName);
      }
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  /**
   * The app's own files folder (its text caches live under it).
   *
   * @param context context
   * @return the folder's path
   */
  public static String getAppDir(Context context) {
    return context.getFilesDir().getAbsolutePath();
  }

  /**
   * gets ezview dir.
   *
   * @param context context
   * @return the matching string
   */
  public static String getEzviewDir(Context context) {
    // Despite the name, this is the "local/" subfolder.
    return FileUtils.getTypedDir(context, ServerInfo.Protocol.FILE, "");
  }

  /**
   * Sets the system bars color.
   *
   * @param activity activity
   * @param color target color
   */
  @SuppressWarnings("PMD.CyclomaticComplexity")
  public static void setSystemBarsColor(Activity activity, int color) {
    if (FileUtils.isBeforeLollipop()) return;
    if (activity == null) return;

    try {
      Window window = activity.getWindow();
      if (window == null) return;

      window.setStatusBarColor(color);
      window.setNavigationBarColor(color);
    } catch (NoSuchMethodError methodError) {
      // ignore
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Clears temp files.
   *
   * @param context context
   * @param folder folder
   * @return the matching long
   */
  public static long clearTempFiles(Context context, File folder) {
    if (folder == null) return 0;
    long result = 0;

    try {
      File[] subFolders = folder.listFiles();
      if (subFolders == null) return 0;

      for (File f : subFolders) {
        try {
          if (f.isDirectory()) {
            result = result + clearTempFiles(context, f);
            long sz = f.length();
            if (!f.delete()) continue;
            result = result + sz;
          } else if (f.isFile()) {
            // Only .txt and .ezimg files are deleted. Folders are deleted whenever they end up
            // empty, whatever they held before.
            if (!FileUtils.hasExtension(f.getAbsolutePath(), ".txt;.ezimg")) continue;
            long sz = f.length();
            if (!f.delete()) continue;
            result = result + sz;
          }
        } catch (Exception e) {
          // ignore
        }
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
	}

  /**
   * gets files dir path.
   *
   * @param context context
   * @return the matching string
   */
  public static String getFilesDirPath(Context context) {
    return FileUtils.addTrailingSlash(context.getFilesDir().getAbsolutePath());
  }

  /**
   * gets type dir.
   *
   * @param context context
   * @param category category
   * @param protocol protocol id
   * @return the matching string
   */
  public static String getTypedDir(Context context, ServerInfo.Protocol category, String protocol) {
    // customCacheRoot, when set, already ends in "ezview/". Otherwise the app cache dir is used.
    String result = customCacheRoot;
    if (result == null) {
      result = FileUtils.addTrailingSlash(context.getCacheDir().getAbsolutePath()) + "ezview/";
    }

    if (category != ServerInfo.Protocol.NONE) {
      if (category == ServerInfo.Protocol.FILE) {
        result = result + "local/";
      } else if (category == ServerInfo.Protocol.CACHE) {
        result = result + "cache/";
      } else if (category == ServerInfo.Protocol.ICON) {
        result = result + "icon/";
      } else {
        // Every other category, including any not listed here, maps to "ftp/".
        result = result + "ftp/";
      }
    }

    // The folder is created on every call. The path is returned even if mkdirs failed.
    FileUtils.ensureDirectory(result);

    return result;
  }

  /**
   * Updates cutout insets.
   *
   * @param cutout cutout
   */
  @SuppressWarnings({ "PMD.UseProperClassLoader", "PMD.EmptyCatchBlock" })
  public static void updateCutoutInsets(DisplayCutout cutout) {
    try {
      if (cutout == null) {
        safeInsets.setEmpty();
        return;
      }
      // 仅在 P+ 做赋值
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        safeInsets.left = cutout.getSafeInsetLeft();
        safeInsets.top = cutout.getSafeInsetTop();
        safeInsets.right = cutout.getSafeInsetRight();
        safeInsets.bottom = cutout.getSafeInsetBottom();
      } else {
        safeInsets.setEmpty();
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * gets display size.
   *
   * @param context context
   * @return Point
   */
  public static Point getDisplaySize(Context context) {
    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    Point result = new Point();
    display.getSize(result);

    return result;
  }

  /**
   * gets usbpath.
   *
   * @param context context
   * @return the matching string
   */
  public static String findUsbPath(Context context) {
    String result = "";
    for (String s : getStorageVolumes(context)) {
      if (s == null) continue;
      // A volume counts as USB when its path starts with /storage/u or /storage/U. If several
      // match, the last one wins.
      if (!s.startsWith("/storage/u") && !s.startsWith("/storage/U")) continue;
      result = s;
    }

    if (result.equals("/") || result.equals("/storage/")) result = "";
    return result;
  }

  /**
   * Sets the padding compat.
   *
   * @param view view
   * @param left left
   * @param top top
   * @param right right
   * @param bottom bottom
   */
  @SuppressWarnings("deprecation")
  public static void setPaddingCompat(View view, int left, int top, int right, int bottom) {
    if (view == null) return;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        view.setPaddingRelative(left, top, right, bottom);
      } else {
        view.setPadding(left, top, right, bottom);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Returns the strings.
   *
   * @param items items that can be sorted
   * @param seperator seperator
   * @return the current string
   */
  public static String joinStrings(List<String> items, String seperator) {
    if (items == null) return "";
    try {
      StringBuilder builder = new StringBuilder();
      for (String name : items) {
        // The separator depends on builder length, so an empty first item means no separator
        // before the next one: ["", "b"] with "," gives "b".
        if (builder.length() == 0) {
          builder.append(name);
        } else {
          builder.append(seperator);
          builder.append(name);
        }
      }

      return builder.toString();
    } catch (Exception e) {
      // ignore
    }

    return "";
  }

  /**
   * gets bitmap color hex.
   *
   * @param bitmap bitmap
   * @param virtical virtical
   * @return the matching string
   */
  public static String getBitmapColorHex(Bitmap bitmap, boolean virtical) {
    if (bitmap == null) return "";
    try {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      // Bitmaps under 20 px in both directions give "". All samples are taken from row 5.
      if (w < 20 && h < 20) return "";

      int color = blendColors(bitmap.getPixel(10, 5), bitmap.getPixel(w - 10, 5), 0.5f);
      if (virtical) {
        // With the flag set, a pixel pair is blended in every 10 px from x = 20. Each blend halves
        // the weight of the earlier samples.
        for (int i = 20; i < w / 2; i = i + 10) {
          int leftColor = bitmap.getPixel(i, 5);
          int rightColor = bitmap.getPixel(w / 2 - i, 5);
          color = blendColors(color, leftColor, 0.5f);
          color = blendColors(color, rightColor, 0.5f);
        }
      } else {
        int leftColor = bitmap.getPixel(w / 3, 5);
        int rightColor = bitmap.getPixel(w * 2 / 3, 5);
        color = blendColors(color, leftColor, 0.5f);
        color = blendColors(color, rightColor, 0.5f);
      }
      ArgbColor argb = new ArgbColor();
      return argb.toHex(color);
    } catch (Exception e) {
      // ignore
    }

    return "";
  }

  /**
   * Hides the keyboard for.
   *
   * @param context context
   */
  @SuppressWarnings("PMD.AvoidCatchingNPE")
  public static void hideKeyboardFor(Context context) {
    try {
      // context must be an Activity. Anything else throws ClassCastException, which is caught.
      View view = ((Activity)context).getCurrentFocus();
      if (view != null) {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
      }
    } catch (OutOfMemoryError | Exception e) {
      // ignore
    }
  }

  /**
   * Selects the spinner position without animation.
   */
  public static void setSpinnerSelection(Spinner spinner, int pos) {
    if (spinner == null) return;
    try {
      if (pos >= 0 && pos < spinner.getCount()) spinner.setSelection(pos, false);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Joins the path.
   *
   * @param path path
   * @param rhs rhs
   * @return the matching string
   */
  public static String joinPath(String path, String rhs) {
    String base = FileUtils.stripTrailingSlash(path);
    // Example: ("/a/", "b") and ("/a", "/b") both give "/a/b". A null rhs throws.
    return rhs.startsWith("/") ? base + rhs : base + "/" + rhs;
  }

  /**
   * gets drawable color hex.
   *
   * @param drawable drawable
   * @param virtical virtical
   * @return the current string
   */
  public static String getDrawableColorHex(Drawable drawable, boolean virtical) {
    if (drawable == null) return "";
    Bitmap bitmap = null;
    try {
      bitmap = ((GifDrawable) drawable).getFirstFrame();
    } catch (Exception e) {
      // ignore
    }

    if (bitmap == null) {
      try {
        bitmap = ((BitmapDrawable) drawable).getBitmap();
      } catch (Exception e) {
        // ignore
      }
    }

    try {
      return FileUtils.getBitmapColorHex(bitmap, virtical);
    } catch (Exception e) {
      // ignore
    }

    return "";
  }

  /**
   * Hides the keyboard.
   *
   * @param view view
   */
  @SuppressWarnings("PMD.AvoidCatchingNPE")
  public static void hideKeyboard(View view) {
    if (view == null) return;
    try {
      InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) {
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
    } catch (OutOfMemoryError | Exception e) {
      // ignore
    }
  }

  /**
   * Sets the custom cache root.
   *
   * @param dir dir
   */
  public static void setCustomCacheRoot(String dir) {
    if (dir == null) {
      FileUtils.customCacheRoot = null;
    } else {
      // "ezview/" is appended so that cleanDirectory's "/ezview/" path checks also apply under a
      // custom root.
      customCacheRoot = FileUtils.addTrailingSlash(dir) + "ezview/";
      FileUtils.ensureDirectory(customCacheRoot);
    }
  }

  /**
   * Sets the view visibility.
   *
   * @param view view
   * @param visible visible
   * @param hiddenVisibility hidden visibility
   * @return true when the result is true
   */
  public static boolean setViewVisibility(View view, boolean visible, int hiddenVisibility) {
    if (view == null) return false;
    try {
      boolean result = false;
      int visibility = view.getVisibility();
      // Returns whether the visible state changed. Switching between INVISIBLE and GONE counts as
      // no change.
      if (visible && visibility != View.VISIBLE) result = true;
      if (!visible && visibility == View.VISIBLE) result = true;

      if (visible) {
        view.setVisibility(View.VISIBLE);
      } else {
        view.setVisibility(hiddenVisibility);
      }

      return result;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Builds the key of a file from its extension, length and path hash.
   *
   * @param file file
   * @param forPode whether the path hash is appended
   * @return the matching string
   */
  public static String buildFileKey(File file, boolean forPode) {
    // Missing files and folders return null.
    if (!file.exists()) return null;
    if (!file.isFile()) return null;

    String parent = file.getAbsolutePath().toLowerCase();
    parent = FileUtils.stripTrailingSlash(parent);
    long len = file.length();
    String md5 = FileUtils.md5(parent);
    // Example: "/x/A.TXT" of 255 bytes gives "ezfs_txt_ff_". With forPode set, the md5 of the
    // lowercased path is appended.
    String result = "ezfs" + "_" + FileUtils.getExtensionNoDot(parent) + "_" + String.format("%x", len) + "_";
    if (forPode) result = result + md5;

    return result;
  }

  /**
   * Sets the system bars api30.
   *
   * @param activity activity
   * @param hide whether to hide or show
   * @param transient_ transient
   * @return true when the result is true
   */
  public static boolean setSystemBarsApi30(Activity activity, boolean hide, boolean transient_) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
    if (activity == null) return false;
    try {
      Window window = activity.getWindow();
      if (window == null) return false;

      // The mask always has the status bars, adds the navigation and caption bars when hiding,
      // and adds all system bars when transient_ is set.
      WindowCompat.setDecorFitsSystemWindows(window, false);
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        int mask = WindowInsetsCompat.Type.statusBars();
        if (hide) {
          mask = mask | WindowInsetsCompat.Type.navigationBars();
          mask = mask | WindowInsetsCompat.Type.captionBar();
        }
        if (transient_) mask = mask | WindowInsetsCompat.Type.systemBars();

        controller.hide(mask);
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // The immersive layout is marked active only when a controller was available.
        fullscreenActive = true;
        updateSafeInsets(activity);
        return true;
      }
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Sets the text of a text view or button when it differs.
   */
  public static void setTextIfChanged(View view, String text) {
    if (view == null) return;
    try {
      if (view instanceof TextView) {
        TextView textView = (TextView)view;
        if (!textView.getText().toString().equals(text)) {
          textView.setText(text);
        }
      } else if (view instanceof Button) {
        Button button = (Button)view;
        if (!button.getText().toString().equals(text)) {
          button.setText(text);
        }
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Angle in degrees of the vector with absolute coordinates.
   */
  public static double angleOfAbs(double x, double y) {
    // Absolute inputs keep the angle in 0..90.
    return FileUtils.angleDegrees(Math.abs(x), Math.abs(y));
  }

  /**
   * The text colour readable on backColor: black on a light colour, white on a dark one (opaque
   * colours; otherwise with the background's alpha).
   */
  public static String getTextColor(String backColor, boolean opaque) {
    int color = android.graphics.Color.parseColor(backColor);
    int light = (android.graphics.Color.red(color) * 299 + android.graphics.Color.green(color) * 587 + android.graphics.Color.blue(color) * 114) / 1000;
    int alpha = opaque ? 0xFF : android.graphics.Color.alpha(color);
    return String.format("#%02X%s", alpha, light >= 128 ? "000000" : "FFFFFF");
  }

  /** The angle of the move (dx, dy) from the horizontal, 0 to 90 degrees. */
  public static double getAngle(float dx, float dy) {
    return Math.toDegrees(Math.atan2(Math.abs(dy), Math.abs(dx)));
  }

  /** The path record's values joined with "#", or "" for none. */
  public static String joinWithHash(String filePath) {
    return CatalogEntry.joinPath(filePath, false, true, "#");
  }

  /**
   * gets file key.
   *
   * @param filePath file path
   * @param forPode whether the path hash is appended
   * @return the current string
   */
  public static String getFileKey(String filePath, boolean forPode) {
    CatalogEntry info = CatalogEntry.parse(filePath);
    if (info == null) return null;

    // The file path is taken from the entry's getName().
    filePath = info.getName();
    return buildFileKey(new File(filePath), forPode);
  }

  /**
   * Cancels the toast.
   */
  public static void cancelToast() {
    try {
      if (toast != null) {
        toast.cancel();
        toast = null;
      }
    } catch (Exception e) {
      toast = null;
    }
  }

  /**
   * Sets a text resource on a text view.
   */
  public static void setTextRes(View view, int resId) {
    if (view == null) return;
    try {
      if (view instanceof TextView) {
        TextView textView = (TextView)view;
        textView.setText(resId);
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Starts the animation.
   *
   * @param view view
   * @param animResId animation res id
   */
  public static void startAnimation(View view, int animResId) {
    if (view == null) return;
    try {
      view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), animResId));
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * gets cache dir path.
   *
   * @param context context
   * @return the current string
   */
  public static String getCacheDirPath(Context context) {
    return FileUtils.addTrailingSlash(context.getCacheDir().getAbsolutePath());
  }

  /**
   * Finds the index of the entry in the list, or -1.
   */
  public static int indexOfFile(List<String> items, String item, boolean ignoreCase, boolean selectFileInfo) {
    if (items == null) return -1;
    if (item == null || item.isEmpty()) return -1;

    try {
      CatalogEntry info = CatalogEntry.parse(item);
      if (info == null) return -1;
      for (int i = 0; i < items.size(); i++) {
        CatalogEntry fileInfo = CatalogEntry.parse(items.get(i));
        if (fileInfo == null) continue;
        // selectFileInfo compares getName(), otherwise getFirstValue() is compared. List entries
        // that cannot be parsed are skipped.
        if (selectFileInfo) {
          if (ignoreCase) {
            if (fileInfo.getName().equalsIgnoreCase(info.getName())) return i;
          } else {
            if (fileInfo.getName().equals(info.getName())) return i;
          }
        } else {
          if (ignoreCase) {
            if (fileInfo.getFirstValue().equalsIgnoreCase(info.getFirstValue())) return i;
          } else {
            if (fileInfo.getFirstValue().equals(info.getFirstValue())) return i;
          }
        }
      }
    } catch (Exception e) {
      // ignore
    }

    return -1;
  }

  /**
   * Sets the text of the view with the given id from a string array item.
   */
  public static void setPaddingById(Context context, int resId, int resId2, int index) {
    if (context == null) return;
    try {
      // Sets text, not padding. context must be an Activity.
      View view = ((Activity) context).findViewById(resId);
      setTextFromArray(context, view, resId2, index);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Returns the or empty.
   *
   * @param list list
   * @param index item index
   * @return the current string
   */
	public static String getOrEmpty(List<String> list, int index) {
    if (list == null) return "";
		if (index < 0 || index >= list.size()) return "";

		return list.get(index);
	}

  /**
   * index of byte.
   *
   * @param data data
   * @param startIndex start index
   * @param target target
   * @return the matching int
   */
  public static int indexOfByte(byte[] data, int startIndex, byte target) {
    for (int i = startIndex; i < data.length; i++) {
      if (data[i] == target) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets the text from list.
   *
   * @param context context
   * @param resId resource id
   * @param list list
   * @param pos pos
   */
  public static void setTextFromList(Context context, int resId, List<String> list, int pos) {
    if (context == null || list == null) return;

    try {
      View view = ((Activity) context).findViewById(resId);
      setTextFromListItem(context, view, list, pos);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Joins the lines.
   *
   * @param list list
   * @param newLine new line
   * @return the current string
   */
  public static String joinLines(List<String> list, boolean newLine) {
    StringBuilder sb = new StringBuilder();
    if (list == null || list.size() <= 0) return sb.toString();

    String seperator = newLine ? "\n" : " ";
    for (int i = 0; i < list.size(); i++) {
      sb.append(list.get(i));
      // A separator follows every item, the last one included: ["a", "b"] gives "a\nb\n".
      sb.append(seperator);
    }

    return sb.toString();
  }

  /**
   * gets contrast color.
   *
   * @param color target color
   * @param bold bold
   * @return the matching string
   */
  public static String getContrastColor(String color, boolean bold) {
    ArgbColor argb = new ArgbColor();
    argb.setArgb(argb.parseHex(color));
    int v= (power(128, 2) * 3);

    if (power(argb.red, 2) + power(argb.green, 2) + power(argb.blue, 2) <= v) {
      // A dark input gives white when bold and black otherwise. A light input gives the reverse.
      if (bold) return "#FFFFFFFF";
      return "#FF000000";
    } else {
      if (bold) return "#FF000000";
      return "#FFFFFFFF";
    }
  }

  /**
   * Linear search. Returns -1 when the byte is not in the table.
   */
  private static int indexInCodeTable(byte c) {
    int len = codeTable.length;
    for (int i = 0; i < len; i++) {
      if (codeTable[i] == c) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Sets the text of the view from a string array item.
   */
  public static void setTextFromArray(Context context, View view, int resId, int pos) {
    if (context == null) return;
    if (view == null) return;

    try {
      List<String> arr = Arrays.asList(context.getResources().getStringArray(resId));
      setTextFromListItem(context, view, arr, pos);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Converts the list to an array, or null when empty.
   */
  public static String[] toArray(List<String> list) {
    // An empty or null list gives null, not an empty array.
    if (list == null || list.size() <= 0) return null;
    String[] result = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      result[i] = list.get(i);
    }
    return result;
  }

  /**
   * Converts the color to gray, keeping its alpha.
   */
  public static int toGrayscale(int srcColor) {
    ArgbColor srcColorInfo = new ArgbColor();
    srcColorInfo.setArgb(srcColor);

    int alpha = srcColorInfo.alpha;
    int sColor = srcColorInfo.red + srcColorInfo.green + srcColorInfo.blue;
    sColor = sColor / 3;

    // Example: alpha 255 and r, g, b of 30, 60, 90 give gray 60, which is 0xFF3C3C3C. alpha * 2^24
    // wraps into the sign bit for alpha >= 128, which matches the signed ARGB int.
    sColor = (alpha * 256 * 256 * 256) + sColor + (sColor * 256) + (sColor * 256 * 256);
    return sColor;
  }

  /**
   * Refreshes the storage paths.
   *
   * @param context context
   * @param force force
   */
  public static void refreshStoragePaths(Context context, boolean force) {
    if (context == null) return;
    // A forced call, the first call or an expired interval clears all three cached paths. Empty
    // paths are then resolved again.
    if (force || lastRefreshTime <= 0 || System.currentTimeMillis() - lastRefreshTime >= refreshIntervalMs) {
      lastRefreshTime = System.currentTimeMillis();
      FileUtils.sdPath = "";
      FileUtils.extSdPath = "";
      FileUtils.usbPath = "";
    }

    if (FileUtils.sdPath == null || FileUtils.sdPath.isEmpty()) {
      FileUtils.sdPath = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#SD"));
    }
    if (FileUtils.extSdPath == null || FileUtils.extSdPath.isEmpty()) {
      // Resolving #EXT_SD or #USB may give "", and addTrailingSlash turns that into "/", which
      // marks the volume as absent.
      FileUtils.extSdPath = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#EXT_SD"));
    }
    if (FileUtils.usbPath == null || FileUtils.usbPath.isEmpty()) {
      FileUtils.usbPath = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#USB"));
    }
  }

  public static void setTextFromListItem(Context context, View view, List<String> list, int pos) {
    try {
      if (context == null || view == null) return;
      if (list == null) return;
      if (pos < 0 || pos > list.size()-1) return;

      FileUtils.setTextIfChanged(view, FileUtils.getOrEmpty(list, pos));
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Compares bytes.
   *
   * @param array first array
   * @param index item index
   * @param bytes bytes
   * @param len len
   * @return the matching int
   */
  public static int compareBytes(byte[] array, int index, byte[] bytes, int len) {
    int result = 0;

    int arrayLen = array.length;
    int bytesLen = bytes.length;

    for (int i = 0; i < len; i++) {
      if (i >= arrayLen - index) break;
      if (i >= bytesLen) break;
      int v = array[i + index] - bytes[i];
      if (v != 0) return v;
      result++;
    }

    if (result == len) return 0;

    byte b1 = arrayLen >= len ? array[index + len] : 0;
    byte b2 = bytesLen >= len ? bytes[len] : 0;

    return b1 - b2;
  }

  /**
   * Returns the grayscale hex.
   *
   * @param srcColor source color
   * @return the current string
   */
  public static String getGrayscaleHex(String srcColor) {
    ArgbColor argb = new ArgbColor();
    int oldColor = argb.parseHex(srcColor);
    argb.setArgb(FileUtils.toGrayscale(oldColor));

    return argb.toHex();
  }

  /**
   * gets wake lock.
   *
   * @param activity activity
   * @return WakeLock
   */
  public static PowerManager.WakeLock getWakeLock(Activity activity) {
    return null;
  }

  /**
   * Rotates the byte by one bit to the left or right.
   */
  public static byte rotateBits(byte b, BitRotation rotation) {
    byte result = 0;
    int bits;
    int carry;
    bits = b & 255;
    // smRight moves bit 0 to bit 7: 0x01 becomes 0x80, and 0x03 becomes 0x81.
    if (rotation == BitRotation.smRight) {
      carry = (bits & 255) << 7;
      carry = carry & 255;
      bits = (bits >> 1) & 0xFF;
      bits = (carry | bits) & 0xFF;
    } else {
      // smLeft moves bit 7 to bit 0: 0x81 becomes 0x03. Any other rotation returns the byte
      // unchanged.
      if (rotation == BitRotation.smLeft) {
        carry = (bits & 255) >> 7 & 255;
        bits = (bits << 1) & 0xFF;
        bits = (carry | bits) & 0xFF;
      }
    }
    result = (byte) (bits & 255);
    return result;
  }

  /**
   * Compares byte arrays.
   *
   * @param array first array
   * @param bytes bytes
   * @return the current int
   */
  public static int compareByteArrays(byte[] array, byte[] bytes) {
    int sz1 = array.length;
    int sz2 = bytes.length;
    for (int i = 0; i < sz1; i++) {
      if (i >= sz2) break;
      int v = array[i] - bytes[i];
      if (v != 0) return v;
    }

    if (sz1 == sz2) return 0;
    if (sz1 == 0) return -bytes[sz2-1];
    if (sz2 == 0) return array[sz1-1];

    if (sz1 < sz2) return -bytes[sz1];
    return array[sz2];
  }

  /**
   * Formats the time with the pattern.
   */
  public static String formatDate(long time, String fmt) {
    SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.getDefault());
    return sdf.format(time);
  }

  /**
   * Shows the dialog.
   *
   * @param builder builder
   * @param color target color
   */
  public static void showDialog(AlertDialog.Builder builder, int color) {
    if (builder == null) return;

    AlertDialog dialog;
    try {
      dialog = builder.create();
      if (dialog == null) return;
    } catch (Exception e) {
      return;
    }

    try {
      if (color > 0 && dialog.getWindow() != null) {
        dialog.getWindow().getDecorView().setBackgroundColor(color);
      }
    } catch (Exception e) {
      // ignore
    }

    try {
      dialog.show();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Compares bytes limit.
   *
   * @param array first array
   * @param bytes bytes
   * @param len len
   * @return the matching int
   */
  public static int compareBytesLimit(byte[] array, byte[] bytes, int len) {
    return compareBytes(array, 0, bytes, len);
  }

  /**
   * Decodes the text.
   *
   * @param text text
   * @return the current string
   */
  public static String decodeText(String text) {
    try {
      byte[] buf = "$ez$_".getBytes();
      int len = buf.length;
      if (text == null || text.isEmpty()) return "";
      // The shortest accepted input is the header, one marker byte and one pair of digits, which
      // is len + 3 bytes.
      if (text.getBytes().length < len + 3) return "";
      // Text without the header is treated as plain text and returned as it is.
      if (!text.startsWith("$ez$_")) return text;
      text = text.trim();
      if (text.isEmpty()) return "";
      if (text.getBytes().length < len + 3) return "";

      byte[] bytes = text.getBytes();
      if (bytes.length < len + 3) return "";
      // After the header there must be one marker byte plus an even number of digit bytes, so the
      // remainder must be odd.
      if (((bytes.length - len) % 2) != 1) return "";

      // Number of encoded pairs. Example: 5 header bytes, 1 marker and 6 digit bytes make 12
      // bytes, which gives 3 output bytes.
      int sz = ((bytes.length - 1) - len) / 2;
      byte[] output = new byte[sz];

      int tableLen = codeTable.length;
      // The marker's position in the table is the offset n that encodeText picked.
      int n = indexInCodeTable(bytes[len]);
      int radix = tableLen - n;
      for (int i = 0; i < sz; i++) {
        int hi = indexInCodeTable((byte)(bytes[i*2+1 + len] & 0xFF));
        // This is the inverse of encodeText: value = (hi - n) * radix + (lo - n). Example with n = 10
        // and radix = 66: entries 13 and 12 give 3 * 66 + 2 = 200.
        int value = (hi-n)*radix + (indexInCodeTable((byte)(bytes[i*2+2 + len] & 0xFF))-n);
        value = value & 0xFF;
        output[i] = (byte) value;
      }

      return new String(output);
    } catch (OutOfMemoryError | Exception e) {
      // ignore
    }

    // Failures fall back to the input text, trimmed if the header check had already passed.
    return text;
  }

  /**
   * Reads stream bytes.
   *
   * @param is is
   * @return byte[]
   */
  public static byte[] readStreamBytes(FileInputStream is, long maxLen) {
    // -1 means no expected length, and true closes the stream.
    return readFileBytes(is, -1, maxLen, true);
  }

  public static void showDialogWithBackground(AlertDialog.Builder builder, int statusBarColor, int navBarColor,
                                             int backgroundId) {
    if (builder == null) return;

    AlertDialog dialog;
    try {
      dialog = builder.create();
      if (dialog == null) return;
    } catch (Exception e) {
      return;
    }

    try {
      if (backgroundId > 0 && dialog.getWindow() != null) {
        dialog.getWindow().setBackgroundDrawableResource(backgroundId);
      }
    } catch (Exception e) {
      // ignore
    }

    try {
      dialog.show();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Replaces the extension.
   *
   * @param filePath file path
   * @param ext extension
   * @return the current string
   */
	public static String replaceExtension(String filePath, String ext) {
    String result = filePath == null ? "" : filePath;
    int index = result.lastIndexOf('.');
    if (index >= 0) {
      result = result.substring(0, index);
    }

    return result + ext;
  }

  /**
   * Decodes the percent.
   *
   * @param text text
   * @return the current string
   */
  public static String decodePercent(String text) {
    try {
      // n = 1 is the offset of the second hex digit from the first.
      int n = 1;
      TextBuffer buffer = new TextBuffer(text);
      TextBuffer dst = new TextBuffer();
      for (int i = 0; i < buffer.length(); ) {
        char ch = buffer.chars[i];
        // A '%' needs two following chars to be decoded. Near the end of the text it is copied
        // literally.
        if (ch == '%' && i + n + 1 < buffer.length()) {
          i++;
          int v1 = hexDigitValue((byte)buffer.chars[i + n - 1]);
          int v2 = hexDigitValue((byte)buffer.chars[i + n]);
          int v = v1 * 16 + v2;
          // Each escape becomes one char with that value, 0..255. For example "%41" gives 'A'.
          dst.append((char)v);
          i = i + n;
        } else {
          dst.append(buffer.chars[i]);
        }
        i++;
      }

      return dst.toText();
    } catch (Exception e) {
      // ignore
    }

    return text;
  }

  /**
   * Reads file bytes.
   *
   * @param is is
   * @param expectedLen expected len
   * @param maxLen max len
   * @param ignoreCase whether the stream is closed afterwards
   * @return byte[]
   */
  public static byte[] readFileBytes(FileInputStream is, long expectedLen,
                                     long maxLen, boolean ignoreCase) {
    if (is == null) return null;
    try {
      try {
        long fileSize = is.getChannel().size();

        // maxLen <= 0 means the whole file. maxLen is also capped at the file size.
        if (maxLen <= 0) maxLen = fileSize;
        if (maxLen > fileSize) maxLen = fileSize;

        // expectedLen is used only when it is larger than maxLen. Example: a 100-byte file with
        // maxLen 0 and expectedLen 150 gives a 150-byte buffer whose first 100 bytes are filled.
        if (expectedLen <= 0 || maxLen >= expectedLen) expectedLen = maxLen;

        byte[] buf = new byte[(int) expectedLen];

        if (fileSize > 0) {
          is.read(buf, 0, (int)expectedLen);
        }

        return buf;
      } finally {
        // The flag named ignoreCase decides whether the stream is closed here.
        if (ignoreCase) is.close();
      }
    } catch (OutOfMemoryError | IOException e) {
      // ignore
    }

    return null;
  }

  /**
   * Shows the dialog with color.
   *
   * @param dialog dialog
   * @param color target color
   */
  public static void showDialogWithColor(AlertDialog dialog, int color) {
    if (dialog == null) return;

    try {
      if (color > 0 && dialog.getWindow() != null) {
        dialog.getWindow().getDecorView().setBackgroundColor(color);
      }
    } catch (Exception e) {
      // ignore
    }

    try {
      dialog.show();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Checks whether the file has extension.
   *
   * @param file file
   * @param arr array
   * @return true when the result is true
   */
	public static boolean hasExtension(String file, String arr) {
		if (arr == null || arr.isEmpty()) return false;
		String ext = getExtension(file).toLowerCase();
		if (ext.isEmpty()) return false;
		// Wrapping both sides in ';' makes the match whole-entry, so ".tx" does not match
		// ".txt;.ezimg". Entries in arr must be lowercase and include the dot, because ext is
		// lowercased.
		String key = ";" + ext + ";";
		arr = ";" + arr + ";";
		return arr.contains(key);
	}

  /**
   * Blends two colors, keeping the alpha of the first.
   */
  public static int blendColors(int color, int targetColor, float blend) {
    ArgbColor argb1 = new ArgbColor();
    argb1.setArgb(color);
    ArgbColor argb2 = new ArgbColor();
    argb2.setArgb(targetColor);

    int alpha_ = argb1.alpha;

    int red_ = argb1.red;
    int green_ = argb1.green;
    int blue_ = argb1.blue;

    int targetRed = argb2.red;
    int targetGreen = argb2.green;
    int targetBlue = argb2.blue;

    int newRed = interpolate(red_, targetRed, blend);
    int newGreen = interpolate(green_, targetGreen, blend);
    int newBlue = interpolate(blue_, targetBlue, blend);

    // The channels go through a hex string and parseHex. The alpha of color is kept.
    String hex = String.format("#%02X%02X%02X%02X", alpha_, newRed, newGreen, newBlue);

    return argb1.parseHex(hex);
  }

  /**
   * Reads bytes.
   *
   * @param is is
   * @param maxLen max len
   * @return byte[]
   */
  public static byte[] readBytes(InputStream is, long maxLen) {
    // Works only for a FileInputStream. Any other InputStream throws ClassCastException to the
    // caller.
    return readStreamBytes((FileInputStream)is, maxLen);
  }

  /**
   * Shows the keyboard.
   *
   * @param context context
   * @param view view
   */
  @SuppressWarnings("PMD.AvoidCatchingNPE")
  public static void showKeyboard(Context context, View view) {
    if (view == null) return;
    try {
      InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.showSoftInput(view, 0);
      }
    } catch (OutOfMemoryError | Exception e) {
      // ignore
    }
  }

  /**
   * Returns whether the file name is a key built for the path.
   *
   * @param path path
   * @param fileName file name
   * @return true when the result is true
   */
  public static boolean isEncodedForPath(String path, String fileName) {
    try {
      if (fileName == null || fileName.isEmpty()) return false;
      if (!fileName.startsWith("ezfs" + "_")) return false;

      String key = FileUtils.getFileKey(path, false);
      // When no key can be built, any name with the "ezfs_" prefix is accepted.
      if (key == null) return true;
      if (key.isEmpty()) return false;

      // The key is built without the hash, so only the extension and the length must match.
      return fileName.startsWith(key);
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Blends two hex colors, keeping the alpha of the first.
   */
  public static String blendHexColors(String color, String targetColor, float blend) {
    try {
      // Empty input gives opaque black. A parse failure gives "#999999".
      if (color == null || color.isEmpty()) return "#000000";
      if (targetColor == null || targetColor.isEmpty()) return "#000000";

      // A missing '#' is added so that Color.parseColor accepts "RRGGBB".
      if (!color.startsWith("#")) color = '#' + color;
      if (!targetColor.startsWith("#")) targetColor = '#' + targetColor;

      ArgbColor argb1 = new ArgbColor();
      argb1.setArgb(Color.parseColor(color));
      ArgbColor argb2 = new ArgbColor();
      argb2.setArgb(Color.parseColor(targetColor));
      int alpha_ = argb1.alpha;
      int red_ = argb1.red;
      int green_ = argb1.green;
      int blue_ = argb1.blue;

      int targetRed = argb2.red;
      int targetGreen = argb2.green;
      int targetBlue = argb2.blue;

      int newAlpha = alpha_; // 保持原始alpha值
      int newRed = interpolate(red_, targetRed, blend);
      int newGreen = interpolate(green_, targetGreen, blend);
      int newBlue = interpolate(blue_, targetBlue, blend);

      return String.format("#%02X%02X%02X%02X", newAlpha, newRed, newGreen, newBlue);
    } catch (Exception e) {
      return "#999999";
    }
  }

  /**
   * Reads text.
   *
   * @param is is
   * @param maxLen max len
   * @param ignoreCase whether the encoding is detected
   */
  public static char[] readText(Context context, FileInputStream is,
                       int maxLen, boolean ignoreCase) {
    try {
      byte[] buf = null;
      // A maxLen of 0 or less reads the whole stream, and the stream is closed afterwards.
      buf = readStreamBytes(is, maxLen);
      if (buf == null) return null;

      // With this flag false, or when the detected encoding is not listed below, null is returned.
      if (ignoreCase) {
        CharsetDetector.reset();
        TextEncoding result = CharsetDetector.detect(buf, 2048);
        if (result == TextEncoding.ttSJIS) {
          // Shift-JIS is used only when allowsShiftJis permits it. Otherwise the data is decoded
          // as ttKS.
          if (!CharsetDetector.allowsShiftJis(context)) result = TextEncoding.ttKS;
        }

        int sz = buf.length;
        if (result == TextEncoding.ttKS) {
          return CharsetDetector.decodeKs(context, buf, sz);
        } else if (result == TextEncoding.ttKSSM) {
          return CharsetDetector.decodeKsSm(context, buf, sz);
        } else if (result == TextEncoding.ttUNICODE) {
          // UTF-16 after the BOM. An odd trailing byte is dropped by the integer division.
          // Example: 7 bytes with a 2-byte BOM give 2 chars.
          char[] cc = new char[(buf.length - CharsetDetector.bomLength()) / 2];
          int len = cc.length*2 + CharsetDetector.bomLength();
          int k = 0;
          for (int i = CharsetDetector.bomLength(); i < len; i = i + 2) {//注意边界
            // Little-endian: bytes 0x41, 0x00 give 'A'.
            cc[k] = (char) (((int) (buf[i] & 0xff) + (((int) (buf[i + 1] & 0xff))*256)) & 0xffff);
            k = k + 1;
          }
          return cc;
        } else if (result == TextEncoding.ttUNICODE_BE) {
          char[] cc = new char[(buf.length - CharsetDetector.bomLength()) / 2];
          int len = cc.length*2 + CharsetDetector.bomLength();
          int k = 0;
          for (int i = CharsetDetector.bomLength(); i < len; i = i + 2) {//注意边界
            // Big-endian: bytes 0x00, 0x41 give 'A'.
            cc[k] = (char) ((((int) (buf[i] & 0xff))*256 + (int) (buf[i + 1] & 0xff)));
            k = k + 1;
          }
          return cc;
        } else if (result == TextEncoding.ttUTF8) {
          return CharsetDetector.decodeUtf8(context, buf, buf.length);
        } else if (result == TextEncoding.ttSJIS) {
          return CharsetDetector.decodeCharset(context, buf, "SHIFT_JIS");
        } else if (result == TextEncoding.ttGB18030) {
          return CharsetDetector.decodeCharset(context, buf, "GB18030");
        } else if (result == TextEncoding.ttGB2312) {
          return CharsetDetector.decodeCharset(context, buf, "GB2312");
        } else if (result == TextEncoding.ttGBK) {
          return CharsetDetector.decodeCharset(context, buf, "GBK");
        } else if (result == TextEncoding.ttBIG5) {
          return CharsetDetector.decodeCharset(context, buf, "Big5");
        } else if (result == TextEncoding.ttBIG5_HK) {
          return CharsetDetector.decodeCharset(context, buf, "Big5-HKSCS");
        } else if (result == TextEncoding.ttEUCJP) {
          return CharsetDetector.decodeCharset(context, buf, "EUC-JP");
        } else if (result == TextEncoding.ttISO8859) {
          return CharsetDetector.decodeCharset(context, buf, "ISO8859_1");
        }
      }
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  /**
   * Shows the popup menu.
   *
   * @param view view
   * @param options options
   * @param listener listener
   */
  public static void showPopupMenu(View view, List<String> options, PopupMenu.OnMenuItemClickListener listener) {
    if (view == null) return;
    if (listener == null) return;
    try {
      if (options == null || options.size() <= 0) return;

      PopupMenu menu = new PopupMenu(view.getContext(), view);
      Menu mn = menu.getMenu();
      for (int i = 0; i < options.size(); i++) {
        // Group 11, and the item id is the index in options, so the listener can map getItemId()
        // back to the list.
        mn.add(11, i, 0, options.get(i));
      }

      menu.setOnMenuItemClickListener(listener);
      menu.show();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Checks whether the size is within the limit.
   *
   * @param filePath file path
   * @param maxLen max len
   * @return true when the result is true
   */
  public static boolean isSizeWithin(String filePath, long maxLen) {
    if (maxLen <= 0) return true; //无限制
    try {
      File file = new File(filePath);
      if (!file.exists()) return true; //文件不存在，无妨
      if (file.length() <= 0) return true; //文件长度为空

      if (file.length() > maxLen) return false;

      return true;
    } catch (Exception e) {
      // ignore
    }

    return true;
  }

  /**
   * gets display.
   *
   * @param activity activity
   * @return Display
   */
  @SuppressWarnings("deprecation")
  public static Display getDisplay2(Activity activity) {
    if (activity == null) return null;
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return activity.getDisplay(); //api30
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        // Before R the display comes from the decor view, which is null until the view is
        // attached.
        return activity.getWindow().getDecorView().getDisplay();
      }
    } catch (Exception e) {
      // ignore
    }

    return null;
  }

  /**
   * Reads text default.
   *
   * @param context context
   * @param is is
   * @param maxLen max len
   * @return the matching char[]
   */
  public static char[] readTextDefault(Context context, FileInputStream is, int maxLen) {
    return FileUtils.readText(context, is, maxLen, true);
  }

  /**
   * Shows the popup menu array.
   *
   * @param view view
   * @param options options
   * @param listener listener
   */
  public static void showPopupMenuArray(View view, String[] options, PopupMenu.OnMenuItemClickListener listener) {
    if (view == null) return;
    if (listener == null) return;
    try {
      if (options == null || options.length <= 0) return;

      PopupMenu menu = new PopupMenu(view.getContext(), view);
      Menu mn = menu.getMenu();
      for (int i = 0; i < options.length; i++) {
        mn.add(11, i, 0, options[i]);
      }

      menu.setOnMenuItemClickListener(listener);
      menu.show();
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Checks whether the character is percent encoded.
   *
   * @param text text
   * @param i i
   * @return true when the result is true
   */
  public static boolean isPercentEncoded(String text, int i) {
    if (!text.startsWith("%", i)) return false;
    // Needs the '%' and two more chars inside the string.
    if (i + 3 > text.length()) return false;

    String encoding = text.substring(i+1, i+3);
    byte[] digits = encoding.getBytes();
    if (!FileUtils.isAsciiAlpha(digits[0]) && !FileUtils.isDigit(digits[0])) return false;
    if (!FileUtils.isAsciiAlpha(digits[1]) && !FileUtils.isDigit(digits[1])) return false;
    return true;
  }

  /**
   * Encodes the text.
   *
   * @param text text
   * @return the current string
   */
  public static String encodeText(String text) {
    try {
      byte[] buf = "$ez$_".getBytes();
      int len = buf.length;
      if (text == null || text.isEmpty()) return "";
      if (text.getBytes().length <= 0) return "";
      // Text that already carries the header is returned unchanged, so encoding twice does not
      // nest.
      if (text.startsWith("$ez$_")) return text;
      // Trimming happens after the header check, so surrounding whitespace never survives a round
      // trip.
      text = text.trim();
      if (text.isEmpty()) return "";
      if (text.getBytes().length <= 0) return "";

      long timeMillis = System.currentTimeMillis();
      int tableLen = codeTable.length;
      // The offset n comes from the clock, so encoding the same text twice gives different output.
      // n stays in 0..30 and is stored as the marker byte, which is how decodeText recovers it.
      int n = (int) (timeMillis % 31);
      // Each input byte is written as two base-radix digits, each shifted by n. Example with the
      // 76-entry table and n = 10: radix = 66, and byte 200 becomes digits 3 and 2, stored as table
      // entries 13 and 12. The worst case, n = 30 and byte 255, gives radix = 46 and entries 35 and
      // 55, so indexes never pass the table end.
      int radix = tableLen - n; // remove special symbols count
      // getBytes uses the platform default charset. decodeText rebuilds the string with the same
      // default, so both ends must run with the same one.
      byte[] bytes = text.getBytes();
      // Output layout is header, one marker byte, then two bytes per input byte. An input of k
      // bytes yields len + 1 + 2k bytes.
      byte[] output = new byte[len + 1 + bytes.length*2];
      byte[] headerBytes = "$ez$_".getBytes();
      System.arraycopy(headerBytes, 0, output, 0, len);

      // (byte) n & 0xff is just n here, because n is below 31.
      output[len] = codeTable[(byte) n & 0xff];

      for (int i = 0; i < bytes.length; i++) {
        byte b = bytes[i];
        int v = b & 0xff;
        int hi = v / radix;
        int lo = v % radix;
        output[i*2 + 1 + len] = codeTable[n + hi];
        output[i*2 + 2 + len] = codeTable[n + lo];
      }

      // On any failure the trimmed input is returned unencoded.
      return new String(output);
    } catch (OutOfMemoryError | Exception e) {
      // ignore
    }

    return text;
  }

  /**
   * Shows the system bars.
   *
   * @param activity activity
   * @return true when the result is true
   */
  public static boolean showSystemBars(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false;
    if (activity == null) return false;
    try {
      Window window = activity.getWindow();
      if (window == null) return false;

      WindowCompat.setDecorFitsSystemWindows(window, true);
      WindowInsetsController controller = window.getInsetsController();
      if (controller != null) {
        // Shows every inset type that setSystemBarsApi30 may hide.
        int mask = WindowInsetsCompat.Type.captionBar();
        mask = mask | WindowInsetsCompat.Type.statusBars();
        mask = mask | WindowInsetsCompat.Type.navigationBars();
        mask = mask | WindowInsetsCompat.Type.systemBars();

        controller.show(mask);
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        return true;
      }
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Checks whether the all digits.
   *
   * @param text text
   * @return true when the result is true
   */
  public static boolean isAllDigits(String text) {
    // Empty text counts as all digits.
    byte[] buf = text.getBytes();
    for (byte b : buf) {
      if (!FileUtils.isDigit(b)) return false;
    }

    return true;
  }

  /**
   * gets external storage path.
   *
   * @param context context
   * @return the matching string
   */
  public static String getExternalStoragePath(Context context) {
    if (context == null) return "";
    if (FileUtils.extSdPath == null || FileUtils.extSdPath.isEmpty()) {
      List<String> lstStorage = getStorageVolumes(context);
      if (lstStorage.size() > 0) {
        // The first secondary volume is taken as the external SD card and cached in extSdPath.
        FileUtils.extSdPath = lstStorage.get(0);
      }
    }

    // "/" and "/storage/" are not real volumes, so they reset the cache.
    if (FileUtils.extSdPath == null || FileUtils.extSdPath.equals("/") || FileUtils.extSdPath.equals("/storage/")) {
      FileUtils.extSdPath = "";
    }

    if (FileUtils.extSdPath.isEmpty()) {
      List<String> lstStorage = getFallbackStoragePaths(context);
      if (lstStorage.size() > 0) {
        FileUtils.extSdPath = lstStorage.get(0);
      }
    }

    if (FileUtils.extSdPath.equals("/") || FileUtils.extSdPath.equals("/storage/")) {
      FileUtils.extSdPath = "";
    }

    return FileUtils.extSdPath;
  }

  /**
   * Checks whether the color is light.
   *
   * @param color target color
   * @return true when the result is true
   */
  public static boolean isLightColor(String color) {
    ArgbColor argb = new ArgbColor();
    argb.setArgb(argb.parseHex(color));
    // Light means r² + g² + b² exceeds 3 * 128² = 49152. Mid-gray 128,128,128 is dark, and
    // 129,128,128 is light.
    int v= (power(128, 2) * 3);
    return power(argb.red, 2) + power(argb.green, 2) + power(argb.blue, 2) > v;
  }

  /**
   * Shows the toast resource.
   *
   * @param activity activity
   * @param msgResId message res id
   */
  public static void showToastResource(BaseActivity activity, int msgResId) {
    try {
      showToastResourceLength(activity, msgResId, false);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Checks whether the path is under.
   *
   * @param context context
   * @param folder folder
   * @param path path
   * @param ifEmpty if empty
   * @return true when the result is true
   */
  public static boolean isPathUnder(Context context, String folder, String path, boolean ifEmpty) {
    // Both sides are resolved, slashed and lowercased, so an alias and its real folder compare
    // equal and case is ignored. The trailing slash stops "/sdcard1" from matching "/sdcard/".
    path = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, path)).toLowerCase();
    if (path.isEmpty()) return false;
    String dst = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, folder)).toLowerCase();
    if (dst.isEmpty()) return !ifEmpty;

    return path.startsWith(dst);
  }

  /**
   * gets storage volumes.
   *
   * @param context context
   * @return the matching list
   */
  public static List<String> getStorageVolumes(Context context) {
    List<String> lstResult = new ArrayList<>();
    if (context == null) return lstResult;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // Volumes are scanned only while extSdPath is unknown. Otherwise the list stays empty and
      // the fallback list is returned.
      if (FileUtils.extSdPath == null || FileUtils.extSdPath.isEmpty()) {
        File[] files = context.getExternalFilesDirs(null);
        if (files == null) return lstResult;
        String sd = FileUtils.addTrailingSlash(FileUtils.resolveStoragePath(context, "#SD"));
        for (File f : files) {
          if (f == null) continue;
          try {
            String path = f.getAbsolutePath();
            if (path == null || path.isEmpty()) continue;
            // App-specific dirs sit under <volume>/Android/data/, so cutting there leaves the
            // volume root.
            int i = path.indexOf("/Android/data/");
            if (i > 0) path = path.substring(0, i);
            String root = FileUtils.addTrailingSlash(path);
            // Primary storage is skipped, so the list holds only secondary volumes.
            if (root.equals(sd)) continue;
            if (!f.canRead()) continue;
            lstResult.add(root);
          } catch (Exception e) {
            // ignore
          }
        }
      }

      if (FileUtils.extSdPath.equals("/") || FileUtils.extSdPath.equals("/storage/")) {
        FileUtils.extSdPath = "";
      }
    } else {
      StringBuilder sb = new StringBuilder();
      try {
        Process p = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
        p.waitFor();
        InputStream is = p.getInputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = is.read(buffer)) != -1) {
          sb.append(new String(buffer, 0, read));
        }
        is.close();
      } catch (Exception e) {
        // ignore
      }

      String output = sb.toString();
      String[] lines = output.split("\\n");
      for (String line : lines) {
        if (line == null) continue;

        if (!line.toLowerCase(Locale.US).contains("asec")) {
          // Before KitKat the output of mount is searched for read-write vold mounts of common
          // file systems. asec lines are skipped.
          if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
            String[] lineElements = line.split(" ");
            for (String element : lineElements) {
              if (element == null || !element.startsWith("/")) continue;
              if (element.toLowerCase(Locale.US).contains("vold")) continue;
              if (element.equals("/")) continue;
              int i = element.lastIndexOf("/");
              // A mount point is mapped to /storage/<last segment>, for example
              // "/mnt/media_rw/ABCD-1234" becomes "/storage/ABCD-1234".
              if (i > 0) element = "/storage/" + element.substring(i+1);
              if (!new File(element).canRead()) continue;

              lstResult.add(element);
            }
          }
        }
      }
    }

    if (lstResult.isEmpty()) {
      lstResult = getFallbackStoragePaths(context);
    }

    return lstResult;
  }

  /**
   * Checks whether the emulator.
   *
   * @return true when the result is true
   */
  public static boolean isEmulator() {
    boolean result = false;
    try {
      if (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) {
        return true;
      }
      if (Build.FINGERPRINT.startsWith("generic")) {
        return true;
      }
      if (Build.FINGERPRINT.startsWith("unknown")) {
        return true;
      }
      if (Build.HARDWARE.contains("goldfish")) {
        return true;
      }
      if (Build.HARDWARE.contains("ranchu")) {
        return true;
      }
      if (Build.MODEL.contains("google_sdk")) {
        return true;
      }
      if (Build.MODEL.contains("Emulator")) {
        return true;
      }
      if (Build.MODEL.contains("Android SDK built for x86")) {
        return true;
      }
      if (Build.MANUFACTURER.contains("Genymotion")) {
        return true;
      }
      if (Build.PRODUCT.contains("sdk_google")) {
        return true;
      }
      if (Build.PRODUCT.contains("google_sdk")) {
        return true;
      }
      if (Build.PRODUCT.contains("sdk")) {
        return true;
      }
      if (Build.PRODUCT.contains("sdk_x86")) {
        return true;
      }
      if (Build.PRODUCT.contains("vbox86p")) {
        return true;
      }
      if (Build.PRODUCT.contains("emulator")) {
        return true;
      }
      if (Build.PRODUCT.contains("simulator")) {
        return true;
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Shows the toast resource length.
   *
   * @param activity activity
   * @param msgResId message res id
   * @param longFlag long flag
   */
  public static void showToastResourceLength(BaseActivity activity, int msgResId, boolean longFlag) {
    try {
      FileUtils.showToast(activity, FileUtils.getStringRes(activity, msgResId), longFlag);
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Checks whether the ext sd.
   *
   * @param context context
   * @param path path
   * @return true when the result is true
   */
  public static boolean isInExtSd(Context context, String path) {
    return FileUtils.isInExtSdPath(context, path, true);
  }

  /**
   * gets fallback storage paths.
   *
   * @param context context
   * @return the matching list
   */
  public static List<String> getFallbackStoragePaths(Context context) {
    List<String> result = new ArrayList<>();
    if (context == null) return result;

    try {
      List<StorageList.StorageVolume> volumes = StorageList.getVolumes();
      if (volumes == null) return result;

      String primary = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
              ? Environment.getExternalStorageDirectory().getAbsolutePath()
              : Environment.getRootDirectory().getAbsolutePath();
      primary = FileUtils.addTrailingSlash(primary);

      for (int i = 0; i < volumes.size(); i++) {
        StorageList.StorageVolume volume = volumes.get(i);
        String folder = FileUtils.stripTrailingSlash(volume.path);
        File dir = new File(folder);
        // Unreadable volumes are skipped.
        if (!dir.canRead()) continue;
        if (folder.equals(primary)) continue;
        result.add(folder);
      }
    } catch (Exception e) {
      // ignore
    }

    return result;
  }

  /**
   * Returns whether ascii alpha char.
   *
   * @param ch ch
   * @return true when the result is true
   */
  public static boolean isAsciiAlphaChar(char ch) {
    return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
  }

  /**
   * Shows the toast message.
   *
   * @param activity activity
   * @param message message
   */
  public static void showToastMessage(BaseActivity activity, String message) {
    FileUtils.showToast(activity, message, false);
  }

  /**
   * Checks whether the ext sd path.
   *
   * @param context context
   * @param path path
   * @param ifEmpty if empty
   * @return true when the result is true
   */
  public static boolean isInExtSdPath(Context context, String path, boolean ifEmpty) {
    return FileUtils.isPathUnder(context, "#EXT_SD", path, ifEmpty);
  }

  /**
   * Capitalizes the words of the folder and file name and lowercases the extension.
   */
  public static String sanitizeFileName(String filePath) {
    String dir = getParentDir(filePath);
    String fileName = getFileName(filePath);
    if (!dir.isEmpty()) {
      dir = addTrailingSlash(dir);
    }
    String ext = "";
    int index = fileName.lastIndexOf('.');
    // index > 0, so a name with a leading dot such as ".cfg" has no extension.
    if (index > 0) {
      ext = fileName.substring(index);
      fileName = fileName.substring(0, index);
    }
    // Example: "/my docs/hELLO.TXT" gives "/My Docs/Hello.txt".
    return swapCaseWords(dir) + swapCaseWords(fileName) + ext.toLowerCase();
  }

  /**
   * Checks whether the window uses the short-edges cutout layout.
   *
   * @param activity activity
   * @return true when the result is true
   */
  public static boolean hasCutoutLayout(Activity activity) {
    if (activity == null) return false;

    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;

      Window window = activity.getWindow();
      if (window == null) return false;

      WindowManager.LayoutParams lp = window.getAttributes();
      return lp.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    } catch (Exception e) {
      // ignore
    }

    return false;
  }

  /**
   * Shows the toast.
   *
   * @param activity activity
   * @param message message
   * @param longFlag long flag
   */
  public static void showToast(BaseActivity activity, String message, boolean longFlag) {
    if (activity == null) return;

    try {
      // The previous toast is cancelled, so only one toast is tracked at a time.
      cancelToast();
      toast = Toast.makeText(activity, message, longFlag ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);

      activity.runOnUiThread(FileUtils::showToast);
    } catch (Exception e) {
      toast = null;
    }
  }

  /**
   * gets empty place holder: the text itself, "" for none.
   *
   * @param text text
   * @return the current string
   */
	public static String emptyPlaceholder(String text) {
		return text == null ? "" : text;
	}

  /**
   * Returns the hex digit value.
   *
   * @param ch ch
   * @return the current int
   */
  public static int hexDigitValue(byte ch) {
    if (ch >= '0' && ch <= '9') return ch - '0';
    if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
    if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;

    // Non-hex input gives 0 instead of an error.
    return 0;
  }

  /**
   * Checks whether the char is digit.
   *
   * @param ch ch
   * @return true when the result is true
   */
  public static boolean isDigit(int ch) {
    return ch >= 48 && ch <= 57;
  }

  /**
   * Checks whether the character is digit.
   *
   * @param ch ch
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isDigitChar(char ch) {
    if (ch >= '0' && ch <= '9') return true;
    // Full-width digits count too.
    if (ch >= '０' && ch <= '９') return true;

    return false;
  }

  /**
   * Checks whether the character is quote.
   *
   * @param ch ch
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isQuoteChar(char ch) {
    if(ch == '\''|| ch == '"'
        || ch == '‘' || ch == '’'
        || ch == '“'|| ch == '”'
        || ch == '′' || ch == '″'
    ) return true;

    return false;
  }

  /**
   * Converts the char to lower char.
   *
   * @param ch ch
   * @return the converted char
   */
  public static char toLowerChar(char ch) {
    int result = (int)ch;
    if (result >= 65 && result <= 90) result = result + 32;

    return (char)result;
  }

  /**
   * Checks whether the character is whitespace.
   *
   * @param ch ch
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isWhitespace(char ch) {
    // The ideographic space counts, along with space, tab, CR and LF.
    return ch == '　' || ch == 0x20 || ch == 0x09 || ch == 0x0d || ch == 0x0a;
  }

  /**
   * Converts the char to upper char.
   *
   * @param ch ch
   * @return the converted char
   */
  public static char toUpperChar(char ch) {
    int result = (int)ch;
    if (result >= 97 && result <= 122) result = result - 32;

    return (char)result;
  }

  /**
   * Checks whether the symbol.
   *
   * @param ch ch
   * @return true when the result is true
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isSymbol(char ch) {
    // '?' is excluded explicitly. Every other char below 256 that is not an ASCII letter or digit
    // counts, including space and control chars.
    if (ch == '?') return false;
    if (ch >= 256) return false;
    if (ch >= 48 && ch <= 57) return false;
    if (ch >= 97 && ch <= 122) return false;
    if (ch >= 65 && ch <= 90) return false;
    return true;
  }

  /**
   * Raises n to the power count.
   */
  public static int power(int n, int count) {
    int result = 1;
    // A count of 0 or less gives 1. There is no overflow check.
    for (int i = 1; i <= count; i++) result *= n;
    return result;
  }

  /**
   * Sets or clears the bits in the flag.
   */
	private static int applyFlag(int flag, int bit, boolean enabled) {
		return enabled ? (flag | bit) : (flag & ~bit);
	}

  /**
   * Interpolates one color channel.
   */
  private static int interpolate(int start, int end, float blend) {
    // blend is the weight of start: 1 gives start and 0 gives end. Example: start 200, end 100 and
    // blend 0.5 give 150.
    return (end + (int)((start - end)*blend)) & 0xFF;
  }

  /**
   * Returns the char code, uppercased when ignoring case.
   *
   * @param ch ch
   * @param ignoreCase whether letter case should be ignored
   * @return the matching int
   */
  public static int toLowerIfIgnoreCase(int ch, boolean ignoreCase) {
    // Only a-z are folded, and they are folded to upper case, so text and pattern meet in A-Z. All
    // other chars are compared as they are.
    if (ch >= 97 && ch <= 122) {
      ch = ch + (ignoreCase ? -32 : 0);
    }

    return ch;
  }

  /**
   * Difference of the two values, negated when descending.
   */
  public static long compareTimes(long time1, long time2, boolean desc) {
    // Returns the raw difference. The sorter only tests its sign against 0.
    if (desc) return -(time1 - time2);

    return time1 - time2;
  }

  /**
   * Checks whether the code is an ASCII letter.
   */
  @SuppressWarnings("PMD.AvoidUsingShortType")
  public static boolean isAsciiAlpha(int ch) {
	  return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
  }
}
