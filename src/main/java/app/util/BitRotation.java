package app.util;

/**
 * Direction of a one-bit rotation of a byte (FileUtils.rotateBits).
 */
public enum BitRotation {
	smLeft,
	smRight
}
