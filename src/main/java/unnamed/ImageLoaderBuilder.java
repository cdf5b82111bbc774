/*
 * Carries the decode format that an ImageLoaderModule picks in configureDecodeFormat.
 */
package unnamed;

public class ImageLoaderBuilder {
	public BitmapDecodeFormat decodeFormat;
}
