/*
 * Steps that broadcastActivityLifecycle maps onto each plugin's method of the same name.
 */
package galnofen.android.core.mediation;

public enum Lifecycle {
	onCreate, onStart, onResume, onPause, onStop, onRestart, onDestroy, onActivityResult
}
