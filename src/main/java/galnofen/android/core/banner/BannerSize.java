/*
 * Banner sizes callers can ask for; MediationManager.loadAd fails every size at once.
 */
package galnofen.android.core.banner;

public enum BannerSize {
	Size720x120, Size320x50
}
