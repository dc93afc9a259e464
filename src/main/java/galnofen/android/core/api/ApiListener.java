package galnofen.android.core.api;

import java.util.List;

import galnofen.android.core.exception.GalnofenException;

public interface ApiListener {
	/**
	 * Called after the first try that gets a 200 JSON reply.
	 */
	void apiSuccess(Api api);

	/**
	 * Called once every try has failed, with the error of each try.
	 */
	void apiFailed(Api api, List<GalnofenException> e);
}
