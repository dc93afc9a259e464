package galnofen.android.social;

import android.app.Activity;
import android.content.Context;

import galnofen.android.facebook.FacebookListener;

/**
 * This class gives access to Facebook through the Facebook plugin.
 */
@Deprecated
public class SocialManger extends Social {

	/**
	 * A separate singleton from Social's, so callers of this class get a different instance.
	 */
	private static final SocialManger MANAGER = new SocialManger();

	/**
	 * Access facebook for authorization. Facebook activity dialog will be
	 * invoked.
	 * 
	 * @param activity
	 *            - Activity used to invoke the facebook authorization
	 */
	@Override
	public void fbAccess(final Activity activity,
			final FacebookListener listener) {
		// Only delegates; kept so older callers still link against this class.
		super.fbAccess(activity, listener);
	}

	/**
	 * Logout from facebook account
	 */
	@Override
	public void fbLogout(final Activity activity,
			final FacebookListener listener) {
		super.fbLogout(activity, listener);
	}

	/**
	 * Check facebook login status
	 * 
	 * @return isFbLoggedIn - facebook login status
	 * 
	 */
	@Override
	public boolean isFbLoggedIn() {
		return super.isFbLoggedIn();
	}

	/**
	 * Boots Galnofen and returns the shared manager.
	 */
	public static SocialManger getManager(Context context) {
		// Called only to boot Galnofen; the Social instance it returns is discarded in favour of
		// this class's own.
		Social.getManager(context);
		return MANAGER;
	}

}
