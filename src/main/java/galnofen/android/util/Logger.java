/*
 * Wraps android.util.Log with one tag per owning class and optional printf-style formatting.
 */
package galnofen.android.util;

import android.util.Log;

/**
 * Writes to android.util.Log under the owning class's simple name; messages are format strings.
 */
public class Logger {
	private final String tag;

	public Logger(Class<?> owner) {
		// Classes sharing a simple name share a tag.
		this.tag = owner.getSimpleName();
	}

	public void d(String format, Object... args) {
		Log.d(tag, format(format, args));
	}

	public void d(String message, Throwable e) {
		Log.d(tag, message, e);
	}

	public void d(Throwable e) {
		Log.d(tag, String.valueOf(e), e);
	}

	public void w(String format, Object... args) {
		Log.w(tag, format(format, args));
	}

	public void w(Throwable e) {
		Log.w(tag, String.valueOf(e), e);
	}

	public void e(String format, Object... args) {
		Log.e(tag, format(format, args));
	}

	public void e(Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}

	private static String format(String format, Object... args) {
		// With no arguments the text is logged as-is, so a "%" in a plain message is never parsed
		// as a format; a null message logs "null".
		return args.length == 0 ? String.valueOf(format) : String.format(format, args);
	}
}
