package plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.naef.jnlua.LuaState;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The host's part for the plugin tests: the app's activity, a plugin required as Lua does, its events */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestCase {
	protected Application app;
	protected CoronaActivity activity;
	protected Map<String, Object> library;
	protected final List<Map<String, Object>> events = new ArrayList<>();

	@SuppressWarnings("unchecked")
	protected void start(String plugin) throws Exception {
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(CoronaActivity.class).setup().get();
		activity.getRuntime().getLuaState().addEventListener(plugin, L -> {
			events.add((Map<String, Object>) L.get(1));
			return 0;
		});
		library = LuaState.require("plugin." + plugin);
	}

	protected Object[] call(String name, Object... arguments) {
		return LuaState.call(library.get(name), arguments);
	}

	/** Runs what is posted to the main thread, runtime events included */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The phases of the events so far, "phase:error" where an error is given */
	protected List<String> phases() {
		List<String> phases = new ArrayList<>();
		for (Map<String, Object> event : events) phases.add(event.get("phase") + (event.containsKey("error") ? ":" + event.get("error") : ""));
		return phases;
	}
}
