package app.util;

import android.graphics.Color;

import java.util.Locale;

/**
 * The four channels of an ARGB colour, with conversion from and to "#AARRGGBB" strings.
 */
public class ArgbColor {
	public int alpha = 0;
	public int red = 0;
	public int green = 0;
	public int blue = 0;

	public void setArgb(int color) {
		alpha = (color >>> 24) & 0xFF;
		red = (color >> 16) & 0xFF;
		green = (color >> 8) & 0xFF;
		blue = color & 0xFF;
	}

	public void setColor(int color) {
		setArgb(color);
	}

	public int getArgb() {
		return (alpha << 24) | (red << 16) | (green << 8) | blue;
	}

	/**
	 * Parses "#RRGGBB" or "#AARRGGBB" (or a colour name). An unreadable string gives opaque black.
	 */
	public int parseHex(String hex) {
		try {
			return Color.parseColor(hex.trim());
		} catch (Exception e) {
			return Color.BLACK;
		}
	}

	public String toHex() {
		return String.format(Locale.US, "#%02X%02X%02X%02X", alpha, red, green, blue);
	}

	public String toHex(int color) {
		setArgb(color);
		return toHex();
	}
}
