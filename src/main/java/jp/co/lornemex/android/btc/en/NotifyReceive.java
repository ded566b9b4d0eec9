/*
 * Turns a broadcast into a status-bar notification. The intent's Ntitle, Nbody and Nnotify extras
 * become the title, text and ticker, shown with the large and small notify icons, and tapping the
 * notification opens CustomUnitySDKActivity. It repeats LocalNotifyService.notifyDevice except for
 * the PendingIntent flag.
 */
package jp.co.lornemex.android.btc.en;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NotifyReceive extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctxt, Intent intent) {
		Log.d("BTC Notify Rec" , "onReceive()" );
        NotificationManager notificationManager = (NotificationManager)ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // FLAG_UPDATE_CURRENT keeps an existing matching PendingIntent but replaces its extras
        // with this intent's; the intent here carries none.
        PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 
                                                                0, 
                                                                new Intent(ctxt, CustomUnitySDKActivity.class), 
                                                                PendingIntent.FLAG_UPDATE_CURRENT);
        
		String title = intent.getStringExtra("Ntitle");
    	String body  = intent.getStringExtra("Nbody");
    	String notify = intent.getStringExtra("Nnotify");
    	
        // iconの読み込み
        Bitmap bm = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.notify_icon_large);

        Notification notification = new NotificationCompat.Builder(ctxt)
            .setSmallIcon(R.drawable.notify_icon)
            .setLargeIcon(bm)
            .setTicker( notify )
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(contentIntent)
            .build();
        
        // ID 0 is also used by LocalNotifyService, so a notification from either path replaces
        // whatever the other last posted.
        notificationManager.notify(0,notification); 

	}

}
