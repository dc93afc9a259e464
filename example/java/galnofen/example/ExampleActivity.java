/*
 * Forwards every activity lifecycle callback, and each activity result, to the SDK's static
 * Galnofen entry points so that its plugins follow the same steps as the activity.
 */
package galnofen.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import galnofen.android.core.Galnofen;

/**
 * The host app's part: its activity hands each lifecycle step to the SDK.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Galnofen.onCreate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Galnofen.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Galnofen.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Galnofen.onResume(this);
	}

	@Override
	protected void onPause() {
		// On the teardown steps the SDK is called before super, the reverse of the startup steps,
		// so the SDK's handling of each step sits inside the activity's own.
		Galnofen.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Galnofen.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Galnofen.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Galnofen.onActivityResult(this, requestCode, resultCode, data);
	}
}
