/*
 * Told why a banner failed; loadAd calls it at once with the size and zone.
 */
package galnofen.android.core.plugin.Listeners;

public interface AdListener {
	void onBannerFailed(String reason);
}
