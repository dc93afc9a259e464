/*
 * Stand-in for the W3i offer wall SDK's W3iPublisher, used because that SDK isn't served by any
 * registry. The offer wall and featured offer are opened as web pages (ACTION_VIEW) built from the
 * app's inputs; redeeming pays out, once, what tests credited with credit(), else nothing.
 */
package com.w3i.offerwall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.w3i.offerwall.business.Balance;

import java.util.ArrayList;
import java.util.List;

public class W3iPublisher {
	private static final String TAG = "W3iPublisher";
	private static final List<Balance> credited = new ArrayList<>();
	private final Context context;
	private final ApplicationInputs inputs;
	private boolean logging;
	private boolean inSession;

	public W3iPublisher(Context context, ApplicationInputs inputs) {
		this.context = context;
		this.inputs = inputs;
	}

	/** Test hook: the user earned this amount; the next redeemCurrency pays it out. */
	public static void credit(int amount) {
		synchronized (credited) {
			credited.add(new Balance(amount));
		}
	}

	public void enableLogging(boolean enabled) {
		logging = enabled;
	}

	public void createSession() {
		inSession = true;
		log("session started");
	}

	public void endSession() {
		inSession = false;
		log("session ended");
	}

	public void showOfferWall() {
		context.startActivity(view("offerwall").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public void showFeaturedOffer(Activity activity) {
		activity.startActivity(view("featured"));
	}

	public void redeemCurrency(Activity activity, final W3iCurrencyListener listener) {
		final List<Balance> balances;
		synchronized (credited) {
			balances = new ArrayList<>(credited);
			credited.clear();
		}
		log("redeeming " + balances.size() + " balances");
		new Handler(Looper.getMainLooper()).post(() -> listener.onRedeem(balances));
	}

	private Intent view(String page) {
		Uri uri = new Uri.Builder().scheme("https").authority("offers.w3i.invalid").appendPath(page)
				.appendQueryParameter("appId", Integer.toString(inputs.appId))
				.appendQueryParameter("publisherUserId", inputs.publisherUserId)
				.appendQueryParameter("app", inputs.applicationName)
				.appendQueryParameter("package", inputs.packageName)
				.appendQueryParameter("session", Boolean.toString(inSession)).build();
		log("showing " + uri);
		return new Intent(Intent.ACTION_VIEW, uri);
	}

	private void log(String message) {
		if (logging) {
			Log.d(TAG, message);
		}
	}
}
