/*
 * Tests the rest timer through its Lua functions and the service they start. Robolectric records
 * each startService instead of running it. apply therefore builds the service from the first
 * intent, and deliver passes every later recorded intent to onStartCommand. Time moves by
 * advancing the main looper's clock, and secondsLeft rewrites endAt in the preferences so the
 * countdown jumps to a chosen second. Results are read from getState, the preferences, the
 * notification, the wake lock, the played tones and the overlay views.
 */
package plugin.synthesisTimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import com.ansca.corona.CoronaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import plugin.PluginTestCase;

public class TimerTest extends PluginTestCase {
	private ServiceController<TimerService> controller;
	private TimerService service;
	private SharedPreferences prefs;
	/**
	 * Each start gets a new id, as the system gives one per startService.
	 */
	private int startId;

	@Before
	public void setUp() throws Exception {
		start("synthesisTimer");
		// The same preferences file that the service writes and getState reads.
		prefs = app.getSharedPreferences("synthesis_timer", Context.MODE_PRIVATE);
	}

	/** apply from Lua, then the service started with the intent that apply recorded */
	private void apply(Object... arguments) {
		assertArrayEquals(new Object[] {true}, call("apply", arguments));
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.ACTION_APPLY, intent.getAction());
		// The service is built fresh on each apply, replacing both controller and service.
		controller = Robolectric.buildService(TimerService.class, intent).create().startCommand(0, ++startId);
		service = controller.get();
		idle();
	}

	private void applyRunning(int seconds) {
		// endAt is now plus the seconds in milliseconds: 90 gives now + 90000.
		apply(seconds, System.currentTimeMillis() + seconds * 1000L, seconds, true, false, "Rest");
	}

	/** Hands the service each command that was sent to it since, as the system would */
	private List<String> deliver() {
		List<String> actions = new ArrayList<>();
		// Drains the recorded starts in order, including those that overlay buttons and
		// notification actions lead to, until none remain.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			actions.add(intent.getAction());
			service.onStartCommand(intent, 0, ++startId);
		}
		idle();
		return actions;
	}

	private void secondsLeft(int seconds) {
		// endAt is set half a second inside the wanted second: 51 gives now + 50500 ms. The 250 ms
		// of clock then lets the service's tick read the new value.
		prefs.edit().putLong("endAt", System.currentTimeMillis() + seconds * 1000L - 500).apply();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TimerService.ID);
	}

	private List<Integer> tones() {
		List<Integer> types = new ArrayList<>();
		for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) types.add(tone.type());
		return types;
	}

	private Button overlayButton(int row, int index) {
		return (Button) ((ViewGroup) ((ViewGroup) service.overlay).getChildAt(row)).getChildAt(index);
	}

	@Test
	public void requireRegistersTheTimerFunctions() {
		assertEquals(Set.of("apply", "pause", "resume", "minus", "plus", "stop", "finish", "setAppForeground", "getState"),
				library.keySet());
	}

	@Test
	public void applyStartsAForegroundCountdownWithItsActionsAndAWakeLock() {
		applyRunning(90);
		assertEquals(TimerService.ID, shadowOf(service).getLastForegroundNotificationId());
		Notification shown = shadowOf(service).getLastForegroundNotification();
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals("Rest", shown.extras.getString(Notification.EXTRA_TITLE));
		// 90 s shows as 1:30.
		assertEquals("Counting down · 1:30", shown.extras.getString(Notification.EXTRA_TEXT));
		List<String> titles = new ArrayList<>();
		for (Notification.Action action : shown.actions) titles.add(action.title.toString());
		assertEquals(List.of("Pause", "−1", "+1", "Finish"), titles);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(TimerOpenActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void commandsFromLuaPauseResumeAdjustAndStop() {
		applyRunning(120);
		call("pause");
		assertEquals(List.of("pause"), deliver());
		assertFalse(prefs.getBoolean("running", true));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Pausing keeps the 120 s left; plus then adds 60, giving 180, and duration follows it;
		// minus takes the 60 back off.
		assertEquals(120, service.remaining());
		assertEquals("Paused · 2:00", notification().extras.getString(Notification.EXTRA_TEXT));

		call("plus");
		call("resume");
		assertEquals(List.of("plus", "resume"), deliver());
		assertTrue(prefs.getBoolean("running", false));
		assertEquals(180, service.remaining());
		assertEquals(180, prefs.getInt("duration", 0));

		call("minus");
		deliver();
		assertEquals(120, service.remaining());
		call("stop");
		deliver();
		// stop clears everything: 0 s, not running, not completed, no notification, and the
		// service has stopped itself.
		assertArrayEquals(new Object[] {0.0, false, false}, call("getState"));
		assertNull(notification());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void durationAndAdjustmentsStayWithinOneTo540AndNeverEndTheTimer() {
		// Only duration and running are given, so endAt and remaining take the service's defaults.
		// 1000 is clamped to 540, and plus at 540 stays at 540.
		apply(1000, null, null, false);
		assertEquals(540, prefs.getInt("duration", 0));
		call("plus");
		deliver();
		assertEquals(540, service.remaining());
		apply(0, null, null, false);
		assertEquals(1, prefs.getInt("duration", 0));
		applyRunning(30);
		// 30 − 60 is clamped to 1 rather than 0, so minus never ends a running timer.
		call("minus");
		deliver();
		assertEquals(1, service.remaining());
		assertEquals(1, prefs.getInt("duration", 0));
		assertTrue(service.active());
	}

	@Test
	public void countdownCuesAtHalfwayThirtyAndTheLastSecondsThenFinishes() {
		applyRunning(100);
		ShadowToneGenerator.reset();
		// Starting from 100 s, these seven steps play four tones in this order, and the timer
		// still runs with 1 s left.
		secondsLeft(51);
		secondsLeft(50);
		secondsLeft(31);
		secondsLeft(30);
		secondsLeft(6);
		secondsLeft(5);
		secondsLeft(1);
		assertEquals(List.of(android.media.ToneGenerator.TONE_PROP_BEEP, android.media.ToneGenerator.TONE_PROP_BEEP, 28, 28), tones());
		assertArrayEquals(new Object[] {1.0, true, false}, call("getState"));

		// Reaching 0 completes the timer, plays one more tone of the listed type and starts
		// vibration.
		secondsLeft(0);
		assertArrayEquals(new Object[] {0.0, false, true}, call("getState"));
		assertEquals(List.of(93), tones().subList(4, tones().size()));
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// After destroy, the finished notification stays, no longer ongoing and cancelled on tap,
		// and the wake lock is released.
		controller.destroy();
		Notification finished = notification();
		assertNotNull(finished);
		assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);
		assertTrue((finished.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void adjustingARunningTimerKeepsTheWakeLockUntilItEnds() {
		applyRunning(540);
		// The 540 s timer would end at t = 540. At t = 120, two plus calls raise 420 to 540, so it
		// ends at t = 660; at t = 610 it still has 50 s left and keeps the wake lock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		call("plus");
		call("plus");
		deliver();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(490));
		assertTrue(service.remaining() > 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void applyingAgainRearmsTheWakeLockAndAPausedApplyReleasesIt() {
		applyRunning(540);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Applying 540 again at t = 120 moves the end to t = 660 in the same way; a paused apply
		// with 30 s left then lets the lock go.
		call("apply", 540, System.currentTimeMillis() + 540000L, 540, true);
		deliver();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(490));
		assertTrue(service.remaining() > 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		call("apply", 540, 0, 30, false);
		deliver();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void finishFromLuaCompletesTheTimer() {
		applyRunning(60);
		// finish ends the timer as completed, unlike stop, and the service stops itself.
		call("finish");
		assertEquals(List.of("finish"), deliver());
		assertArrayEquals(new Object[] {0.0, false, true}, call("getState"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void overlayShowsOnlyInTheBackgroundWithOverlayPermission() {
		applyRunning(90);
		// setAppForeground stores the flag and sends visibility; without overlay permission no
		// overlay appears, even in the background.
		call("setAppForeground", false);
		assertEquals(List.of("visibility"), deliver());
		assertNull(service.overlay);

		ShadowSettings.setCanDrawOverlays(true);
		call("setAppForeground", false);
		deliver();
		assertNotNull(service.overlay);
		assertEquals("1:30", service.overlayTime.getText().toString());

		call("setAppForeground", true);
		deliver();
		assertNull(service.overlay);
	}

	@Test
	public void overlayButtonsAndNotificationActionsReachTheService() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putBoolean("appForeground", false).apply();
		applyRunning(90);
		// Row 1 of the overlay holds minus, pause, stop and plus in that order; the notification's
		// actions run pause, minus, plus and stop.
		overlayButton(1, 0).performClick();
		overlayButton(1, 1).performClick();
		overlayButton(1, 2).performClick();
		overlayButton(1, 3).performClick();
		assertEquals(List.of("minus", "pause", "stop", "plus"), deliver());

		applyRunning(90);
		// Sending each action's pending intent queues work on the main looper; idle runs it so
		// that the service starts it leads to are recorded before deliver.
		for (Notification.Action action : notification().actions) action.actionIntent.send();
		idle();
		assertEquals(List.of("pause", "minus", "plus", "stop"), deliver());
	}

	@Test
	public void overlayTapAndOpenControlOpenTheApp() {
		ShadowSettings.setCanDrawOverlays(true);
		prefs.edit().putBoolean("appForeground", false).apply();
		applyRunning(90);
		// A tap on the time text, down then up, and the open button at index 2 of row 0 each start
		// TimerOpenActivity.
		service.overlayTime.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		service.overlayTime.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		overlayButton(0, 2).performClick();
		for (int opened = 0; opened < 2; opened++) {
			assertEquals(TimerOpenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void openActivityBringsTheLauncherActivityToTheFront() {
		// In the test app CoronaActivity is the launch activity, so TimerOpenActivity starts it as
		// a new task and then finishes.
		TimerOpenActivity open = Robolectric.buildActivity(TimerOpenActivity.class).setup().get();
		Intent launch = shadowOf(open).getNextStartedActivity();
		assertEquals(CoronaActivity.class.getName(), launch.getComponent().getClassName());
		assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(open.isFinishing());
	}
}
