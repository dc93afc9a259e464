package galnofen.android.core;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs tasks on the executor at a fixed rate; a timer only hands them over.
 */
public class TaskScheduler {
	private final ThreadPoolExecutor executor;
	/**
	 * Daemon, so it never keeps the VM from exiting.
	 */
	private final Timer timer = new Timer("galnofen_scheduler", true);

	public TaskScheduler(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Every periodSeconds; with runNow the first run is at once, else after one period.
	 */
	public void scheduleAtFixedRate(final Runnable task, int periodSeconds, boolean runNow) {
		// 30 seconds give 30000 ms; Timer rejects a period of 0 or less.
		long period = periodSeconds * 1000L;
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Skipping here, rather than letting execute throw, keeps the timer thread alive.
				if (!executor.isShutdown()) {
					executor.execute(task);
				}
			}
		}, runNow ? 0 : period, period);
	}

	public void cancel() {
		timer.cancel();
	}

	public void purge() {
		timer.purge();
	}
}
