/*
 * Hosts the Unity player full screen and bridges it to Android services: store billing, cloud
 * messaging registration, Facebook login, scores and app requests, local alarm notifications, the
 * clipboard and a native text overlay. Unity calls the public methods, and the results go back as
 * UnitySendMessage strings to the "server_controller" object, mostly through its AppCallback
 * method. Work that touches views is posted as a numbered message to dialogHandler_, which runs it
 * on the main thread. Facebook state is shared through the SDK's active session, the cached user
 * ID and the static permission flag. Most of the Graph requests run on AsyncTask threads and
 * report back from their callbacks.
 */
package jp.co.lornemex.android.btc.en;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lornemex.android.btc.billing.BillingService;
import jp.co.lornemex.android.btc.billing.Consts;
import jp.co.lornemex.android.btc.billing.PurchaseObserver;
import jp.co.lornemex.android.btc.billing.ResponseHandler;
import jp.co.lornemex.android.btc.util.XorWithData;
import jp.co.lornemex.android.btc.v3.V3Billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomUnitySDKActivity extends Activity {
	private static final String TAG = "BTCCustomUnitySDKActivity";
	
	/**
	 * The publish permission that requestPublishPermissions checks for and asks for when it is
	 * missing.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * The request code passed with the publish-permission request. The SDK result then comes back
	 * through onActivityResult, which hands it to the session.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	
	private UnityPlayer mUnityPlayer;
	// Tracks the keyguard state so "resume" is only reported once the screen is unlocked.
	private boolean _bScreenLocked = false;
	private KeyguardManager _KeyguardManager;

	/**
	 * The sender ID passed to GCMRegistrar.register the first time the app runs, when no
	 * registration key has been saved yet.
	 */
	public static final String SENDER_IDS = "YOUR_GCM_SENDER_ID";
	/**
	 * The name of the private SharedPreferences file that onCreate reads "regKey" from.
	 */
	public static final String PREFERENCE_NAME = "BTCGAMEPREFERENCES";

	//--billing----------------------------------
	private Handler mHandler;
	/**
	 * Receives billing responses through ResponseHandler and forwards every purchase result to
	 * purchaseComplete.
	 */
	private BTCPurchaseObserver mBTCPurchaseObserver;
	private BillingService mBillingService;
	private V3Billing mV3Billing;
	//--billing----------------------------------
	
    public static final int LOADING_SHOW = 5;
    /**
     * Message codes 5 to 11 are the what values that dialogHandler_ switches on. Each public
     * method that needs the UI thread posts one of them.
     */
    public static final int LOADING_HIDE = 6;
    public static final int CONFIRM_EXIT = 7;
    public static final int CLIP_COPY = 8;
    public static final int ADD_TEXT = 9;
    public static final int FACEBOOKDIALOG = 10;
    public static final int FACEBOOKDIALOGREPLY = 11;
    Handler dialogHandler_;
    Activity activity;
	/**
	 * A static reference to the live activity, set in onCreate. BTCPurchaseObserver uses it to
	 * reach purchaseComplete.
	 */
	public static CustomUnitySDKActivity mUnityGameActivity = null;

	ProgressBar loading1;
	Dialog loading2;
     /**
      * Static, so it survives across instances. It is set just before a publish-permission request
      * and cleared after the next session callback of any kind.
      */
     static boolean isRequestPermission = false;
       
	/**
	 * Holds the purchase wait dialog while it is shown. purchaseComplete dismisses it and resets
	 * it to null.
	 */
	AlertDialog waitProcess = null;

      
      //FACEBOOK
       String currentUserFBID ="";
       String kFBAppID = "YOUR_FACEBOOK_APP_ID";
       /**
        * Set by fbSendRequest and read when the FACEBOOKDIALOG message runs, so the value must be
        * stored before the message is posted.
        */
       private String request_energy =null;
       private String request_energyReply =null;
       /**
        * The recipient for the reply dialog. It is written together with request_energyReply
        * before FACEBOOKDIALOGREPLY is posted.
        */
       private String friendID_energyReply =null;
       private WebDialog dialog = null;
     private WebDialog dialog_reply = null;
       /**
        * The action and params of the request dialog that is currently open. Both are cleared when
        * the dialog completes.
        */
       private String dialogAction = null;
    private Bundle dialogParams = null;
       private String dialogAction_reply = null; 
       private Bundle dialogParams_reply = null; 
       /**
        * One shared callback instance, so that onStop can remove exactly the callback that onStart
        * added.
        */
       private Session.StatusCallback statusCallback = new SessionStatusCallback();
       //FACEBOOK
      
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme and the no-title feature have to be set before setContentView, or the window
        // is already built without them.
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);     
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.game_layout);
		
		mUnityPlayer = new UnityPlayer(this);
		
		if( mUnityPlayer.getSettings().getBoolean("hide_status_bar", true) )
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
								 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		int glesMode = mUnityPlayer.getSettings().getInt("gles_mode", 1);
		boolean trueColor8888 = false;
		// The player must be initialised before its view is taken and added to the layout below.
		mUnityPlayer.init(glesMode, trueColor8888);

		View playerView = mUnityPlayer.getView();
		FrameLayout fl = findViewById(R.id.frameLayout1);
		fl.addView(playerView);
		playerView.requestFocus();

		_KeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Records whether the activity started behind the lock screen, so the first "resume" can
		// wait until focus arrives.
		_bScreenLocked = _KeyguardManager.inKeyguardRestrictedInputMode();
		mUnityGameActivity = this;
		activity = this;
          
    // A Handler created here is bound to the main looper. Posting a message from any thread
    // therefore makes its case run on the UI thread, where dialogs, views and the clipboard may be
    // touched.
    dialogHandler_ = new Handler() {
			public void handleMessage(Message msg) {
                    switch (msg.what) {
						case LOADING_SHOW:
							loading2.show();
							break;
						case LOADING_HIDE:
							loading2.hide();
							break;
						case CONFIRM_EXIT:
							showExit();
							break;
						case CLIP_COPY:
							ClipboardManager clipboard = 
							(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                              clipboard.setText((String)msg.obj);
							break;
						case ADD_TEXT	:
                                   AddTextViews();
                                   break;
                              case 	FACEBOOKDIALOG:
                                   // Builds the request payload from the stored key. For example,
                                   // a request_energy of "abc" gives {"abc":"1"}.
                                   String challengeStr = "{\""+request_energy+"\":\"1\"}";
                                   Bundle params = new Bundle();
                                   params.putString("message", "Please send me cheese for Beat the Cat!");
                                   params.putString("suggestions", "");
                                   params.putString("data", challengeStr);
                                   showDialogWithoutNotificationBar("apprequests", params);
                                   break;
                              case FACEBOOKDIALOGREPLY:
                                   // Same payload form as the request dialog. "to" addresses the
                                   // stored friend, and "frictionless" is set to "1" for this
                                   // reply.
                                   String challengeStrReply = "{\""+request_energyReply+"\":\"1\"}";
                                   Log.d(TAG,"challengeStr"+challengeStrReply+friendID_energyReply);
                                   Bundle paramsReply = new Bundle();
                                   paramsReply.putString("message", "I'm sending you cheese for Beat the Cat now!");
                                   paramsReply.putString("to", friendID_energyReply);
                                   paramsReply.putString("frictionless", "1");
                                   
                                   paramsReply.putString("suggestions", "");
                                   paramsReply.putString("data", challengeStrReply);
                                   showDialogWithoutNotificationBar_Reply("apprequests", paramsReply);
                                   break;
                              default:
						    break;
                    }
               }
          };

          // setupTextView has to run before AddTextViews, which uses textLayout and the lists.
          // lbl_arr is still null here, so this first call only clears the empty overlay.
          settingLoading();
          setupTextView();
          AddTextViews();
          
		//--billing-------------------------------------
		mHandler = new Handler();
		mBTCPurchaseObserver = new BTCPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(this);
		
		mV3Billing = new V3Billing();
		mV3Billing.setContext(this);
		
		// Registers the observer so billing responses reach BTCPurchaseObserver.
		ResponseHandler.register(mBTCPurchaseObserver);
		//--billing-------------------------------------

		// Make sure the device has the proper dependencies.
		try {
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
		} catch (UnsupportedOperationException e) {
			// A device or manifest that fails the check is only logged, and startup carries on.
			e.printStackTrace();
		}
		
		// An empty or missing "regKey" means no registration has been stored yet, so registration
		// is started. Once the key is saved, later launches skip this.
		if(getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE).getString("regKey", "").equals("")){
			//first time
			GCMRegistrar.getRegistrationId(this);
			GCMRegistrar.register(this, SENDER_IDS);
		}
            
            
            //FACEBOOK
            InitFacebook(savedInstanceState);

      }

	@Override
	public void onPause()
	{
		super.onPause();
		mUnityPlayer.pause();
		// The player is shut down here only when the activity is really finishing. An ordinary
		// pause keeps it alive for onResume.
		if(isFinishing()){
			mUnityPlayer.quit();
		}
			
   		Log.d("SampleGameActivity", "call onPause()");
   		UnityPlayer.UnitySendMessage("server_controller", "AppCallback","pause");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		mUnityPlayer.resume();
   		Log.d(TAG, "call onResume()");
   		// The lock state is read again on each resume. When the screen is still locked, "resume"
   		// is held back until onWindowFocusChanged sees focus.
   		_bScreenLocked = _KeyguardManager.inKeyguardRestrictedInputMode();
   		if( !_bScreenLocked )
   			UnityPlayer.UnitySendMessage("server_controller", "AppCallback","resume");
	}
    
	@Override 
    public void onStart() { 
        super.onStart(); 
        Log.d(TAG, "call onStart()");
        // Adds the status callback only while the session is open. onStop removes it again under
        // the same condition.
        Session session = Session.getActiveSession(); 
        if(session.isOpened()){
        	session.addCallback(statusCallback); 
        } 
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "call onStop()");
        Session session = Session.getActiveSession();
        if(session.isOpened()){
        	session.removeCallback(statusCallback);
        }
    }
    
	@Override 
	public void onRestart() { 
	    super.onRestart(); 
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mUnityPlayer.quit();
      	// Releases the billing service binding that BillingService set up with this context.
      	mBillingService.unbind();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
		// This fires only once after a locked start or resume. The flag is read again, so later
		// focus changes do not send "resume" a second time.
		if( _bScreenLocked && hasFocus )
		{
			_bScreenLocked = _KeyguardManager.inKeyguardRestrictedInputMode();
 			UnityPlayer.UnitySendMessage("server_controller", "AppCallback","resume");
		}
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
	{
		// All key events go straight to the player, so the back key is handled by Unity. Unity can
		// call confirmExit to ask the user.
		return mUnityPlayer.onKeyMultiple(keyCode, count, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
	
	/**
	 * Must run on the UI thread. confirmExit reaches it through CONFIRM_EXIT. Choosing "Yes"
	 * finishes the activity, which triggers onPause with isFinishing true.
	 */
	public void showExit(){
		 AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		 alertDialogBuilder
		 .setMessage("Exit Beat the Cat?")
		 .setCancelable(false)
		 .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog,int id) {
		  // if this button is clicked, close
		   CustomUnitySDKActivity.this.finish();
  		 }
		 })
		 .setNegativeButton("No",new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog,int id) {
		  // if this button is clicked, just close
		  // the dialog box and do nothing
		  dialog.cancel();
		}
		});

		 // create alert dialog
		 AlertDialog alert = alertDialogBuilder.create();

		 // show it
		 alert.show();
	}
	
	/**
	 * Builds the loading dialog once, with a transparent background. The frame animation starts
	 * each time the dialog is shown.
	 */
	private void settingLoading(){
		 loading2 = new Dialog(this);
		 loading2.getWindow().setBackgroundDrawableResource(R.drawable.blank
		); 
		 loading2.setTitle("");
		 loading2.setContentView(R.layout.dialog);
		 ImageView progressSpinner = loading2.findViewById(R.id.progressSpinner);
		 progressSpinner.setBackgroundResource(R.anim.loading_anim);

		 final AnimationDrawable progressAnimation = (AnimationDrawable) progressSpinner.getBackground();
		 loading2.setOnShowListener(new DialogInterface.OnShowListener() {
		   @Override
		   public void onShow(DialogInterface dialog) {
		     progressAnimation.start();
		   } 
		 });
	}
	
	/**
	 * Safe to call from any thread, because showing and hiding happen in the handler.
	 */
	public void displayLoading( boolean isDisplay ) {
		Log.d("SampleGameActivity", "displayLoading "+isDisplay);
		dialogHandler_.sendMessage( Message.obtain( dialogHandler_, isDisplay ? LOADING_SHOW : LOADING_HIDE, null));		
	}

	public void confirmExit(){
		Log.d("SampleGameActivity", "confirmExit ");		
		dialogHandler_.sendMessage( Message.obtain( dialogHandler_, CONFIRM_EXIT, null));	
	}

	public String getXORToken(String data){
		return XorWithData.GetToken(data);
	}
	/**
	 * Returns the hashCode of the first signing signature of this package, or 0 when the lookup
	 * throws anything.
	 */
	public int verifyBinary(){
		int hc=0;
		try{
			hc = getPackageManager().getPackageInfo(
			activity.getPackageName(),
			PackageManager.GET_SIGNATURES).signatures[0].hashCode();
			Log.d(TAG, "hash "+hc);
		}catch(Exception e){
			
		}
		return hc;
	}

	public void postScore(String lbid,String score){
		Log.d(TAG,"postScore ");
	}
	public void showLeaderboard(String lbid){
		Log.d(TAG,"showLeaderboard ");
	}
	/**
	 * Posts the text as msg.obj. The CLIP_COPY case casts it back to a String and writes it to the
	 * clipboard.
	 */
	public void copyToClipboard(String txt){
		dialogHandler_.sendMessage( Message.obtain( dialogHandler_, CLIP_COPY,txt));
	}
	/**
	 * Any alarm already set under reqCode is cancelled first, so each code has at most one pending
	 * notification. msafter is in milliseconds after the current wall-clock time. For example,
	 * 60000 fires about one minute later, and with RTC it does not wake a sleeping device.
	 */
	public void scheduleLocalNotify( String title, String body,String notifyText, int msafter , int reqCode) {
		cancelLocalNotify( reqCode);
		Log.d(TAG,"scheduleService()" );
		Context context = this.getBaseContext( );
		Intent intent = new Intent( context, NotifyReceive.class );
		intent.putExtra( "Ntitle", title );
		intent.putExtra( "Nbody", body );
		intent.putExtra( "Nnotify", notifyText);
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context,
		reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
		Context.ALARM_SERVICE );
		alarmManager.set(AlarmManager.RTC,
		System.currentTimeMillis( ) + msafter, pendingIntent );
		
	}
	public void cancelLocalNotify( int reqCode ) {
		Log.d(TAG,"cancelService()" );
		Context context = this.getBaseContext( );
		// The intent carries no extras, but PendingIntent matching ignores extras. With the same
		// class and request code, it therefore finds the alarm that scheduleLocalNotify set.
		Intent intent = new Intent( context, NotifyReceive.class );
		PendingIntent pendingIntent = PendingIntent.getBroadcast( context,
		reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(
		Context.ALARM_SERVICE );
		alarmManager.cancel( pendingIntent ); 
	}
	
	/**
	 * Converts density-independent units to pixels. For example, 10 on a density of 2.0 gives 20.
	 */
	static float toDIP(Context c, float dip)
	{
	        return dip * c.getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onNewIntent(Intent intent){
				
	}
	
	/**
	 * Shows a message dialog that the user cannot cancel. It stays until purchaseComplete
	 * dismisses it.
	 */
	public void showWait(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder
		.setMessage("購入処理中です。少々お待ちください。※数分かかる場合があります。")
		.setCancelable(false);
		
		// create alert dialog
		waitProcess = alertDialogBuilder.create();
		// show it
		waitProcess.show();
	}
	
	//--billing-------------------------------------
	public void requestStoreData(){
		// 接続できるか
		mV3Billing.connectionGooglePlay();
	}
	/**
	 * Both checks only log when they fail. The purchase request is always attempted, and its
	 * outcome arrives later through BTCPurchaseObserver.
	 */
	public void doPurchase(String itemID){
		Log.d(TAG,"doPurchase start:"+itemID);
		
		if (!mBillingService.checkBillingSupported()) {
			Log.d(TAG,"doPurchase not supported");
		}
		
		if (!mBillingService.requestPurchase(itemID, "inapp", null)) {
			Log.d(TAG,"doPurchase failed");
		}
	}
	
	private class BTCPurchaseObserver extends PurchaseObserver {
	    String TAG = "BTCPurchaseObserver";
	    public BTCPurchaseObserver(Handler handler) {
	        super(CustomUnitySDKActivity.this, handler);
	    }
	    
	    @Override
	    public void onBillingSupported(boolean supported, String type) {
	        if (type != null && type.equals("inapp")) {
	        }
	    }

	    @Override
	    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
	            int quantity, long purchaseTime, String developerPayload) {
	        if (purchaseState == Consts.PurchaseState.PURCHASED) {
	        } else if (purchaseState == Consts.PurchaseState.CANCELED) {
	        }
	    }

	    @Override
	    public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	            Consts.ResponseCode responseCode) {
	    	// Success reports the product ID. A user cancel and every other response code are all
	    	// reported as "NG". The quantity passed on is always 1.
	    	if (responseCode == Consts.ResponseCode.RESULT_OK) {
	    		CustomUnitySDKActivity.mUnityGameActivity.purchaseComplete(request.mProductId,1);
	    	} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	    		CustomUnitySDKActivity.mUnityGameActivity.purchaseComplete("NG",1);
	    	} else {
	    		CustomUnitySDKActivity.mUnityGameActivity.purchaseComplete("NG",1);
	    	}
	    }

	    @Override
	    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	            Consts.ResponseCode responseCode) {
	    	if (responseCode == Consts.ResponseCode.RESULT_OK) {
	        } else {
	        }
	    }
	}
	
	/**
	 * Dismisses the wait dialog if there is one and passes itemId to Unity's PurchaseCallback.
	 * Calling it again is harmless, because the dialog reference is reset to null.
	 */
	public void purchaseComplete(String itemId,int quantity){
		if ( waitProcess!= null){
			waitProcess.dismiss();
			waitProcess =null;
		}
		Log.d(TAG,"purchaseComplete "+itemId);
		UnityPlayer.UnitySendMessage("server_controller", "PurchaseCallback",itemId);
	}
	//--billing-------------------------------------
	
	
	public void InitFacebook(Bundle savedInstanceState){
		currentUserFBID ="";
		// An existing active session is kept. Otherwise one is restored from the saved state, or a
		// new one is created and made active.
		Session session = Session.getActiveSession(); 
        if (session == null) { 
            if (savedInstanceState != null) { 
                session = Session.restoreSession( 
                        this, null, statusCallback, savedInstanceState); 
            } 
            if (session == null) { 
                session = new Session(this); 
            } 
            Session.setActiveSession(session); 
            // The session is opened silently only when a cached token is already loaded, so no
            // login UI appears at startup.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
            	session.openForRead(new Session.OpenRequest(this)  
                .setCallback(statusCallback));  
            } 
        } 
		updateView();
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    super.onActivityResult(requestCode, resultCode, data); 
	    Log.d(TAG, "onActivityResult: " + resultCode);
	    Session session = Session.getActiveSession();
        if (session != null) {
        	// Passing the result to the session is what completes the login and permission flows
        	// that the SDK started with startActivityForResult.
        	session.onActivityResult(this, requestCode, resultCode, data);
        }
	
	} 

	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
	    super.onSaveInstanceState(outState);
	    Log.d(TAG, "onSaveInstanceState");
	    Session session = Session.getActiveSession();
        if (session != null) {
        	// Saves the session so that InitFacebook can restore it after the activity is
        	// recreated.
        	Session.saveSession(session, outState);
        }
	} 
	public class SessionStatusCallback implements Session.StatusCallback { 
	    @Override 
	    public void call(Session session, SessionState state, Exception exception) { 
	    	Log.d(TAG, "SessionStatusCallback "+state.name());
	    	// A token update that follows our own permission request is reported as
	    	// "fb:writepmset". Every other state change goes through updateView, which may fetch
	    	// the user.
	    	if(isRequestPermission && state == SessionState.OPENED_TOKEN_UPDATED){
	    		UnityPlayer.UnitySendMessage("server_controller", "AppCallback","fb:writepmset");
	    	}else{
	    		updateView(); 
	    	}
	    	isRequestPermission = false;
	    } 
	} 
	
	//FACEBOOK
	private void updateView() { 
		Session session = Session.getActiveSession();
		if (session.isOpened()) { //已經登入...
			Log.d(TAG,"session.isOpened ");
		//取得登入者資訊
			if(currentUserFBID.equals("")){
				Log.d("devtest",currentUserFBID);
				Request.GraphUserCallback usercallback = new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response) {
						FacebookRequestError error = response.getError();
						if (error != null) {
							Log.e(TAG, error.toString());
						} else if (session == Session.getActiveSession()) {
							currentUserFBID = user.getId();
							Log.d(TAG, "logged in FB "+currentUserFBID);
							CustomUnitySDKActivity.this.displayLoading(false);
							// Tells Unity the login succeeded, for example "fb:login*12345" for
							// user ID 12345, and hides the loading dialog.
							UnityPlayer.UnitySendMessage("server_controller", "AppCallback","fb:login*"+currentUserFBID);
						}
					}
				};
				Request meRequest = Request.newMeRequest(session, usercallback);
				RequestAsyncTask task = new RequestAsyncTask(meRequest);
				task.execute();
			}
		}
   	} 
	public void fblogin(){
		Session session = Session.getActiveSession();
        // A session that is neither open nor closed, such as a newly created one, can be opened in
        // place. An open or closed one is replaced by openActiveSession with login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this)  
                .setCallback(statusCallback));
        } else {
            Session.openActiveSession(this, true, statusCallback);
        }
	}
	public void fblogout(){
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
            // Clears the cached token as well as closing, so the next login cannot reopen
            // silently. Resetting the ID makes updateView fetch the user again.
            session.closeAndClearTokenInformation();
		}
		currentUserFBID ="";
	}
	
	public void requestPublishPermissions() {
		Log.d(TAG, "requestPublishPermissions");
		Session session = Session.getActiveSession();
		if (session != null){
		  List<String> permissions = session.getPermissions();
		  // When the permission is already granted, Unity is answered at once with the same
		  // "fb:writepmset" that the status callback would send.
		  if (!permissions.containsAll(PERMISSIONS)) {
		  //request New Permission & Force Login Dialog
			isRequestPermission = true;
		    Log.d(TAG, "NewPermissionsRequest");
			Session.NewPermissionsRequest newPermissionsRequest =
			new Session.NewPermissionsRequest(this, PERMISSIONS)
			.setDefaultAudience(SessionDefaultAudience.FRIENDS)
			.setRequestCode(REAUTH_ACTIVITY_CODE);
			session.requestNewPublishPermissions(newPermissionsRequest);
			}else{
			  UnityPlayer.UnitySendMessage("server_controller", "AppCallback","fb:writepmset");
			  Log.d(TAG, "have permission");
		  }
		}
	}

	public void fbSendScore(int score){
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			// executeAndWait blocks, so the POST runs on an AsyncTask thread. The callback only
			// logs, and Unity is not told of the result.
			AsyncTask<Integer, Void, Response> mytask = new AsyncTask<Integer, Void, Response>() {
				@Override
				protected Response doInBackground(Integer... score) {
					Bundle fbParams = new Bundle();
					// The score is sent as decimal text. For example, 1500 becomes "1500".
					fbParams.putString("score", ""+score[0] );
					Request.Callback callback = new Request.Callback() {
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.e(TAG, "Posting Score to Facebook failed: "
										+ error.getErrorMessage());
							} else {
								Log.i(TAG, "Score posted successfully to Facebook");
							}
						}
					};
					Request postScoreRequest = new Request(session, "me/scores",
							fbParams, HttpMethod.POST, callback);

					return postScoreRequest.executeAndWait();
				}
			};

			// Kick off the request
			mytask.execute(score);
		}
	}
	/**
	 * Fetches the app's score list and sends one "fb:lboard*id*name*score" string per entry, then
	 * "fb:scorereqdone". If a JSONException occurs partway, the entries already sent stay sent and
	 * the done message is skipped.
	 */
	public void fbRequestScores(){
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			AsyncTask<Void, Void, Response> mytask = new AsyncTask<Void, Void, Response>() {
				@Override
				protected Response doInBackground(Void... params) {
					
					Request.Callback callback = new Request.Callback() {
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.e(TAG, "Posting Score to Facebook failed: "
										+ error.getErrorMessage());
							} else {
								Log.i(TAG, "Get Information: ");
								GraphObject obj = response.getGraphObject();
								if ( obj != null ){
									JSONObject innerJSONObject = obj.getInnerJSONObject();
									try {
										JSONArray array = innerJSONObject.getJSONArray("data");
										for (int i=0; i<array.length(); i++){
											JSONObject object = (JSONObject) array.get(i);
											JSONObject user = object.getJSONObject("user");
											String id = user.get("id").toString();
											String name = user.get("name").toString();
											String score = object.get("score").toString();
											UnityPlayer.UnitySendMessage("server_controller", "AppCallback",
													"fb:lboard*"+id+"*"+name+"*"+score);
										}
										UnityPlayer.UnitySendMessage("server_controller", "AppCallback",
												"fb:scorereqdone");
									} catch (JSONException e) {
										Log.d(TAG,""+e);
										e.printStackTrace();
									}
								}else {
									Log.d(TAG,"response is null");
								}
								
							}
						}
					};
					// The path is kFBAppID followed by "/scores", which reads scores across the
					// whole app, not only the current user's.
					Request getScoresRequest = new Request(session, kFBAppID+"/scores",
							null, HttpMethod.GET, callback);

					return getScoresRequest.executeAndWait();
				}
			};

			// Kick off the request
			mytask.execute();
		}
		
	}
	/**
	 * Does nothing unless the session is open. Otherwise it stores the key for the handler case
	 * that builds the dialog.
	 */
	public void fbSendRequest(String req){
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
				request_energy = req;
				dialogHandler_.sendMessage( Message.obtain(dialogHandler_, FACEBOOKDIALOG,null)); 
		}
	}
	
	public void fbSendReply( String req, String friendId){
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			friendID_energyReply = friendId;
			request_energyReply = req;
			dialogHandler_.sendMessage( Message.obtain(dialogHandler_, FACEBOOKDIALOGREPLY,null)); 
		}
	}
	
	/**
	 * Unity always receives "fb:appreqdone" at the end: after an error, after parsing, and when
	 * the session is not open.
	 */
	public void fbGetAppRequests(){
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			AsyncTask<Void, Void, Response> mytask = new AsyncTask<Void, Void, Response>() {
				@Override
				protected Response doInBackground(Void... params) {
					
					Request.Callback callback = new Request.Callback() {
						public void onCompleted(Response response) {
							FacebookRequestError error = response.getError();
							if (error != null) {
								Log.e(TAG, "fbGetAppRequests "
										+ error.getErrorMessage());
							} else {
								Log.i(TAG, "fbGetAppRequests OK");
								ArrayList<String> requestIDs = new ArrayList<String>();

								GraphObject obj = response.getGraphObject();
								if ( obj != null ){
									Log.d(TAG,"obj not null");
									JSONObject jsonObject = obj.getInnerJSONObject();
									try {
										JSONArray array = jsonObject.getJSONArray("data");
										Log.d(TAG, "data Log"+array.length() );
										for (int i=0; i<array.length(); i++){
											JSONObject object = (JSONObject) array.get(i);
											JSONObject from = object.getJSONObject("from");
											String from_id = from.get("id").toString();
											String from_name = from.get("name").toString();
											String message = object.get("message").toString();
											String id = object.get("id").toString();
											// Keeps the part of the ID before the first
											// underscore. For example, "111_222" becomes "111",
											// which is also the ID used for deletion.
											String reqid = id.substring(0, id.indexOf('_'));
											requestIDs.add(reqid);
											Log.d(TAG, message);
											Log.d(TAG, id);
											Log.d(TAG, reqid);
											
											// Messages starting with "P" are reported as requests
											// for help and those starting with "I" as gifts. Any
											// other message is not reported but is still queued
											// for deletion.
											if ( message.startsWith("P")){
												String retstr = "fb:please*"+reqid+"*"+from_name+"*"+from_id;
												Log.d(TAG, "please send request"+retstr );
												UnityPlayer.UnitySendMessage("server_controller", "AppCallback", retstr);		
											}else if ( message.startsWith("I")){
												String retstr = "fb:energy*"+reqid+"*"+from_name+"*"+from_id;
												Log.d(TAG, "energy send request"+retstr );
												UnityPlayer.UnitySendMessage("server_controller", "AppCallback", retstr);
											}
										}
										Log.d(TAG, "delete request"+requestIDs.size());
										// Every request that was read is deleted after all of them
										// have been reported, so the same requests are not
										// returned on the next fetch.
										if ( requestIDs.size() > 0 )
											fbdeleterequestsRecursive(requestIDs, 0);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "fb:appreqdone");
						}
					};
					
					Request request = new Request(session, "me/apprequests",
							null, HttpMethod.GET, callback);

					return request.executeAndWait();
				}
			};
			mytask.execute();
		} else {
			UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "fb:appreqdone");
		}
	}
	
	// handles the Dialog with no notification bar
	private void showDialogWithoutNotificationBar(String action, Bundle params) {
		// Must run on the UI thread, which is why it is reached only through the FACEBOOKDIALOG
		// message. A cancel is silent and other errors are only logged.
		dialog = new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params)
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					if (!(error instanceof FacebookOperationCanceledException)) {
						Log.d(TAG, "network error");
					}
				}
				dialog = null;
				dialogAction = null;
				dialogParams = null;
			}
		}).build();
		Window dialog_window = dialog.getWindow();
		// Keeps the dialog full screen like the activity, so the status bar does not appear while
		// it is open.
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialogAction = action;
		dialogParams = params;

		dialog.show();
	}
	
	// handles the Dialog with no notification bar
	private void showDialogWithoutNotificationBar_Reply(String action, Bundle params) {
		Log.d(TAG, "call Reply");
		dialog_reply = new WebDialog.RequestsDialogBuilder(this, Session.getActiveSession(), params)
		.setOnCompleteListener(new WebDialog.OnCompleteListener() {

			@Override
			public void onComplete(Bundle values, FacebookException error){
				if (error != null) {
					if (!(error instanceof FacebookOperationCanceledException)) {
						Log.d(TAG, "network error");
					}
				}
				Log.d(TAG, "Reply Sent");
				// Sent whatever the outcome, including a cancel or an error, so Unity always
				// learns that the reply dialog has closed.
				UnityPlayer.UnitySendMessage("server_controller", "AppCallback","fb:replysent");
				dialog_reply = null;
				dialogAction_reply = null;
				dialogParams_reply = null;
			}
		}).build();
		Window dialog_window = dialog_reply.getWindow();
		dialog_window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		dialogAction_reply = action;
		dialogParams_reply = params;

		dialog_reply.show();
	}
	
	// Deletes the given app requests one after another, starting at idx.
	private void fbdeleterequestsRecursive(final ArrayList<String> requestIDs, final int idx){
		if ( idx < requestIDs.size()){
			Request.Callback callback = new Request.Callback() {
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.i(TAG, "fbdeleterequestsRecursive "
								+ error.getErrorMessage());
					} else {
						Log.i(TAG, "fbdeleterequestsRecursive OK");
					}
				}
			};
			Request delreq = new Request(Session.getActiveSession(), requestIDs.get(idx), null,
					HttpMethod.DELETE, callback);
			
			delreq.executeAndWait();
			fbdeleterequestsRecursive( requestIDs, idx+1);
		}
	}

	/**
	 * The overlay state: views, their layout params, and the parsed label and position arrays. It
	 * is shared by displayTextWithView and AddTextViews, and both methods are synchronized on the
	 * activity.
	 */
	ArrayList<TextView> textViews;
	ArrayList<RelativeLayout.LayoutParams> textLayouts;
    RelativeLayout textLayout;
    String[] xp_arr ;
    String[] yp_arr ;
    String[] lbl_arr;
    int lbl_f_col = 0;
    
    /**
     * Adds a full-size RelativeLayout on top of the player view in the same FrameLayout, so the
     * labels are drawn over the game.
     */
    void setupTextView(){
    	textLayout = new RelativeLayout(this);
    	textViews = new ArrayList<TextView>();
		textLayouts = new ArrayList<RelativeLayout.LayoutParams>();
		
		FrameLayout fl = findViewById(R.id.frameLayout1);
		fl.addView(textLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		
    }
    /**
     * Takes comma-separated parallel lists, for example labels "A,B", xpos "10,20" and ypos "5,5".
     * xpos and ypos need at least as many entries as labels, and each must parse as a float. Empty
     * or null labels clear the overlay. The layout work is posted as ADD_TEXT.
     */
    public synchronized void displayTextWithView(String labels, String xpos, String ypos, int color) {
    	if ( labels!= null && labels.length() > 0 ){
    		lbl_arr = labels.split(",");
    		xp_arr = xpos.split(",");
    		yp_arr = ypos.split(",");
    		lbl_f_col = color;
    	}else {
    		lbl_arr = null;
    		textViews.clear();
    	}
    	dialogHandler_.sendMessage( Message.obtain( dialogHandler_, ADD_TEXT,null));
    }
    
	public synchronized void AddTextViews() {
    	if (lbl_arr == null ){
    		textLayout.removeAllViews();
			textViews.clear();
			textLayouts.clear();
    	}else {
    		// positions are given for a 320px wide screen
    		float dspr = getResources().getDisplayMetrics().widthPixels/320.0f;
    		int fcol;
         	// Color codes 1 to 7 select yellow, red, green, blue, magenta, black and cyan. Any
         	// other value, including 0, gives white.
         	switch( lbl_f_col ){
				case 1:
                   fcol = Color.YELLOW;
			    	break;
				case 2:
			         fcol = Color.RED;
			    	break;
			    case 3:
                   fcol = Color.GREEN;
			    	break;
			    case 4:
                   fcol = Color.BLUE;
			    	break;
			    case 5:
                   fcol = Color.MAGENTA;
			    	break;
			    case 6:
     	            fcol = Color.BLACK;
		    	  break;
		    case 7:
 	                fcol = Color.CYAN;
		      break;
		    default:
	               fcol = Color.WHITE;
			    	break;	
         	}
         	// When the label count is unchanged, the existing views are updated in place. This
         	// avoids rebuilding the views on every call.
         	if (lbl_arr.length == textViews.size()) {
			for (int i = 0; i < textViews.size(); i++) {
				TextView textView = textViews.get(i);
				if ( textView != null && lbl_arr != null && lbl_arr[i] != null){
					textView.setText(lbl_arr[i]);
					textView.setTextColor(fcol);
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) textView
							.getLayoutParams();
					lp.leftMargin = (int) (Float.parseFloat(xp_arr[i]) * dspr);
					lp.topMargin = (int) (Float.parseFloat(yp_arr[i]) * dspr);
					textView.setLayoutParams(lp);
				}else{
					// A missing view or label stops the update. Everything is then cleared and
					// lbl_arr is reset to null.
					textLayout.removeAllViews();
					textViews.clear();
					textLayouts.clear();
					lbl_arr =null;
					break;
				}
			}
	}else {
			// A different count rebuilds the overlay from scratch. The views get 16sp text and are
			// placed from the top-left corner by their scaled margins.
			textLayout.removeAllViews();
			textViews.clear();
			textLayouts.clear();
			for (int i = 0; i < lbl_arr.length; i++) {
				TextView textView = new TextView(this);
				textView.setText(lbl_arr[i]);
				textView.setTextColor(fcol);
				textView.setTextSize(16);
				textViews.add(textView);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lp.addRule(RelativeLayout.ALIGN_LEFT);
				lp.leftMargin = (int) (Float.parseFloat(xp_arr[i]) * dspr);
				lp.topMargin = (int) (Float.parseFloat(yp_arr[i]) * dspr);
				textLayouts.add(lp);
				textLayout.addView(textView, lp); 
				
			}
       	}
        }
     }
	//FACEBOOK
		
}
