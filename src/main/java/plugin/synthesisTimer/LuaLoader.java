package plugin.synthesisTimer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * Lua entry point for the rest timer. It registers every function below under the library name
 * passed as the first argument. The timer itself runs in TimerService, which keeps its state in the
 * "synthesis_timer" preferences.
 */
public class LuaLoader implements JavaFunction {
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] functions = {
			new ApplyFunction(),
			new CommandFunction("pause", TimerService.ACTION_PAUSE),
			new CommandFunction("resume", TimerService.ACTION_RESUME),
			new CommandFunction("minus", TimerService.ACTION_MINUS),
			new CommandFunction("plus", TimerService.ACTION_PLUS),
			new CommandFunction("stop", TimerService.ACTION_STOP),
			new CommandFunction("finish", TimerService.ACTION_FINISH),
			new SetAppForegroundFunction(),
			new GetStateFunction()
		};
		String libName = L.toString(1);
		// Returning 1 hands back the library table that register leaves on the stack.
		L.register(libName, functions);
		return 1;
	}

	/**
	 * Hands one command to TimerService, from Lua, the notification's actions and the overlay's
	 * buttons alike.
	 */
	static void send(Context context, String action) {
		context.startService(new Intent(context, TimerService.class).setAction(action));
	}

	private static final class ApplyFunction implements NamedJavaFunction {
		private static final String[] TEXTS = {"title", "runningText", "pausedText", "pauseText", "resumeText", "stopText"};

		@Override
		public String getName() {
			return "apply";
		}

		/**
		 * apply(duration, endAt, remaining, running, playStart, title, runningText, pausedText,
		 * pauseText, resumeText, stopText). A nil argument is left out of the intent, so the
		 * service's default applies.
		 */
		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			Intent intent = new Intent(activity, TimerService.class).setAction(TimerService.ACTION_APPLY);
			if (!L.isNoneOrNil(1)) intent.putExtra("duration", (int)L.toNumber(1));
			if (!L.isNoneOrNil(2)) intent.putExtra("endAt", (long)L.toNumber(2));
			if (!L.isNoneOrNil(3)) intent.putExtra("remaining", (int)L.toNumber(3));
			if (!L.isNoneOrNil(4)) intent.putExtra("running", L.toBoolean(4));
			if (!L.isNoneOrNil(5)) intent.putExtra("playStart", L.toBoolean(5));
			// A nil text reads as null, which the service also replaces with its default.
			for (int index = 0; index < TEXTS.length; index++) intent.putExtra(TEXTS[index], L.toString(6 + index));
			// The service goes to the foreground at once, which API 26+ requires of a service
			// started this way.
			if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(intent);
			else activity.startService(intent);
			return result(L, true, null);
		}
	}

	private static final class CommandFunction implements NamedJavaFunction {
		private final String name;
		private final String action;

		CommandFunction(String name, String action) {
			this.name = name;
			this.action = action;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			send(activity, action);
			return result(L, true, null);
		}
	}

	private static final class SetAppForegroundFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setAppForeground";
		}

		/**
		 * The overlay shows only while the stored flag is false, so Lua sets it as the app leaves
		 * and re-enters the foreground.
		 */
		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			preferences(activity).edit().putBoolean("appForeground", L.toBoolean(1)).apply();
			send(activity, TimerService.ACTION_VISIBILITY);
			return result(L, true, null);
		}
	}

	private static final class GetStateFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "getState";
		}

		/**
		 * Returns the seconds left, whether the timer runs, and whether the last timer ran to its
		 * end, as the service last stored them.
		 */
		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			SharedPreferences prefs = preferences(activity);
			L.pushNumber(prefs.getInt("remaining", 0));
			L.pushBoolean(prefs.getBoolean("running", false));
			L.pushBoolean(prefs.getBoolean("completed", false));
			return 3;
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("synthesis_timer", Context.MODE_PRIVATE);
	}

	/**
	 * On success this pushes true alone. On failure it pushes false plus an error code.
	 */
	private static int result(LuaState L, boolean success, String error) {
		L.pushBoolean(success);
		if (success) return 1;
		L.pushString(error);
		return 2;
	}
}
