/*
 * Drives all three plugins end to end under Robolectric. It starts the host activity, adds a
 * printing listener for each plugin's events, then requires each library in turn, calls its
 * functions and prints every result. The camera is opened without a path, without permission and
 * then with both, and its preview surface is brought up by hand. The updater is checked, then
 * given a file that is not a patch. The timer service is built from the intent that apply recorded
 * and then handed each later command directly.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.ViewGroup;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import plugin.synthesisTimer.TimerService;

/**
 * The host's part, run with: mvn -B test -Dtest=Example. Robolectric is the Android device here and
 * stubs/ the game engine: this starts the app's CoronaActivity, requires the three plugins as the
 * engine does for Lua's require, prints each event that reaches Lua's listeners, calls a few
 * functions of each plugin and prints what they return.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * One 64-hex-digit value, passed for every hash argument of verify and applyPatch.
	 */
	private static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CoronaActivity activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		for (String name : new String[] {"synthesisCamera", "synthesisUpdater", "synthesisTimer"}) {
			// Each listener prints the event table, which is the first argument Lua hands it, and
			// returns no values.
			activity.getRuntime().getLuaState().addEventListener(name, L -> {
				System.out.println("  event " + L.get(1));
				return 0;
			});
		}
		File dir = app.getCacheDir();

		Map<String, Object> camera = LuaState.require("plugin.synthesisCamera");
		System.out.println("plugin.synthesisCamera: " + camera.keySet());
		call(camera, "isAvailable");
		// Without a path, or without the CAMERA permission, open answers false plus an error code;
		// only the call after the grant goes on to open the overlay.
		call(camera, "open");
		call(camera, "open", new File(dir, "photo.jpg").getPath());
		shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
		call(camera, "open", new File(dir, "photo.jpg").getPath());
		call(camera, "showStatus", "Scanning", "info");
		// The device's part: the preview surface comes up, and this device has no camera
		TextureView preview = (TextureView) ((ViewGroup) activity.getOverlayView().getChildAt(0)).getChildAt(0);
		preview.setSurfaceTexture(new SurfaceTexture(0));
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 320, 470);
		// No camera info is registered on this device, so opening fails, and idle delivers the
		// resulting error event to the listener.
		idle();

		Map<String, Object> updater = LuaState.require("plugin.synthesisUpdater");
		System.out.println("plugin.synthesisUpdater: " + updater.keySet());
		call(updater, "canApplyPatch");
		call(updater, "canRequestPackageInstalls");
		call(updater, "verify", new File(dir, "missing.apk").getPath(), app.getPackageName(), 2, SHA, SHA);
		File patch = new File(dir, "update.patch");
		java.nio.file.Files.write(patch.toPath(), "not a patch".getBytes());
		call(updater, "applyPatch", patch.getPath(), new File(dir, "new.apk").getPath(), SHA, SHA, SHA, 1024);
		// Waits up to 50 × 20 ms = 1 s while the main looper has nothing queued, which gives
		// applyPatch time to post its result from another thread before idle runs it.
		for (int wait = 0; wait < 50 && shadowOf(Looper.getMainLooper()).isIdle(); wait++) Thread.sleep(20);
		idle();

		Map<String, Object> timer = LuaState.require("plugin.synthesisTimer");
		System.out.println("plugin.synthesisTimer: " + timer.keySet());
		call(timer, "apply", 90, System.currentTimeMillis() + 90000, 90, true, false, "Rest");
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric only records the started service, so the service is built here from that
		// intent with start id 1; later commands are handed to it with onStartCommand and ids 2
		// and 3.
		TimerService service = Robolectric.buildService(TimerService.class, started).create().startCommand(0, 1).get();
		idle();
		call(timer, "getState");
		call(timer, "pause");
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		call(timer, "getState");
		call(timer, "finish");
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 3);
		call(timer, "getState");
	}

	private static void call(Map<String, Object> library, String name, Object... arguments) {
		Object[] results = LuaState.call(library.get(name), arguments);
		System.out.println(name + Arrays.toString(arguments) + " -> " + Arrays.toString(results));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
