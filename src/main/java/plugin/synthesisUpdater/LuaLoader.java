/*
 * Exposes a Lua library that rebuilds an updated APK from a binary patch against the installed
 * APK, checks a candidate APK, and hands it to the system package installer. Each Lua call returns
 * at once, either `true` alone or `false` plus an error code. Patching and install staging run on
 * background threads and report their outcome later through `dispatchEvent`. That method posts a
 * runtime event named by `EVENT_NAME`, with a `phase` field and an optional `error` field, for the
 * Lua side to handle. No state is kept between calls: each function looks up the current Corona
 * activity again.
 */
package plugin.synthesisUpdater;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Corona plugin entry point: `invoke` runs when Lua requires the plugin, with the module name on
 * the stack at index 1.
 */
public class LuaLoader implements JavaFunction {
	/**
	 * Name of the runtime event built by `dispatchEvent`, so Lua listeners must be registered
	 * under this exact name.
	 */
	static final String EVENT_NAME = "synthesisUpdater";
	private static final String LOG_TAG = "SynthesisUpdater";

	@Override
	public int invoke(LuaState L) {
		NamedJavaFunction[] functions = {
			new IsAvailableFunction(),
			new CanApplyPatchFunction(),
			new ApplyPatchFunction(),
			new VerifyFunction(),
			new CanRequestPackageInstallsFunction(),
			new OpenInstallPermissionSettingsFunction(),
			new InstallFunction()
		};
		// `register` creates the module table named by the require argument and leaves it on the
		// stack, so returning 1 makes that table the result of require.
		String libName = L.toString(1);
		L.register(libName, functions);
		return 1;
	}

	private static final class IsAvailableFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "isAvailable";
		}

		@Override
		public int invoke(LuaState L) {
			// Only checks that a Corona activity exists; it does not check install permission or
			// the patch engine.
			L.pushBoolean(CoronaEnvironment.getCoronaActivity() != null);
			return 1;
		}
	}

	private static final class CanApplyPatchFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "canApplyPatch";
		}

		@Override
		public int invoke(LuaState L) {
			// Patching additionally needs `Bsdiff40Patcher` to report itself usable.
			L.pushBoolean(CoronaEnvironment.getCoronaActivity() != null && Bsdiff40Patcher.isAvailable());
			return 1;
		}
	}

	private static final class ApplyPatchFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "applyPatch";
		}

		@Override
		public int invoke(final LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			final String patchPath = L.toString(1);
			final String outputPath = L.toString(2);
			// `normalizeHex` turns anything that is not exactly 64 hex digits into null, so a
			// malformed hash ends in `invalid_patch_request` rather than a mismatch later.
			final String expectedSourceSha = normalizeHex(L.toString(3));
			final String expectedPatchSha = normalizeHex(L.toString(4));
			final String expectedTargetSha = normalizeHex(L.toString(5));
			// A missing or non-numeric argument converts to 0, which fails the `< 1` size check
			// below.
			final long expectedTargetSize = (long)L.toNumber(6);
			if (activity == null) return result(L, false, "activity_unavailable");
			if (!Bsdiff40Patcher.isAvailable()) return result(L, false, "patch_engine_unavailable");
			if (patchPath == null || outputPath == null || expectedSourceSha == null || expectedPatchSha == null || expectedTargetSha == null || expectedTargetSize < 1L) {
				return result(L, false, "invalid_patch_request");
			}

			final File patchFile = new File(patchPath);
			final File outputFile = new File(outputPath);
			// The patch file is checked here so a missing file fails the call synchronously; every
			// later failure arrives only as a `patch_error` event.
			if (!patchFile.isFile()) return result(L, false, "patch_missing");

			// Hashing and rebuilding whole APKs runs off the Lua thread; the `true` returned below
			// means only that this worker started.
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// `sourceDir` is the installed base APK, used as the old file the bsdiff
						// patch is applied to.
						File sourceApk = new File(activity.getApplicationInfo().sourceDir);
						if (!sourceApk.isFile()) {
							Log.e(LOG_TAG, "Installed source APK is missing: " + sourceApk);
							dispatchEvent("patch_error", "source_apk_missing");
							return;
						}
						// A bsdiff patch only yields the intended target when applied to the exact
						// file it was built from, so the installed APK's hash is checked before
						// any work is done.
						String actualSourceSha = sha256(sourceApk);
						if (!expectedSourceSha.equals(actualSourceSha)) {
							Log.e(LOG_TAG, "Source APK SHA-256 mismatch. expected=" + expectedSourceSha + " actual=" + actualSourceSha + " path=" + sourceApk);
							dispatchEvent("patch_error", "source_apk_hash_mismatch");
							return;
						}
						String actualPatchSha = sha256(patchFile);
						if (!expectedPatchSha.equals(actualPatchSha)) {
							Log.e(LOG_TAG, "Patch SHA-256 mismatch. expected=" + expectedPatchSha + " actual=" + actualPatchSha + " path=" + patchFile);
							dispatchEvent("patch_error", "patch_hash_mismatch");
							return;
						}
						File parent = outputFile.getParentFile();
						if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
							dispatchEvent("patch_error", "patch_output_unavailable");
							return;
						}
						// Any earlier output is removed first, so the file checked after patching
						// is the one just written.
						if (outputFile.exists() && !outputFile.delete()) {
							dispatchEvent("patch_error", "patch_output_unavailable");
							return;
						}
						Bsdiff40Patcher.apply(sourceApk, patchFile, outputFile, expectedTargetSize);
						// Size and hash are checked independently of the patcher, and a wrong
						// result is deleted so no unusable APK is left at `outputPath`.
						if (!outputFile.isFile() || outputFile.length() != expectedTargetSize) {
							outputFile.delete();
							dispatchEvent("patch_error", "patch_target_size_mismatch");
							return;
						}
						String actualTargetSha = sha256(outputFile);
						if (!expectedTargetSha.equals(actualTargetSha)) {
							Log.e(LOG_TAG, "Rebuilt APK SHA-256 mismatch. expected=" + expectedTargetSha + " actual=" + actualTargetSha);
							outputFile.delete();
							dispatchEvent("patch_error", "patch_target_hash_mismatch");
							return;
						}
						dispatchEvent("patch_success", null);
					} catch (OutOfMemoryError error) {
						outputFile.delete();
						dispatchEvent("patch_error", "patch_out_of_memory");
					} catch (Throwable error) {
						outputFile.delete();
						Log.e(LOG_TAG, "BSDIFF40 apply failed", error);
						Throwable root = error;
						// Walks at most 8 causes down the chain and stops on a cause that refers
						// to itself, so a cyclic chain cannot loop forever.
						for (int depth = 0; root.getCause() != null && root.getCause() != root && depth < 8; depth++) root = root.getCause();
						String code = root.getMessage();
						// The root message becomes the event code only if it is 1 to 80 characters
						// long. For example, an exception wrapping one whose message is
						// "truncated" yields "truncated". Otherwise the class's simple name is
						// used, which is empty for anonymous classes and so falls through to the
						// generic code.
						if (code == null || code.length() == 0 || code.length() > 80) code = root.getClass().getSimpleName();
						if (code == null || code.length() == 0 || code.length() > 80) code = "patch_apply_failed";
						dispatchEvent("patch_error", code);
					}
				}
			}, "synthesis-bspatch");
			worker.start();

			// Success here means the worker was started; the real outcome is `patch_success` or
			// `patch_error`.
			return result(L, true, null);
		}
	}

	private static final class VerifyFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "verify";
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			String apkPath = L.toString(1);
			String expectedPackageName = L.toString(2);
			// Truncated to a long; a missing argument gives 0 and is rejected below.
			long expectedVersionCode = (long)L.toNumber(3);
			String expectedApkSha = normalizeHex(L.toString(4));
			String expectedCertificateSha = normalizeHex(L.toString(5));
			if (apkPath == null || expectedPackageName == null || expectedVersionCode < 1L || expectedApkSha == null || expectedCertificateSha == null) {
				return result(L, false, "invalid_verify_request");
			}

			// Runs synchronously on the calling thread, including hashing the whole APK, so the
			// caller waits for the full check.
			try {
				File apkFile = new File(apkPath);
				if (!apkFile.isFile()) return result(L, false, "apk_missing");
				// The file hash is checked before the archive is parsed, so the package manager
				// only reads the expected bytes.
				if (!expectedApkSha.equals(sha256(apkFile))) return result(L, false, "apk_hash_mismatch");

				PackageManager packageManager = activity.getPackageManager();
				PackageInfo archive = packageInfoArchive(packageManager, apkPath);
				// `getPackageArchiveInfo` returns null when the file cannot be parsed as a
				// package.
				if (archive == null) return result(L, false, "invalid_apk");
				if (!expectedPackageName.equals(archive.packageName)) return result(L, false, "apk_package_mismatch");
				if (versionCode(archive) != expectedVersionCode) return result(L, false, "apk_version_mismatch");
				// `singleCertificateSha256` returns null unless there is exactly one signer, so
				// multi-signer APKs are always rejected here.
				String archiveCertificate = singleCertificateSha256(archive);
				if (archiveCertificate == null || !expectedCertificateSha.equals(archiveCertificate)) {
					return result(L, false, "apk_certificate_mismatch");
				}

				// Android only accepts an update signed by the same key as the installed app, so
				// the archive's signer must also match this app's own signer.
				PackageInfo installed = packageInfoInstalled(packageManager, activity.getPackageName());
				String installedCertificate = singleCertificateSha256(installed);
				if (installedCertificate == null || !archiveCertificate.equals(installedCertificate)) {
					return result(L, false, "installed_certificate_mismatch");
				}
				return result(L, true, null);
			} catch (Exception error) {
				return result(L, false, "verification_failed");
			}
		}
	}

	private static final class CanRequestPackageInstallsFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "canRequestPackageInstalls";
		}

		@Override
		public int invoke(LuaState L) {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			// Before API 26 there is no per-app install-from-unknown-sources grant to query, so
			// the check counts as allowed.
			boolean allowed = Build.VERSION.SDK_INT < 26 || activity.getPackageManager().canRequestPackageInstalls();
			return result(L, allowed, allowed ? null : "permission_required");
		}
	}

	private static final class OpenInstallPermissionSettingsFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "openInstallPermissionSettings";
		}

		@Override
		public int invoke(LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) return result(L, false, "activity_unavailable");
			// There is no per-app settings screen to open before API 26, so the call reports
			// success without doing anything.
			if (Build.VERSION.SDK_INT < 26) return result(L, true, null);
			// The settings screen is started on the UI thread; because this call has already
			// returned `true`, a failure can only be reported as an `error` event.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
						activity.startActivity(intent);
					} catch (Exception error) {
						dispatchEvent("error", "permission_settings_failed");
					}
				}
			});
			return result(L, true, null);
		}
	}

	private static final class InstallFunction implements NamedJavaFunction {
		@Override
		public String getName() {
			return "install";
		}

		@Override
		public int invoke(LuaState L) {
			final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			String apkPath = L.toString(1);
			// Missing or non-string arguments become empty strings, never null extras.
			final String reopenTitle = optionalString(L, 2);
			final String reopenMessage = optionalString(L, 3);
			final String reopenButton = optionalString(L, 4);
			if (activity == null) return result(L, false, "activity_unavailable");
			File apk = apkPath == null ? null : new File(apkPath);
			if (apk == null || !apk.isFile()) return result(L, false, "apk_missing");
			// Permission is checked again here so that no session is staged when the system would
			// refuse to install.
			if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
				return result(L, false, "permission_required");
			}

			final String packageName = activity.getPackageName();
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
					PackageInstaller.Session session = null;
					int sessionId = -1;
					try {
						PackageInstaller.SessionParams params =
							new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
						// Restricts the session to this app's own package name.
						params.setAppPackageName(packageName);
						params.setSize(apk.length());
						if (Build.VERSION.SDK_INT >= 31) {
							// On API 31 and later, this forces the system to show its confirmation
							// to the user instead of installing silently.
							params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
						}
						sessionId = installer.createSession(params);
						session = installer.openSession(sessionId);

						FileInputStream source = new FileInputStream(apk);
						OutputStream target = null;
						try {
							// Writes the whole file as one entry named "app.apk", starting at
							// offset 0 with the file's full length declared.
							target = session.openWrite("app.apk", 0, apk.length());
							byte[] buffer = new byte[65536];
							int read;
							// `read` returns -1 at end of stream; zero-length reads are skipped.
							while ((read = source.read(buffer)) >= 0) {
								if (read > 0) target.write(buffer, 0, read);
							}
							// Flushes the written bytes to storage before the session is
							// committed.
							session.fsync(target);
						} finally {
							try { if (target != null) target.close(); } catch (Exception ignored) {}
							try { source.close(); } catch (Exception ignored) {}
						}

						// The installer sends the session's status to `InstallResultActivity`
						// through this intent. The action is built from the package name, and the
						// reopen strings travel along as extras.
						Intent callback = new Intent(activity, InstallResultActivity.class);
						callback.setAction(packageName + ".SYNTHESIS_UPDATE_INSTALL_STATUS");
						callback.putExtra("sessionId", sessionId);
						callback.putExtra(InstallResultActivity.EXTRA_REOPEN_TITLE, reopenTitle);
						callback.putExtra(InstallResultActivity.EXTRA_REOPEN_MESSAGE, reopenMessage);
						callback.putExtra(InstallResultActivity.EXTRA_REOPEN_BUTTON, reopenButton);
						callback.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						// From API 31 the intent must be mutable, so that the installer can add
						// its status extras before delivering it.
						int flags = PendingIntent.FLAG_UPDATE_CURRENT;
						flags |= Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
						PendingIntent callbackIntent;
						// On API 33 and later, background activity starts are explicitly allowed.
						// This lets the result activity open while the installer's own screen is
						// in front.
						if (Build.VERSION.SDK_INT >= 34) {
							ActivityOptions options = ActivityOptions.makeBasic();
							options.setPendingIntentCreatorBackgroundActivityStartMode(
								ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
							// `sessionId` is the request code, so `FLAG_UPDATE_CURRENT` does not
							// overwrite the pending intent of another session.
							callbackIntent = PendingIntent.getActivity(
								activity, sessionId, callback, flags, options.toBundle());
						} else if (Build.VERSION.SDK_INT >= 33) {
							ActivityOptions options = ActivityOptions.makeBasic();
							options.setPendingIntentBackgroundActivityLaunchAllowed(true);
							callbackIntent = PendingIntent.getActivity(
								activity, sessionId, callback, flags, options.toBundle());
						} else {
							callbackIntent = PendingIntent.getActivity(
								activity, sessionId, callback, flags);
						}

						// `staged` is sent before `commit`; the install's final outcome is not
						// reported by this thread.
						dispatchEvent("staged", null);
						session.commit(callbackIntent.getIntentSender());
					} catch (Exception error) {
						try {
							// A session that was created but failed is abandoned, so it does not
							// keep its staged bytes; `sessionId` stays -1 if creation itself
							// failed.
							if (sessionId >= 0) installer.abandonSession(sessionId);
						} catch (Exception ignored) {}
						dispatchEvent("error", "install_stage_failed");
					} finally {
						// The session handle is closed on success and failure alike; closing does
						// not cancel a committed session.
						if (session != null) {
							try { session.close(); } catch (Exception ignored) {}
						}
					}
				}
			}, "synthesis-updater");
			worker.start();

			return result(L, true, null);
		}
	}

	/**
	 * Callable from any thread: the event is queued to the Corona runtime thread and silently
	 * dropped if there is no activity or dispatcher.
	 */
	static void dispatchEvent(final String phase, final String error) {
		final CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) return;
		CoronaRuntimeTaskDispatcher dispatcher = activity.getRuntimeTaskDispatcher();
		if (dispatcher == null) return;
		dispatcher.send(new CoronaRuntimeTask() {
			@Override
			public void executeUsing(CoronaRuntime runtime) {
				LuaState L = runtime.getLuaState();
				// Builds the event table named `EVENT_NAME` at the stack top, then sets `phase`
				// and, when present, `error` on it.
				CoronaLua.newEvent(L, EVENT_NAME);
				L.pushString(phase);
				L.setField(-2, "phase");
				if (error != null) {
					L.pushString(error);
					L.setField(-2, "error");
				}
				try {
					// Exceptions raised while dispatching are swallowed so that a failing listener
					// cannot break the runtime task.
					CoronaLua.dispatchRuntimeEvent(L, 0);
				} catch (Exception ignored) {}
			}
		});
	}

	/**
	 * Gives Lua the `ok, err` convention: success returns `true` alone, and failure returns
	 * `false` and a code, defaulting to "updater_error".
	 */
	private static int result(LuaState L, boolean success, String error) {
		L.pushBoolean(success);
		if (success) return 1;
		L.pushString(error == null ? "updater_error" : error);
		return 2;
	}

	@SuppressWarnings("deprecation")
	private static PackageInfo packageInfoArchive(PackageManager manager, String apkPath) {
		// On API 28 and later, `GET_SIGNING_CERTIFICATES` fills `signingInfo`; older releases fill
		// the deprecated `signatures` array, which `signatures()` reads correspondingly.
		int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		return manager.getPackageArchiveInfo(apkPath, flags);
	}

	@SuppressWarnings("deprecation")
	private static PackageInfo packageInfoInstalled(PackageManager manager, String packageName) throws PackageManager.NameNotFoundException {
		int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		return manager.getPackageInfo(packageName, flags);
	}

	@SuppressWarnings("deprecation")
	private static long versionCode(PackageInfo info) {
		// On API 28 and later, the long version code also includes the major part; older releases
		// have only the int field.
		return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
	}

	private static Signature[] signatures(PackageInfo info) {
		if (info == null) return null;
		if (Build.VERSION.SDK_INT >= 28) {
			if (info.signingInfo == null) return null;
			// Returns the signers of the APK's current contents, not its signing history.
			return info.signingInfo.getApkContentsSigners();
		}
		@SuppressWarnings("deprecation")
		Signature[] sigs = info.signatures;
		return sigs;
	}

	/**
	 * Hashes the signer's encoded certificate bytes, giving its SHA-256 fingerprint as 64
	 * lowercase hex digits without separators.
	 */
	private static String singleCertificateSha256(PackageInfo info) throws Exception {
		Signature[] signatures = signatures(info);
		if (signatures == null || signatures.length != 1) return null;
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		return hex(digest.digest(signatures[0].toByteArray()));
	}

	private static String sha256(File file) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		FileInputStream input = new FileInputStream(file);
		try {
			byte[] buffer = new byte[65536];
			int read;
			while ((read = input.read(buffer)) >= 0) {
				if (read > 0) digest.update(buffer, 0, read);
			}
		} finally {
			input.close();
		}
		return hex(digest.digest());
	}

	private static String hex(byte[] bytes) {
		StringBuilder value = new StringBuilder(bytes.length * 2);
		// `& 255` stops sign extension, so byte -1 becomes 255 and prints as "ff", never as a
		// longer negative value.
		for (byte b : bytes) value.append(String.format(Locale.US, "%02x", b & 255));
		return value.toString();
	}

	private static String normalizeHex(String value) {
		if (value == null) return null;
		// Surrounding whitespace and case are ignored, so an uppercase 64-digit hash matches the
		// lowercase output of `hex`; a 63-digit value returns null.
		value = value.trim().toLowerCase(Locale.US);
		return value.matches("[0-9a-f]{64}") ? value : null;
	}

	private static String optionalString(LuaState L, int index) {
		// Returns an empty string when the index is past the stack top or the value does not
		// convert to a string.
		return L == null || L.getTop() < index || L.toString(index) == null ? "" : L.toString(index);
	}
}
