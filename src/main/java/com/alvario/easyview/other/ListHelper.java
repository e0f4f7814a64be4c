package com.alvario.easyview.other;

/**
 * Static helpers for the file lists, and the global list flags.
 */
public class ListHelper {
	/** The list flag that BaseDialog saves, sets for its lifetime and restores. */
	private static boolean flag = false;

	public static boolean getFlag() {
		return flag;
	}

	public static void setFlag(boolean value) {
		flag = value;
	}
}
