package galnofen.android.core.services;

import android.content.Context;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.exception.GalnofenException;

/**
 * Key/value strings kept in the app's private preferences, one file per owner's class, so they
 * outlive a restart.
 */
public class Store {
	private GalnofenContext galnofenContext;
	/**
	 * Stays null until init() for a Store built from a GalnofenContext. Until then get throws.
	 */
	private Context context;

	public Store(GalnofenContext galnofenContext) {
		this.galnofenContext = galnofenContext;
	}

	public Store(Context context) {
		this.context = context;
	}

	/**
	 * Takes the app context from the Galnofen context; a Store made from a Context needs no init.
	 */
	public void init() {
		context = galnofenContext.getContext();
	}

	private String file(Object owner) {
		// Owners of the same class share one file, so their keys must not clash.
		return "galnofen-store-" + owner.getClass().getName();
	}

	public void save(String key, String value, Object owner) {
		// commit() writes synchronously, so the value is stored when save returns.
		context.getSharedPreferences(file(owner), Context.MODE_PRIVATE).edit().putString(key, value)
				.commit();
	}

	/**
	 * The saved value, or null when none was saved.
	 */
	public Object get(String key, Object owner) throws GalnofenException {
		if (context == null) {
			throw new GalnofenException("Store not initialised");
		}
		return context.getSharedPreferences(file(owner), Context.MODE_PRIVATE).getString(key, null);
	}
}
