package galnofen.android.plugins;

import android.app.Activity;

import com.facebook.standin.FacebookSession;

import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.facebook.FacebookListener;

/**
 * Facebook sign-in for the app id in the envars ("appId"); results reach the listener on the
 * callback handler.
 */
public class FacebookPlugin extends BasePlugin {

	@Override
	public void init() {
		// NA
	}

	public void fbAccess(Activity activity, FacebookListener listener) {
		try {
			// report picks the callback, so a null user id from signIn arrives as onFbLoggedOut.
			report(listener, session().signIn(), null);
		} catch (GalnofenException e) {
			report(listener, null, e);
		}
	}

	public void fbLogout(Activity activity, FacebookListener listener) {
		try {
			session().signOut();
			report(listener, null, null);
		} catch (GalnofenException e) {
			report(listener, null, e);
		}
	}

	public boolean isFbLoggedIn() {
		try {
			// A missing appId counts as signed out rather than as an error.
			return session().getUserId() != null;
		} catch (GalnofenException e) {
			return false;
		}
	}

	/**
	 * A new session per call, built from the current envars, so a changed appId applies at once.
	 */
	private FacebookSession session() throws GalnofenException {
		String appId = getEnvars().optString("appId", "");
		if (appId.isEmpty()) {
			throw new GalnofenException("No facebook appId in envars");
		}
		return new FacebookSession(getGalnofenContext().getContext(), appId);
	}

	/**
	 * An error, else a sign-in when there is a user id, else a sign-out.
	 */
	private void report(final FacebookListener listener, final String userId, final GalnofenException error) {
		// Posted, so listeners always run on the callback handler, even when this is already on
		// it.
		getGalnofenContext().getCallbackHandler().post(new Runnable() {
			@Override
			public void run() {
				if (error != null) {
					listener.onFbError(error);
				} else if (userId != null) {
					listener.onFbLoggedIn(userId);
				} else {
					listener.onFbLoggedOut();
				}
			}
		});
	}
}
