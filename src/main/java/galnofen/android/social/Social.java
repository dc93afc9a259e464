package galnofen.android.social;

import android.app.Activity;
import android.content.Context;

import galnofen.android.core.Galnofen;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.facebook.FacebookListener;
import galnofen.android.plugins.FacebookPlugin;

/**
 * This class gives access to Facebook through the Facebook plugin.
 */
public class Social{

	/**
	 * One shared instance; getManager boots Galnofen before returning it.
	 */
	private static final Social MANAGER = new Social();
	
    /**
     * Access facebook for authorization.
     * 
     * @param activity  Activity used to invoke the facebook authorization
     */
	public void fbAccess(final Activity activity, final FacebookListener listener) {
        // If the plugin lookup throws GalnofenException, the listener gets onFbError with a null
        // argument instead of an exception.
        try {
			final FacebookPlugin fbPlugin = (FacebookPlugin) Galnofen.INSTANCE.getPluginManager()
			        .getPlugin("facebook");
			fbPlugin.fbAccess(activity, listener);
		} catch (GalnofenException e) {
			listener.onFbError(null);
			e.printStackTrace();
		}
	}

	/**
     * Logout from facebook account
	 */
	public void fbLogout(final Activity activity, final FacebookListener listener) {
        try {
			// Same lookup as fbAccess; the listener also gets onFbError(null) on a lookup failure.
			final FacebookPlugin fbPlugin = (FacebookPlugin) Galnofen.INSTANCE.getPluginManager()
			        .getPlugin("facebook");
			fbPlugin.fbLogout(activity, listener);
		} catch (GalnofenException e) {
			listener.onFbError(null);
			e.printStackTrace();
		}
	}

	/**
     * Check facebook login status
     * 
	 * @return isFbLoggedIn - facebook login status
	 * 
	 */
	public boolean isFbLoggedIn() {
		// Stays false when the plugin lookup fails, so a lookup error reads the same as being
		// logged out.
		boolean isFbLoggedIn = false;
        try {
            final FacebookPlugin fbPlugin = (FacebookPlugin) Galnofen.INSTANCE.getPluginManager()
                    .getPlugin("facebook");
            isFbLoggedIn = fbPlugin.isFbLoggedIn();
        } catch (GalnofenException e) {
            e.printStackTrace();
        }
		return isFbLoggedIn;
	}

	
	public static Social getManager(Context ctx) {
		// Boots Galnofen on every call, not only the first one.
		Galnofen.boot(ctx);
        return MANAGER;
    }
	
}
