package plugin.synthesisUpdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import java.util.Set;

import plugin.PluginTestCase;

public class UpdaterTest extends PluginTestCase {
	@Before
	public void setUp() throws Exception {
		start("synthesisUpdater");
	}

	@Test
	public void requireRegistersEveryFunctionThatAnswers() {
		assertEquals(Set.of("isAvailable", "canApplyPatch", "applyPatch", "verify", "canRequestPackageInstalls",
				"openInstallPermissionSettings", "install"), library.keySet());
		assertArrayEquals(new Object[] {true}, call("isAvailable"));
		assertArrayEquals(new Object[] {true}, call("canApplyPatch"));
	}
}
