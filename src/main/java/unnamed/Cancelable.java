/*
 * Cooperative cancellation: cancel requests it, and isCancelled lets running work poll.
 */
package unnamed;

public interface Cancelable {
	void cancel();

	boolean isCancelled();
}
