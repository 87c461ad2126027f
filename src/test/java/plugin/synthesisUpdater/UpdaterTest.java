/*
 * Tests the updater plugin's Lua functions against the Android framework as simulated by
 * Robolectric. A BSDIFF40 patch is built in memory and applied to a fake installed APK. The
 * archive's package, version and signing data are stubbed for verify. The installer session is
 * shadowed so the committed bytes can be read back. The install result is fed to the result
 * activity and receiver as status intents. Each test reads the Lua events the plugin emitted, in
 * order, through phases().
 */
package plugin.synthesisUpdater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import plugin.PluginTestCase;

/**
 * Registers StagingSession with Robolectric so every PackageInstaller.Session created during these
 * tests writes into memory.
 */
@Config(shadows = UpdaterTest.StagingSession.class)
public class UpdaterTest extends PluginTestCase {
	/** The device's part: the installer session keeps the bytes staged in it */
	@Implements(PackageInstaller.Session.class)
	public static class StagingSession extends ShadowPackageInstaller.ShadowSession {
		/**
		 * Static so a test can read it after install returns; each openWrite call replaces it, so
		 * it holds only the most recent session's bytes.
		 */
		static ByteArrayOutputStream staged;

		@Implementation
		@Override
		protected OutputStream openWrite(String name, long offset, long length) {
			// Ignores name, offset and length and collects everything written, which the install
			// test compares with NEW.
			return staged = new ByteArrayOutputStream();
		}
	}

	/**
	 * OLD is 55 bytes and NEW is 75 bytes: NEW keeps OLD's first 23 and last 29 bytes, swaps "one"
	 * for "TWO", and appends " and more: installed".
	 */
	private static final byte[] OLD = "installed apk: version one of the app, with its classes".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] NEW = "installed apk: version TWO of the app, with its classes and more: installed".getBytes(StandardCharsets.US_ASCII);
	private static final Signature SIGNER = new Signature(new byte[] {1, 2, 3, 4});
	private File dir;

	@Before
	public void setUp() throws Exception {
		start("synthesisUpdater");
		// Starts with install permission denied, so the permission tests and install() see
		// permission_required first.
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
		dir = app.getCacheDir();
		File installed = write("installed.apk", OLD);
		// Points the app's own APK path at a file holding OLD; applyPatch reads this as the source
		// that the patch is applied to.
		app.getApplicationInfo().sourceDir = installed.getPath();
	}

	private File write(String name, byte[] bytes) throws Exception {
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static String sha(byte[] bytes) throws Exception {
		StringBuilder hex = new StringBuilder();
		// The & 255 widens each byte without sign extension, so a byte of -1 prints "ff". The
		// result is 64 lowercase hex characters.
		for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 255));
		return hex.toString();
	}

	/**
	 * Writes value as 8 little-endian bytes of its magnitude, with the sign in the top bit of the
	 * last byte. For example, -55 becomes 55, 0, 0, 0, 0, 0, 0, 0x80.
	 */
	private static void offset(ByteArrayOutputStream out, long value) {
		long magnitude = Math.abs(value);
		// & binds tighter than |, so the byte is masked first and the sign bit is then ORed into
		// byte 7 only.
		for (int index = 0; index < 8; index++) out.write((int) (magnitude >>> (8 * index)) & 255 | (index == 7 && value < 0 ? 0x80 : 0));
	}

	private static byte[] bzip2(byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (BZip2CompressorOutputStream bzip2 = new BZip2CompressorOutputStream(out)) {
			bzip2.write(data);
		}
		return out.toByteArray();
	}

	/**
	 * A BSDIFF40 patch from OLD to NEW: 23 bytes added to the old ones, the "TWO" copied from the
	 * extra block and a seek past the old "one"; the rest added, " and more: " copied, and a seek
	 * back to the start; "installed" added. extraCut leaves bytes off the end of the extra block.
	 */
	private static byte[] patch(int extraCut) throws Exception {
		ByteArrayOutputStream control = new ByteArrayOutputStream();
		ByteArrayOutputStream diff = new ByteArrayOutputStream();
		ByteArrayOutputStream extra = new ByteArrayOutputStream();
		// Each step is {diff length, extra length, old seek}. Old position runs 0 → 26 → 0 (26 +
		// 29 − 55) and new position runs 0 → 26 → 66 → 75, so the steps cover NEW exactly.
		long[][] steps = {{23, 3, 3}, {OLD.length - 26, 11, -OLD.length}, {9, 0, 0}};
		int oldPosition = 0, newPosition = 0;
		for (long[] step : steps) {
			for (long value : step) offset(control, value);
			// write keeps the low 8 bits, so negative differences wrap mod 256. In the last step
			// the 9 bytes are "installed" over OLD's own start, so all of them are zero.
			for (int index = 0; index < step[0]; index++) diff.write(NEW[newPosition + index] - OLD[oldPosition + index]);
			// The extra block gathers 3 + 11 + 0 = 14 bytes ("TWO" and " and more: ") from NEW.
			extra.write(NEW, newPosition + (int) step[0], (int) step[1]);
			newPosition += step[0] + step[1];
			oldPosition += step[0] + step[2];
		}
		byte[] controlBlock = bzip2(control.toByteArray());
		byte[] diffBlock = bzip2(diff.toByteArray());
		ByteArrayOutputStream patch = new ByteArrayOutputStream();
		// The header is 32 bytes: the 8-byte magic, then the compressed control and diff lengths
		// and the new file's size, followed by the three bzip2 blocks.
		patch.write("BSDIFF40".getBytes(StandardCharsets.US_ASCII));
		offset(patch, controlBlock.length);
		offset(patch, diffBlock.length);
		offset(patch, NEW.length);
		patch.write(controlBlock);
		patch.write(diffBlock);
		// With extraCut of 5, only 9 of the 14 extra bytes remain, so the second step's 11-byte
		// copy runs past the block's end.
		patch.write(bzip2(Arrays.copyOf(extra.toByteArray(), extra.size() - extraCut)));
		return patch.toByteArray();
	}

	/** applyPatch from Lua with the patch written to a file; the answer, then the event once the worker ends */
	private List<String> applyPatch(byte[] patch, String sourceSha, String patchSha, String targetSha, long size) throws Exception {
		// The output always goes to new.apk in the cache directory. A null patchSha is replaced by
		// the patch's real hash.
		File patchFile = write("update.patch", patch);
		assertArrayEquals(new Object[] {true}, call("applyPatch", patchFile.getPath(), new File(dir, "new.apk").getPath(),
				sourceSha, patchSha == null ? sha(patch) : patchSha, targetSha, size));
		// Waits up to 10 seconds for the patch worker before draining the main looper. The event
		// is only posted once the worker ends, so draining first could miss it.
		join("synthesis-bspatch");
		idle();
		return phases();
	}

	private static void join(String name) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A missing thread is not an error: join is simply skipped, as when the worker already
			// ended.
			if (name.equals(thread.getName())) thread.join(10000);
		}
	}

	@Test
	public void requireRegistersEveryFunctionThatAnswers() {
		assertEquals(Set.of("isAvailable", "canApplyPatch", "applyPatch", "verify", "canRequestPackageInstalls",
				"openInstallPermissionSettings", "install"), library.keySet());
		assertArrayEquals(new Object[] {true}, call("isAvailable"));
		assertArrayEquals(new Object[] {true}, call("canApplyPatch"));
	}

	@Test
	public void applyPatchRebuildsTheNewApkFromTheInstalledOne() throws Exception {
		assertEquals(List.of("patch_success"), applyPatch(patch(0), sha(OLD), null, sha(NEW), NEW.length));
		assertArrayEquals(NEW, Files.readAllBytes(new File(dir, "new.apk").toPath()));
	}

	@Test
	public void applyPatchRefusesBadRequestsAndReportsEachFailure() throws Exception {
		String patchFile = write("update.patch", patch(0)).getPath();
		assertArrayEquals(new Object[] {false, "invalid_patch_request"}, call("applyPatch", patchFile, "out.apk", sha(OLD), "abc", sha(NEW), NEW.length));
		assertArrayEquals(new Object[] {false, "invalid_patch_request"}, call("applyPatch", patchFile, "out.apk", sha(OLD), sha(OLD), sha(NEW), 0));
		assertArrayEquals(new Object[] {false, "patch_missing"}, call("applyPatch", patchFile + ".gone", "out.apk", sha(OLD), sha(OLD), sha(NEW), NEW.length));

		File output = new File(dir, "new.apk");
		// The source hash is NEW's but the installed file holds OLD, giving the first event,
		// source_apk_hash_mismatch.
		applyPatch(patch(0), sha(NEW), null, sha(NEW), NEW.length);
		applyPatch(patch(0), sha(OLD), sha(OLD), sha(NEW), NEW.length);
		// Leaves a stale new.apk in place, so the following assertFalse shows that a failed run
		// removes the output file rather than leaving old contents.
		write("new.apk", OLD);
		applyPatch(patch(0), sha(OLD), null, sha(NEW), NEW.length + 1);
		assertFalse(output.exists());
		applyPatch(patch(0), sha(OLD), null, sha(OLD), NEW.length);
		assertFalse(output.exists());
		byte[] notBsdiff = patch(0);
		// Index 7 is the magic's last character, turning "BSDIFF40" into "BSDIFF49".
		notBsdiff[7] = '9';
		applyPatch(notBsdiff, sha(OLD), null, sha(NEW), NEW.length);
		applyPatch(patch(5), sha(OLD), null, sha(NEW), NEW.length);
		assertFalse(output.exists());
		// The six events match the six patch runs in order. The three immediate refusals above add
		// none.
		assertEquals(List.of("patch_error:source_apk_hash_mismatch", "patch_error:patch_hash_mismatch",
				"patch_error:patch_target_size_mismatch", "patch_error:patch_target_hash_mismatch",
				"patch_error:patch_format_invalid", "patch_error:patch_truncated"), phases());
	}

	@Test
	public void verifyAnswersTrueOrTheFirstFailedCheck() throws Exception {
		File apk = write("update.apk", NEW);
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.setLongVersionCode(2);
		archive.signingInfo = signedBy(SIGNER);
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), archive);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signedBy(SIGNER);
		// The expected certificate is the SHA-256 of the signer's bytes, in the same hex form that
		// sha produces.
		String cert = sha(SIGNER.toByteArray());
		String path = apk.getPath(), name = app.getPackageName();

		// Each call after the first changes one argument from this passing set, so each asserts
		// which check fails for that input.
		assertArrayEquals(new Object[] {true}, call("verify", path, name, 2, sha(NEW), cert));
		assertArrayEquals(new Object[] {false, "apk_missing"}, call("verify", path + ".gone", name, 2, sha(NEW), cert));
		assertArrayEquals(new Object[] {false, "apk_hash_mismatch"}, call("verify", path, name, 2, sha(OLD), cert));
		String unparsed = write("other.apk", NEW).getPath();
		assertArrayEquals(new Object[] {false, "invalid_apk"}, call("verify", unparsed, name, 2, sha(NEW), cert));
		assertArrayEquals(new Object[] {false, "apk_package_mismatch"}, call("verify", path, "other.app", 2, sha(NEW), cert));
		assertArrayEquals(new Object[] {false, "apk_version_mismatch"}, call("verify", path, name, 3, sha(NEW), cert));
		assertArrayEquals(new Object[] {false, "apk_certificate_mismatch"}, call("verify", path, name, 2, sha(NEW), sha(OLD)));
		// Changes only the installed app's signer, so the archive still matches the given hash but
		// no longer matches what is installed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(name).signingInfo = signedBy(new Signature(new byte[] {9}));
		assertArrayEquals(new Object[] {false, "installed_certificate_mismatch"}, call("verify", path, name, 2, sha(NEW), cert));
	}

	private static SigningInfo signedBy(Signature signer) {
		SigningInfo signing = new SigningInfo();
		shadowOf(signing).setSignatures(new Signature[] {signer});
		return signing;
	}

	@Test
	public void installPermissionIsAskedOfTheSettingsScreen() {
		assertArrayEquals(new Object[] {false, "permission_required"}, call("canRequestPackageInstalls"));
		assertArrayEquals(new Object[] {true}, call("openInstallPermissionSettings"));
		Intent settings = shadowOf(app).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		// The settings intent targets this package through a "package:" URI.
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		assertArrayEquals(new Object[] {true}, call("canRequestPackageInstalls"));
	}

	/** install from Lua; the callback intent that it committed */
	private Intent install() throws Exception {
		File apk = write("update.apk", NEW);
		assertArrayEquals(new Object[] {false, "permission_required"}, call("install", apk.getPath(), "Updated", "Open it again", "Open"));
		shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
		assertArrayEquals(new Object[] {false, "apk_missing"}, call("install", apk.getPath() + ".gone"));
		assertArrayEquals(new Object[] {true}, call("install", apk.getPath(), "Updated", "Open it again", "Open"));
		// Waits for the staging worker, then drains the main looper so the staged event and the
		// started activity are visible.
		join("synthesis-updater");
		idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void installStagesTheApkAndCommitsWithTheResultActivity() throws Exception {
		Intent callback = install();
		assertEquals(List.of("staged"), phases());
		assertArrayEquals(NEW, StagingSession.staged.toByteArray());
		assertEquals(InstallResultActivity.class.getName(), callback.getComponent().getClassName());
		assertEquals("Updated", callback.getStringExtra(InstallResultActivity.EXTRA_REOPEN_TITLE));
	}

	private static Intent status(Intent callback, int status) {
		// Copies the committed callback so each case keeps its reopen extras and differs only in
		// status.
		return new Intent(callback).putExtra(PackageInstaller.EXTRA_STATUS, status);
	}

	@Test
	public void resultActivityOpensTheConfirmationThenRelaunchesOrOffersReopening() throws Exception {
		Intent callback = install();
		Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		InstallResultActivity pending = Robolectric.buildActivity(InstallResultActivity.class,
				status(callback, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmation)).setup().get();
		assertEquals(confirmation.getAction(), shadowOf(pending).getNextStartedActivity().getAction());
		assertTrue(pending.isFinishing());

		ActivityController<InstallResultActivity> relaunched = Robolectric.buildActivity(InstallResultActivity.class,
				status(callback, PackageInstaller.STATUS_SUCCESS)).setup();
		Intent launch = shadowOf(relaunched.get()).getNextStartedActivity();
		assertEquals(CoronaActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra("synthesisUpdateCompleted", false));
		// Pausing and stopping after the relaunch leaves the activity finishing.
		relaunched.pause().stop();
		assertTrue(relaunched.get().isFinishing());

		InstallResultActivity reopen = Robolectric.buildActivity(InstallResultActivity.class, status(callback, PackageInstaller.STATUS_SUCCESS)).setup().get();
		// Consumes the relaunch intent, then advances main-looper time by 900 ms without pausing
		// the activity. After that the reopen screen shows the three texts that install() passed.
		shadowOf(reopen).getNextStartedActivity();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		ViewGroup screen = (ViewGroup) ((ViewGroup) reopen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Updated", ((TextView) screen.getChildAt(0)).getText().toString());
		assertEquals("Open it again", ((TextView) screen.getChildAt(1)).getText().toString());
		Button button = (Button) screen.getChildAt(2);
		assertEquals("Open", button.getText().toString());
		button.performClick();
		assertTrue(shadowOf(reopen).getNextStartedActivity().getBooleanExtra("synthesisUpdateCompleted", false));
		assertTrue(reopen.isFinishing());

		Robolectric.buildActivity(InstallResultActivity.class, status(callback, PackageInstaller.STATUS_FAILURE)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")).setup();
		// The bare callback has no EXTRA_STATUS, which is reported as install_failed with no
		// message.
		Robolectric.buildActivity(InstallResultActivity.class, callback).setup();
		idle();
		// "staged" comes from install() and the rest come from the five result activities, in
		// order. Both successes report "success".
		assertEquals(List.of("staged", "pending_user_action", "success", "success", "error:install_failed:INSTALL_FAILED_UPDATE_INCOMPATIBLE",
				"error:install_failed"), phases());
	}

	@Test
	public void resultReceiverHandlesTheSameStatusesAsABroadcast() {
		Intent confirmation = new Intent("android.content.pm.action.CONFIRM_INSTALL");
		Intent broadcast = new Intent(app, InstallResultReceiver.class);
		app.sendBroadcast(new Intent(broadcast).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
				.putExtra(Intent.EXTRA_INTENT, confirmation));
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(confirmation.getAction(), started.getAction());
		// The receiver starts the confirmation from a non-activity context, so Android requires
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		app.sendBroadcast(new Intent(broadcast).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
		idle();
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(InstallResultActivity.class.getName(), started.getComponent().getClassName());
		// On success, the receiver forwards the status to InstallResultActivity rather than
		// relaunching the app itself.
		assertEquals(PackageInstaller.STATUS_SUCCESS, started.getIntExtra(PackageInstaller.EXTRA_STATUS, -1));

		app.sendBroadcast(new Intent(broadcast).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
				.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "aborted"));
		idle();
		// Same event names as the activity path. The aborted status is reported as install_failed
		// followed by its message.
		assertEquals(List.of("pending_user_action", "success", "error:install_failed:aborted"), phases());
	}
}
