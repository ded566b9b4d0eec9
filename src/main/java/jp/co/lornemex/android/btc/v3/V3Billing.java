/*
 * Queries in-app product prices from the Google Play billing service (API version 3) and reports
 * them to the Unity object "server_controller" through its "AppCallback" method. setContext
 * attaches a context and starts binding, but the binder arrives later in mServiceConn, so
 * connectionGooglePlay only proceeds once myService is set. It then requests details for a fixed
 * list of seven SKUs, and getDetails turns each JSON entry into a "sku*integer*decimal" fragment.
 * Every failure along the way sends "storeerror:connection" instead.
 */
package jp.co.lornemex.android.btc.v3;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class V3Billing extends Service {

	private IInAppBillingService myService;
	/**
	 * myService is null until onServiceConnected runs and becomes null again after a disconnect;
	 * isConnection relies on this.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	    @Override
	    public void onServiceDisconnected(ComponentName name) {
	        myService = null;
	    }
	 
	    @Override
	    public void onServiceConnected(ComponentName name, 
	            IBinder service) {
	        myService = IInAppBillingService.Stub.asInterface(service);
	    }
	};

	boolean isBind = false;
	/**
	 * Binds only while isBind is false, and returns false until onServiceConnected has supplied
	 * the binder, because binding completes asynchronously.
	 */
	public boolean isConnection(){
		if(!isBind){
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			isBind = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}
		
		if(isBind && myService != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * The seven product IDs go under "ITEM_ID_LIST", the key the billing API reads for a details
	 * query.
	 */
	public Bundle getList(){
		
		Bundle querySkus = new Bundle();
		 ArrayList<String> skuList = new ArrayList<String> ();
		skuList.add("indexweb.btc.en.cheese_pack_1");
		skuList.add("indexweb.btc.en.cheese_pack_2");
		skuList.add("indexweb.btc.en.cheese_pack_3");
		skuList.add("indexweb.btc.en.cheese_pack_4");
		skuList.add("indexweb.btc.en.cheese_pack_5");
		skuList.add("indexweb.btc.en.cheese_pack_6");
		skuList.add("indexweb.btc.en.cheese_pack_7");
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		
		return querySkus;
	}
	
	public Bundle detailsList(Bundle _query){
		Bundle skuDetails = null; 
		try {
			// 3 is the billing API version and "inapp" the product type; a RemoteException leaves
			// null, which connectionGooglePlay reports as a connection error.
			skuDetails = myService.getSkuDetails(3,getPackageName(), "inapp", _query);
		} catch (RemoteException e) {
		}
		return skuDetails;
	}
	public void connectionGooglePlay(){
		if(!isConnection()){
			UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "storeerror:connection");
			return;
		}
		
		Bundle querySkus = getList();
		
		Bundle skuDetails = detailsList(querySkus);
		if(skuDetails == null){
			UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "storeerror:connection");
		}else{
			getDetails(skuDetails);
		}
	}
	
	public JSONObject getJsonObject(String _response){
		
		JSONObject jo = null;
		try {
			jo = new JSONObject(_response);
			Log.v("V3Billing",jo.toString());
		} catch (JSONException e) {
			UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "storeerror:connection");
			return null;
		}
		
		return jo;
	}
	
	/**
	 * On success Unity gets "store:<moneyMark>" followed by ";sku*integer*decimal" for each item,
	 * so "$1.99" gives "1*99". One JSON failure abandons the whole list.
	 */
	public void getDetails(Bundle skuDetails){
		int response = skuDetails.getInt("RESPONSE_CODE");
		// Only response code 0 is treated as success; any other code sends the error message.
		if( response == 0) {
			String unity_str = "";
			String price = "";
			
			ArrayList<String> responseList
			   = skuDetails.getStringArrayList("DETAILS_LIST");
			for (String thisResponse : responseList) {
			   JSONObject object = getJsonObject(thisResponse);
			   if(object == null){
				   return;
			   }
			   
			   try {
				   
				   String sku = object.getString("productId");
			       price = object.getString("price");
			       
   			       // point stays true while the integer part is being read; decimalPart stays null
   			       // until the first separator.
   			       boolean point = true;
   			       String integerPart = "";
   			       String decimalPart = null;
			       for(int i = 0;i < price.length();i++){
			    	   
			    	   String tempSt = String.valueOf(price.charAt(i));
			    	   
			    	   // A comma or dot counts as a separator only right after a digit, so the dot
			    	   // in "Rs.120" is skipped. A second separator ends parsing, so "€1.234,56"
			    	   // gives "1*234".
			    	   if( (tempSt.equals(",") || tempSt.equals(".")) && digitValue(String.valueOf(price.charAt(i-1))) >= 0){
			    		   if(point){
				    		   point = false;
				    		   decimalPart = "";
			    		   }else{
			    			   break;
			    		   }
			    	   }else{
			    		   
			    		   // Other non-digits, such as currency symbols and spaces, are dropped.
			    		   if( digitValue(tempSt) >= 0 ){
			    			   if( point ){
			    				   integerPart += tempSt;
			    			   }else{
			    				   decimalPart += tempSt;
			    			   }
			    		   }
			    		   
			    	   }
			       }
			       
			       // With no separator the decimal part defaults to "0", so "¥120" gives "120*0".
			       if( decimalPart == null || point  ){
			    	   decimalPart = "0";
			       }else if( decimalPart.equals( "000" ) ){
			    	   integerPart += decimalPart;
			       }

					unity_str += ";"+sku+"*"+integerPart+"*"+decimalPart;
			   } catch (JSONException e) {
				   UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "storeerror:connection");
				   return;
			   }
			   

			}
			
			//Unityへの返答メッセージを設定
			unity_str = "store:" + moneyMark( price ) + unity_str;
			UnityPlayer.UnitySendMessage("server_controller", "AppCallback", unity_str);
		} else {
			UnityPlayer.UnitySendMessage("server_controller", "AppCallback", "storeerror:connection");
		}
	}
	
	/**
	 * Returns 0 to 9 for a single ASCII digit string and -1 for anything else, including longer
	 * strings.
	 */
	public int digitValue(String st){
		if(st.equals("0")){
	    	return 0;
	    }else if(st.equals("1")){
	    	return 1;
	    }else if(st.equals("2")){
	    	return 2;
	    }else if(st.equals("3")){
	    	return 3;
	    }else if(st.equals("4")){
	    	return 4;
	    }else if(st.equals("5")){
	    	return 5;
	    }else if(st.equals("6")){
	    	return 6;
	    }else if(st.equals("7")){
	    	return 7;
	    }else if(st.equals("8")){
	    	return 8;
	    }else if(st.equals("9")){
	    	return 9;
	    }else{
	    	return -1;
	    }
	}
	
	/**
	 * Tests currency markers in a fixed order and the first match wins; a price containing none of
	 * the listed markers also yields 15.
	 */
	public int moneyMark(String st){
		
		if(st.indexOf("$") != -1){
			return 15;
		}else if(st.indexOf("SGD") != -1){
			return 15;
		}else if(st.indexOf("\u20ac") != -1
				|| st.indexOf("CHF") != -1
				|| st.indexOf("CZK") != -1
				|| st.indexOf("PLN") != -1
				){
			return 16;
		}else if(st.indexOf("DKK") != -1
				|| st.indexOf("NOK") != -1
				|| st.indexOf("SEK") != -1
				){
			return 17;
		}else if(st.indexOf("\u00a3") != -1){
			return 19;
		}else if(st.indexOf("\u20aa") != -1){
			return 22;
		}else if(st.indexOf("Rs") != -1){
			return 21;
		}else if(st.indexOf("RUB") != -1){
			return 20;
		}else if(st.indexOf("\uffe5") != -1){
			return 12;
		}
		
		return 15;
	}

	
    /**
     * Must run before connectionGooglePlay, since bindService and getPackageName need the attached
     * base context; binding here gives the connection time to finish before the first query.
     */
    public void setContext( Context ctxt ){
		attachBaseContext( ctxt );
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		isBind = bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Nothing binds to this service; returning null refuses any binding.
		return null;
	}

}
