/*
 * Gives this install a random UUID, made on first request and saved in the store so restarts
 * return the same value; null while the store cannot be read.
 */
package galnofen.android.core.services;

import java.util.UUID;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;

/**
 * An id for this install, made once and kept in the store.
 */
public class DeviceId {
	private static final String KEY_OPENUDID = "openudid";
	private final Store store;

	public DeviceId(Store store, GalnofenContext context) {
		this.store = store;
	}

	/**
	 * Synchronized so two first calls cannot each create and save a different id.
	 */
	public synchronized String getOpenUdid() {
		String id = null;
		try {
			id = (String) store.get(KEY_OPENUDID, this);
		} catch (GalnofenException e) {
			return null;
		}
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.save(KEY_OPENUDID, id, this);
		}
		return id;
	}
}
