/*
 * Re-exports the app R's SlidingPanel styleable array from this package.
 */
package unnamed;

public final class LibraryResources {
	private LibraryResources() {}

	public static final class styleable {
		public static final int[] SlidingPanel = com.CaldeTec.Hits.R.styleable.SlidingPanel;
	}
}
