/*
 * Crop modes for EzImageCrop; AUTO and rotate modes resolve per bitmap.
 */
package imagetransform;

public enum CropType {
	NONE,
	AUTO,
	HALF,
	FIT_WIDTH,
	FIT_HEIGHT,
	HALF_VERT,
	AUTO_ROTATE_LEFT,
	AUTO_ROTATE_RIGHT,
	AUTO_2
}
