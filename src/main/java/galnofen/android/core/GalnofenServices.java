/*
 * Shared services handed to every plugin through PluginContext. BasePlugin reaches the envars,
 * store, scheduler and API manager here, and PluginManager reads galnofen.plugins from getEnvars.
 */
package galnofen.android.core;

import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import galnofen.android.core.api.ApiManager;
import galnofen.android.core.configuration.Configuration;
import galnofen.android.core.services.Envars;
import galnofen.android.core.services.Store;

/**
 * The services built at boot, shared by the plugins.
 */
public interface GalnofenServices {
	ThreadPoolExecutor getThreadPoolExecutor();

	ApiManager getApiManager();

	Store getStore();

	Envars getEnvars();

	TaskScheduler getTaskScheduler();

	Handler getCallbackHandler();

	Configuration getConfiguration();
}
