/*
 * On any broadcast it receives, posts a notification whose title and text come from string
 * resources and whose tap opens LaucherActivity. The broadcast's action is never inspected.
 */
package com.bea.ipay.unit.broadcastreceiver;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.bea.ipay.activity.LaucherActivity;
import com.bea.wallet.unit.WLog;
import com.bea.wallet.unit.WalletController;
import com.belvelio.app.ipay.R;

public class WalletActionBroadcastReceiver extends BroadcastReceiver {

	@SuppressLint("InlinedApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		WLog.d("context:"+context+" intent:"+intent);
		
		Intent _intent = new Intent(context, LaucherActivity.class);
		// From Honeycomb on, adding CLEAR_TASK to NEW_TASK starts the launcher in a fresh task and
		// drops any activities already there. Earlier releases lack that flag and get NEW_TASK
		// alone, which starting an activity from a non-Activity context requires.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}else{
			_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}	
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// contents; FLAG_ONE_SHOT lets it fire only once.
		PendingIntent _resultPendingIntent =
			    PendingIntent.getActivity(
			    context,
			    0,
			    _intent,
			    PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT
			);
		
		NotificationCompat.Builder _notifyBuilder = new NotificationCompat.Builder(context);
		_notifyBuilder.setSmallIcon(R.drawable.ic_launcher);
		_notifyBuilder.setContentTitle(context.getResources().getString(R.string.notify_title_msg));
		_notifyBuilder.setContentText(context.getResources().getString(R.string.notify_message_card_updated));
		// Tapping the notification both opens the launcher and removes the notification.
		_notifyBuilder.setAutoCancel(true);
		_notifyBuilder.setContentIntent(_resultPendingIntent);
		
		NotificationManager mNotificationManager =
		    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// mId allows you to update the notification later on.
		int mId=WalletController.NOTIFICATION_TYPE_LIFE_CYCLE;
		// Because the id is fixed, each new broadcast replaces the earlier notification instead of
		// adding another.
		mNotificationManager.notify(mId, _notifyBuilder.getNotification());
		
	}	
	
}
