/*
 * Schedules, cancels and checks alarm-driven local notifications for the current Unity activity.
 * registerChannel creates the single channel the receiver posts into on Android 8 and later.
 * registerNotification packs the title, message and request code into a broadcast Intent for
 * LocalNotificationReceiver and hands it to AlarmManager. The request code is the only key:
 * unregistering and checking rebuild an Intent with the same component and look up the
 * PendingIntent without creating one. Every method reads UnityPlayer.currentActivity, so an
 * activity must be current when it is called.
 */
package jp.co.prilaro.localnotification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class LocalNotification {
	/**
	 * Upper bound for request codes: registration accepts 1 to this value, and the bulk cancel
	 * walks 0 to this value.
	 */
	public static int MAX_REQUEST_CODE = 100;	//最大通知数

	/**
	 * 通知チャンネルの登録
	 * @param channelName
	 */
	public static void registerChannel(String channelName){
		// NotificationChannel exists only from API 26, so on older versions the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Channelの作成（チャンネルは 1つのみ）
			String channelId = LocalNotificationReceiver.NOTIFICATION_CHANNEL_ID;
			// Uses the receiver's channel id so that posted notifications land here. Calling again
			// with the same id does not add a second channel.
			NotificationChannel mChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
	
	/**
	 * ローカル通知登録
	 * @param requestCode リクエストコード
	 * @param title タイトル
	 * @param message メッセージ
	 * @param fireUnixTime 発火時間(Unix時間)
	 */
	public static void registerNotification(final int requestCode, final String title, final String message, final long fireUnixTime){
		// For example, 0 and 101 throw, while 1 and 100 pass.
		if (requestCode <= 0 || requestCode > MAX_REQUEST_CODE) {
			throw new IllegalArgumentException("リクエストコードが不正です: " + requestCode);	
		}
	
		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		final Intent intent = new Intent(context, LocalNotificationReceiver.class);

		//インテントに値を詰める
		intent.putExtra("message", message);
		intent.putExtra("title", title);
		// The receiver reads this extra back to use as the notification id and to find its own
		// PendingIntent.
		intent.putExtra("requestCode", requestCode);

		//アラームをセットする
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// fireUnixTime is in seconds, and RTC_WAKEUP wants epoch milliseconds, so 1500000000
		// becomes 1500000000000.
		alarmManager.set(AlarmManager.RTC_WAKEUP, 1000*fireUnixTime, pendingIntent);
	}

	/**
	 * ローカル通知登録解除
	 * @param requestCode リクエストコード
	 */
	public static void unregisterNotification(final int requestCode){
		final Context context = UnityPlayer.currentActivity.getApplicationContext();

		//アラームをキャンセルする
		final Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// FLAG_NO_CREATE returns null instead of creating one, so a lookup never registers
		// anything.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent != null) {	//登録した通知だけ行う(requestCodeのPendingIntentが既にある場合だけ処理を行う)
			final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			// Also cancels the PendingIntent itself, so hasPendingNotification reports false
			// afterwards.
			pendingIntent.cancel();
		}
	}

	/**
	 * ローカル通知登録解除（一括）
	 */
	public static void unregisterNotifications(){
		// The range includes 0, which registration never accepts, so that lookup simply finds
		// nothing.
		for(int i = 0; i <= MAX_REQUEST_CODE; i++){
			unregisterNotification(i);
		}
	}
	
	/**
	 * ローカル通知が予約されているかチェック
	 * @param requestCode リクエストコード
	 * @returns true:予約されている false:予約されていない
	 */
	public static boolean hasPendingNotification(final int requestCode){
		boolean ret = true;
		
		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		final Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// Returns false once the receiver has fired, because the receiver cancels this
		// PendingIntent.
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE);
		if(pendingIntent == null) {
			ret = false;
		}
		
		return ret;
	}
}
