package galnofen.android.core.api;

import galnofen.android.core.GalnofenContext;
import galnofen.android.core.api.concurrent.ApiThreadPoolExecutor;

/**
 * Makes API calls bound to this manager, which run on its executor.
 */
public class ApiManager {
	private final ApiThreadPoolExecutor executor;
	private final GalnofenContext context;

	public ApiManager(ApiThreadPoolExecutor executor, GalnofenContext context) {
		this.executor = executor;
		this.context = context;
	}

	public void prestartCoreThread() {
		executor.prestartCoreThread();
	}

	/**
	 * Stops the calls in flight, including those waiting to retry.
	 */
	public void purge() {
		// Afterwards the executor rejects every call, so execute() on a new Api throws
		// RejectedExecutionException.
		executor.shutdownNow();
		executor.purge();
	}

	/**
	 * Each call is a new, separate Api.
	 */
	public Api Api() {
		return new Api(executor, context);
	}
}
