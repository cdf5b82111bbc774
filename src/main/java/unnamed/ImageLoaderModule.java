package unnamed;

/** Image-loader configuration hook (GlideConfiguration implements it; no image library is used). */
public interface ImageLoaderModule {
	void configureDecodeFormat(ImageLoaderBuilder builder);
}
