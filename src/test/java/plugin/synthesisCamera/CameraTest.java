package plugin.synthesisCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;

import java.util.Set;

import plugin.PluginTestCase;

public class CameraTest extends PluginTestCase {
	@Before
	public void setUp() throws Exception {
		start("synthesisCamera");
	}

	@Test
	public void requireRegistersEveryFunctionAndIsAvailableNeedsACamera() {
		assertEquals(Set.of("open", "close", "isAvailable", "setMode", "setMask", "setAnalysis", "setDescription",
				"analysisAck", "showCard", "showStatus", "clearStatus", "showLoading", "pause", "resume", "capture"),
				library.keySet());
		assertArrayEquals(new Object[] {false}, call("isAvailable"));
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		assertArrayEquals(new Object[] {true}, call("isAvailable"));
	}
}
