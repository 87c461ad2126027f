/*
 * Handles the PackageInstaller status broadcast and reports through LuaLoader.dispatchEvent. A
 * pending status opens the system confirmation screen, and a success starts InstallResultActivity
 * to relaunch the app. Every other status is reported as an error.
 */
package plugin.synthesisUpdater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                LuaLoader.dispatchEvent("error", "installer_confirmation_missing");
                return;
            }
            // Starting an activity from a receiver context, which is not an Activity, requires
            // FLAG_ACTIVITY_NEW_TASK. The pending event is sent only after the start succeeds.
            confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(confirmation);
                LuaLoader.dispatchEvent("pending_user_action", null);
            } catch (Exception error) {
                LuaLoader.dispatchEvent("error", "installer_open_failed");
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            LuaLoader.dispatchEvent("success", null);
            try {
                // This intent carries only the success status and no reopen extras, so the
                // activity's fallback screen uses its default title and button. A failure to start
                // it is ignored, since success was already reported.
                Intent completion = new Intent(context, InstallResultActivity.class);
                completion.putExtra(
                        PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_SUCCESS);
                completion.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(completion);
            } catch (Exception ignored) {
            }
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        LuaLoader.dispatchEvent("error", message == null || message.length() == 0 ? "install_failed" : "install_failed:" + message);
    }
}
