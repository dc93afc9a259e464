package galnofen.android.core.api.concurrent;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs API calls; its queue holds at most queueSize waiting calls.
 */
public class ApiThreadPoolExecutor extends ThreadPoolExecutor {

	public ApiThreadPoolExecutor(int corePoolSize, int maximumPoolSize, int queueSize,
			long keepAliveTime, TimeUnit unit) {
		// Threads beyond the core start only once the queue is full; with all maximum threads busy
		// too, execute throws RejectedExecutionException.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
				new ArrayBlockingQueue<Runnable>(queueSize));
	}
}
