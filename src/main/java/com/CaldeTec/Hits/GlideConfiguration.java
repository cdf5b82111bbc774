/*
 * Image loader module that sets the builder's bitmap decode format, the only setting this module
 * changes.
 */
package com.CaldeTec.Hits;

import unnamed.BitmapDecodeFormat;
import unnamed.ImageLoaderBuilder;
import unnamed.ImageLoaderModule;

public class GlideConfiguration
		implements ImageLoaderModule
{
	@Override
	public final void configureDecodeFormat(ImageLoaderBuilder builder)
	{
		builder.decodeFormat = BitmapDecodeFormat.PREFER_ARGB_8888;  //Decode images with full ARGB_8888 quality.
	}
}
