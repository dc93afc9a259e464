package galnofen.android.facebook;

import galnofen.android.core.exception.GalnofenException;

/**
 * Results of Facebook sign-in and sign-out; the error may be null when its cause is unknown.
 */
public interface FacebookListener {
	void onFbLoggedIn(String userId);

	/**
	 * Also sent after a sign-in that returned no user id.
	 */
	void onFbLoggedOut();

	void onFbError(GalnofenException e);
}
