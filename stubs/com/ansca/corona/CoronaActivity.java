package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import synthesis.app.trainer.R;

/**
 * Stand-in for the game engine's activity (not the real one), the app's launcher: it shows the
 * splash screen where the engine would draw, holds the runtime, and lays a full-screen overlay
 * view over its content for plugins' views.
 */
public class CoronaActivity extends Activity {
	private final CoronaRuntime runtime = new CoronaRuntime();
	private final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher(runtime);
	private FrameLayout overlayView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ImageView content = new ImageView(this);
		content.setImageResource(R.drawable._corona_splash_screen);
		setContentView(content);
		overlayView = new FrameLayout(this);
		addContentView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		CoronaEnvironment.setCoronaActivity(this);
	}

	@Override
	protected void onDestroy() {
		if (CoronaEnvironment.getCoronaActivity() == this) CoronaEnvironment.setCoronaActivity(null);
		super.onDestroy();
	}

	public FrameLayout getOverlayView() {
		return overlayView;
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return dispatcher;
	}

	public CoronaRuntime getRuntime() {
		return runtime;
	}
}
