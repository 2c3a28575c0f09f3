/*
 * Handles system and app broadcasts without any UI. Connectivity and boot broadcasts start the SIP
 * service, account activation updates the account row, and package changes reset plugin caches.
 * Incoming SMS is joined, rebroadcast and stored, and delivery and sent results update the message
 * stores. Traffic start and stop intents take usage snapshots; the static traffic_latest and
 * traffic_previous fields persist across onReceive calls, so a stop compares against the earlier
 * snapshot. On a stop, the app's usage is logged, and the total call data, direction code and
 * average MOS are posted by sendData on an AsyncTask.
 */
package com.selnevex.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.selnevex.R;
import com.selnevex.api.SipMessage;
import com.selnevex.api.SipProfile;
import com.selnevex.ui.SplashScreen;
import com.selnevex.ui.incall.InCallCard;
import com.selnevex.utils.CallHandlerPlugin;
import com.selnevex.utils.ExtraPlugins;
import com.selnevex.utils.Log;
import com.selnevex.utils.NightlyUpdater;
import com.selnevex.utils.PhoneCapabilityTester;
import com.selnevex.utils.PreferencesProviderWrapper;
import com.selnevex.utils.RewriterPlugin;
import com.selnevex.utils.SMSService;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.traffic.TrafficRecord;
import com.selnevex.utils.traffic.TrafficSnapshot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * UI independent receiver for device state, account, SMS and traffic broadcasts.
 */
public class DeviceStateReceiver extends BroadcastReceiver {
    private static final String THIS_FILE = "Device State";
    public static final String APPLY_NIGHTLY_UPLOAD = "com.selnevex.action.APPLY_NIGHTLY";
    /**
     * Instance fields that are created or cleared on each traffic stop before they are used.
     */
    HashSet<Integer> intersection=null;
	ArrayList<String> log=null;
	
	static final String SMSACTION = "android.provider.Telephony.SMS_RECEIVED";
	/**
	 * Static so that they persist across onReceive calls and receiver instances within the
	 * process.
	 */
	static TrafficSnapshot traffic_latest = null;
	static TrafficSnapshot traffic_previous = null;

    @Override
    public void onReceive(Context context, Intent intent) {
    	final PreferencesProviderWrapper prefWrapper = new PreferencesProviderWrapper(context);
        String intentAction = intent.getAction();
        if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION) 
        		|| intentAction.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	// A baseline snapshot is taken on the first connectivity or boot broadcast, so a later
        	// stop has something to compare against.
        	if(traffic_latest == null)  traffic_latest = new TrafficSnapshot(context);
        	// The service starts only when the connection is valid for incoming calls and the
        	// has_been_quit preference is false.
        	if( prefWrapper.isValidConnectionForIncoming() 
        		  && !prefWrapper.getPreferenceBooleanValue("has_been_quit")) {

        		Log.d(THIS_FILE, "Try to start service if not already started");
        		context.startService(new Intent(context, SipService.class));
			} 
        	// On boot the splash screen is also launched; NEW_TASK is required because a
        	// receiver's context is not an activity.
        	if(intentAction.equals(Intent.ACTION_BOOT_COMPLETED)){
        		Intent i=new Intent(context,SplashScreen.class);
        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(i);
        	}
        } else if (intentAction.equals("com.selnevex.accounts.activate")) {
            // admin permission for this action
            context.enforceCallingOrSelfPermission("android.permission.CONFIGURE_SIP", null);

            // The id may arrive as a long or an int extra; the int read is tried only when the
            // long read produced INVALID_ID.
            long accId = intent.getLongExtra("id", SipProfile.INVALID_ID);
            if(accId == SipProfile.INVALID_ID) {
                accId = intent.getIntExtra("id", -1);
            }
            if (accId != SipProfile.INVALID_ID) {
                ContentValues cv = new ContentValues();
                // active defaults to true, so an intent without this extra activates the account.
                boolean active = intent.getBooleanExtra("active", true);
                cv.put("active", active);
                int updated = context.getContentResolver().update(
                        ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, accId), cv,
                        null, null);
                // The service is started only when at least one account row changed and the
                // connection is valid.
                if (updated > 0 && prefWrapper.isValidConnectionForIncoming() ) {
	                	context.startService(new Intent(context, SipService.class));

                }
            }
        }else if (Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(intentAction) ||
				Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(intentAction)) {
			// Cached call handlers, rewriters, dynamic plugins and phone capabilities are cleared
			// after any package is added or removed.
			CallHandlerPlugin.clearAvailableCallHandlers();
			RewriterPlugin.clearAvailableRewriters();
			ExtraPlugins.clearDynPlugins();

			PhoneCapabilityTester.deinit();

		} else if(APPLY_NIGHTLY_UPLOAD.equals(intentAction)) {
			new NightlyUpdater(context).applyUpdate(intent);
		}else if(intent.getAction().equals(SMSACTION))
		{
			Bundle bundle=intent.getExtras();
			if(bundle!=null){
				Object[] pdus = (Object[]) bundle.get("pdus");
				// The first PDU supplies the metadata checked and saved below, such as isEmail;
				// the body concatenates every part of a multipart message.
				SmsMessage messages =SmsMessage.createFromPdu((byte[]) pdus[0]);
				String body = "";
				for (Object pdu : pdus) {
					body += SmsMessage.createFromPdu((byte[]) pdu).getMessageBody();
				}
				final String sms=body;
				Utils.i("", "Body message "+sms);
				// Messages containing the verification phrase are rebroadcast to this app's
				// package after a 2000 ms delay; the Handler binds to the looper of the thread
				// running onReceive.
				if(sms.contains("Bzz SMS verification code is:")){
					Handler handler;
					handler = new Handler() {
						@Override
						public void dispatchMessage(Message msg) {
							super.dispatchMessage(msg);
							Intent i=new Intent();
							i.putExtra("sms", sms);
							i.setAction("com.selnevex.APP.BroadcastSMS");
							i.setPackage(context.getPackageName());
							context.sendBroadcast(i);
						}
					};
					handler.sendEmptyMessageDelayed(0,2000);
				}
				
				// Saved only for messages that are not email and only when Utils.getSMSState
				// returns true.
				if(!messages.isEmail() && Utils.getSMSState(context)){
					SMSService.saveReceivedSMS(context, messages, sms);
				}
			}
		}
		else if(intent.getAction().equals("com.selnevex.traffic.start")){
			// A start rotates the snapshots: latest becomes previous, and a fresh snapshot becomes
			// latest.
			traffic_previous = traffic_latest;
			if(traffic_latest != null) traffic_latest = null;
			traffic_latest = new TrafficSnapshot(context);
		}
		else if(intent.getAction().equals("com.selnevex.traffic.stop")){
			// isRead selects the direction code that is posted: true gives "O", while false or a
			// missing extra gives "I".
			boolean isReaddata = intent.getBooleanExtra("isRead", false);
			traffic_previous = traffic_latest;
			if(traffic_latest != null) traffic_latest = null;
			traffic_latest = new TrafficSnapshot(context);
			// The lists are created on the first stop and cleared on later ones, so each stop
			// starts with both empty.
			if(log != null && intersection != null){
				log.clear();
				intersection.clear();
			} else {
				log = new ArrayList<String>();
				intersection = new HashSet<Integer>();
			}
			// Nothing is logged or posted when no earlier snapshot exists, for example on a stop
			// that reaches a new process before any connectivity, boot or start broadcast.
			if(traffic_previous != null){
				intersection.retainAll(traffic_previous.apps.keySet());
				if(traffic_previous != null){
					// Compares this app's record in the new snapshot with its record in the
					// previous one; emitLog receives the log list along with both records.
					TrafficRecord record2 = traffic_latest.apps
							.get(traffic_latest.getUid());
					TrafficRecord record1 = traffic_previous == null ? null
							: traffic_previous.apps.get(traffic_previous.getUid());
					TrafficSnapshot.emitLog(
							context.getString(R.string.app_name), record2,
							record1, log);
				}	
				String value = TrafficSnapshot.getTotalCallData();
				String type;
				if(isReaddata){
					type = "O";
				}else{
					type = "I" ;
				}
				double mymos;
				// The average MOS is totalMOS divided by numberUpdateMos, so a total of 8 over 2
				// updates gives 4.0; zero updates give 0.0 instead of dividing by zero.
				if(InCallCard.numberUpdateMos != 0){
					mymos = InCallCard.totalMOS/InCallCard.numberUpdateMos;
				}else{
					mymos = 0.0;
				}
				
				sendData(context,value,type,mymos+"");
			}
		}
		else if (intent.getAction().equals("com.selnevex.SMS_DELIVERED")) {
	        // Only a successful result marks the message as delivered, matched by the EXTRA_SMS_ID
	        // unique id; exceptions from the update are ignored.
	        if (getResultCode() == Activity.RESULT_OK ) {
	            String uniqueId = null;
	            if (intent.getExtras() != null) uniqueId = intent.getExtras().getString("EXTRA_SMS_ID");
	            if (!TextUtils.isEmpty(uniqueId)) {
	                try {
	                    ContentResolver cr = context.getContentResolver();
	                    ContentValues values = new ContentValues();
	                    values.put("status", SipMessage.STATUS_DELIVERED);
	                    cr.update(SipMessage.MESSAGE_URI, values, "unique_id=?",new String[] { uniqueId });
	                } catch (Exception e){ 
	                	
	                }
	            }
	        }
	    } else if (intent.getAction().equals("com.selnevex.SMS_SENT")) {
	    	
	        // On success, the ContentValues carried in the EXTRA_SMS extra are inserted into the
	        // system sent-SMS provider.
	        if (getResultCode() == Activity.RESULT_OK ) {
	            ContentValues cv = (ContentValues) intent.getExtras().get("EXTRA_SMS");
                ContentResolver cr = context.getContentResolver();
                cr.insert(Uri.parse("content://sms/sent"), cv);
	        }
	    } 
    }

	/**
	 * Posts the traffic value, direction code and MOS as form fields to update_data.php under
	 * Settings.API_URL from a background thread. Nothing here calls execute: the task is stored in
	 * Settings.mAsynTask, and then Utils.runonAsynTask is called.
	 */
	void sendData(final Context context, final String value, final String type, final String averageMOS){
    	Settings.mAsynTask =new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				
				String result = null;
				try{
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(Settings.API_URL + "update_data.php");
					
					// Called before Settings.USER_NAME and Settings.PASSWORD are read for the form
					// fields below.
					Utils.getLoginCredentials(context);
					
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("key","YOUR_API_KEY"));
					nameValuePairs.add(new BasicNameValuePair("username",Settings.USER_NAME.trim()));
					nameValuePairs.add(new BasicNameValuePair("passwd",Settings.PASSWORD.trim()));
					nameValuePairs.add(new BasicNameValuePair("data",value));
					nameValuePairs.add(new BasicNameValuePair("type",type));
					nameValuePairs.add(new BasicNameValuePair("mos", averageMOS));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					Utils.e("", "namevalue pair data=" + value + " type=" + type + " mos=" + averageMOS);
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					
					result = EntityUtils.toString(entity);
				
					}catch(Exception e){
						// Any failure while building or sending the request yields null, and
						// onPostExecute then skips logging.
						result = null;
					}
				return result;
				}
	                     
				@Override
			     protected void onPostExecute(final String result){
						super.onPostExecute(result);
						if(result != null){
							Utils.e("", "result---------"+result );
							
						}
						// Reset whether or not the post returned a result.
						Settings.mAsynTask = null;
					
			     } 
    	};
    	Utils.runonAsynTask();

	}
}
