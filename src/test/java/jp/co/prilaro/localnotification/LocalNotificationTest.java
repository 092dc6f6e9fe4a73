/*
 * Tests the plug-in's static calls against Robolectric's alarm and notification managers. Before
 * each test, startGame builds the Unity activity, which sets UnityPlayer.currentActivity, and
 * keeps handles to both managers. Each test then registers, cancels or fires alarms and checks the
 * scheduled alarms, hasPendingNotification and the notifications shown. A test that expects a
 * notification has to go through fireNextAlarm, since nothing is posted until the alarm's
 * broadcast is run on the main looper.
 */
package jp.co.prilaro.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Context context;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	@Before
	public void startGame() {
		context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplicationContext();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Fires the earliest scheduled alarm, then idles the main looper so its receiver runs before
	 * the assertions.
	 */
	private void fireNextAlarm() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void registerChannelCreatesTheReceiversChannel() {
		LocalNotification.registerChannel("お知らせ");
		// The channel is looked up by the fixed id "notification"; the string passed in only
		// becomes its visible name.
		NotificationChannel channel = notifications.getNotificationChannel("notification");
		assertNotNull(channel);
		assertEquals("お知らせ", channel.getName());
	}

	@Test
	public void registerNotificationSetsAWakeUpAlarmAtTheGivenSecond() {
		// The time is in seconds: 1_600_000_000 s must become a trigger of 1_600_000_000_000 ms.
		LocalNotification.registerNotification(5, "title", "message", 1_600_000_000L);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(1_600_000_000_000L, alarm.getTriggerAtMs());
		assertTrue(LocalNotification.hasPendingNotification(5));
		assertFalse(LocalNotification.hasPendingNotification(6));
	}

	@Test
	public void requestCodesOutsideTheRangeAreRefused() {
		// Valid codes run from 1 to MAX_REQUEST_CODE; 0 and MAX_REQUEST_CODE + 1 must throw and
		// leave no alarm scheduled.
		assertThrows(IllegalArgumentException.class, () -> LocalNotification.registerNotification(0, "t", "m", 1L));
		assertThrows(IllegalArgumentException.class,
				() -> LocalNotification.registerNotification(LocalNotification.MAX_REQUEST_CODE + 1, "t", "m", 1L));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void unregisterNotificationCancelsOnlyThatCode() {
		// Cancelling a code that has nothing scheduled must not throw.
		LocalNotification.unregisterNotification(3);	// none set: nothing happens
		LocalNotification.registerNotification(3, "t", "m", 1L);
		LocalNotification.registerNotification(4, "t", "m", 1L);
		LocalNotification.unregisterNotification(3);
		assertFalse(LocalNotification.hasPendingNotification(3));
		assertTrue(LocalNotification.hasPendingNotification(4));
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void unregisterNotificationsCancelsEveryCode() {
		LocalNotification.registerNotification(1, "t", "m", 1L);
		// Both ends of the range are used, so cancelling everything must reach the lowest and the
		// highest code.
		LocalNotification.registerNotification(LocalNotification.MAX_REQUEST_CODE, "t", "m", 1L);
		LocalNotification.unregisterNotifications();
		assertFalse(LocalNotification.hasPendingNotification(1));
		assertFalse(LocalNotification.hasPendingNotification(LocalNotification.MAX_REQUEST_CODE));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void firedAlarmShowsTheNotification() {
		LocalNotification.registerChannel("channel");
		// Second 1 is long past; firing by hand still delivers it.
		LocalNotification.registerNotification(7, "タイトル", "メッセージ", 1L);
		fireNextAlarm();

		assertFalse(LocalNotification.hasPendingNotification(7));
		assertEquals(1, notifications.getActiveNotifications().length);
		assertEquals(7, notifications.getActiveNotifications()[0].getId());
		Notification shown = notifications.getActiveNotifications()[0].getNotification();
		assertEquals("タイトル", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("メッセージ", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("notification", shown.getChannelId());
		assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());
		assertNotNull(shown.getLargeIcon());
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(UnityPlayerActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void emptyTitleOrMessageShowsNothing() {
		// Each alarm is fired right after it is set, so the next alarm is always the one just
		// registered.
		LocalNotification.registerNotification(1, "", "message", 1L);
		fireNextAlarm();
		LocalNotification.registerNotification(2, "title", "", 1L);
		fireNextAlarm();
		assertFalse(LocalNotification.hasPendingNotification(1));
		assertEquals(0, notifications.getActiveNotifications().length);
	}
}
