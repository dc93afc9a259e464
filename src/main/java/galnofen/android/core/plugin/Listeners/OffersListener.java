package galnofen.android.core.plugin.Listeners;

/**
 * Callbacks of the offers list, which is shown as a takeover.
 */
public interface OffersListener extends TakeoverListener {
}
