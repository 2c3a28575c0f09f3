/*
 * Answers two broadcasts. A phone number request is answered with a broadcast of the numbers found
 * in the stored contact state, which only receivers holding USE_SIP can get. A call option request
 * launches this package's launch activity with the caller's number.
 */
package com.selnevex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.selnevex.Manifest;

import java.util.ArrayList;
import java.util.List;

public class InfoReceiver extends BroadcastReceiver {
    public static final String ACTION_GET_PHONE_NUMBER = "com.selnevex.action.ACTION_GET_PHONE_NUMBER";
    public static final String ACTION_SEND_PHONE_NUMBER = "com.selnevex.action.ACTION_SEND_PHONE_NUMBER";
    public static final String PHONE_NUMBER_EXTRA = "contact_numbers";
    
    public static final String ACTION_BZZ_CALL_OPTION_SHOW = "com.selnevex.action.ACTION_BZZ_CALL_OPTION_SHOW";    
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equalsIgnoreCase(ACTION_GET_PHONE_NUMBER)){
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String contactStateString = settings.getString("com.Bzz.CONTACT._OFFLINE_STATE", "");        
            // Entries are separated by "#"; only entries containing "@@@@" count, and the field
            // after the first "@@@@" is taken as the number.
            String[] contacts = contactStateString.split("#");
            String numbers = "";
            List<String> numbersTemp = new ArrayList<String>();
            for(String contacList : contacts) {
                if(contacList.contains("@@@@")){ //buddy!!!
                    String[] buddyData = contacList.trim().split("@@@@");
                    String num = buddyData[1];
                    // One leading zero is stripped before the duplicate check, so "0123" and "123"
                    // yield a single "123", kept in first-seen order.
                    if(num.startsWith("0")){
                        num = num.substring(1, num.length());
                    }
                    if(!numbersTemp.contains(num)){
                        numbersTemp.add(num);
                    }
                }
            }
            // Joins with ":" and no separator before the first, so ["12","34"] gives "12:34", and
            // no matching entries give an empty string.
            for (String num : numbersTemp) {
                if(!TextUtils.isEmpty(numbers)){
                    numbers += ":";
                }
                numbers += num;
            }
            Intent sendIntent = new Intent(ACTION_SEND_PHONE_NUMBER);
            sendIntent.putExtra(PHONE_NUMBER_EXTRA, numbers);
            context.sendBroadcast(sendIntent, Manifest.permission.USE_SIP);
        } else if(action.equalsIgnoreCase(ACTION_BZZ_CALL_OPTION_SHOW)) {                
            Intent sendIntent = context.getPackageManager().getLaunchIntentForPackage("com.selnevex");
            // The launch intent's action is replaced so the launched activity can tell this
            // request apart from a normal launch.
            sendIntent.setAction(ACTION_BZZ_CALL_OPTION_SHOW);
            String number = intent.getStringExtra("number");
            sendIntent.putExtra("number", number);
            context.startActivity(sendIntent);
        }
    }
}
