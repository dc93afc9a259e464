// Stand-in for the Facebook sign-in service: signs in and out locally, with no network and no
// Facebook app. The session (a user id made here) is kept in the app's SharedPreferences per app id.
package com.facebook.standin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FacebookSession {
	private static final String KEY_USER = "userId";

	private final SharedPreferences prefs;

	public FacebookSession(Context context, String appId) {
		prefs = context.getSharedPreferences("facebook-standin-" + appId, Context.MODE_PRIVATE);
	}

	/**
	 * Signs in synchronously and answers the user id, the same one while the session lasts.
	 */
	public String signIn() {
		String userId = getUserId();
		if (userId == null) {
			userId = "fb-" + UUID.randomUUID();
			prefs.edit().putString(KEY_USER, userId).commit();
		}
		return userId;
	}

	public void signOut() {
		prefs.edit().remove(KEY_USER).commit();
	}

	/**
	 * The signed-in user's id, or null when signed out.
	 */
	public String getUserId() {
		return prefs.getString(KEY_USER, null);
	}
}
