/*
 * Turns a PackageInstaller status intent into events sent through LuaLoader.dispatchEvent, then
 * drives the next step. onCreate and onNewIntent both route to handle. A pending status opens the
 * system confirmation screen, a success relaunches the app's launcher activity, and any other
 * status reports an error and finishes. After a relaunch, onStop and a delayed check share
 * launchRequested, leftForeground and fallbackVisible. Leaving the foreground finishes the
 * activity, while staying visible for 900 ms shows a screen built in code with a button to reopen
 * the app.
 */
package plugin.synthesisUpdater;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InstallResultActivity extends Activity {
    /**
     * Optional string extras that override the fallback screen's title, message and button text;
     * blank values fall back to defaults.
     */
    static final String EXTRA_REOPEN_TITLE = "plugin.synthesisUpdater.REOPEN_TITLE";
    static final String EXTRA_REOPEN_MESSAGE = "plugin.synthesisUpdater.REOPEN_MESSAGE";
    static final String EXTRA_REOPEN_BUTTON = "plugin.synthesisUpdater.REOPEN_BUTTON";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean launchRequested;
    private boolean leftForeground;
    private boolean fallbackVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newest intent so later getIntent calls see it, then handles it like a fresh
        // launch.
        setIntent(intent);
        handle(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a pending relaunch counts as leaving. Once the fallback screen is up, stopping must
        // not close it, so the button is still there when the user comes back.
        if (launchRequested && !fallbackVisible) {
            leftForeground = true;
            finish();
        }
    }

    private void handle(Intent intent) {
        if (intent == null) {
            fail("installer_result_missing");
            return;
        }
        // A missing status extra defaults to failure, so the intent falls through to the error
        // branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = Build.VERSION.SDK_INT >= 33
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                fail("installer_confirmation_missing");
                return;
            }
            confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // The pending event goes out before the confirmation starts, so if startActivity
                // throws, an error event follows it.
                LuaLoader.dispatchEvent("pending_user_action", null);
                startActivity(confirmation);
                finish();
            } catch (Exception error) {
                fail("installer_open_failed");
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            LuaLoader.dispatchEvent("success", null);
            launchUpdatedApplication(intent);
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Example: the message "conflict" yields install_failed:conflict, while a null or empty
        // message yields plain install_failed.
        fail(message == null || message.length() == 0 ? "install_failed" : "install_failed:" + message);
    }

    private void fail(String reason) {
        LuaLoader.dispatchEvent("error", reason);
        finish();
    }

    private void launchUpdatedApplication(Intent result) {
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            showFallback(result);
            return;
        }
        // NEW_TASK combined with CLEAR_TASK discards the app's existing task and starts the
        // launcher activity at the root of a new one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launch.putExtra("synthesisUpdateCompleted", true);
        // Set before startActivity, so that an onStop caused by the launch finishes this activity.
        launchRequested = true;
        leftForeground = false;
        try {
            startActivity(launch);
        } catch (Exception error) {
            launchRequested = false;
            showFallback(result);
            return;
        }
        // If the relaunch didn't take us out of the foreground, offer a manual button instead
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The callback is never removed, so these checks keep it from building views on an
                // activity that has already left or is closing.
                if (!leftForeground && !isFinishing() && !isDestroyed()) {
                    showFallback(result);
                }
            }
        }, 900);
    }

    private void showFallback(final Intent result) {
        // Both the timer and a failed launch can call this. The flag stops the screen from being
        // built twice, and clearing launchRequested keeps onStop from closing it.
        if (fallbackVisible || isFinishing()) return;
        fallbackVisible = true;
        launchRequested = false;
        String title = textExtra(result, EXTRA_REOPEN_TITLE, applicationLabel());
        String body = textExtra(result, EXTRA_REOPEN_MESSAGE, "");
        String button = textExtra(result, EXTRA_REOPEN_BUTTON, applicationLabel());
        int padding = dp(24);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView heading = new TextView(this);
        heading.setText(title);
        heading.setTextSize(22);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (body.length() > 0) {
            TextView description = new TextView(this);
            description.setText(body);
            description.setTextSize(16);
            description.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = dp(16);
            root.addView(description, params);
        }
        Button action = new Button(this);
        action.setText(button);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(20);
        root.addView(action, params);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // With no launch intent, or if the start fails, the click does nothing and the
                // screen stays open.
                if (launch == null) return;
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                launch.putExtra("synthesisUpdateCompleted", true);
                try {
                    startActivity(launch);
                    finish();
                } catch (Exception ignored) {
                }
            }
        });
        setContentView(root);
    }

    private String textExtra(Intent intent, String name, String fallback) {
        String value = intent == null ? null : intent.getStringExtra(name);
        // A whitespace-only value counts as missing, so "  " returns the fallback.
        return value == null || value.trim().length() == 0 ? fallback : value;
    }

    private String applicationLabel() {
        try {
            return getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
        } catch (Exception error) {
            return "GYM Planner";
        }
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, e.g. 24 at density 2.75 gives round(66.0)
        // = 66.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
