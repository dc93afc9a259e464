/*
 * Backed by an unbounded LinkedBlockingQueue, which never fills. The pool therefore stays at
 * corePoolSize threads, maximumPoolSize has no effect, and tasks are never rejected for lack of
 * queue space.
 */
package galnofen.android.core.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A ThreadPoolExecutor whose work queue has no bound.
 */
public class UnbounedThreadpoolExecutor extends ThreadPoolExecutor {

	public UnbounedThreadpoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
			TimeUnit unit) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, new LinkedBlockingQueue<Runnable>());
	}
}
