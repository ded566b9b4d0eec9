/*
 * Builds and posts the app's status-bar notification along two paths. One is an intent carrying
 * Ntitle, Nbody and Nnotify extras, handled on the IntentService worker thread. The other is a
 * push bundle whose URL-encoded "message" extra becomes both ticker and body. Both paths end in
 * notifyDevice, which posts under ID 0, so each new notification replaces the one already shown.
 * Tapping it opens CustomUnitySDKActivity.
 */
package jp.co.lornemex.android.btc.en;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class LocalNotifyService extends IntentService {

	static final String TAG = "BTCService";
	
	public LocalNotifyService() {
		super(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG , "onHandleIntent" );
		
    	// These are the same extra keys NotifyReceive reads, so one intent layout serves both; a
    	// missing extra arrives as null and goes straight to the builder.
    	String title = intent.getStringExtra("Ntitle");
    	String body  = intent.getStringExtra("Nbody");
    	String notify = intent.getStringExtra("Nnotify");
    	
    	notifyDevice( this , title,body,notify )  ;
	}

	public static void notifyDevice( Context ctxt , String title,String body,String notify ){
        NotificationManager notificationManager = (NotificationManager)ctxt.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 
                                                                0, 
                                                                new Intent(ctxt, CustomUnitySDKActivity.class), 
                                                                0);
        
        // iconの読み込み
        Bitmap bm = BitmapFactory.decodeResource(ctxt.getResources(), R.drawable.notify_icon_large);

        Notification notification = new NotificationCompat.Builder(ctxt)
            .setSmallIcon(R.drawable.notify_icon)
            .setTicker( notify )
            .setWhen(System.currentTimeMillis())
            .setContentTitle(title)
            .setContentText(body)
            .setContentIntent(contentIntent)
            .setLargeIcon( bm )
            .build();
        
        notificationManager.notify(0,notification); 		
	}
	
	public static void callMessage( Context ctxt , Intent intent ){
		//GCMからのプッシュを監視する
		Bundle messageBundle = intent.getExtras();
    	
    	try {
			// The same extra is decoded twice to give identical body and ticker text; for example
			// "Hello%20there+now" is shown as "Hello there now".
			notifyDevice( ctxt , "BTC notification!" , URLDecoder.decode( messageBundle.getString("message") , "UTF-8" ) , URLDecoder.decode( messageBundle.getString("message") , "UTF-8" ) );
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset on every Java platform, so this branch is not expected
			// to run; if it did, no notification would be posted.
			e.printStackTrace();
		}
	}	
	
}
