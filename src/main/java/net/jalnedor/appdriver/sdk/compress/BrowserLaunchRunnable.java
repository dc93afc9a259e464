/*
 * Starts a prepared intent using the context of the TrackingLaunchThread that created it; the
 * thread posts this runnable to its handler.
 */
package net.jalnedor.appdriver.sdk.compress;

import android.content.Intent;

final class BrowserLaunchRunnable implements Runnable {
    private final Intent intent;
    private TrackingLaunchThread owner;

    BrowserLaunchRunnable(TrackingLaunchThread owner, Intent browseIntent) {
        this.owner = owner;
        this.intent = browseIntent;
    }

    @Override
    public final void run() {
        this.owner.context.startActivity(this.intent);
    }
}
