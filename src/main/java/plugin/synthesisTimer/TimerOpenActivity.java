package plugin.synthesisTimer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the timer's notification and overlay: brings the app's launcher activity to the
 * front and finishes
 */
public class TimerOpenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // A running app's task comes to the front as it is, as from the launcher
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
    }
}
