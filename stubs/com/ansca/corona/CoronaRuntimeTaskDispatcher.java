package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the game engine (not the real one): hands tasks from any thread to the runtime.
 * The engine runs them on its own thread; here that is the main thread.
 */
public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	public void send(final CoronaRuntimeTask task) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				task.executeUsing(runtime);
			}
		});
	}
}
