package galnofen.android.core.ui.version;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Answers the version dialog: onClick on every button, then the callback of the button chosen.
 */
public interface VersionDialogClickListener extends DialogInterface.OnClickListener {
	void onUpdateClick(Uri uri, JSONObject info, Activity activity);

	/**
	 * onCancel follows Later on an optional update; onClose follows Close on a critical one.
	 */
	void onCancel(JSONObject info, Activity activity);

	void onClose(JSONObject info, Activity activity);
}
