/*
 * Registers a Lua library whose functions drive one full-screen camera overlay on the Corona
 * activity, used either for still capture or for scanning product barcodes. The Lua-facing
 * functions run on the Lua thread. They read or replace static configuration under SESSION_LOCK
 * and post the real work to the UI thread, where the single active CameraSession builds its views,
 * opens the camera and lays out its controls. While analysis is enabled, a main-looper Handler
 * samples the preview, crops the mask area and hands it to a worker thread, which either decodes a
 * product code or writes a JPEG frame. Results reach Lua as "synthesisCamera" runtime events told
 * apart by a phase field, and Lua answers through analysisAck, showCard, showStatus and
 * showLoading, which control when the next frame is analysed.
 */
package plugin.synthesisCamera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Corona plugin that shows a full-screen camera overlay for photo capture and product barcode scanning.
 */
public class LuaLoader implements JavaFunction {
	/**
	 * Name of every event built in dispatchEvent; listeners tell the kinds apart by the "phase"
	 * field (decoded, frame, paused, captured, cancelled, error).
	 */
	private static final String EVENT_NAME = "synthesisCamera";
	/**
	 * Guards the static configuration and activeSession, because Lua calls arrive on the Lua
	 * thread while sessions are created and closed on the UI thread.
	 */
	private static final Object SESSION_LOCK = new Object();
	/**
	 * At most one session is referenced here. Opening a new one first closes the previous one, and
	 * a session that closes itself clears this field only if it is still the one stored.
	 */
	private static CameraSession activeSession;
	/**
	 * Holds only "scanner" or "capture", because setMode maps any other value to "capture".
	 */
	private static String cameraMode = "capture";
	/**
	 * Snapshotted by open for each new session; setMask replaces it and also pushes the new value
	 * to a live session.
	 */
	private static MaskConfig maskConfig = new MaskConfig(false, 0.70f, 0.50f, 0.48f);
	/**
	 * Analysis starts disabled; the constructor clamps the interval to 120..1500 ms and the
	 * contrast threshold to 2..80.
	 */
	private static AnalysisConfig analysisConfig = new AnalysisConfig(false, 250, 8.0f);
	/**
	 * Never null, because setDescription stores its value through safe.
	 */
	private static String descriptionText = "";

	/**
	 * Called by require with the library name as argument 1. All functions are registered into a
	 * table of that name, and returning 1 hands the table that register leaves on the stack back
	 * as the module value.
	 */
	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
			new OpenFunction(),
			new CloseFunction(),
			new IsAvailableFunction(),
			new SetModeFunction(),
			new SetMaskFunction(),
			new SetAnalysisFunction(),
			new SetDescriptionFunction(),
			new AnalysisAckFunction(),
			new ShowCardFunction(),
			new ShowStatusFunction(),
			new ClearStatusFunction(),
			new ShowLoadingFunction(),
			new PauseFunction(),
			new ResumeFunction(),
			new CaptureFunction()
		};
		String libName = L.toString(1);
		L.register(libName, luaFunctions);
		return 1;
	}

	/**
	 * Lua open(outputPath): returns true once a new session has been scheduled on the UI thread,
	 * or false plus a reason string when it cannot start.
	 */
	private static final class OpenFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "open";
		}

		@Override
		public int invoke(LuaState L) {
			// Path of the JPEG written by capture or pause; its parent directory also receives the
			// two rotating live-analysis frames.
			final String outputPath = L.toString(1);
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			// Returns two results. A missing activity takes precedence in the reason, so an empty
			// path with no activity reports "activity_unavailable".
			if (activity == null || outputPath == null || outputPath.length() == 0) {
				L.pushBoolean(false);
				L.pushString(activity == null ? "activity_unavailable" : "output_path_required");
				return 2;
			}
			// This only checks the runtime permission and never prompts for it, so Lua must obtain
			// the camera permission before calling open.
			if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				L.pushBoolean(false);
				L.pushString("camera_permission_denied");
				return 2;
			}
			final String mode;
			final MaskConfig mask;
			final AnalysisConfig analysis;
			final String description;
			// Takes all four values in one locked step, so a setter running at the same moment
			// cannot leave the new session with a mix of old and new settings.
			synchronized (SESSION_LOCK) {
				mode = cameraMode;
				mask = maskConfig;
				analysis = analysisConfig;
				description = descriptionText;
			}
			// Views and the camera must be touched on the UI thread. Because of that, true here
			// means only "scheduled"; a camera failure arrives later as an "error" event.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Closes any previous session without a "cancelled" event, so replacing a
					// session is silent.
					closeActive(false);
					final CameraSession session = new CameraSession(activity, outputPath, mode, mask, analysis, description);
					// Published before show() so that setters arriving while the views are being
					// built already reach this session.
					synchronized (SESSION_LOCK) { activeSession = session; }
					session.show();
				}
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua close(): schedules closing of the active session on the UI thread, emits no event and
	 * returns nothing; it does nothing if no session exists.
	 */
	private static final class CloseFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "close";
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeActive(false);
					}
				});
			}
			return 0;
		}
	}

	/**
	 * Reports only whether the device declares any camera; it checks neither the permission nor
	 * whether the camera can actually be opened.
	 */
	private static final class IsAvailableFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			boolean available = activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
			L.pushBoolean(available);
			return 1;
		}
	}

	/**
	 * Affects only sessions opened afterwards, because CameraSession keeps its mode final. The
	 * comparison is case-sensitive, so "Scanner" or nil both become "capture".
	 */
	private static final class SetModeFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setMode";
		}

		@Override
		public int invoke(LuaState L) {
			String value = L.toString(1);
			if (!"scanner".equals(value)) { value = "capture"; }
			synchronized (SESSION_LOCK) { cameraMode = value; }
			return 0;
		}
	}

	/**
	 * Lua setMask(enabled, widthRatio, heightRatio, dimAlpha): stores new defaults and, if a
	 * session is open, rebuilds its reticle and layout on the UI thread.
	 */
	private static final class SetMaskFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setMask";
		}

		@Override
		public int invoke(LuaState L) {
			// A missing numeric argument reads as 0, which MaskConfig then raises to its minimum;
			// setMask(true) therefore gives a width of 0.10 and a height of 0.08 of the short
			// side, with no dimming.
			final MaskConfig value = new MaskConfig(L.toBoolean(1), (float) L.toNumber(2), (float) L.toNumber(3), (float) L.toNumber(4));
			final CameraSession session;
			// The value is stored and the session read under one lock, so the value pushed to the
			// session is the one just stored.
			synchronized (SESSION_LOCK) {
				maskConfig = value;
				session = activeSession;
			}
			if (session != null) {
				session.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						session.applyMaskConfig(value);
					}
				});
			}
			return 0;
		}
	}

	/**
	 * Lua setAnalysis(enabled, intervalMs, contrastThreshold). The interval is truncated to int
	 * before clamping, so 0 or a missing value becomes 120 ms.
	 */
	private static final class SetAnalysisFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setAnalysis";
		}

		@Override
		public int invoke(LuaState L) {
			// The session restarts its analysis timer with this value on the UI thread; turning
			// analysis off removes the pending tick, which stops the loop.
			final AnalysisConfig value = new AnalysisConfig(L.toBoolean(1), (int) L.toNumber(2), (float) L.toNumber(3));
			final CameraSession session;
			synchronized (SESSION_LOCK) {
				analysisConfig = value;
				session = activeSession;
			}
			if (session != null) {
				session.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						session.applyAnalysisConfig(value);
					}
				});
			}
			return 0;
		}
	}

	/**
	 * Lua setDescription(text): nil becomes "", which hides the description banner both now and in
	 * later sessions.
	 */
	private static final class SetDescriptionFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "setDescription";
		}

		@Override
		public int invoke(LuaState L) {
			final String value = safe(L.toString(1));
			final CameraSession session;
			synchronized (SESSION_LOCK) {
				descriptionText = value;
				session = activeSession;
			}
			if (session != null) {
				session.activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						session.setDescription(value);
					}
				});
			}
			return 0;
		}
	}

	/**
	 * Lua analysisAck(): lets the session analyse another frame after Lua has handled a "decoded"
	 * or "frame" event. Returns false if no session is open.
	 */
	private static final class AnalysisAckFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "analysisAck";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() { session.analysisAck(); }
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua showCard(code, title, protein, fat, carb, kcal, size, displayCode, status, labels). All
	 * ten arguments become non-null strings; an empty code or a code already shown is ignored by
	 * the session.
	 */
	private static final class ShowCardFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showCard";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			final String code = safe(L.toString(1));
			final String title = safe(L.toString(2));
			final String protein = safe(L.toString(3));
			final String fat = safe(L.toString(4));
			final String carb = safe(L.toString(5));
			final String kcal = safe(L.toString(6));
			final String sizeText = safe(L.toString(7));
			final String displayCode = safe(L.toString(8));
			final String status = safe(L.toString(9));
			final String labels = safe(L.toString(10));
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.showCard(code, title, protein, fat, carb, kcal, sizeText, displayCode, status, labels);
				}
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua showStatus(message, style): an empty message hides the status bar, and the style picks
	 * its accent colour ("warning", "missing" and "error" differ from the default).
	 */
	private static final class ShowStatusFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showStatus";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			final String message = safe(L.toString(1));
			final String style = safe(L.toString(2));
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.showStatus(message, style);
				}
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Equivalent to showStatus with an empty message, which hides the status bar.
	 */
	private static final class ClearStatusFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "clearStatus";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.showStatus("", "info");
				}
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua showLoading(visible): true shows the spinner over the mask and holds analysis until it
	 * is called again with false.
	 */
	private static final class ShowLoadingFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "showLoading";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			final boolean visible = L.toBoolean(1);
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() { session.showLoading(visible); }
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua pause(): takes a picture to outputPath, then hides the overlay while keeping the camera
	 * open, and reports a "paused" event.
	 */
	private static final class PauseFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "pause";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() { session.pauseForInspection(); }
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua resume(): restarts the preview after pause; the session ignores it unless it is paused.
	 */
	private static final class ResumeFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "resume";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) { L.pushBoolean(false); return 1; }
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() { session.resumePreview(); }
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Lua capture(): takes a picture and closes the session with a "captured" event. It also works
	 * in scanner mode, where no shutter button exists.
	 */
	private static final class CaptureFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "capture";
		}

		@Override
		public int invoke(LuaState L) {
			final CameraSession session;
			synchronized (SESSION_LOCK) { session = activeSession; }
			if (session == null) {
				L.pushBoolean(false);
				return 1;
			}
			session.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					session.capture();
				}
			});
			L.pushBoolean(true);
			return 1;
		}
	}

	/**
	 * Bounds value to [min, max]; for example, clamp(1.5, 0.10, 0.98) gives 0.98.
	 */
	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Turns null into "" so that text fields and length checks never see null.
	 */
	private static String safe(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The session is taken and cleared under the lock but closed outside it. closeInternal hops to
	 * the UI thread by itself if needed.
	 */
	private static void closeActive(boolean notifyCancel) {
		final CameraSession session;
		synchronized (SESSION_LOCK) {
			session = activeSession;
			activeSession = null;
		}
		if (session != null) { session.closeInternal(notifyCancel); }
	}

	/**
	 * Compares identity, so a replaced session closing late cannot clear the newer session stored
	 * after it.
	 */
	private static void clearIfActive(CameraSession session) {
		synchronized (SESSION_LOCK) {
			if (activeSession == session) { activeSession = null; }
		}
	}

	/**
	 * Overload without code and format; callers pass -1.0 as contrast to leave that field out.
	 */
	private static void dispatchEvent(final String phase, final String path, final String error, final double contrast) {
		dispatchEvent(phase, path, error, contrast, null, null);
	}

	/**
	 * Builds and sends the event asynchronously through the runtime task dispatcher, so it can be
	 * called from worker threads. If the activity or dispatcher is missing, the event is dropped.
	 * Null strings and negative contrast are omitted from the table.
	 */
	private static void dispatchEvent(final String phase, final String path, final String error,
	                                  final double contrast, final String code, final String format) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) { return; }
		CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
		if (dispatcher == null) { return; }
		dispatcher.send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				// newEvent pushes a table carrying the event name; each pushed value is then
				// stored into that table at index -2.
				CoronaLua.newEvent(L, EVENT_NAME);
				L.pushString(phase);
				L.setField(-2, "phase");
				if (path != null) {
					L.pushString(path);
					L.setField(-2, "path");
				}
				if (error != null) {
					L.pushString(error);
					L.setField(-2, "error");
				}
				if (contrast >= 0.0) {
					L.pushNumber(contrast);
					L.setField(-2, "contrast");
				}
				if (code != null) {
					L.pushString(code);
					L.setField(-2, "code");
				}
				if (format != null) {
					L.pushString(format);
					L.setField(-2, "format");
				}
				// An exception from a Lua listener is swallowed here, so it ends only this
				// dispatch.
				try {
					CoronaLua.dispatchRuntimeEvent(L, 0);
				} catch (Exception ignored) {
				}
			}
		});
	}


	/**
	 * "warning" and "missing" share one colour and "error" has its own; every other style,
	 * including "info" and "", gets the default colour.
	 */
	private static int accent(String style) {
		if ("warning".equals(style) || "missing".equals(style)) { return 0xffffb74d; }
		if ("error".equals(style)) { return 0xffef5350; }
		return 0xff66bb6a;
	}

	/**
	 * Removes one character at a time from the end and re-measures until text plus "…" fits. If
	 * even the first character does not fit, end reaches 0 and only "…" is returned.
	 */
	private static String ellipsize(String text, Paint paint, float maxWidth) {
		if (text == null) { return ""; }
		if (paint.measureText(text) <= maxWidth) { return text; }
		int end = text.length();
		while (end > 0 && paint.measureText(text.substring(0, end) + "…") > maxWidth) {
			end--;
		}
		return text.substring(0, end) + "…";
	}

	/**
	 * Converts density-independent units to rounded pixels; at density 2.625, dp 52 is 136.5 and
	 * rounds to 137.
	 */
	private static int dp(Context context, float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Unrounded text size; scaledDensity includes the user's font scale, so text grows with the
	 * system font setting.
	 */
	private static float sp(Context context, float value) {
		return value * context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * One overlay lifetime, from show() until closeInternal. Apart from the worker-thread bodies,
	 * every method runs on the main thread, and the plain boolean flags rely on that single
	 * thread.
	 */
	private static final class CameraSession implements TextureView.SurfaceTextureListener {
		final CoronaActivity activity;
		private final String outputPath;
		private final String mode;
		private MaskConfig sessionMask;
		private AnalysisConfig sessionAnalysis;
		private String sessionDescription;
		/**
		 * Bound to the main looper, so the analysis tick, focus loop and busy timeout all run on
		 * the UI thread; closeInternal cancels all of them with a single
		 * removeCallbacksAndMessages(null).
		 */
		private final Handler analysisHandler = new Handler(Looper.getMainLooper());
		private FrameLayout root;
		private TextureView preview;
		private ReticleView reticle;
		private StatusView statusView;
		private LoadingView loadingView;
		private DescriptionView descriptionView;
		/**
		 * Cards keyed by product code; a key is added only once, so each code appears as at most
		 * one card.
		 */
		private final Map<String, ProductCardView> cards = new HashMap<String, ProductCardView>();
		/**
		 * Newest key first (showCard inserts at 0); a card's index here is its layout slot.
		 */
		private final List<String> cardOrder = new ArrayList<String>();
		private CloseView closeView;
		private ShutterView shutterView;
		private Camera camera;
		private Camera.CameraInfo cameraInfo;
		private Camera.Size previewSize;
		/**
		 * Set while a picture is being taken and its file written; it blocks focus updates,
		 * analysis and a second capture.
		 */
		private boolean capturing;
		/**
		 * True between a finished pause capture and resumePreview; analysis and focus updates are
		 * skipped meanwhile.
		 */
		private boolean paused;
		/**
		 * Terminal; once set, every entry point returns early.
		 */
		private boolean closed;
		/**
		 * At most one analysed frame is outstanding. It is cleared by analysisAck, by
		 * showLoading(false), by applyAnalysisConfig, by resumePreview or by the 3.5 s timeout.
		 */
		private boolean analysisBusy;
		/**
		 * Set by showLoading(true); while set, analysisAck and the timeout do not clear
		 * analysisBusy.
		 */
		private boolean lookupWaiting;
		/**
		 * True while an autoFocus call has not yet called back, so focus requests never overlap.
		 */
		private boolean focusBusy;
		/**
		 * Scanner focus parameters are rewritten only when the focus rectangle changes or this
		 * flag is false; a failure resets it so the next tick retries.
		 */
		private boolean scannerFocusAreaApplied;
		private Rect scannerFocusRect;
		/**
		 * Toggles between 0 and 1, so consecutive analysis frames are written to different files.
		 */
		private int liveFileIndex;
		private int cameraId = -1;

		/**
		 * Period of the repeating focus refresh in scanner mode.
		 */
		private static final long SCANNER_REFOCUS_MS = 1000L;

		/**
		 * Posts itself again after every tick and reads sessionAnalysis each time, so a new
		 * interval takes effect on the next tick. It stops only when the session closes or
		 * applyAnalysisConfig removes it.
		 */
		private final Runnable analysisRunnable = new Runnable() {
				@Override
				public void run() {
					if (closed) { return; }
					if (sessionAnalysis.enabled) { analyzePreview(); }
					analysisHandler.postDelayed(this, sessionAnalysis.intervalMs);
				}
			};

		/**
		 * Re-centres focus on the mask. In scanner mode it repeats every second; in capture mode
		 * it runs once per scheduleFocusToMask call.
		 */
		private final Runnable focusRunnable = new Runnable() {
				@Override
				public void run() {
					if (closed || camera == null) { return; }
					applyFocusAndMeteringToMask();
					if ("scanner".equals(mode) && !closed) {
						analysisHandler.postDelayed(this, SCANNER_REFOCUS_MS);
					}
				}
			};

		/**
		 * Only stores the settings; no view or camera exists until show() runs.
		 */
		CameraSession(CoronaActivity activity, String outputPath, String mode,
		              MaskConfig mask, AnalysisConfig analysis, String description) {
			this.activity = activity;
			this.outputPath = outputPath;
			this.mode = mode;
			this.sessionMask = mask;
			this.sessionAnalysis = analysis;
			this.sessionDescription = safe(description);
		}

		/**
		 * Builds the view tree in add order: preview, reticle, close button, shutter, description,
		 * status, loading. Later bringToFront calls keep the controls above the reticle and cards.
		 * The root is clickable so touches do not reach the content below the overlay.
		 */
		void show() {
			if (closed) { return; }
			root = new FrameLayout(activity);
			root.setBackgroundColor(Color.BLACK);
			root.setClickable(true);
			root.setFocusableInTouchMode(true);
			root.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Back is handled on key-up; consuming key-down too keeps the activity from
					// acting on the press.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						cancel();
						return true;
					}
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});

			// The TextureView reports surface events to this session, and startCamera runs when
			// the surface becomes available.
			preview = new TextureView(activity);
			preview.setSurfaceTextureListener(this);
			root.addView(preview, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			// Runs before the controls are added, so a reticle lands beneath them. The root still
			// has zero size here, so real positions come from the layout listener.
			applyMaskConfig(sessionMask);

			closeView = new CloseView(activity);
			root.addView(closeView, new FrameLayout.LayoutParams(dp(52), dp(52)));
			closeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					cancel();
				}
			});

			// Capture mode only; in scanner mode a picture can be taken only from Lua.
			if (!"scanner".equals(mode)) {
				shutterView = new ShutterView(activity);
				root.addView(shutterView, new FrameLayout.LayoutParams(dp(82), dp(82)));
				shutterView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						capture();
					}
				});
			}

			descriptionView = new DescriptionView(activity);
			root.addView(descriptionView, new FrameLayout.LayoutParams(dp(320), dp(58)));
			descriptionView.setMessage(sessionDescription);

			statusView = new StatusView(activity);
			statusView.setVisibility(View.GONE);
			root.addView(statusView, new FrameLayout.LayoutParams(dp(260), dp(44)));

			loadingView = new LoadingView(activity);
			loadingView.setVisibility(View.GONE);
			root.addView(loadingView, new FrameLayout.LayoutParams(dp(120), dp(120)));

			// Reruns all positioning on every size change, including rotation. The description is
			// laid out before status, loading and cards because in scanner mode maskRect depends
			// on where the description ends.
			root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View view, int left, int top, int right, int bottom,
				                            int oldLeft, int oldTop, int oldRight, int oldBottom) {
					applyPreviewScale();
					updateDisplayOrientation();
					layoutControls();
					layoutDescription();
					layoutStatus();
					layoutLoading();
					layoutCards(false);
					scheduleFocusToMask();
				}
			});

			// The overlay covers the whole Corona overlay view; requestFocus lets the root receive
			// the back key.
			activity.getOverlayView().addView(root, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			root.requestFocus();
			layoutDescription();
			layoutControls();
			layoutStatus();

			// Covers a surface that is already available. Otherwise onSurfaceTextureAvailable
			// starts the camera, and startCamera ignores a second call once a camera is open.
			if (preview.isAvailable()) {
				startCamera(preview.getSurfaceTexture(), preview.getWidth(), preview.getHeight());
			}
		}


		/**
		 * Relayout is needed because an empty text sets the banner to GONE and a non-empty one
		 * makes it VISIBLE.
		 */
		void setDescription(String value) {
			sessionDescription = safe(value);
			if (descriptionView != null) {
				descriptionView.setMessage(sessionDescription);
				layoutDescription();
				descriptionView.bringToFront();
			}
		}

		/**
		 * Same rounding as the static dp, bound to this session's activity.
		 */
		private int dp(float value) {
			return Math.round(value * activity.getResources().getDisplayMetrics().density);
		}

		/**
		 * Computed on demand from the root size. In a 1080x1920 portrait root in capture mode with
		 * ratios 0.70 and 0.50, the mask is 756x540 centred at (540,960), giving
		 * (162,690)-(918,1230). In scanner mode its top edge is placed 12dp (landscape 10dp) below
		 * the description, it is moved to the left side in landscape, and it is kept 8dp inside
		 * the edges.
		 */
		private RectF maskRect() {
			if (root == null) { return new RectF(); }
			float width = root.getWidth();
			float height = root.getHeight();
			float shortSide = Math.min(width, height);
			float cardWidth = shortSide * sessionMask.widthShortRatio;
			float cardHeight = shortSide * sessionMask.heightShortRatio;
			float centerX = width / 2.0f;
			float centerY = height / 2.0f;

			if ("scanner".equals(mode)) {
				float descriptionBottom = descriptionBottom();
				// minTop is the centre line that puts the mask's top edge just below the
				// description; with the banner at 10dp+58dp, the top edge sits at 80dp in
				// portrait.
				float minTop = descriptionBottom + (width <= height ? dp(12) : dp(10)) + cardHeight / 2.0f;
				if (width <= height) {
					centerX = width / 2.0f;
				} else {
					// In landscape the scanner mask hugs the left edge 18dp in, leaving room on
					// the right.
					centerX = dp(18) + cardWidth / 2.0f;
				}
				centerX = Math.max(dp(8) + cardWidth / 2.0f, Math.min(width - dp(8) - cardWidth / 2.0f, centerX));
				centerY = Math.max(dp(8) + cardHeight / 2.0f, Math.min(height - dp(8) - cardHeight / 2.0f, minTop));
			}

			return new RectF(
					centerX - cardWidth / 2.0f,
					centerY - cardHeight / 2.0f,
					centerX + cardWidth / 2.0f,
					centerY + cardHeight / 2.0f);
		}

		/**
		 * Reads layout params rather than measured bounds, so it is valid before the first layout
		 * pass. A hidden or missing banner counts as ending at 12dp.
		 */
		private float descriptionBottom() {
			if (descriptionView == null || descriptionView.getVisibility() != View.VISIBLE) {
				return dp(12);
			}
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) descriptionView.getLayoutParams();
			return params.topMargin + params.height;
		}

		/**
		 * A null value falls back to the same defaults as the static config. The reticle is
		 * removed and recreated rather than changed in place, and the other views are then raised
		 * again so the new reticle stays beneath them.
		 */
		void applyMaskConfig(MaskConfig value) {
			sessionMask = value == null ? new MaskConfig(false, 0.70f, 0.50f, 0.48f) : value;
			if (root == null) { return; }
			if (reticle != null) {
				root.removeView(reticle);
				reticle = null;
			}
			if (sessionMask.enabled) {
				reticle = new ReticleView(activity, this);
				root.addView(reticle, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			}
			if (descriptionView != null) {
				descriptionView.bringToFront();
			}
			// The loading view is raised only when shown, so a hidden spinner does not change
			// stacking.
			if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
				loadingView.bringToFront();
			}
			if (closeView != null) {
				closeView.bringToFront();
			}
			if (shutterView != null) {
				shutterView.bringToFront();
			}
			if (statusView != null) {
				statusView.bringToFront();
			}
			layoutDescription();
			layoutStatus();
			layoutLoading();
			layoutCards(false);
			scheduleFocusToMask();
		}

		/**
		 * Clears analysisBusy and restarts the timer, so the first tick under the new settings
		 * comes one full interval later. Turning analysis off leaves no tick pending, which ends
		 * the loop.
		 */
		void applyAnalysisConfig(AnalysisConfig value) {
			sessionAnalysis = value == null ? new AnalysisConfig(false, 250, 14.0f) : value;
			analysisBusy = false;
			analysisHandler.removeCallbacks(analysisRunnable);
			if (sessionAnalysis.enabled && !closed) {
				analysisHandler.postDelayed(analysisRunnable, sessionAnalysis.intervalMs);
			}
		}

		/**
		 * Centres a square child on (x,y) through top-left margins; for example, size 156 at
		 * (126,126) gives margins 48,48.
		 */
		private void setCenter(View child, float x, float y, int size) {
			if (child == null) { return; }
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();
			params.width = size;
			params.height = size;
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = Math.round(x - size / 2.0f);
			params.topMargin = Math.round(y - size / 2.0f);
			child.setLayoutParams(params);
		}

		private boolean isLandscape() {
			return root != null && root.getWidth() > root.getHeight();
		}

		/**
		 * Portrait: close button top-left and shutter bottom-centre. Rotation 90: shutter on the
		 * right edge and close button bottom-left. Other landscape rotations: shutter on the left
		 * and close button bottom-right. Each is 42dp or 71dp from its edges.
		 */
		private void layoutControls() {
			if (root == null || closeView == null) { return; }
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			float width = root.getWidth();
			float height = root.getHeight();
			float margin = dp(42);
			float shutterMargin = dp(71);
			float closeX = margin;
			float closeY = margin;
			float shutterX = shutterMargin;
			float shutterY = height / 2.0f;

			if (!isLandscape()) {
				shutterX = width / 2.0f;
				shutterY = height - shutterMargin;
			} else if (rotation == Surface.ROTATION_90) {
				shutterX = width - shutterMargin;
				shutterY = height / 2.0f;
				closeX = margin;
				closeY = height - margin;
			} else {
				shutterX = shutterMargin;
				shutterY = height / 2.0f;
				closeX = width - margin;
				closeY = height - margin;
			}

			setCenter(closeView, closeX, closeY, dp(52));
			if (shutterView != null) {
				setCenter(shutterView, shutterX, shutterY, dp(82));
			}
		}


		private void layoutDescription() {
			if (root == null || descriptionView == null) { return; }
			// Root width minus side margins, kept between 180dp and 620dp. At density 3 in a
			// 1080px portrait root: 1080-330=750, which is above 540 and below 1860, so the width
			// is 750.
			int maxWidth = Math.min(Math.max(dp(180), root.getWidth() - dp(isLandscape() ? 180 : 110)), dp(620));
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) descriptionView.getLayoutParams();
			params.width = maxWidth;
			params.height = dp(58);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = Math.round(root.getWidth() / 2.0f - maxWidth / 2.0f);
			params.topMargin = dp(10);
			descriptionView.setLayoutParams(params);
			// GONE when empty, which also makes descriptionBottom and the scanner mask fall back
			// to the top margin.
			descriptionView.setVisibility(sessionDescription.length() == 0 ? View.GONE : View.VISIBLE);
		}

		private void layoutStatus() {
			if (root == null || statusView == null) { return; }
			RectF mask = maskRect();
			// At least 180dp or the mask width, whichever is larger, but never wider than the root
			// minus 24dp.
			int width = Math.min(root.getWidth() - dp(24), Math.max(dp(180), (int) mask.width()));
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) statusView.getLayoutParams();
			params.width = width;
			params.height = dp(44);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = Math.round(root.getWidth() / 2.0f - width / 2.0f);
			// Sits 8dp below the mask; the minimum keeps its 44dp height at least 6dp above the
			// bottom edge.
			params.topMargin = Math.min(root.getHeight() - dp(50), Math.round(mask.bottom + dp(8)));
			statusView.setLayoutParams(params);
		}

		/**
		 * Covers exactly the mask rectangle; a size of at least 1px keeps the params valid before
		 * the first layout.
		 */
		private void layoutLoading() {
			if (root == null || loadingView == null) { return; }
			RectF mask = maskRect();
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
			params.width = Math.max(1, Math.round(mask.width()));
			params.height = Math.max(1, Math.round(mask.height()));
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = Math.round(mask.left);
			params.topMargin = Math.round(mask.top);
			loadingView.setLayoutParams(params);
		}

		/**
		 * Opens the camera, sets picture size, preview size, focus mode, JPEG quality and
		 * rotation, then starts the preview. Any throw ends the session with a single "error"
		 * event. Analysis is scheduled only after the preview is running.
		 */
		private void startCamera(SurfaceTexture texture, int width, int height) {
			if (closed || camera != null || texture == null) { return; }
			try {
				// A back-facing camera is preferred, otherwise the first listed; -1 means the
				// device lists none.
				cameraId = findCameraId();
				if (cameraId < 0) {
					fail("camera_unavailable");
					return;
				}
				cameraInfo = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, cameraInfo);
				camera = Camera.open(cameraId);
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size picture = choosePictureSize(parameters.getSupportedPictureSizes());
				if (picture != null) { parameters.setPictureSize(picture.width, picture.height); }
				// The preview size is matched to the texture's size and aspect, using the
				// orientation from cameraInfo set just above.
				previewSize = choosePreviewSize(parameters.getSupportedPreviewSizes(), width, height);
				if (previewSize != null) { parameters.setPreviewSize(previewSize.width, previewSize.height); }
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes != null) {
					// Continuous picture focus is preferred; auto focus is the fallback; otherwise
					// the default mode is kept.
					if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
				}
				parameters.setJpegQuality(92);
				// Makes saved JPEGs upright for the display rotation at open time; takePicture
				// recomputes it for rotations that happen later.
				parameters.setRotation(calculateJpegRotation());
				camera.setParameters(parameters);
				// The display orientation is set before the preview starts, so the first frames
				// are already rotated.
				updateDisplayOrientation();
				camera.setPreviewTexture(texture);
				camera.startPreview();
				applyPreviewScale();
				scheduleFocusToMask();
				// Removed before posting, so only one analysis loop is ever pending.
				analysisHandler.removeCallbacks(analysisRunnable);
				if (sessionAnalysis.enabled) {
					analysisHandler.postDelayed(analysisRunnable, sessionAnalysis.intervalMs);
				}
			} catch (Throwable error) {
				fail("camera_open_failed:" + error.getClass().getSimpleName());
			}
		}

		/**
		 * Returns the first back-facing index. Without one, it returns the first camera checked,
		 * or -1 when there are none.
		 */
		private int findCameraId() {
			int total = Camera.getNumberOfCameras();
			int fallback = -1;
			for (int index = 0; index < total; index++) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(index, info);
				if (fallback < 0) { fallback = index; }
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) { return index; }
			}
			return fallback;
		}

		/**
		 * Picks the largest size at or below 16 megapixels. For 4000x3000 (12MP) and 4608x3456
		 * (15.9MP) it picks the latter. If every size is above the limit, Collections.max returns
		 * the largest overall.
		 */
		private Camera.Size choosePictureSize(List<Camera.Size> sizes) {
			if (sizes == null || sizes.isEmpty()) { return null; }
			final long targetPixels = 16000000L;
			Camera.Size best = null;
			long bestScore = 0;
			for (Camera.Size size : sizes) {
				long pixels = (long) size.width * size.height;
				if (pixels <= targetPixels && pixels > bestScore) {
					best = size;
					bestScore = pixels;
				}
			}
			return best != null ? best : Collections.max(sizes, new Comparator<Camera.Size>() {
				@Override
				public int compare(Camera.Size left, Camera.Size right) {
					long leftPixels = (long) left.width * left.height;
					long rightPixels = (long) right.width * right.height;
					return leftPixels < rightPixels ? -1 : (leftPixels == rightPixels ? 0 : 1);
				}
			});
		}

		/**
		 * Lower score wins and ties keep the earlier size. For a 1080x1920 view at orientation 90,
		 * the target is 1.778. 1920x1080 scores 0. 1280x720 has no aspect penalty, but its area
		 * term is |ln(0.444)| = 0.81. 1440x1080 pays 1000*|ln 0.75| = 288. So 1920x1080 wins; the
		 * factor of 1000 makes aspect dominate area.
		 */
		private Camera.Size choosePreviewSize(List<Camera.Size> sizes, int viewWidth, int viewHeight) {
			if (sizes == null || sizes.isEmpty()) { return null; }
			// A view with no size yet gives no target, so the first listed size is used.
			if (viewWidth <= 0 || viewHeight <= 0) { return sizes.get(0); }
			int orientation = calculateDisplayOrientation();
			double targetRatio = (orientation == 90 || orientation == 270)
					? viewHeight / (double) viewWidth
					: viewWidth / (double) viewHeight;
			Camera.Size best = null;
			double bestScore = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				double ratio = size.width / (double) size.height;
				double score = Math.abs(Math.log(ratio / targetRatio)) * 1000.0
						+ Math.abs(Math.log((size.width * (double) size.height) / Math.max(1.0, viewWidth * (double) viewHeight)));
				if (score < bestScore) {
					best = size;
					bestScore = score;
				}
			}
			return best;
		}

		/**
		 * Converts the Surface rotation constant to degrees; any other value counts as 0.
		 */
		private int displayDegrees() {
			int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			if (rotation == Surface.ROTATION_90) { return 90; }
			if (rotation == Surface.ROTATION_180) { return 180; }
			if (rotation == Surface.ROTATION_270) { return 270; }
			return 0;
		}

		/**
		 * Degrees to rotate the preview for the current display. A back sensor at 90 gives 90 in
		 * natural portrait and 0 at display 90. A front sensor at 270 gives (360-270)%360 = 90 at
		 * display 0, because front previews are also mirrored.
		 */
		private int calculateDisplayOrientation() {
			if (cameraInfo == null) { return 0; }
			int degrees = displayDegrees();
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return (360 - ((cameraInfo.orientation + degrees) % 360)) % 360;
			}
			return (cameraInfo.orientation - degrees + 360) % 360;
		}

		/**
		 * For a back camera with sensor orientation 90 and display rotation 90 this returns 0.
		 */
		private int calculateJpegRotation() {
			// Unlike the preview rotation, front cameras add the display angle and do not mirror;
			// for a front sensor at 270 and display 90 this gives 0.
			if (cameraInfo == null) { return 0; }
			int degrees = displayDegrees();
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return (cameraInfo.orientation + degrees) % 360;
			}
			return (cameraInfo.orientation - degrees + 360) % 360;
		}

		/**
		 * Errors are ignored, so a relayout while the camera is in an awkward state cannot end the
		 * session.
		 */
		private void updateDisplayOrientation() {
			if (camera == null) { return; }
			try { camera.setDisplayOrientation(calculateDisplayOrientation()); } catch (Throwable ignored) { }
		}

		/**
		 * Centre-crops the preview instead of stretching it. With a 1080x1920 view and a 1440x1080
		 * preview rotated to 1080x1440, scale = max(1, 1.333) = 1.333, so scaleX = 1.333 and
		 * scaleY = 1.0: the width overflows and is cropped evenly, and the aspect ratio is kept.
		 */
		private void applyPreviewScale() {
			if (preview == null || previewSize == null || preview.getWidth() <= 0 || preview.getHeight() <= 0) { return; }
			int orientation = calculateDisplayOrientation();
			float sourceWidth = previewSize.width;
			float sourceHeight = previewSize.height;
			if (orientation == 90 || orientation == 270) {
				float swap = sourceWidth;
				sourceWidth = sourceHeight;
				sourceHeight = swap;
			}
			float scale = Math.max(preview.getWidth() / sourceWidth, preview.getHeight() / sourceHeight);
			float scaleX = (sourceWidth * scale) / preview.getWidth();
			float scaleY = (sourceHeight * scale) / preview.getHeight();
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, preview.getWidth() / 2.0f, preview.getHeight() / 2.0f);
			preview.setTransform(matrix);
		}

		/**
		 * Any pending focus run is dropped first, so a burst of layout changes results in one
		 * focus update. In scanner mode this also restarts the one-second refocus loop.
		 */
		private void scheduleFocusToMask() {
			analysisHandler.removeCallbacks(focusRunnable);
			if (closed || camera == null || root == null || root.getWidth() <= 0 || root.getHeight() <= 0) { return; }
			analysisHandler.postDelayed(focusRunnable, "scanner".equals(mode) ? 80 : 120);
		}

		/**
		 * Camera.Area coordinates run from -1000 to 1000 on both axes.
		 */
		private int clampAreaCoord(float value) {
			return Math.max(-1000, Math.min(1000, Math.round(value)));
		}

		/**
		 * Maps the mask centre to the camera's area space. The view point becomes a fraction of
		 * the centre-cropped preview, is rotated into sensor orientation and mirrored for a front
		 * camera, then scaled to -1000..1000 with a fixed 520x440 box clipped at the edges. The
		 * view centre gives (-260,-220,260,220). At orientation 90, the point (0.5,0.3) gives
		 * sensor (0.3,0.5), that is ax=-400 and ay=0.
		 */
		private Rect focusRectForMask() {
			RectF mask = maskRect();
			float viewW = Math.max(1, root.getWidth());
			float viewH = Math.max(1, root.getHeight());
			float centerX = mask.centerX() / viewW;
			float centerY = mask.centerY() / viewH;
			int orientation = calculateDisplayOrientation();
			if (previewSize != null) {
				float sourceWidth = previewSize.width;
				float sourceHeight = previewSize.height;
				if (orientation == 90 || orientation == 270) {
					float swap = sourceWidth;
					sourceWidth = sourceHeight;
					sourceHeight = swap;
				}
				float scale = Math.max(viewW / sourceWidth, viewH / sourceHeight);
				float scaledWidth = sourceWidth * scale;
				float scaledHeight = sourceHeight * scale;
				// Adds half of the cropped overflow, so the fraction refers to the whole scaled
				// preview and not only its visible part.
				centerX = (mask.centerX() + (scaledWidth - viewW) / 2.0f) / scaledWidth;
				centerY = (mask.centerY() + (scaledHeight - viewH) / 2.0f) / scaledHeight;
			}
			centerX = clamp(centerX, 0.0f, 1.0f);
			centerY = clamp(centerY, 0.0f, 1.0f);
			float sensorX = centerX;
			float sensorY = centerY;
			if (orientation == 90) {
				sensorX = centerY;
				sensorY = 1.0f - centerX;
			} else if (orientation == 180) {
				sensorX = 1.0f - centerX;
				sensorY = 1.0f - centerY;
			} else if (orientation == 270) {
				sensorX = 1.0f - centerY;
				sensorY = centerX;
			}
			if (cameraInfo != null && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				sensorX = 1.0f - sensorX;
			}
			int ax = clampAreaCoord((sensorX * 2000.0f) - 1000.0f);
			int ay = clampAreaCoord((sensorY * 2000.0f) - 1000.0f);
			int halfX = 260;
			int halfY = 220;
			return new Rect(Math.max(-1000, ax - halfX), Math.max(-1000, ay - halfY),
					Math.min(1000, ax + halfX), Math.min(1000, ay + halfY));
		}

		/**
		 * In capture mode this sets focus and metering areas where the device supports them. It
		 * starts a single autoFocus only in AUTO or MACRO mode, because continuous modes refocus
		 * on their own. focusBusy prevents overlapping requests and is cleared by the callback or
		 * on any throw.
		 */
		private void applyFocusAndMeteringToMask() {
			if (closed || capturing || paused || camera == null || root == null || root.getWidth() < 2 || root.getHeight() < 2) { return; }
			if ("scanner".equals(mode)) {
				applyScannerFocus();
				return;
			}
			try {
				Camera.Parameters parameters = camera.getParameters();
				boolean changed = false;
				Rect focusRect = focusRectForMask();
				List<Camera.Area> areas = Collections.singletonList(new Camera.Area(focusRect, 1000));
				if (parameters.getMaxNumFocusAreas() > 0) {
					parameters.setFocusAreas(areas);
					changed = true;
				}
				if (parameters.getMaxNumMeteringAreas() > 0) {
					parameters.setMeteringAreas(areas);
					changed = true;
				}
				if (changed) { camera.setParameters(parameters); }
				String focusMode = parameters.getFocusMode();
				if ((Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) && !focusBusy) {
					focusBusy = true;
					try {
						camera.cancelAutoFocus();
						camera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera cam) {
								focusBusy = false;
							}
						});
					} catch (Throwable ignored) {
						focusBusy = false;
					}
				}
			} catch (Throwable ignored) {
				focusBusy = false;
			}
		}

		/**
		 * Called every second in scanner mode, so parameters are rewritten only when the rectangle
		 * moves or was never applied. A pending autofocus is cancelled first. Continuous focus is
		 * preferred; with AUTO only, a new autoFocus starts whenever none is pending. Metering
		 * areas are not set on this path.
		 */
		private void applyScannerFocus() {
			Rect focusRect = focusRectForMask();
			try {
				Camera.Parameters parameters = camera.getParameters();
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes == null) { return; }
				boolean continuous = focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				boolean auto = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO);
				if (!continuous && !auto) { return; }
				boolean rectChanged = scannerFocusRect == null || !scannerFocusRect.equals(focusRect);
				if (rectChanged || !scannerFocusAreaApplied) {
					if (focusBusy) {
						try { camera.cancelAutoFocus(); } catch (Throwable ignored) { }
						focusBusy = false;
					}
					parameters.setFocusMode(continuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
					if (parameters.getMaxNumFocusAreas() > 0) {
						List<Camera.Area> areas = Collections.singletonList(new Camera.Area(focusRect, 1000));
						parameters.setFocusAreas(areas);
					}
					camera.setParameters(parameters);
					scannerFocusRect = new Rect(focusRect);
					scannerFocusAreaApplied = true;
				}
				if (!continuous && !focusBusy) {
					focusBusy = true;
					camera.autoFocus(new Camera.AutoFocusCallback() {
						@Override
						public void onAutoFocus(boolean success, Camera cam) {
							focusBusy = false;
						}
					});
				}
			} catch (Throwable ignored) {
				scannerFocusAreaApplied = false;
				focusBusy = false;
			}
		}

		/**
		 * Skips the tick while capturing, paused, waiting for a lookup, busy, or before layout.
		 * Otherwise it samples the preview so the short side is at most 720px (1080x1920 becomes
		 * 720x1280), crops the mask area and scores its contrast. It then hands the crop to a
		 * worker thread and marks itself busy.
		 */
		private void analyzePreview() {
			if (closed || capturing || paused || lookupWaiting || analysisBusy || preview == null || !preview.isAvailable() || root == null || root.getWidth() < 2 || root.getHeight() < 2) { return; }
			Bitmap source = null;
			try {
				int viewWidth = root.getWidth();
				int viewHeight = root.getHeight();
				int shortSide = Math.min(viewWidth, viewHeight);
				float scale = shortSide > 720 ? (720.0f / shortSide) : 1.0f;
				int sampleWidth = Math.max(2, Math.round(viewWidth * scale));
				int sampleHeight = Math.max(2, Math.round(viewHeight * scale));
				source = preview.getBitmap(sampleWidth, sampleHeight);
				if (source == null) { return; }
				RectF mask = maskRect();
				float sx = sampleWidth / (float) viewWidth;
				float sy = sampleHeight / (float) viewHeight;
				int left = Math.max(0, Math.round(mask.left * sx));
				int top = Math.max(0, Math.round(mask.top * sy));
				int right = Math.min(sampleWidth, Math.round(mask.right * sx));
				int bottom = Math.min(sampleHeight, Math.round(mask.bottom * sy));
				int cropWidth = right - left;
				int cropHeight = bottom - top;
				// Crops under 80x30 are skipped; decodeProductBarcode rejects the same sizes.
				if (cropWidth < 80 || cropHeight < 30) { return; }
				Bitmap crop = Bitmap.createBitmap(source, left, top, cropWidth, cropHeight);
				float score = edgeScore(crop);
				// Only frames at or above the threshold are written out for Lua when no barcode
				// decodes; weaker frames are dropped silently.
				boolean satisfied = score >= sessionAnalysis.contrastThreshold;
				// Starts the sweep animation, which analysisAck or showLoading later stops.
				if (reticle != null) { reticle.setScanning(true); }
				analysisBusy = true;
				liveFileIndex = (liveFileIndex + 1) % 2;
				File target = analysisFile(liveFileIndex);
				decodeAnalysisFrame(crop, target, score, satisfied);
			} catch (Throwable ignored) {
			} finally {
				// The crop belongs to the worker thread, which recycles it; only the full sample
				// is recycled here.
				if (source != null && !source.isRecycled()) { source.recycle(); }
			}
		}

		// Average horizontal contrast, reduced by part of the vertical contrast, sampled on a coarse grid.
		private float edgeScore(Bitmap bitmap) {
			// Step = max(2, shortSide/120), so a 480x240 crop uses step 2, and border points
			// without neighbours are skipped. With left 40, right 200, upper 100 and lower 120, a
			// point contributes 160 - round(0.35*20) = 153. Negative values count as 0, and an
			// empty grid scores 0.
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			int step = Math.max(2, Math.min(width, height) / 120);
			long total = 0;
			int samples = 0;
			for (int y = step; y < height - step; y += step) {
				for (int x = step; x < width - step; x += step) {
					int center = gray(pixels[y * width + x]);
					int left = gray(pixels[y * width + x - step]);
					int right = gray(pixels[y * width + x + step]);
					int upper = gray(pixels[(y - step) * width + x]);
					int lower = gray(pixels[(y + step) * width + x]);
					int value = Math.abs(right - left) - Math.round(Math.abs(lower - upper) * 0.35f);
					total += value > 0 ? value : 0;
					samples++;
				}
			}
			if (samples == 0) { return 0.0f; }
			return total / (float) samples;
		}

		private int gray(int color) {
			// Weights 77+150+29 = 256, so the shift by 8 divides by their sum; pure white stays
			// 255.
			return (Color.red(color) * 77 + Color.green(color) * 150 + Color.blue(color) * 29) >> 8;
		}

		/**
		 * Stored next to outputPath, or in the cache directory when the path has no parent; only
		 * indices 0 and 1 are used, and both are deleted at close.
		 */
		private File analysisFile(int index) {
			File parent = new File(outputPath).getParentFile();
			if (parent == null) { parent = activity.getCacheDir(); }
			return new File(parent, "synthesis-camera-live-" + index + ".jpg");
		}

		/**
		 * Runs the decode and the file write off the UI thread. A valid product code sends
		 * "decoded", and analysis stays busy until Lua acks. With no code and low contrast, an ack
		 * is posted straight back. Otherwise a JPEG is written and "frame" is sent with its path,
		 * and a write failure posts an ack. The crop is recycled on every path.
		 */
		private void decodeAnalysisFrame(final Bitmap crop, final File target, final float score, final boolean allowLuaFallback) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String error = null;
					try {
						Result decoded = decodeProductBarcode(crop);
						if (decoded != null) {
							final String normalized = normalizeProductCode(decoded.getText(), decoded.getBarcodeFormat());
							if (normalized != null) {
								final String format = decoded.getBarcodeFormat().toString();
								dispatchEvent("decoded", null, null, score, normalized, format);
								return;
							}
						}
						// Here allowLuaFallback carries the contrast check from analyzePreview, so
						// frames below the threshold never reach Lua.
						if (!allowLuaFallback) {
							// The ack is posted to the main-thread handler, so analysisBusy and
							// the reticle change only on the UI thread.
							analysisHandler.post(new Runnable() {
								@Override
								public void run() { analysisAck(); }
							});
							return;
						}
						File parent = target.getParentFile();
						if (parent != null && !parent.exists()) {
							parent.mkdirs();
						}
						// Overwrites the older frame with this index instead of appending.
						FileOutputStream output = new FileOutputStream(target, false);
						try {
							if (!crop.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
								throw new IOException("compress_failed");
							}
							output.flush();
						} finally {
							output.close();
						}
					} catch (Throwable writeError) {
						error = "analysis_write_failed:" + writeError.getClass().getSimpleName();
					} finally {
						crop.recycle();
					}
					if (error == null) {
						dispatchEvent("frame", target.getAbsolutePath(), null, score);
					} else {
						analysisHandler.post(new Runnable() {
							@Override
							public void run() { analysisAck(); }
						});
					}
				}
			}, "SynthesisCameraAnalysis").start();
			// Safety timeout: if no ack arrives within 3.5 s, busy is cleared unless the loading
			// view is up, so a lost ack cannot stop analysis for good.
			analysisHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!closed && analysisBusy && !lookupWaiting) { analysisBusy = false; }
				}
			}, 3500);
		}

		/**
		 * Restricted to EAN-13, EAN-8, UPC-A and UPC-E, with the harder search and inverted images
		 * allowed. If nothing is found, the reader is reset and the same pixels are tried rotated
		 * 90 degrees, for barcodes held vertically; null means neither orientation decoded.
		 */
		private Result decodeProductBarcode(Bitmap bitmap) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (width < 80 || height < 30) { return null; }
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
			Collection<BarcodeFormat> formats = Arrays.asList(
					BarcodeFormat.EAN_13,
					BarcodeFormat.EAN_8,
					BarcodeFormat.UPC_A,
					BarcodeFormat.UPC_E);
			hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
			hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
			hints.put(DecodeHintType.ALSO_INVERTED, Boolean.TRUE);
			MultiFormatReader reader = new MultiFormatReader();
			reader.setHints(hints);
			RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
			try {
				return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			} catch (NotFoundException ignored) {
				reader.reset();
				try {
					return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source.rotateCounterClockwise())));
				} catch (NotFoundException ignoredRotated) {
					return null;
				}
			}
		}

		/**
		 * Keeps digits only and accepts a 13-digit EAN-13, an 8-digit EAN-8 or a 12-digit UPC-A
		 * whose check digit validates. UPC-E results and any other mismatch return null, so the
		 * frame falls through to the contrast path.
		 */
		private String normalizeProductCode(String value, BarcodeFormat format) {
			if (value == null) { return null; }
			String digits = value.replaceAll("[^0-9]", "");
			if (format == BarcodeFormat.EAN_13 && digits.length() == 13 && validGtin(digits)) { return digits; }
			if (format == BarcodeFormat.EAN_8 && digits.length() == 8 && validGtin(digits)) { return digits; }
			if (format == BarcodeFormat.UPC_A && digits.length() == 12 && validGtin(digits)) { return digits; }
			return null;
		}

		/**
		 * Weights 3,1,3,… start at the digit left of the check digit, which fits 8, 12 and 13
		 * digit codes alike. For 4006381333931 the weighted sum is 89, so the check is (10-9)%10 =
		 * 1, which matches the last digit.
		 */
		private boolean validGtin(String value) {
			int sum = 0;
			boolean triple = true;
			for (int index = value.length() - 2; index >= 0; index--) {
				int code = value.charAt(index);
				if (code < '0' || code > '9') { return false; }
				sum += (code - '0') * (triple ? 3 : 1);
				triple = !triple;
			}
			int check = (10 - (sum % 10)) % 10;
			return check == value.charAt(value.length() - 1) - '0';
		}

		/**
		 * Ignored while the loading view is up; showLoading(false) clears busy itself in that
		 * case.
		 */
		void analysisAck() {
			if (lookupWaiting) { return; }
			analysisBusy = false;
			if (reticle != null) { reticle.setScanning(false); }
		}

		/**
		 * In portrait it is the mask width, at least 250dp and at most the root width minus 24dp.
		 * In landscape it is a third of the root width minus 52dp, at least 170dp; a 2400px root
		 * at density 3 gives (2400-156)/3 = 748.
		 */
		private int cardWidth() {
			if (root == null) { return dp(280); }
			RectF mask = maskRect();
			if (!isLandscape()) {
				return Math.min(root.getWidth() - dp(24), Math.max(dp(250), (int) mask.width()));
			}
			return Math.max(dp(170), (root.getWidth() - dp(52)) / 3);
		}

		/**
		 * In portrait, cards stack under the mask, and each slot adds the heights of the newer
		 * cards above it plus an 8dp gap. At density 3 with the mask ending at 1230, slot 0 starts
		 * at 1260 and, after a 96dp card, slot 1 starts at 1572. In landscape, cards fill columns
		 * from the left; a card that would pass the bottom starts a new column below the
		 * description.
		 */
		private RectF cardSlot(int slot, ProductCardView card) {
			if (root == null) { return new RectF(); }
			RectF mask = maskRect();
			int width = cardWidth();
			int height = card.cardHeight();
			float gap = dp(8);
			if (!isLandscape()) {
				float x = (root.getWidth() - width) / 2.0f;
				float y = mask.bottom + dp(10);
				for (int index = 0; index < slot; index++) {
					String key = cardOrder.get(index);
					ProductCardView previous = cards.get(key);
					if (previous != null) { y += previous.cardHeight() + gap; }
				}
				return new RectF(x, y, x + width, y + height);
			}
			int column = 0;
			float x = dp(18);
			float y = mask.bottom + dp(10);
			float bottom = root.getHeight() - dp(8);
			for (int index = 0; index <= slot; index++) {
				ProductCardView current = index == slot ? card : cards.get(cardOrder.get(index));
				if (current == null) { continue; }
				int currentHeight = current.cardHeight();
				if (y + currentHeight > bottom) {
					column++;
					y = descriptionBottom() + dp(10);
					x = dp(18) + column * (width + gap);
				}
				if (index == slot) {
					// From the fourth column on, the slot lies below the visible area.
					if (column >= 3) {
						return new RectF(x, bottom + dp(20), x + width, bottom + dp(20) + height);
					}
					return new RectF(x, y, x + width, y + height);
				}
				y += currentHeight + gap;
			}
			return new RectF(x, y, x + width, y + height);
		}

		/**
		 * Cancels running animations, then gives each card its slot. A card that fits above the
		 * bottom edge is shown, directly or with a one-second glide. An overflowing card either
		 * slides to the bottom edge and fades out over two seconds (animated) or is hidden at
		 * once. overflowHidden keeps a card that has already faded from fading again.
		 */
		private void layoutCards(boolean animated) {
			if (root == null) { return; }
			final float visibleBottom = root.getHeight() - dp(8);
			for (int index = 0; index < cardOrder.size(); index++) {
				final String key = cardOrder.get(index);
				final ProductCardView card = cards.get(key);
				if (card == null) { continue; }
				card.animate().cancel();
				RectF target = cardSlot(index, card);
				boolean shouldBeVisible = target.bottom <= visibleBottom;
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
				params.width = Math.round(target.width());
				params.height = card.cardHeight();
				params.gravity = Gravity.TOP | Gravity.LEFT;
				card.setLayoutParams(params);
				if (shouldBeVisible) {
					// A card that fits again after being hidden is shown once more, and its flag
					// is reset so a later overflow fades it again.
					card.overflowHidden = false;
					card.setVisibility(View.VISIBLE);
					if (!animated) {
						card.setX(target.left);
						card.setY(target.top);
						card.setAlpha(1.0f);
					} else {
						card.animate().x(target.left).y(target.top).alpha(1.0f).setDuration(1000).setInterpolator(new LinearInterpolator()).start();
					}
				} else if (animated && !card.overflowHidden) {
					// The card settles flush with the visible bottom before fading, and never goes
					// above the top.
					final float fadeY = Math.max(0, visibleBottom - card.cardHeight());
					card.setVisibility(View.VISIBLE);
					card.animate()
							.x(target.left)
							.y(fadeY)
							.setDuration(1000)
							.setInterpolator(new LinearInterpolator())
							.withEndAction(new Runnable() {
								@Override
								public void run() {
									card.animate().alpha(0.0f).setDuration(2000).setInterpolator(new LinearInterpolator()).withEndAction(new Runnable() {
										@Override
										public void run() {
											card.overflowHidden = true;
											card.setVisibility(View.INVISIBLE);
										}
									}).start();
								}
							}).start();
				} else {
					card.setAlpha(0.0f);
					card.setVisibility(View.INVISIBLE);
				}
			}
			// Keeps the description and controls above the cards after reordering.
			if (descriptionView != null) { descriptionView.bringToFront(); }
			if (closeView != null) { closeView.bringToFront(); }
			if (shutterView != null) { shutterView.bringToFront(); }
		}

		/**
		 * Ignored when closed, when the key is empty or when the key is already shown. The new
		 * card takes slot 0 and pushes older cards down. It appears centred on the mask,
		 * transparent and at 97% size, fades in over 300 ms with a tap vibration, and then an
		 * animated layout moves every card into its slot.
		 */
		void showCard(String key, String title, String protein, String fat, String carb,
		                      String kcal, String sizeText, String displayCode, String style, String labels) {
			if (closed || root == null || key.length() == 0 || cards.containsKey(key)) { return; }
			RectF mask = maskRect();
			int width = cardWidth();
			final ProductCardView card = new ProductCardView(activity, title, protein, fat, carb,
					kcal, sizeText, displayCode, style, labels);
			int cardHeight = card.cardHeight();
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, cardHeight);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.leftMargin = 0;
			params.topMargin = 0;
			root.addView(card, params);
			cards.put(key, card);
			cardOrder.add(0, key);
			float startX = mask.centerX() - width / 2.0f;
			float startY = mask.centerY() - cardHeight / 2.0f;
			card.setX(startX);
			card.setY(startY);
			card.setAlpha(0.0f);
			card.setScaleX(0.97f);
			card.setScaleY(0.97f);
			card.setVisibility(View.VISIBLE);
			card.bringToFront();
			card.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			card.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(300).withEndAction(new Runnable() {
				@Override
				public void run() {
					layoutCards(true);
				}
			}).start();
			if (closeView != null) { closeView.bringToFront(); }
			if (shutterView != null) { shutterView.bringToFront(); }
		}

		/**
		 * An empty or null message hides the bar; otherwise it is updated, shown, placed below the
		 * mask and kept beneath the controls.
		 */
		void showStatus(String message, String style) {
			if (statusView == null) { return; }
			if (message == null || message.length() == 0) {
				statusView.setVisibility(View.GONE);
				return;
			}
			statusView.setMessage(message, style);
			statusView.setVisibility(View.VISIBLE);
			statusView.bringToFront();
			layoutStatus();
			if (closeView != null) { closeView.bringToFront(); }
			if (shutterView != null) { shutterView.bringToFront(); }
		}

		/**
		 * Sets both flags together. true stops analysis, and acks are ignored until it is called
		 * with false; false clears busy so the next tick can analyse.
		 */
		void showLoading(boolean visible) {
			lookupWaiting = visible;
			analysisBusy = visible;
			if (reticle != null) { reticle.setScanning(false); }
			if (loadingView == null) { return; }
			loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
			loadingView.setRunning(visible);
			if (visible) {
				layoutLoading();
				loadingView.bringToFront();
				if (closeView != null) { closeView.bringToFront(); }
				if (shutterView != null) { shutterView.bringToFront(); }
			}
		}

		/**
		 * Closes the session after the file is written.
		 */
		private void capture() {
			takePicture(false);
		}

		/**
		 * Keeps the camera open and hides the overlay after the file is written.
		 */
		private void pauseForInspection() {
			takePicture(true);
		}

		/**
		 * Sets capturing and analysisBusy first so focus updates and analysis stop. The JPEG
		 * rotation is recomputed for the current display. The JPEG is written on its own thread,
		 * and the result returns to the UI thread as an error, a pause or a capture. After a
		 * pause, resumePreview restarts the preview with startPreview.
		 */
		private void takePicture(final boolean pauseAfterCapture) {
			if (closed || capturing || paused || camera == null) { return; }
			capturing = true;
			analysisBusy = true;
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setRotation(calculateJpegRotation());
				camera.setParameters(parameters);

				camera.takePicture(null, null, new Camera.PictureCallback() {
					@Override
					public void onPictureTaken(final byte[] data, Camera takenCamera) {
						// An empty buffer is treated as failure, so no empty file is written.
						if (data == null || data.length == 0) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() { fail("empty_image"); }
							});
							return;
						}
						new Thread(new Runnable() {
							@Override
							public void run() {
								String error = null;
								try {
									File output = new File(outputPath);
									File parent = output.getParentFile();
									// A parent directory that is missing and cannot be created
									// reports "image_write_failed:IOException".
									if (parent != null && !parent.exists() && !parent.mkdirs()) {
										throw new IOException("mkdir_failed");
									}
									FileOutputStream stream = new FileOutputStream(output, false);
									try {
										stream.write(data);
										stream.flush();
									} finally {
										stream.close();
									}
								} catch (Throwable writeError) {
									error = "image_write_failed:" + writeError.getClass().getSimpleName();
								}
								final String finalError = error;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (finalError != null) {
											fail(finalError);
										} else if (pauseAfterCapture) {
											finishPaused();
										} else {
											finishCaptured();
										}
									}
								});
							}
						}, "SynthesisCameraWriter").start();
					}
				});
			} catch (Throwable error) {
				fail("capture_failed:" + error.getClass().getSimpleName());
			}
		}

		/**
		 * Returns early if the session closed meanwhile. capturing is cleared but analysisBusy
		 * stays set until resumePreview, so no analysis runs on the hidden overlay.
		 */
		private void finishPaused() {
			if (closed) { return; }
			capturing = false;
			paused = true;
			if (root != null) { root.setVisibility(View.INVISIBLE); }
			dispatchEvent("paused", outputPath, null, -1.0);
		}

		/**
		 * Acts only on a paused session; a failure to restart the preview ends the session with an
		 * "error" event.
		 */
		private void resumePreview() {
			if (closed || !paused || camera == null) { return; }
			try {
				camera.startPreview();
				paused = false;
				capturing = false;
				analysisBusy = false;
				if (root != null) {
					root.setVisibility(View.VISIBLE);
					root.requestFocus();
				}
			} catch (Throwable error) {
				fail("camera_resume_failed:" + error.getClass().getSimpleName());
			}
		}

		/**
		 * The session is closed, and activeSession cleared, before the event is queued, so a Lua
		 * handler that calls open starts a fresh session.
		 */
		private void finishCaptured() {
			if (closed) { return; }
			closeInternal(false);
			dispatchEvent("captured", outputPath, null, -1.0);
		}

		/**
		 * Reached from the back key or the close button; Lua's close() uses closeActive instead
		 * and emits no event.
		 */
		private void cancel() {
			if (closed) { return; }
			closeInternal(false);
			dispatchEvent("cancelled", null, null, -1.0);
		}

		/**
		 * Closes, then sends one "error" event; the closed check makes any later failure from the
		 * same session silent.
		 */
		private void fail(String error) {
			if (closed) { return; }
			closeInternal(false);
			dispatchEvent("error", null, error, -1.0);
		}

		/**
		 * Forwards itself to the main thread if called elsewhere, and the closed flag makes
		 * repeated calls do nothing. It stops every handler task, releases the camera, deletes
		 * both live frame files, resets focus and card state, recycles the loading image and
		 * detaches the overlay. The card views go away with the root.
		 */
		void closeInternal(final boolean notifyCancel) {
			if (Looper.myLooper() != Looper.getMainLooper()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeInternal(notifyCancel);
					}
				});
				return;
			}
			if (closed) { return; }
			closed = true;
			analysisHandler.removeCallbacksAndMessages(null);
			clearIfActive(this);
			// Detached before the root is removed, so the surface being destroyed during removal
			// does not trigger fail.
			if (preview != null) { preview.setSurfaceTextureListener(null); }
			if (camera != null) {
				try { camera.setPreviewCallback(null); } catch (Throwable ignored) { }
				try { camera.stopPreview(); } catch (Throwable ignored) { }
				try { camera.release(); } catch (Throwable ignored) { }
				camera = null;
			}
			for (int index = 0; index < 2; index++) {
				try { analysisFile(index).delete(); } catch (Throwable ignored) { }
			}
			scannerFocusRect = null;
			scannerFocusAreaApplied = false;
			focusBusy = false;
			lookupWaiting = false;
			cards.clear();
			cardOrder.clear();
			if (loadingView != null) {
				loadingView.release();
				loadingView = null;
			}
			if (root != null) {
				ViewGroup parent = (ViewGroup) root.getParent();
				if (parent != null) { parent.removeView(root); }
				root = null;
			}
			if (notifyCancel) {
				dispatchEvent("cancelled", null, null, -1.0);
			}
		}

		/**
		 * Starts the camera with the texture's size, which guides the preview size choice.
		 */
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			startCamera(surface, width, height);
		}

		/**
		 * Repeats the layout listener's work except for refocusing.
		 */
		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			applyPreviewScale();
			updateDisplayOrientation();
			layoutControls();
			layoutDescription();
			layoutStatus();
			layoutLoading();
			layoutCards(false);
		}

		/**
		 * Returning true lets the TextureView release the SurfaceTexture; losing it while open
		 * ends the session with an error.
		 */
		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			if (!closed) { fail("camera_surface_lost"); }
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}

	/**
	 * Mask size as fractions of the root's short side, plus the dimming opacity. The constructor
	 * clamps every value, so setMask(true, 1.5, 0, 2) gives 0.98, 0.08 and 0.90.
	 */
	private static final class MaskConfig {
		final boolean enabled;
		final float widthShortRatio;
		final float heightShortRatio;
		/**
		 * Converted to alpha by ReticleView, so 0.90 gives round(229.5) = 230.
		 */
		final float dimAlpha;

		MaskConfig(boolean enabled, float widthShortRatio, float heightShortRatio, float dimAlpha) {
			this.enabled = enabled;
			this.widthShortRatio = clamp(widthShortRatio, 0.10f, 0.98f);
			this.heightShortRatio = clamp(heightShortRatio, 0.08f, 0.95f);
			this.dimAlpha = clamp(dimAlpha, 0.0f, 0.90f);
		}
	}

	/**
	 * Immutable; the session replaces the whole object on change. An interval of 50 becomes 120
	 * and 5000 becomes 1500.
	 */
	private static final class AnalysisConfig {
		final boolean enabled;
		final int intervalMs;
		final float contrastThreshold;

		AnalysisConfig(boolean enabled, int intervalMs, float contrastThreshold) {
			this.enabled = enabled;
			this.intervalMs = Math.max(120, Math.min(1500, intervalMs));
			this.contrastThreshold = clamp(contrastThreshold, 2.0f, 80.0f);
		}
	}

	/**
	 * Darkens the area around the mask with four rectangles, leaving the mask clear, and draws a
	 * border and a crosshair whose arms stop short of the centre. While scanning, three fading
	 * lines sweep down the mask. The mask is read from the session on every draw, so the reticle
	 * follows layout changes.
	 */
	private static final class ReticleView extends View {
		private final CameraSession session;
		private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint scan = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean scanning;
		private long scanStarted;

		ReticleView(Context context, CameraSession session) {
			super(context);
			this.session = session;
			setClickable(false);
			frame.setColor(Color.WHITE);
			frame.setStyle(Paint.Style.STROKE);
			frame.setStrokeWidth(dp(context, 2.5f));
			cross.setColor(Color.WHITE);
			cross.setStrokeWidth(dp(context, 2.0f));
			cross.setStrokeCap(Paint.Cap.ROUND);
			scan.setColor(0xcc66d9ff);
			scan.setStrokeWidth(dp(context, 2.0f));
		}

		/**
		 * Restarting records the start time, so each sweep begins at the mask top.
		 */
		void setScanning(boolean value) {
			if (scanning == value) { return; }
			scanning = value;
			if (value) { scanStarted = SystemClock.uptimeMillis(); }
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int width = getWidth();
			int height = getHeight();
			RectF mask = session.maskRect();
			int alpha = Math.round(session.sessionMask.dimAlpha * 255.0f);
			// Alpha only in the top byte, so the overlay is black at the configured opacity.
			dim.setColor(alpha << 24);
			canvas.drawRect(0, 0, width, mask.top, dim);
			canvas.drawRect(0, mask.bottom, width, height, dim);
			canvas.drawRect(0, mask.top, mask.left, mask.bottom, dim);
			canvas.drawRect(mask.right, mask.top, width, mask.bottom, dim);
			canvas.drawRect(mask, frame);
			float centerX = mask.centerX();
			float centerY = mask.centerY();
			float inner = dp(getContext(), 7.0f);
			float outer = dp(getContext(), 28.0f);
			canvas.drawLine(centerX - outer, centerY, centerX - inner, centerY, cross);
			canvas.drawLine(centerX + inner, centerY, centerX + outer, centerY, cross);
			canvas.drawLine(centerX, centerY - outer, centerX, centerY - inner, cross);
			canvas.drawLine(centerX, centerY + inner, centerX, centerY + outer, cross);
			if (scanning) {
				// One sweep takes 900 ms; at 450 ms phase is 0.5 and the lead line sits halfway
				// through the area inset 5dp from the top and bottom.
				long cycle = (SystemClock.uptimeMillis() - scanStarted) % 900;
				float phase = cycle / 900.0f;
				float scanY = mask.top + dp(getContext(), 5.0f) + (mask.height() - dp(getContext(), 10.0f)) * phase;
				// Two trailing lines follow 5dp apart at alpha 210, 155 and 100; lines outside the
				// mask are skipped.
				for (int index = 0; index < 3; index++) {
					scan.setAlpha(210 - index * 55);
					float y = scanY - index * dp(getContext(), 5.0f);
					if (y >= mask.top && y <= mask.bottom) {
						canvas.drawLine(mask.left + dp(getContext(), 5.0f), y, mask.right - dp(getContext(), 5.0f), y, scan);
					}
				}
				// Redraws about every 16 ms only while scanning; the loop ends at the next draw
				// after setScanning(false).
				postInvalidateDelayed(16);
			}
		}
	}

	/**
	 * A rounded dark bar with a narrow accent strip on the left, showing one centred line that is
	 * ellipsized to fit.
	 */
	private static final class StatusView extends View {
		private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String message = "";
		private String style = "info";

		StatusView(Context context) {
			super(context);
			setClickable(false);
			text.setColor(Color.WHITE);
			text.setTextSize(sp(context, 12.0f));
			text.setTextAlign(Paint.Align.CENTER);
		}

		void setMessage(String value, String status) {
			message = safe(value);
			style = safe(status);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int color = accent(style);
			bg.setColor(0xcc111418);
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), dp(getContext(), 10.0f), dp(getContext(), 10.0f), bg);
			bg.setColor(color);
			canvas.drawRoundRect(new RectF(0, 0, dp(getContext(), 4.0f), getHeight()), dp(getContext(), 2.0f), dp(getContext(), 2.0f), bg);
			String shown = ellipsize(message, text, getWidth() - dp(getContext(), 22.0f));
			Paint.FontMetrics metrics = text.getFontMetrics();
			// Offsets by half of ascent plus descent to centre the glyphs vertically rather than
			// their baseline.
			float baseline = getHeight() / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
			canvas.drawText(shown, getWidth() / 2.0f, baseline, text);
		}
	}

	/**
	 * Shows the text on one or two centred lines. The first line holds as much as fits and breaks
	 * at the last space when that space lies past the first quarter of the text; the rest is
	 * ellipsized onto the second line.
	 */
	private static final class DescriptionView extends View {
		private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
		private String message = "";

		DescriptionView(Context context) {
			super(context);
			setClickable(false);
			text.setColor(Color.WHITE);
			text.setTextSize(sp(context, 11.0f));
			text.setFakeBoldText(true);
			text.setTextAlign(Paint.Align.CENTER);
		}

		void setMessage(String value) {
			message = safe(value);
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (message.length() == 0) { return; }
			bg.setColor(0x99111418);
			canvas.drawRoundRect(new RectF(0, 0, getWidth(), getHeight()), dp(getContext(), 10.0f), dp(getContext(), 10.0f), bg);
			String first = message;
			String second = "";
			float maxWidth = getWidth() - dp(getContext(), 20.0f);
			if (text.measureText(message) > maxWidth) {
				int end = message.length();
				while (end > 0 && text.measureText(message.substring(0, end)) > maxWidth) { end--; }
				// Searches backwards from the fit point, so the break never pushes the first line
				// past the width.
				int split = message.lastIndexOf(' ', Math.max(1, end));
				// A space in the first quarter would leave a very short first line, so the line is
				// then cut at the fit point instead.
				if (split > message.length() / 4) { end = split; }
				first = message.substring(0, Math.max(1, end)).trim();
				second = ellipsize(message.substring(Math.max(1, end)).trim(), text, maxWidth);
			}
			Paint.FontMetrics metrics = text.getFontMetrics();
			if (second.length() == 0) {
				float baseline = getHeight() / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
				canvas.drawText(first, getWidth() / 2.0f, baseline, text);
			} else {
				float lineHeight = dp(getContext(), 17.0f);
				float firstBase = getHeight() / 2.0f - (metrics.ascent + metrics.descent) / 2.0f - lineHeight / 2.0f;
				canvas.drawText(first, getWidth() / 2.0f, firstBase, text);
				canvas.drawText(second, getWidth() / 2.0f, firstBase + lineHeight, text);
			}
		}
	}

	/**
	 * Draws one product card on a light background with an accent bar. The "missing" and "error"
	 * styles use a 64dp compact layout with title, code text and barcode; the others use 96dp with
	 * title, five label/value columns, code text and barcode. The tables are indexed by digit; the
	 * parity string for the leading digit chooses the L or G table for each left-half digit.
	 */
	private static final class ProductCardView extends View {
		private static final String[] EAN_L = {"0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011"};
		private static final String[] EAN_G = {"0100111", "0110011", "0011011", "0100001", "0011101", "0111001", "0000101", "0010001", "0001001", "0010111"};
		private static final String[] EAN_R = {"1110010", "1100110", "1101100", "1000010", "1011100", "1001110", "1010000", "1000100", "1001000", "1110100"};
		private static final String[] EAN13_PARITY = {"LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"};

		/**
		 * Set by layoutCards once an overflowing card has faded out, and cleared when it fits
		 * again.
		 */
		boolean overflowHidden;
		private final String title;
		private final String protein;
		private final String fat;
		private final String carb;
		private final String kcal;
		private final String mass;
		private final String barcode;
		private final String style;
		private final String[] labels;
		private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint barcodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ProductCardView(Context context, String title, String protein, String fat, String carb,
		                String kcal, String mass, String barcode, String style, String labelText) {
			super(context);
			this.title = safe(title);
			this.protein = safe(protein);
			this.fat = safe(fat);
			this.carb = safe(carb);
			this.kcal = safe(kcal);
			this.mass = safe(mass);
			this.barcode = safe(barcode);
			this.style = safe(style);
			// Splitting with -1 keeps empty trailing fields, so "a|b||d|" counts as five; any
			// other count falls back to the default labels.
			String[] parsed = safe(labelText).split("\\|", -1);
			this.labels = parsed.length == 5 ? parsed : new String[] {"P", "F", "C", "KCAL", "g"};
			setClickable(false);
			titlePaint.setColor(0xff111820);
			titlePaint.setFakeBoldText(true);
			titlePaint.setTextSize(sp(context, 14.0f));
			labelPaint.setColor(0xff69727c);
			labelPaint.setTextSize(sp(context, 9.0f));
			labelPaint.setTextAlign(Paint.Align.CENTER);
			valuePaint.setColor(0xff111820);
			valuePaint.setFakeBoldText(true);
			valuePaint.setTextSize(sp(context, 11.0f));
			valuePaint.setTextAlign(Paint.Align.CENTER);
			barcodePaint.setColor(Color.BLACK);
			barcodePaint.setAntiAlias(false);
			barcodePaint.setStrokeWidth(1.0f);
		}

		/**
		 * Must match the layout chosen in onDraw, because layoutCards stacks cards by this height.
		 */
		int cardHeight() {
			return dp(getContext(), ("missing".equals(style) || "error".equals(style)) ? 64.0f : 96.0f);
		}

		/**
		 * Keeps digits only. Twelve digits get a leading 0 and are drawn as 13: a 3-module guard,
		 * six left digits, a 5-module centre, six right digits and an end guard, 95 modules in
		 * total. Eight digits give 67 modules. An empty code draws nothing. Any other length is
		 * drawn as four bits per digit plus a spacer between fixed start and end marks, so digit 5
		 * adds "01010".
		 */
		private String barcodePattern() {
			String code = barcode == null ? "" : barcode.replaceAll("[^0-9]", "");
			if (code.length() == 12) { code = "0" + code; }
			StringBuilder pattern = new StringBuilder();
			if (code.length() == 13) {
				int first = code.charAt(0) - '0';
				String parity = EAN13_PARITY[first];
				pattern.append("101");
				for (int index = 1; index <= 6; index++) {
					int digit = code.charAt(index) - '0';
					pattern.append(parity.charAt(index - 1) == 'L' ? EAN_L[digit] : EAN_G[digit]);
				}
				pattern.append("01010");
				for (int index = 7; index <= 12; index++) {
					pattern.append(EAN_R[code.charAt(index) - '0']);
				}
				pattern.append("101");
				return pattern.toString();
			} else if (code.length() == 8) {
				pattern.append("101");
				for (int index = 0; index < 4; index++) { pattern.append(EAN_L[code.charAt(index) - '0']); }
				pattern.append("01010");
				for (int index = 4; index < 8; index++) { pattern.append(EAN_R[code.charAt(index) - '0']); }
				pattern.append("101");
				return pattern.toString();
			} else if (code.length() == 0) {
				return "";
			}
			pattern.append("1010");
			for (int index = 0; index < code.length(); index++) {
				int value = code.charAt(index) - '0';
				for (int bit = 3; bit >= 0; bit--) { pattern.append(((value >> bit) & 1) == 1 ? '1' : '0'); }
				pattern.append('0');
			}
			pattern.append("101");
			return pattern.toString();
		}

		private void drawBarcode(Canvas canvas, float left, float top, float right, float bottom) {
			String pattern = barcodePattern();
			if (pattern.length() == 0) { return; }
			// Empty margin on each side, in modules: 9 for 13-digit patterns (95 modules), 7 for
			// shorter ones.
			int quiet = pattern.length() >= 90 ? 9 : 7;
			float available = Math.max(1.0f, right - left);
			// Whole-pixel modules keep bars crisp. With 300px available, a 95-module pattern plus
			// 18 margin modules gives floor(2.65) = 2, so the 226px barcode starts 37+18px from
			// the left. Adjacent '1's merge into wider bars.
			int moduleWidth = Math.max(1, (int) Math.floor(available / (pattern.length() + quiet * 2.0f)));
			float drawn = (pattern.length() + quiet * 2) * moduleWidth;
			int x = Math.round(left + (available - drawn) / 2.0f) + quiet * moduleWidth;
			int y1 = Math.round(top);
			int y2 = Math.round(bottom);
			for (int index = 0; index < pattern.length(); index++) {
				if (pattern.charAt(index) == '1') {
					int start = x + index * moduleWidth;
					canvas.drawRect(start, y1, start + moduleWidth, y2, barcodePaint);
				}
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float width = getWidth();
			float height = getHeight();
			bg.setColor(0xfff1f4f7);
			canvas.drawRect(0, 0, width, height, bg);
			bg.setColor(accent(style));
			canvas.drawRect(0, 0, dp(getContext(), 6.0f), height, bg);
			float pad = dp(getContext(), 12.0f);
			// The compact layout changes shared paint sizes and alignment and restores them before
			// returning, because each draw reuses the same paints.
			if ("missing".equals(style) || "error".equals(style)) {
				titlePaint.setTextSize(sp(getContext(), 16.0f));
				canvas.drawText(ellipsize(title, titlePaint, width - pad * 2.0f), pad, dp(getContext(), 23.0f), titlePaint);
				titlePaint.setTextSize(sp(getContext(), 14.0f));
				labelPaint.setTextAlign(Paint.Align.LEFT);
				labelPaint.setTextSize(sp(getContext(), 9.0f));
				canvas.drawText(barcode, pad, dp(getContext(), 38.0f), labelPaint);
				labelPaint.setTextAlign(Paint.Align.CENTER);
				drawBarcode(canvas, pad, dp(getContext(), 43.0f), width - pad, height - dp(getContext(), 3.0f));
				return;
			}
			canvas.drawText(ellipsize(title, titlePaint, width - pad * 2.0f), pad, dp(getContext(), 20.0f), titlePaint);
			String[] values = new String[] {protein, fat, carb, kcal, mass};
			// Five equal columns across the padded width, one per value and label.
			float cellWidth = (width - pad * 2.0f) / values.length;
			for (int index = 0; index < values.length; index++) {
				float center = pad + cellWidth * (index + 0.5f);
				canvas.drawText(labels[index], center, dp(getContext(), 39.0f), labelPaint);
				canvas.drawText(values[index], center, dp(getContext(), 55.0f), valuePaint);
			}
			labelPaint.setTextAlign(Paint.Align.LEFT);
			labelPaint.setTextSize(sp(getContext(), 8.0f));
			canvas.drawText(barcode, pad, dp(getContext(), 69.0f), labelPaint);
			labelPaint.setTextAlign(Paint.Align.CENTER);
			labelPaint.setTextSize(sp(getContext(), 9.0f));
			drawBarcode(canvas, pad, dp(getContext(), 73.0f), width - pad, height - dp(getContext(), 3.0f));
		}
	}

	/**
	 * A dimmed square with an image spinning once every 1.2 s, so 300 ms gives 90 degrees. The
	 * image is loaded from the first of two asset paths that decodes; without one, a white
	 * 275-degree arc spins instead.
	 */
	private static final class LoadingView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint shade = new Paint();
		private Bitmap bitmap;
		private boolean running;

		LoadingView(Context context) {
			super(context);
			setClickable(false);
			String[] paths = new String[] {
				"assets/common/images/ui/loading.png",
				"common/images/ui/loading.png"
			};
			for (String path : paths) {
				InputStream stream = null;
				try {
					stream = context.getAssets().open(path);
					bitmap = BitmapFactory.decodeStream(stream);
					if (bitmap != null) { break; }
				} catch (Throwable ignoredInvalidImage) {
				} finally {
					try { if (stream != null) stream.close(); } catch (Throwable ignoredClose) { }
				}
			}
		}

		/**
		 * Starting schedules a frame, and each draw schedules the next while running stays true.
		 */
		void setRunning(boolean value) {
			running = value;
			if (value) { postInvalidateOnAnimation(); }
		}

		/**
		 * Called at session close; a later draw would fall back to the arc because the bitmap is
		 * gone.
		 */
		void release() {
			running = false;
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			bitmap = null;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			shade.setColor(0xb3111418);
			canvas.drawRect(0, 0, getWidth(), getHeight(), shade);
			float diameter = dp(getContext(), 64.0f);
			float centerX = getWidth() / 2.0f;
			float centerY = getHeight() / 2.0f;
			float rotation = (SystemClock.uptimeMillis() % 1200) * 360.0f / 1200.0f;
			canvas.save();
			canvas.rotate(rotation, centerX, centerY);
			if (bitmap != null) {
				RectF target = new RectF(centerX - diameter / 2.0f, centerY - diameter / 2.0f,
						centerX + diameter / 2.0f, centerY + diameter / 2.0f);
				canvas.drawBitmap(bitmap, null, target, paint);
			} else {
				paint.setColor(Color.WHITE);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dp(getContext(), 5.0f));
				RectF arc = new RectF(centerX - diameter / 3.0f, centerY - diameter / 3.0f,
						centerX + diameter / 3.0f, centerY + diameter / 3.0f);
				canvas.drawArc(arc, 20.0f, 275.0f, false, paint);
				paint.setStyle(Paint.Style.FILL);
			}
			canvas.restore();
			if (running) { postInvalidateDelayed(16); }
		}
	}

	/**
	 * Ring with a filled disc inside; clickable so the click listener set in show() fires.
	 */
	private static final class ShutterView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ShutterView(Context context) {
			super(context);
			setClickable(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float centerX = getWidth() / 2.0f;
			float centerY = getHeight() / 2.0f;
			float radius = Math.min(getWidth(), getHeight()) * 0.43f;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(getContext(), 4.0f));
			paint.setColor(Color.WHITE);
			canvas.drawCircle(centerX, centerY, radius, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xeeffffff);
			canvas.drawCircle(centerX, centerY, radius - dp(getContext(), 7.0f), paint);
		}
	}

	/**
	 * Translucent disc with an X; clickable so its click listener can cancel the session.
	 */
	private static final class CloseView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		CloseView(Context context) {
			super(context);
			setClickable(true);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float centerX = getWidth() / 2.0f;
			float centerY = getHeight() / 2.0f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0x77000000);
			canvas.drawCircle(centerX, centerY, Math.min(getWidth(), getHeight()) * 0.48f, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(getContext(), 3.0f));
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(Color.WHITE);
			float offset = dp(getContext(), 11.0f);
			canvas.drawLine(centerX - offset, centerY - offset, centerX + offset, centerY + offset, paint);
			canvas.drawLine(centerX + offset, centerY - offset, centerX - offset, centerY + offset, paint);
		}
	}
}
