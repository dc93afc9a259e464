/*
 * Fetches the backend's offers once at init and shows them as a dialog list. The reply is kept
 * whole; getFeed reads its "offers" array, and showOffers turns each entry's title into a list
 * item whose click opens that entry's url in a viewer. The listener is told whether loading
 * worked, may veto showing, and hears when the dialog closes.
 */
package galnofen.android.plugins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import galnofen.android.core.api.Api;
import galnofen.android.core.api.ApiListener;
import galnofen.android.core.exception.GalnofenException;
import galnofen.android.core.plugin.BasePlugin;
import galnofen.android.core.plugin.Listeners.OffersListener;
import galnofen.android.core.plugin.anotations.Plugin;
import galnofen.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend's offers feed ("getOffers"), fetched once at init and shown as a list dialog.
 */
@Plugin(preload = true, version = "1.0")
public class OffersPlugin extends BasePlugin implements ApiListener {
	private static final Logger log = new Logger(OffersPlugin.class);

	/**
	 * Empty until the first reply; a failed fetch leaves it empty, as init makes the only request.
	 */
	private volatile JSONObject offers = new JSONObject();

	@Override
	public void init() {
		Api().withMethod("getOffers").withListeners(this).execute();
	}

	@Override
	public void apiSuccess(Api api) {
		offers = api.getApiResponse().getParams();
	}

	@Override
	public void apiFailed(Api api, List<GalnofenException> e) {
		log.w("Offers not loaded: %s", e);
	}

	/**
	 * The whole reply of the last fetch; empty before any reply.
	 */
	public JSONObject getOffers() {
		return offers;
	}

	public JSONArray getFeed() {
		// A missing "offers" key, or one that is not an array, gives an empty feed.
		JSONArray feed = offers.optJSONArray("offers");
		return feed != null ? feed : new JSONArray();
	}

	public void showOffers(final OffersListener listener, final Activity activity) {
		final JSONArray feed = getFeed();
		// With nothing to list the listener hears a failure and no dialog appears.
		if (feed.length() == 0) {
			listener.didFailedToLoadTakeover();
			return;
		}
		listener.didFinishedLoadingTakeover();
		// The listener may refuse to show even after a successful load.
		if (!listener.shouldShowTakeover()) {
			return;
		}
		final String[] titles = new String[feed.length()];
		for (int i = 0; i < titles.length; i++) {
			// optString gives "" for an entry without a title.
			titles[i] = feed.optJSONObject(i).optString("title");
		}
		// The dialog is built on the activity's UI thread, so showOffers may be called from any
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity).setTitle("Offers")
						.setItems(titles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the index in titles, which follows the feed's order, so
								// it picks the same entry.
								String url = feed.optJSONObject(which).optString("url");
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						}).setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								// Runs for a picked item and a cancel alike, since both close the
								// dialog.
								listener.onDismissTakeover();
							}
						}).show();
			}
		});
	}
}
