package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {
	private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() & 0xFFFFFF));

	private IdGenerator() {}

	/** A new value on every call (PendingIntent request codes). */
	public static int next() {
		return nextId.incrementAndGet();
	}
}
