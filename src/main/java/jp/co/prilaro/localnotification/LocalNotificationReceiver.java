/*
 * Runs when a scheduled alarm fires and turns its extras into a posted notification. It first
 * cancels the matching PendingIntent so the request code no longer counts as pending, then drops
 * the alarm if the title or message is empty. Tapping the notification opens the app's launch
 * activity. The large icon is the app icon, and the small icon is the drawable notification_icon.
 * The notification is posted on the shared channel with the request code as its id.
 */
package jp.co.prilaro.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {
	/**
	 * Must match the channel that LocalNotification.registerChannel creates.
	 */
	static final String NOTIFICATION_CHANNEL_ID =  "notification";
	@Override
	public void onReceive(Context context, Intent intent) {
		final String title = intent.getStringExtra("title");
		final String message = intent.getStringExtra("message");
		// Falls back to 0 when the extra is missing.
		final int requestCode = intent.getIntExtra("requestCode", 0);
		
		// pendingIntentをキャンセル
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null) {	//通知を登録した時にしかここには来ないが念の為のチェック
			pendingIntent.cancel();
		}
		
		// タイトルかメッセージが空の場合は通知しない
		if (title == null || title.isEmpty() || message == null || message.isEmpty()) {
			return;
		}

		PackageManager packageManager = context.getPackageManager();
		Intent applicationIntent = packageManager.getLaunchIntentForPackage(context.getPackageName());
		final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// Every notification uses request code 0 here, so all of them share one tap PendingIntent,
		// refreshed by FLAG_UPDATE_CURRENT.
		PendingIntent pending = PendingIntent.getActivity(context, 0, applicationIntent, flags);
		ApplicationInfo ai;
		try {
			ai = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (final PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package info cannot be read, nothing is posted.
			return;
		}
		final int applicationIconRes = ai.icon;

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), applicationIconRes);

		// 小アイコンは drawable の notification_icon を使う
		int notificationIcon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		builder.setContentIntent(pending);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setTicker(title);
		builder.setLargeIcon(largeIcon);
		builder.setSmallIcon(notificationIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		// Removes the notification once it is tapped.
		builder.setAutoCancel(true);

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Reusing a request code replaces a notification still shown under that id instead of
		// adding a second one.
		manager.notify(requestCode, builder.build());	// 通知を出す。requestCodeをIDとして使う
	}
}
