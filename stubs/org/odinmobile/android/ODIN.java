/*
 * Stand-in for the ODIN device id library, which no registry here serves: computes ODIN-1,
 * the SHA-1 hex of the device's ANDROID_ID.
 */
package org.odinmobile.android;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class ODIN {

	public static String getODIN1(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return null;
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("ISO-8859-1"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
