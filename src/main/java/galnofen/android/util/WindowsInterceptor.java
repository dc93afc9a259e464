package galnofen.android.util;

/**
 * Created by the W3i plugin beside its offer wall; the plugin calls none of its members yet.
 */
public class WindowsInterceptor {
}
