/*
 * Tests the camera plugin through its Lua functions, with two shadows playing the device's part: a
 * camera whose takePicture hands over fixed JPEG bytes, and a preview whose frames are a bitmap
 * the test sets. Each test resets the plugin's settings, opens the overlay and brings up its
 * preview surface by hand. It then steps the paused main-looper clock so that frames, analysis and
 * events run in a known order. Events reach Lua through the listener from PluginTestCase and are
 * awaited by count.
 */
package plugin.synthesisCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowTextureView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import plugin.PluginTestCase;

/**
 * Both shadows replace Camera and TextureView for every test in this class.
 */
@Config(shadows = {CameraTest.PictureCamera.class, CameraTest.FramePreview.class})
public class CameraTest extends PluginTestCase {
	/** The device's part: taking a picture stops the preview and hands over these JPEG bytes */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * The bytes begin with the JPEG start marker FF D8 and end with FF D9; the capture test
		 * compares the written file with them byte for byte.
		 */
		static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		/**
		 * Static, so a test can read the rotation and preview state of the camera that last took a
		 * picture.
		 */
		static PictureCamera last;
		@RealObject private Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			last = this;
			// Stopping the preview first means isPreviewing is already false when the plugin's
			// JPEG callback runs.
			stopPreview();
			jpeg.onPictureTaken(PICTURE, camera);
		}
	}

	/** The device's part: the preview shows this frame */
	@Implements(TextureView.class)
	public static class FramePreview extends ShadowTextureView {
		/**
		 * Each test sets this before analysis reads a frame; getBitmap scales it to whatever size
		 * is asked for.
		 */
		static Bitmap frame;

		@Implementation
		protected Bitmap getBitmap(int width, int height) {
			return Bitmap.createScaledBitmap(frame, width, height, false);
		}
	}

	private File output;

	@Before
	public void setUp() throws Exception {
		// Frames wait for the clock, as the overlay's views redraw and lay out on every frame; a
		// pending frame holds back what is posted to the main thread, so tests step the clock
		ShadowChoreographer.setPaused(true);
		// Camera info is static shadow state, so it is cleared before each test; no camera exists
		// until grantCamera adds one.
		ShadowCamera.clearCameraInfo();
		start("synthesisCamera");
		// close ends any session an earlier test left open, since the active session lives in a
		// static field of LuaLoader; the four setters then return mode, mask, analysis and
		// description to one baseline.
		call("close");
		call("setMode", "capture");
		call("setMask", false, 0.7, 0.5, 0.48);
		call("setAnalysis", false, 250, 8);
		call("setDescription", "");
		output = new File(app.getCacheDir(), "shots/photo.jpg");
	}

	private void grantCamera() {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// One back-facing camera with its sensor turned 90°, which gives the rotation of 90 in
		// portrait and 0 in landscape that the capture test checks.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	/** open from Lua; then the preview surface comes up, as the system brings it */
	private FrameLayout open() {
		assertArrayEquals(new Object[] {true}, call("open", output.getPath()));
		// 100 ms of clock lets the plugin attach the overlay and lay it out, so root has a size to
		// hand to the surface listener.
		step(100);
		FrameLayout root = overlay();
		TextureView preview = (TextureView) root.getChildAt(0);
		preview.setSurfaceTexture(new SurfaceTexture(0));
		preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), root.getWidth(), root.getHeight());
		return root;
	}

	// The plugin's root layout is the first child of the activity's overlay view, and the preview
	// TextureView is the root's first child.
	private FrameLayout overlay() {
		return (FrameLayout) activity.getOverlayView().getChildAt(0);
	}

	// Finds the root's direct children by simple class name, in child order; nested views are not
	// searched.
	private List<View> views(String type) {
		List<View> found = new ArrayList<>();
		ViewGroup root = overlay();
		for (int index = 0; index < root.getChildCount(); index++) {
			if (root.getChildAt(index).getClass().getSimpleName().equals(type)) found.add(root.getChildAt(index));
		}
		return found;
	}

	/** Waits for worker threads until count events have reached Lua */
	private Map<String, Object> awaitEvent(int count) throws InterruptedException {
		// Each round sleeps 10 ms of real time for worker threads and steps the clock 20 ms for
		// posted work, for up to 500 rounds. It then asserts exactly count events, so an extra
		// event fails too.
		for (int wait = 0; wait < 500 && events.size() < count; wait++) {
			Thread.sleep(10);
			step(20);
		}
		assertEquals(count, events.size());
		return events.get(count - 1);
	}

	/** A white frame the size of the overlay, with this drawn at the scanner mask's top left */
	private static void frame(FrameLayout root, BitMatrix code) {
		// The bitmap has the root's size, so it maps pixel for pixel onto the overlay; the code's
		// pixels are offset 20 right and 30 down.
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.WHITE);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) frame.setPixel(20 + x, 30 + y, Color.BLACK);
			}
		}
		FramePreview.frame = frame;
	}

	/** Equal stripes: strong contrast, and no code */
	private static BitMatrix stripes() {
		// Black bars 4 pixels wide every 8 pixels: x = 0, 8, …, 264 gives 34 bars, each 140 pixels
		// high.
		BitMatrix stripes = new BitMatrix(270, 140);
		for (int x = 0; x < 270; x += 8) stripes.setRegion(x, 0, 4, 140);
		return stripes;
	}

	private FrameLayout openScanner(double threshold) {
		// Scanner mode with mask and analysis switched on, 200 as the analysis interval and the
		// given contrast threshold; the tests step the clock in 200 ms to reach the next analysis.
		call("setMode", "scanner");
		call("setMask", true, 0.9, 0.5, 0.5);
		call("setAnalysis", true, 200, threshold);
		return open();
	}

	private static void step(int milliseconds) {
		// Advances the paused looper clock and runs every task and frame that falls due; real
		// waiting alone does not move Robolectric's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	@Test
	public void requireRegistersEveryFunctionAndIsAvailableNeedsACamera() {
		// The library table's keys are exactly the registered function names.
		assertEquals(Set.of("open", "close", "isAvailable", "setMode", "setMask", "setAnalysis", "setDescription",
				"analysisAck", "showCard", "showStatus", "clearStatus", "showLoading", "pause", "resume", "capture"),
				library.keySet());
		// isAvailable answers false until the package manager reports FEATURE_CAMERA_ANY.
		assertArrayEquals(new Object[] {false}, call("isAvailable"));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		assertArrayEquals(new Object[] {true}, call("isAvailable"));
	}

	@Test
	public void shutterAndCaptureWriteThePictureAndSendCaptured() throws Exception {
		grantCamera();
		FrameLayout root = open();
		assertEquals(1, views("CloseView").size());
		// A click on the shutter view takes a picture; once it is captured the overlay is removed,
		// so the overlay view has no children left.
		views("ShutterView").get(0).performClick();
		Map<String, Object> captured = awaitEvent(1);
		assertEquals("captured", captured.get("phase"));
		assertEquals(output.getPath(), captured.get("path"));
		assertArrayEquals(PictureCamera.PICTURE, Files.readAllBytes(output.toPath()));
		assertEquals(0, activity.getOverlayView().getChildCount());

		// In portrait, a back sensor at 90° needs the picture turned 90 to stand upright.
		assertEquals(90, shadowOf(PictureCamera.last.camera.getParameters()).getRotation());

		// Landscape, turned left: the back sensor (orientation 90) then lies level, so no rotation
		output.delete();
		open();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		// capture from Lua takes the picture just as the shutter does.
		assertArrayEquals(new Object[] {true}, call("capture"));
		assertEquals("captured", awaitEvent(2).get("phase"));
		assertTrue(output.isFile());
		assertEquals(0, shadowOf(PictureCamera.last.camera.getParameters()).getRotation());
	}

	@Test
	public void closeControlAndBackKeyCancelAndCloseIsSilent() throws Exception {
		grantCamera();
		open();
		// The close control and the back key both send cancelled; close from Lua sends nothing but
		// still removes the overlay, so the count stays at 2.
		views("CloseView").get(0).performClick();
		assertEquals("cancelled", awaitEvent(1).get("phase"));
		FrameLayout root = open();
		// Both the down and the up of the back key are dispatched, as a device sends them.
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("cancelled", awaitEvent(2).get("phase"));
		open();
		call("close");
		step(20);
		assertEquals(2, events.size());
		assertEquals(0, activity.getOverlayView().getChildCount());
	}

	@Test
	public void pauseSendsPausedAndResumeShowsTheOverlayAgain() throws Exception {
		grantCamera();
		FrameLayout root = open();
		// pause writes the picture to the output path, sends paused with that path, hides the
		// overlay and leaves the preview stopped; resume shows the overlay again and restarts the
		// preview.
		assertArrayEquals(new Object[] {true}, call("pause"));
		Map<String, Object> paused = awaitEvent(1);
		assertEquals("paused", paused.get("phase"));
		assertEquals(output.getPath(), paused.get("path"));
		assertTrue(output.isFile());
		assertEquals(View.INVISIBLE, root.getVisibility());
		assertFalse(PictureCamera.last.isPreviewing());
		assertArrayEquals(new Object[] {true}, call("resume"));
		assertEquals(View.VISIBLE, root.getVisibility());
		assertTrue(PictureCamera.last.isPreviewing());
	}

	private static Object session() throws Exception {
		// The open session is read by reflection from LuaLoader's static activeSession, so its
		// private methods can be called.
		Field active = LuaLoader.class.getDeclaredField("activeSession");
		active.setAccessible(true);
		return active.get(null);
	}

	@Test
	public void scanningSendsDecodedForACodeAndFrameForContrast() throws Exception {
		grantCamera();
		FrameLayout root = openScanner(8);
		// EAN-13 for 5901234123457 at 260 × 120, drawn into the mask area; the decoded event
		// carries the digits, the format name and a contrast above the threshold 8.
		frame(root, new EAN13Writer().encode("5901234123457", BarcodeFormat.EAN_13, 260, 120));
		step(200);
		Map<String, Object> decoded = awaitEvent(1);
		assertEquals("decoded", decoded.get("phase"));
		assertEquals("5901234123457", decoded.get("code"));
		assertEquals("EAN_13", decoded.get("format"));
		assertTrue((Double) decoded.get("contrast") > 8);

		frame(root, stripes());
		// After one decoded event nothing more is sent, even with a new frame and 220 ms of clock,
		// until Lua answers with analysisAck.
		step(220);
		assertEquals(1, events.size());
		assertArrayEquals(new Object[] {true}, call("analysisAck"));
		step(200);
		Map<String, Object> frame = awaitEvent(2);
		assertEquals("frame", frame.get("phase"));
		// The frame event's image lies in the same folder as the output path and starts with the
		// JPEG marker FF D8.
		byte[] written = Files.readAllBytes(new File((String) frame.get("path")).toPath());
		assertEquals(output.getParentFile(), new File((String) frame.get("path")).getParentFile());
		assertEquals("JPEG", (written[0] & 0xFF) == 0xFF && (written[1] & 0xFF) == 0xD8 ? "JPEG" : "not JPEG");
	}

	@Test
	public void checkDigitsRefuseAWrongDigit() throws Exception {
		grantCamera();
		open();
		Object session = session();
		Method normalize = session.getClass().getDeclaredMethod("normalizeProductCode", String.class, BarcodeFormat.class);
		normalize.setAccessible(true);
		// Check digits follow the GS1 rule. For 5901234123457, the first twelve digits weighted 1,
		// 3, 1, 3, … sum to 83, and (10 − 3) mod 10 = 7, so a last digit of 8 gives null. For the
		// EAN-8 code 96385074 the weights start at 3, and the sum of 86 gives 4.
		assertEquals("5901234123457", normalize.invoke(session, "5901234123457", BarcodeFormat.EAN_13));
		assertNull(normalize.invoke(session, "5901234123458", BarcodeFormat.EAN_13));
		assertEquals("96385074", normalize.invoke(session, "96385074", BarcodeFormat.EAN_8));
		assertNull(normalize.invoke(session, "96385075", BarcodeFormat.EAN_8));
		assertEquals("036000291452", normalize.invoke(session, "036000291452", BarcodeFormat.UPC_A));
		assertNull(normalize.invoke(session, "036000291453", BarcodeFormat.UPC_A));
		// A 13-digit code is refused as UPC-A, which has 12 digits.
		assertNull(normalize.invoke(session, "5901234123457", BarcodeFormat.UPC_A));
	}

	@Test
	public void cardsStatusAndLoadingChangeTheOpenOverlay() throws Exception {
		grantCamera();
		openScanner(8);
		// showCard takes a code, a name and further text fields. The second call repeats the first
		// code, so three calls leave only two cards.
		assertArrayEquals(new Object[] {true}, call("showCard", "5901234123457", "Oats", "13", "7", "60", "370", "100 g", "5901234123457", "found", "P|F|C|KCAL|g"));
		call("showCard", "5901234123457", "Oats again");
		call("showCard", "96385074", "Milk");
		assertEquals(2, views("ProductCardView").size());

		call("showStatus", "Product found", "info");
		View status = views("StatusView").get(0);
		assertEquals(View.VISIBLE, status.getVisibility());
		// clearStatus hides the same status view with GONE.
		assertArrayEquals(new Object[] {true}, call("clearStatus"));
		assertEquals(View.GONE, status.getVisibility());

		assertArrayEquals(new Object[] {true}, call("showLoading", true));
		View loading = views("LoadingView").get(0);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// While loading is shown, stripes over the threshold send nothing for 420 ms of clock;
		// once it is hidden, the next analysis sends a frame event.
		frame(overlay(), stripes());
		step(200);
		step(200);
		step(20);
		assertEquals(0, events.size());
		call("showLoading", false);
		assertEquals(View.GONE, loading.getVisibility());
		step(200);
		assertEquals("frame", awaitEvent(1).get("phase"));
	}

	@Test
	public void overlayCallsAnswerFalseWithNoOverlayOpen() {
		for (String name : new String[] {"analysisAck", "showCard", "showStatus", "clearStatus", "showLoading", "pause", "resume", "capture"}) {
			// With no overlay open, each of these calls answers a single false with no error code.
			assertArrayEquals(name, new Object[] {false}, call(name, "1"));
		}
	}

	@Test
	public void openRefusesWithoutPathPermissionOrCamera() throws Exception {
		// open checks its path before the permission, so no path gives output_path_required even
		// without CAMERA.
		assertArrayEquals(new Object[] {false, "output_path_required"}, call("open"));
		assertArrayEquals(new Object[] {false, "camera_permission_denied"}, call("open", output.getPath()));
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// With the permission but no camera info, open still answers true, and the failure arrives
		// as an error event carrying camera_unavailable.
		open();
		Map<String, Object> error = awaitEvent(1);
		assertEquals("error", error.get("phase"));
		assertEquals("camera_unavailable", error.get("error"));
	}

	@Test
	public void liveSettingsChangeTheOpenOverlayWithinTheirBounds() throws Exception {
		grantCamera();
		FrameLayout root = openScanner(8);
		call("setDescription", "Point at a barcode");
		assertEquals(1, views("DescriptionView").size());
		assertEquals(View.VISIBLE, views("DescriptionView").get(0).getVisibility());
		// Mask sizes are clamped: 5 gives a box 0.98 × 0.95 of the short side, and 0 gives a width
		// of 0.10 of it; the loading view takes the mask's size.
		call("setMask", true, 5, 5, 5);
		call("showLoading", true);
		View loading = views("LoadingView").get(0);
		int shortSide = Math.min(root.getWidth(), root.getHeight());
		assertEquals(Math.round(shortSide * 0.98f), loading.getLayoutParams().width);
		assertEquals(Math.round(shortSide * 0.95f), loading.getLayoutParams().height);
		call("setMask", true, 0, 0, 0);
		assertEquals(Math.round(shortSide * 0.10f), loading.getLayoutParams().width);
		call("showLoading", false);

		// Flat grey has no contrast: a threshold clamped to 2 holds it back
		call("setMask", true, 0.9, 0.5, 0.5);
		call("setAnalysis", true, 1, -5);
		// A flat grey frame the size of the overlay; 420 ms of clock sends no event.
		FramePreview.frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		FramePreview.frame.eraseColor(Color.GRAY);
		step(400);
		step(20);
		assertEquals(0, events.size());
		// Stripes score far over 80, where a larger threshold is clamped
		frame(root, stripes());
		// Even a threshold of 500 lets the stripes through once the clock runs on.
		call("setAnalysis", true, 9000, 500);
		step(1500);
		assertEquals("frame", awaitEvent(1).get("phase"));
	}
}
