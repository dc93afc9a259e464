package galnofen.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from its manifest.
 */
public class ApplicationMetadataHelper {

	/**
	 * Never null: an app without meta-data, or one that cannot be looked up, gives an empty Bundle.
	 */
	public static Bundle getMetadata(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package is only logged; the caller still gets an empty Bundle.
			new Logger(ApplicationMetadataHelper.class).w(e);
		}
		return new Bundle();
	}
}
