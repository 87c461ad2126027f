package plugin.synthesisTimer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the notification's action buttons and hands their "command" to TimerService
 */
public class TimerActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LuaLoader.send(context, intent.getStringExtra("command"));
    }
}
