/*
 * Binder holding its service only weakly, so holding the binder does not keep the service
 * reachable.
 */
package unnamed;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		this.serviceRef = new WeakReference<T>(service);
	}
}
