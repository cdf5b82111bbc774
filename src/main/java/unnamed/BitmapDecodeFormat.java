/*
 * Two bitmap decode choices: 32-bit ARGB_8888 or 16-bit RGB_565.
 */
package unnamed;

public enum BitmapDecodeFormat {
	PREFER_ARGB_8888, PREFER_RGB_565
}
