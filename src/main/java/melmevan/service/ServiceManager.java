/*
 * Keeps one implementation per service interface in a single lazily created registry; callers
 * register with put and look up with get, both synchronized on that instance.
 */
package melmevan.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Registre des services : une implementation par interface.
 */
public class ServiceManager {
	private static ServiceManager INSTANCE = null;

	private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();

	private ServiceManager() {
	}

	public static synchronized ServiceManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ServiceManager();
		}
		return INSTANCE;
	}

	public synchronized void put(Class<?> service, Object implementation) {
		// A second put for the same interface replaces the earlier implementation.
		services.put(service, implementation);
	}

	public synchronized Object get(Class<?> service) {
		return services.get(service);
	}
}
