/*
 * Receives push-messaging callbacks through the GCM base service. A new registration ID is sent to
 * the Unity object "server_controller" as "devicetoken:<id>" and stored under "regKey" in the
 * preferences file named by CustomUnitySDKActivity.PREFERENCE_NAME. Incoming messages go to
 * LocalNotifyService.callMessage, which turns them into a status-bar notification. Unregistration
 * and errors are only logged.
 */
package jp.co.lornemex.android.btc.en;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String TAG = "gcm_service";
		
	protected GCMIntentService(String senderId) {
		super(senderId);
	}
	
	public GCMIntentService() {
		super("427663012697");
	}
	
	
	@Override
	public void onRegistered(Context context, String regId) {
		
		UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "devicetoken:"+ regId);
		
		//登録IDを保存
		SharedPreferences data = getSharedPreferences( CustomUnitySDKActivity.PREFERENCE_NAME , Context.MODE_PRIVATE );
		SharedPreferences.Editor mPrefsEditor = data.edit();
		
		mPrefsEditor.putString("regKey", regId);
		// commit writes synchronously, so the ID is on disk before this callback returns.
		mPrefsEditor.commit();

	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.d(TAG, "GCMIntentService.onUnregistered");
		
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.d(TAG, "GCMIntentService.OnError");
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.d(TAG, "GCMIntentService.onMessage");
		
		LocalNotifyService.callMessage(context, intent);
		
	}

}
