/*
 * Starts the game's activity under Robolectric, registers a channel and the notifications parsed
 * from system properties, cancels some or all of them, then fires every alarm still set and prints
 * each notification that is then shown. After registering and again after cancelling, printPending
 * prints for every code whether the plug-in reports it as pending. The steps must run in this
 * order, because an alarm that has already fired can no longer be cancelled.
 */
package jp.co.prilaro.localnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Plays Unity's part, which a game does from C#: calls the plug-in with the values given on the
 * command line (-Dchannel, -Dnotifications=code|title|message|seconds,..., -Dcancel=codes or all)
 * and prints what came back. Run by README's example command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationExample {
	@Test
	public void run() {
		// The game starts as Unity starts it.
		Context context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get().getApplicationContext();

		// The channel, then each notification.
		LocalNotification.registerChannel(System.getProperty("channel", "お知らせ"));
		// Items are split on commas, so a title or message can't contain one; the default gives
		// two items, codes 1 and 2.
		String[] items = System.getProperty("notifications", "1|Stamina|Your stamina is full|60,2|Event|The event starts|120").split(",");
		String[] codes = new String[items.length];
		// Whole epoch seconds, because the plug-in takes an absolute second; an item's last field
		// is an offset, so "60" becomes now + 60.
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < items.length; i++) {
			// The limit of -1 keeps trailing empty fields, so "3|title||60" still has four fields
			// with an empty message.
			String[] item = items[i].split("\\|", -1);
			// Codes are kept as strings so printPending can also report codes that aren't numbers.
			codes[i] = item[0].trim();
			try {
				LocalNotification.registerNotification(Integer.parseInt(codes[i]), item[1], item[2], now + Long.parseLong(item[3].trim()));
				System.out.println("registered " + codes[i] + ": " + item[1] + " / " + item[2] + " in " + item[3].trim() + " s");
			} catch (IllegalArgumentException e) {
				// This also catches NumberFormatException from a code or offset that isn't a
				// number, besides the plug-in refusing a code.
				System.out.println("refused " + codes[i] + ": " + e.getMessage());
			}
		}
		printPending("before cancel", codes);

		// The cancel asked for.
		String cancel = System.getProperty("cancel", "");
		// The default "" cancels nothing: splitting it gives one empty string, which the empty
		// check below skips.
		if (cancel.trim().equals("all")) {
			LocalNotification.unregisterNotifications();
		} else {
			for (String code : cancel.split(",")) {
				if (!code.trim().isEmpty()) {
					LocalNotification.unregisterNotification(Integer.parseInt(code.trim()));
				}
			}
		}
		printPending("after cancel " + cancel, codes);

		// Android fires each alarm still set.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// The next alarm is looked up again on every pass, so the loop ends once none is
		// scheduled.
		while (alarms.peekNextScheduledAlarm() != null) {
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			// Runs the broadcast the alarm sent, so its notification is posted before the next
			// alarm or the listing.
			shadowOf(Looper.getMainLooper()).idle();
		}
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		StatusBarNotification[] shown = manager.getActiveNotifications();
		System.out.println("notifications shown: " + shown.length);
		for (StatusBarNotification sbn : shown) {
			Notification n = sbn.getNotification();
			// The small icon is printed by its resource name, the large icon only as present or
			// not, and the tap target as the activity class its intent names.
			System.out.println("  id " + sbn.getId() + ", channel " + n.getChannelId()
					+ ", title " + n.extras.getString(Notification.EXTRA_TITLE)
					+ ", text " + n.extras.getString(Notification.EXTRA_TEXT)
					+ ", small icon " + context.getResources().getResourceEntryName(n.getSmallIcon().getResId())
					+ ", large icon " + (n.getLargeIcon() != null)
					+ ", tap opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	private static void printPending(String when, String[] codes) {
		StringBuilder line = new StringBuilder("pending " + when + ":");
		for (String code : codes) {
			try {
				// Prints code=true or code=false, or "not a number" when the code can't be parsed.
				line.append(" ").append(code).append("=").append(LocalNotification.hasPendingNotification(Integer.parseInt(code)));
			} catch (NumberFormatException e) {
				line.append(" ").append(code).append("=not a number");
			}
		}
		System.out.println(line);
	}
}
