package galnofen.android.core.ui.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Offers an app update when the version info says "update": true; a critical one can only be
 * taken or closed. Envars "title", "updateText", "laterText" and "closeText" replace the texts.
 */
public class VersionDialog {
	private volatile JSONObject envars;
	private volatile JSONObject params = new JSONObject();
	private final VersionDialogClickListener listener;
	private volatile AlertDialog dialog;

	public VersionDialog(JSONObject envars, VersionDialogClickListener listener) {
		this.envars = envars;
		this.listener = listener;
	}

	public void setEnvars(JSONObject envars) {
		this.envars = envars;
	}

	public void setParams(JSONObject info) {
		this.params = info;
	}

	/**
	 * May be called from any thread: the dialog is built and shown on the activity's UI thread.
	 */
	public void showDialog(final Activity activity) {
		// Read once, so the checks and the click handler use the same info even if setParams runs
		// meanwhile.
		final JSONObject info = params;
		if (activity == null || info == null || !info.optBoolean("update", false)) {
			return;
		}
		final boolean critical = info.optBoolean("critical", false);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity cannot host a dialog, so nothing is shown.
				if (activity.isFinishing()) {
					return;
				}
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// onClick runs first for every button, before the chosen button's own
						// callback.
						listener.onClick(d, which);
						if (which == DialogInterface.BUTTON_POSITIVE) {
							listener.onUpdateClick(Uri.parse(info.optString("url", "")), info, activity);
						} else if (critical) {
							listener.onClose(info, activity);
						} else {
							listener.onCancel(info, activity);
						}
					}
				};
				// Only one dialog at a time: an earlier one is dismissed before the new one shows.
				dismissDialog();
				// Not cancelable when critical, so Back and outside touches cannot skip the
				// choice.
				dialog = new AlertDialog.Builder(activity).setTitle(text("title", "Update available"))
						.setMessage(info.optString("message", "")).setCancelable(!critical)
						.setPositiveButton(text("updateText", "Update"), click)
						.setNegativeButton(critical ? text("closeText", "Close") : text("laterText", "Later"), click)
						.show();
			}
		});
	}

	public void dismissDialog() {
		// Read into a local because the field may be cleared between the check and the dismiss.
		AlertDialog shown = dialog;
		if (shown != null && shown.isShowing()) {
			shown.dismiss();
		}
		dialog = null;
	}

	private String text(String key, String fallback) {
		JSONObject json = envars;
		return json != null ? json.optString(key, fallback) : fallback;
	}
}
