/*
 * Runs a rest countdown as a foreground service whose whole state lives in the "synthesis_timer"
 * preferences: duration (0 means no timer), endAt as a wall-clock deadline while running,
 * remaining seconds while paused, the running and completed flags, and the UI labels.
 * onStartCommand turns incoming actions into state changes. A main-thread tick then re-derives the
 * seconds left every 250 ms, plays cue sounds, refreshes the ongoing notification and calls
 * finishTimer at zero. When the "appForeground" preference reads false, a draggable floating panel
 * shows the time and sends the same action names through LuaLoader.send. Notification buttons
 * reach the app as broadcasts to TimerActionReceiver. A partial wake lock is held only while the
 * timer runs.
 */
package plugin.synthesisTimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class TimerService extends Service {
  /**
   * The action names serve as intent actions here, as the "command" extra of notification
   * broadcasts and as the argument of the overlay's LuaLoader.send calls.
   */
  static final String CHANNEL = "synthesis_rest_timer", ACTION_APPLY = "apply", ACTION_PAUSE = "pause", ACTION_RESUME = "resume", ACTION_MINUS = "minus", ACTION_PLUS = "plus", ACTION_STOP = "stop", ACTION_FINISH = "finish", ACTION_VISIBILITY = "visibility";
  /**
   * ID is shared by the ongoing and the finished notification, so posting one replaces the other.
   * MAX caps both duration and remaining at 540 seconds.
   */
  static final int ID = 47821, MAX = 540;
  SharedPreferences prefs;
  Handler handler;
  PowerManager.WakeLock wake;
  Runnable tick;
  WindowManager windowManager;
  View overlay;
  TextView overlayTime;
  /**
   * Last seconds value pushed to the UI. Starting at -1 forces the first update to redraw, and the
   * previous > 0 check keeps that first update silent.
   */
  int previous = -1;

  @Override public void onCreate() {
    super.onCreate();
    prefs = getSharedPreferences("synthesis_timer", MODE_PRIVATE);
    handler = new Handler(Looper.getMainLooper());
    channel();
    tick = new Runnable() {
      @Override public void run() {
        update(false);
        // The loop ends by itself once finishTimer or clear sets duration to 0.
        if (active()) handler.postDelayed(this, 250);
      }
    };
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky restart delivers a null intent. Control then falls through to the active check, and
    // because endAt is wall-clock time, a running timer picks up where it left off.
    String action = intent == null ? null : intent.getAction();
    if (ACTION_APPLY.equals(action)) {
      // Examples: 600 becomes 540, 0 becomes 1, and a missing extra becomes 60.
      int duration = Math.max(1, Math.min(MAX, intent.getIntExtra("duration", 60)));
      prefs.edit()
        .putInt("duration", duration)
        .putLong("endAt", intent.getLongExtra("endAt", 0))
        .putInt("remaining", Math.max(1, intent.getIntExtra("remaining", duration)))
        .putBoolean("running", intent.getBooleanExtra("running", true))
        .putBoolean("completed", false)
        .putString("title", text(intent, "title", "Rest timer"))
        .putString("runningText", text(intent, "runningText", "Counting down"))
        .putString("pausedText", text(intent, "pausedText", "Paused"))
        .putString("pauseText", text(intent, "pauseText", "Pause"))
        .putString("resumeText", text(intent, "resumeText", "Continue"))
        .putString("stopText", text(intent, "stopText", "Finish")).apply();
      // The start sound plays only when the caller asks for it.
      if (intent.getBooleanExtra("playStart", false)) sound("timer_start.wav", ToneGenerator.TONE_PROP_ACK, 120);
      // Releasing first makes the acquire below start a fresh timeout window. acquire does nothing
      // while the lock is already held.
      release();
    } else if (ACTION_PAUSE.equals(action)) pause();
    else if (ACTION_RESUME.equals(action)) resume();
    else if (ACTION_MINUS.equals(action)) adjust(-60);
    else if (ACTION_PLUS.equals(action)) adjust(60);
    else if (ACTION_STOP.equals(action)) { clear(); return START_NOT_STICKY; }
    else if (ACTION_FINISH.equals(action)) { finishTimer(); return START_NOT_STICKY; }
    // Pause, resume, adjust, apply and a null action all reach this point. With no timer left, the
    // service stops instead of posting a notification.
    if (!active()) { stopSelf(); return START_NOT_STICKY; }
    startForeground(ID, notification(false));
    // Removing pending ticks before posting keeps exactly one 250 ms loop alive, even after
    // repeated commands.
    acquire(); handler.removeCallbacks(tick); handler.post(tick);
    // The overlay's buttons are built once, so it is torn down and rebuilt to show the current
    // play or pause glyph.
    removeOverlay(); updateOverlay();
    return START_STICKY;
  }

  String text(Intent intent, String key, String fallback) {
    String value = intent.getStringExtra(key);
    // Missing and empty extras both fall back to the default label.
    return value == null || value.length() == 0 ? fallback : value;
  }

  boolean active() { return prefs.getInt("duration", 0) > 0; }

  int remaining() {
    if (!active()) return 0;
    if (!prefs.getBoolean("running", false)) return Math.max(0, prefs.getInt("remaining", 0));
    // Rounding up keeps a partial second visible. At 4.2 s left this shows 5, and it returns 0
    // only once the deadline has passed. A past deadline gives a negative difference, which is
    // clamped to 0.
    return Math.max(0, (int)Math.ceil((prefs.getLong("endAt", 0) - System.currentTimeMillis()) / 1000d));
  }

  void pause() {
    // Pausing an already paused timer does nothing. Otherwise the current seconds are frozen into
    // remaining and endAt is cleared.
    if (!prefs.getBoolean("running", false)) return;
    int value = remaining();
    prefs.edit().putBoolean("running", false).putLong("endAt", 0).putInt("remaining", value).apply();
    release();
  }

  void resume() {
    if (prefs.getBoolean("running", false) || !active()) return;
    // A floor of 1 second keeps a stored 0 from finishing on the next tick. Example: remaining 42
    // gives endAt = now + 42000 ms.
    int value = Math.max(1, prefs.getInt("remaining", 1));
    prefs.edit().putBoolean("running", true).putLong("endAt", System.currentTimeMillis() + value * 1000L).apply();
    acquire();
  }

  void adjust(int seconds) {
    if (!active()) return;
    // Both values are clamped to 1..540. Example: 30 s left with duration 90 and adjust(-60) gives
    // remaining 1 and duration 30. With 500 s left, +60 gives 540.
    int value = Math.max(1, Math.min(MAX, remaining() + seconds));
    int whole = Math.max(1, Math.min(MAX, prefs.getInt("duration", value) + seconds));
    SharedPreferences.Editor edit = prefs.edit().putInt("duration", whole).putInt("remaining", value);
    // While paused, only remaining changes and endAt stays 0. A running timer re-arms its wake lock,
    // so the timeout again covers the time left.
    if (prefs.getBoolean("running", false)) edit.putLong("endAt", System.currentTimeMillis() + value * 1000L);
    edit.apply(); release(); acquire();
  }

  void update(boolean force) {
    int value = remaining();
    // Only a running timer finishes at zero. A paused one just shows its frozen value.
    if (active() && prefs.getBoolean("running", false) && value <= 0) { finishTimer(); return; }
    if (value != previous || force) {
      if (previous > 0) {
        int duration = prefs.getInt("duration", 1);
        // The midpoint rounds up, so duration 90 pings at 45 and duration 45 pings at 23. The
        // 30-second ping also fires, and when the two coincide, as with duration 60, the single
        // condition plays the sound once. Seconds 5 through 1 each beep.
        int half = Math.max(1, (int)Math.ceil(duration / 2d));
        if (value == half || value == 30) sound("timer_middle.wav", ToneGenerator.TONE_PROP_BEEP, 130);
        if (value >= 1 && value <= 5) sound("timer_countdown.wav", ToneGenerator.TONE_PROP_BEEP2, 90);
      }
      // Cues and redraws happen only when the whole-second value changes, not on every 250 ms
      // tick. While paused the value is constant, so the overlay check also stops running.
      previous = value; prefs.edit().putInt("remaining", value).apply();
      ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID, notification(false));
      if (overlayTime != null) overlayTime.setText(format(value));
      updateOverlay();
    }
  }

  void finishTimer() {
    // The tick is stopped first so it cannot run update and finish a second time during teardown.
    handler.removeCallbacks(tick); release(); removeOverlay();
    // completed=true marks a natural end, while clear leaves it false.
    prefs.edit().putInt("duration", 0).putLong("endAt", 0).putInt("remaining", 0).putBoolean("running", false).putBoolean("completed", true).apply();
    sound("timer_finish.wav", ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900);
    // The waveform waits 0 ms, buzzes 180 ms, pauses 100 ms and buzzes 250 ms. The -1 means no
    // repeat. Any vibrator failure is ignored.
    try { Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); if (Build.VERSION.SDK_INT >= 26) v.vibrate(VibrationEffect.createWaveform(new long[]{0,180,100,250}, -1)); else v.vibrate(new long[]{0,180,100,250}, -1); } catch (Exception ignored) {}
    // Detaching the notification (stopForeground(false) below API 24) keeps it after stopSelf, so it
    // can be replaced by the non-ongoing, auto-cancelling finished version.
    if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_DETACH); else stopForeground(false);
    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(ID, notification(true)); stopSelf();
  }

  void clear() {
    handler.removeCallbacks(tick); release(); removeOverlay();
    prefs.edit().putInt("duration", 0).putLong("endAt", 0).putInt("remaining", 0).putBoolean("running", false).putBoolean("completed", false).apply();
    // stopForeground(true) removes the ongoing notification, and cancel(ID) also clears any
    // finished notification left from an earlier run.
    stopForeground(true); ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID); stopSelf();
  }

  void channel() {
    if (Build.VERSION.SDK_INT >= 26) {
      // The channel is high importance but has its sound and vibration turned off, so the only
      // audio comes from the service's own players.
      NotificationChannel ch = new NotificationChannel(CHANNEL, "Rest timer", NotificationManager.IMPORTANCE_HIGH);
      ch.setSound(null, null); ch.enableVibration(false);
      ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
  }

  PendingIntent command(String name, int code) {
    // Extras do not count toward PendingIntent identity, so each command needs its own request
    // code (92–95). FLAG_UPDATE_CURRENT lets code 92 switch between pause and resume.
    Intent intent = new Intent(this, TimerActionReceiver.class).putExtra("command", name);
    return PendingIntent.getBroadcast(this, code, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  PendingIntent open() {
    Intent intent = new Intent(this, TimerOpenActivity.class);
    return PendingIntent.getActivity(this, 91, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  Notification notification(boolean finished) {
    String title = prefs.getString("title", "Rest timer");
    Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
    // setOnlyAlertOnce stops the once-per-second notify calls from alerting again.
    b.setSmallIcon(getApplicationInfo().icon).setContentIntent(open()).setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PUBLIC).setOnlyAlertOnce(true);
    if (finished) {
      // The finished text shows "0:00" and is not ongoing. Auto-cancel removes it when tapped.
      String content = "0:00 · " + prefs.getString("resumeText", "Continue");
      b.setContentTitle(title + " · " + prefs.getString("stopText", "Finished")).setContentText(content).setOngoing(false).setAutoCancel(true);
    } else {
      boolean running = prefs.getBoolean("running", false);
      String content = (running ? prefs.getString("runningText", "Counting down") : prefs.getString("pausedText", "Paused")) + " · " + format(remaining());
      b.setContentTitle(title).setContentText(content).setOngoing(true)
       .addAction(0, running ? prefs.getString("pauseText", "Pause") : prefs.getString("resumeText", "Continue"), command(running ? ACTION_PAUSE : ACTION_RESUME, 92))
       .addAction(0, "−1", command(ACTION_MINUS, 93)).addAction(0, "+1", command(ACTION_PLUS, 94))
       .addAction(0, prefs.getString("stopText", "Finish"), command(ACTION_STOP, 95));
    }
    return b.build();
  }

  /**
   * Example: 125 gives "2:05". Locale.US keeps the digits ASCII.
   */
  String format(int seconds) { return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60); }

  void tone(int type, final int duration) {
    try {
      // The tone plays on the alarm stream at volume 90 of 100. The generator is released 80 ms
      // after the tone should end.
      final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 90);
      tone.startTone(type, duration);
      handler.postDelayed(new Runnable() { @Override public void run() { tone.release(); } }, duration + 80);
    } catch (Exception ignored) {}
  }

  // Copies the bundled sound into the cache and plays it; falls back to a generated tone.
  void sound(String file, int fallbackType, int duration) {
    // Both asset locations are tried in order. Whichever succeeds is copied once to cache as
    // "native_" plus the file name and reused after that.
    String[] paths = new String[] { "assets/domains/training/sounds/" + file, "domains/training/sounds/" + file };
    for (int i = 0; i < paths.length; i++) {
      try {
        File target = new File(getCacheDir(), "native_" + file);
        if (!target.exists()) {
          // The asset is opened before the output file is created, so a missing asset leaves no
          // empty cache file behind.
          InputStream in = getAssets().open(paths[i]);
          FileOutputStream out = new FileOutputStream(target);
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
          out.close(); in.close();
        }
        final MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_ALARM);
        player.setDataSource(target.getAbsolutePath());
        // Each player frees itself when playback ends, so overlapping cues each keep their own
        // player.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) { mp.release(); } });
        player.prepare(); player.start(); return;
      } catch (Exception ignored) {}
    }
    // Reached only when both paths throw.
    tone(fallbackType, duration);
  }

  void acquire() {
    // A paused timer never takes the lock.
    if (!prefs.getBoolean("running", false)) return;
    // The lock is created lazily and reused for the life of the service.
    if (wake == null) wake = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":restTimer");
    // The 10-minute timeout (600000 ms) is longer than the 540 s maximum, so one acquisition
    // covers a full timer. apply and adjust re-arm it when endAt moves.
    if (!wake.isHeld()) wake.acquire(600000);
  }

  void release() { if (wake != null && wake.isHeld()) wake.release(); }
  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Example: at density 2.75, dp(14) is 38.5, which rounds to 39 px. The result is never below 1.
   */
  int dp(float value) { return Math.max(1, Math.round(value * getResources().getDisplayMetrics().density)); }

  /**
   * Draws a stopwatch outline: a circle set below center, two hands, a crown bar with its stem
   * above the circle and a side button at the upper right. The stroke is at least 2 px.
   */
  static final class TimerIconView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float density;
    TimerIconView(Context context) {
      super(context);
      density = getResources().getDisplayMetrics().density;
      paint.setColor(Color.rgb(230, 238, 246));
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(Math.max(2f, 2f * density));
      paint.setStrokeCap(Paint.Cap.ROUND);
    }
    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float width = getWidth(), height = getHeight();
      // The circle's radius is 29% of the smaller side, with its center at 59% of the height,
      // which leaves room above it for the crown.
      float centerX = width * 0.50f, centerY = height * 0.59f, radius = Math.min(width, height) * 0.29f;
      canvas.drawCircle(centerX, centerY, radius, paint);
      canvas.drawLine(centerX, centerY, centerX + radius * 0.48f, centerY - radius * 0.42f, paint);
      canvas.drawLine(centerX, centerY, centerX, centerY - radius * 0.55f, paint);
      canvas.drawLine(centerX - radius * 0.22f, centerY - radius - 4f * density, centerX + radius * 0.22f, centerY - radius - 4f * density, paint);
      canvas.drawLine(centerX, centerY - radius, centerX, centerY - radius - 4f * density, paint);
      canvas.drawLine(centerX + radius * 0.62f, centerY - radius * 0.68f, centerX + radius * 0.82f, centerY - radius * 0.88f, paint);
    }
  }

  GradientDrawable bg() {
    GradientDrawable g = new GradientDrawable();
    g.setColor(Color.rgb(24, 34, 50));
    g.setCornerRadius(dp(14));
    g.setStroke(dp(1), Color.rgb(71, 126, 255));
    return g;
  }

  /**
   * Zeroing the minimum sizes lets the overlay layout params (43×40 dp) set the real size. A click
   * forwards the action name to LuaLoader.send.
   */
  Button button(String label, final String action) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(Color.WHITE);
    b.setTextSize(15);
    b.setMinWidth(0);
    b.setMinimumWidth(0);
    b.setMinHeight(0);
    b.setMinimumHeight(0);
    b.setPadding(dp(2), 0, dp(2), 0);
    GradientDrawable g = new GradientDrawable();
    g.setColor(Color.rgb(39, 57, 86));
    g.setCornerRadius(dp(9));
    g.setStroke(dp(1), Color.rgb(69, 94, 137));
    b.setBackground(g);
    b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { LuaLoader.send(TimerService.this, action); } });
    return b;
  }

  void openApp() {
    try {
      Intent intent = new Intent(this, TimerOpenActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(intent);
    } catch (Exception ignored) {}
  }

  void addOverlayButton(LinearLayout parent, Button button) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(43), dp(40));
    params.setMargins(dp(2), dp(1), dp(2), dp(1));
    parent.addView(button, params);
  }

  void ensureOverlay() {
    // Builds the panel at most once and only when overlay permission is granted. The pause/resume
    // glyph reflects running as it was at build time.
    if (overlay != null || !Settings.canDrawOverlays(this)) return;
    windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(5), dp(4), dp(5), dp(5));
    root.setBackground(bg());
    root.setElevation(dp(8));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    TimerIconView icon = new TimerIconView(this);
    top.addView(icon, new LinearLayout.LayoutParams(dp(36), dp(40)));
    overlayTime = new TextView(this);
    overlayTime.setTextColor(Color.WHITE);
    overlayTime.setTextSize(34);
    overlayTime.setGravity(Gravity.CENTER);
    overlayTime.setPadding(0, 0, 0, 0);
    top.addView(overlayTime, new LinearLayout.LayoutParams(0, dp(43), 1));
    Button visibility = button("↗", ACTION_VISIBILITY);
    visibility.setTextSize(19);
    visibility.setContentDescription("Open app");
    // This listener replaces the one set in button(), so this button opens the app instead of
    // sending its action.
    visibility.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { openApp(); } });
    LinearLayout.LayoutParams visibilityParams = new LinearLayout.LayoutParams(dp(40), dp(38));
    visibilityParams.setMargins(dp(2), dp(1), dp(2), dp(1));
    top.addView(visibility, visibilityParams);
    root.addView(top, new LinearLayout.LayoutParams(dp(188), dp(43)));

    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER);
    addOverlayButton(controls, button("−1", ACTION_MINUS));
    addOverlayButton(controls, button(prefs.getBoolean("running", false) ? "Ⅱ" : "▶", prefs.getBoolean("running", false) ? ACTION_PAUSE : ACTION_RESUME));
    addOverlayButton(controls, button("■", ACTION_STOP));
    addOverlayButton(controls, button("+1", ACTION_PLUS));
    root.addView(controls, new LinearLayout.LayoutParams(dp(188), dp(42)));

    // TYPE_APPLICATION_OVERLAY is required from API 26 on. Older versions use TYPE_PHONE.
    final int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
    params.gravity = Gravity.TOP | Gravity.LEFT;
    // The last dropped position is restored, or 8 dp, 120 dp by default.
    params.x = prefs.getInt("overlayX", dp(8));
    params.y = prefs.getInt("overlayY", dp(120));
    overlay = root;

    // Dragging the time text moves the panel. A touch that never moves more than 5 dp counts as a
    // tap and opens the app.
    overlayTime.setOnTouchListener(new View.OnTouchListener() {
      float sx, sy; int ox, oy; boolean moved;
      @Override public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) { sx = e.getRawX(); sy = e.getRawY(); ox = params.x; oy = params.y; moved = false; return true; }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
          float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
          if (Math.abs(dx) > dp(5) || Math.abs(dy) > dp(5)) moved = true;
          params.x = ox + (int)dx;
          // Vertical position is clamped so the panel stays on screen. Horizontal position is free
          // while dragging and snapped on release.
          int height = getResources().getDisplayMetrics().heightPixels - (overlay == null ? 0 : overlay.getHeight());
          params.y = Math.max(0, Math.min(Math.max(0, height), oy + (int)dy));
          try { windowManager.updateViewLayout(overlay, params); } catch (Exception ignored) {}
          return true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
          if (!moved) { openApp(); return true; }
          int width = getResources().getDisplayMetrics().widthPixels, margin = dp(8);
          // The panel snaps to the nearer side edge. Example: width 1080, panel 520, margin 22: an
          // x of 540 or more becomes 538, anything less becomes 22.
          params.x = params.x >= width / 2 ? Math.max(margin, width - overlay.getWidth() - margin) : margin;
          prefs.edit().putInt("overlayX", params.x).putInt("overlayY", params.y).apply();
          try { windowManager.updateViewLayout(overlay, params); } catch (Exception ignored) {}
          return true;
        }
        return false;
      }
    });
    // If adding fails, both fields are cleared so a later updateOverlay tries again.
    try { windowManager.addView(overlay, params); } catch (Exception ignored) { overlay = null; overlayTime = null; }
  }

  void updateOverlay() {
    // "appForeground" defaults to true, so no panel appears until something stores false.
    boolean background = active() && !prefs.getBoolean("appForeground", true);
    if (background) {
      ensureOverlay();
      if (overlayTime != null) overlayTime.setText(format(remaining()));
    } else removeOverlay();
  }

  void removeOverlay() {
    if (overlay != null && windowManager != null) {
      try { windowManager.removeView(overlay); } catch (Exception ignored) {}
    }
    overlay = null; overlayTime = null;
  }

  /**
   * Ends the tick loop, the panel and the wake lock together, so none outlive the service.
   */
  @Override public void onDestroy() { handler.removeCallbacks(tick); removeOverlay(); release(); super.onDestroy(); }
}
