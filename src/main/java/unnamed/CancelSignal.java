/*
 * A one-way flag, volatile so a cancel is seen across threads.
 */
package unnamed;

public class CancelSignal implements Cancelable {
	private volatile boolean cancelled;

	public CancelSignal() {}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
