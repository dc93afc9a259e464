package galnofen.android.plugins;

/**
 * The "more apps" page, opened from the envars url (Galnofen.showMoreApps).
 */
public class MoreappsPlugin extends UrlTakeoverPlugin {
}
