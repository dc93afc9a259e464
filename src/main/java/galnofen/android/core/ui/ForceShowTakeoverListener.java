package galnofen.android.core.ui;

import galnofen.android.core.plugin.Listeners.TakeoverListener;

/**
 * Always lets the takeover show; the other callbacks need no answer.
 */
public class ForceShowTakeoverListener implements TakeoverListener {

	@Override
	public void didFinishedLoadingTakeover() {
	}

	@Override
	public void didFailedToLoadTakeover() {
	}

	@Override
	public boolean shouldShowTakeover() {
		// Answering true lets every takeover it is given open without a further check.
		return true;
	}

	@Override
	public void onDismissTakeover() {
	}
}
