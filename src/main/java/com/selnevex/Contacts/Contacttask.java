/*
 * Gathers the device's contact phone numbers and posts them with the user's credentials to the
 * server's contact-status endpoint. It then splits the '#'-separated reply and passes each segment
 * to NGNContacts. When the network is down, or the reply has no '#', it uses the reply last stored
 * through Utils instead. Starttask and getAppUserStatus each start a background AsyncTask over
 * this same pipeline. Both share the static check flag: Starttask sets it, and each onPostExecute
 * clears it. When a run ends it sends a broadcast so listeners can refresh their contact or
 * presence views.
 */
package com.selnevex.Contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.util.Log;

import com.selnevex.screens.ContactPageFragment;
import com.selnevex.service.ContactObserver;
import com.selnevex.utils.Settings;
import com.selnevex.utils.Utils;
import com.selnevex.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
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

public class Contacttask {
    /**
     * Used for loading credentials, querying contacts, checking the network and sending
     * broadcasts, so it must stay valid for as long as a task runs.
     */
    private Context context;
    /**
     * Static, so it is shared by every Contacttask instance. While it is true, both tasks reload
     * phones from the device cursor instead of reusing the loaded NGNContacts data.
     */
    static boolean check = false;
    private static final String THIS_FILE = "ContactTask";

    public Contacttask(Context Context) {
        context = Context;
    }

    /**
     * Saves check_main before the task starts, so doInBackground reads the new value. From API 11
     * the task runs on THREAD_POOL_EXECUTOR and can run alongside other AsyncTasks. doInBackground
     * ignores the String array it is given.
     */
    public void Starttask(boolean check_main) {
        check = check_main;
        GetClientContactAsync asyn = new GetClientContactAsync();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                asyn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[1]);
            else
                asyn.execute(new String[0]);
        } catch (Exception e) {

        }
    }

    public void getAppUserStatus() {

        // Kept in Settings.mAsynTask from here until onPostExecute sets it back to null.
        Settings.mAsynTask = new AsyncTask<String, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Runs on the main thread before doInBackground trims Settings.USER_NAME and
                // Settings.PASSWORD. If either is null, the trim throws, and the catch and finally
                // below handle it.
                Utils.getLoginCredentials(context);

            }

            @Override
            protected String doInBackground(String... params) {

                String postresult = null;
                try {

                    // Skips the device query only if contacts are loaded, Settings.CONTACTS is set
                    // and no reload is forced. For example, with check true it always reads the
                    // cursor.
                    if (NGNContacts.AllNGNContact != null
                            && NGNContacts.AllNGNContact.size() > 0
                            && Settings.CONTACTS != null
                            && !Contacttask.check) {
                        NGNContacts.getClientNumberString();
                    } else {

                        Cursor c = ContactsWrapper.getInstance()
                                .getContactsPhones(context);
                        NGNContacts.getContactPhones(c, context);

                    }
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(Settings.API_URL + "contacts-status-new.php");

                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("key",
                            "YOUR_API_KEY"));
                    nameValuePairs.add(new BasicNameValuePair("username",
                            Settings.USER_NAME.trim()));
                    nameValuePairs.add(new BasicNameValuePair("passwd",
                            Settings.PASSWORD.trim()));
                    // UrlEncodedFormEntity percent-encodes the whole contact string as one form
                    // field.
                    nameValuePairs.add(new BasicNameValuePair("contact",
                            Settings.CONTACTS));

                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity entity = response.getEntity();
                    postresult = EntityUtils.toString(entity);
                    Utils.i("", "result from server--line 129:  second"
                            + postresult);

                    // Only a '#'-bearing reply received while online is stored. Anything else is
                    // replaced by the stored copy, so an empty or failed reply does not overwrite
                    // good data.
                    if (Utils.isNetworkAvailable(context)
                            && postresult != null && postresult.contains("#")) {
                        Utils.setOffnetworkContact(postresult, context);
                    } else {
                        postresult = Utils.getOffnetworkContact(context);

                    }

                    if (postresult != null && postresult.contains("#")) {

                        // For example, "a#b##" splits to ["a","b"], because String.split drops
                        // trailing empties. "#a" gives ["","a"], and the blank check skips the
                        // empty first entry.
                        String[] strContacts = postresult.split("#");

                        for (int i = 0; i < strContacts.length; i++) {
                            if (strContacts[i] != null
                                    && strContacts[i].trim().length() > 0)
                                NGNContacts.setStatusContactMgt((strContacts[i]
                                        .trim()));

                        }

                    }

                    // The finally still runs after this return. When offline, its else branch runs
                    // too, so stored segments also go through setForloopfilter as well as
                    // setStatusContactMgt.
                    return postresult;

                } catch (Exception e) {

                    Utils.e("", "Exception--Contacttask-"
                            + e.getLocalizedMessage());

                } finally {
                    // Fall back to the cached contact statuses when the server reply is unusable
                    if (Utils.isNetworkAvailable(context)
                            && postresult != null && postresult.contains("#")) {
                    } else {
                        postresult = Utils.getOffnetworkContact(context);
                        if (postresult != null && postresult.contains("#")) {
                            setForloopfilter(postresult);
                        }
                    }

                }
                // Reached only after the catch, so onPostExecute then receives null.
                return null;

            }

            @Override
            protected void onPostExecute(String result) {

                super.onPostExecute(result);
                try {

                    // Clears the forced-reload flag so the next run can reuse loaded contacts.
                    check = false;
                    Intent i = new Intent();
                    i.setAction("com.bzzAPP.REFRESH_PRESENCE");
                    context.sendBroadcast(i);

                } catch (Exception e) {
                } finally {

                    // Placed in finally so the field is cleared even if sending the broadcast
                    // throws.
                    Settings.mAsynTask = null;

                }
            }
        };

        // Uses the default executor, unlike the executor choice in Starttask.
        Settings.mAsynTask.execute(new String[1]);
    }

    /**
     * Synchronized on this instance, because worker threads of both tasks can call it. Each
     * non-blank, trimmed segment goes to NGNContacts.ContactMagt; for example, "x# y" gives
     * ContactMagt("x") then ContactMagt("y").
     */
    synchronized void setForloopfilter(String postresult) {
        String[] strContacts = postresult.split("#");
        for (int i = 0; i < strContacts.length; i++) {
            if (strContacts[i] != null && strContacts[i].trim().length() > 0)
                NGNContacts.ContactMagt(strContacts[i].trim());

        }
    }

    private class GetClientContactAsync extends AsyncTask<String, Void, String> {
        private ProgressDialog pdialog = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.getLoginCredentials(context);

        }

        protected void onCancelled() {

            super.onCancelled();
            if (pdialog != null) {
                pdialog.dismiss();
                pdialog = null;

            }

        }

        @Override
        protected String doInBackground(String... arg0) {

            String result = null;
            try {

                // The inverse of the test in getAppUserStatus. It reloads when no contacts are
                // held, when Settings.CONTACTS is null, or when check is set. The same cursor
                // feeds both NGNContacts calls. publishProgress sends the update_contacts
                // broadcast on the main thread before the network request starts.
                if (NGNContacts.AllNGNContact == null
                        || NGNContacts.AllNGNContact.size() <= 0
                        || Settings.CONTACTS == null || check) {
                    Cursor c = ContactsWrapper.getInstance().getContactsPhones(
                            context);
                    NGNContacts.getContactbyCursor(c, context);
                    NGNContacts.getContactPhones(c, context);
                    publishProgress();
                }

                // Cleared before the request. NGNContacts.ClientContactMgt rebuilds it after
                // statuses are applied, here or in the finally.
                ContactClient.ClearContactClient();

                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(Settings.API_URL + "contacts-status-new.php");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("key",
                        "YOUR_API_KEY"));
                nameValuePairs.add(new BasicNameValuePair("username",
                        Settings.USER_NAME.trim()));
                nameValuePairs.add(new BasicNameValuePair("passwd",
                        Settings.PASSWORD.trim()));
                nameValuePairs.add(new BasicNameValuePair("contact",
                        Settings.CONTACTS));

                // Logs the full contact string that is about to be posted.
                Utils.i("", "final value--" + Settings.CONTACTS);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                result = EntityUtils.toString(entity);
                if (Utils.isNetworkAvailable(context) && result != null
                        && result.contains("#")) {
                    Utils.setOffnetworkContact(result, context);
                } else {
                    result = Utils.getOffnetworkContact(context);

                }

                // Unlike getAppUserStatus, this path applies segments through ContactMagt and then
                // rebuilds the client list.
                if (result != null && result.contains("#")) {
                    setForloopfilter(result);
                    NGNContacts.ClientContactMgt();
                }
                return result;
            } catch (Exception e) {
                Log.e(THIS_FILE,
                        "Exception--Contacttask-" + e.getLocalizedMessage());

            } finally {
                // Fall back to the cached contact statuses when the server reply is unusable
                if (Utils.isNetworkAvailable(context) && result != null
                        && result.contains("#")) {

                } else {
                    result = Utils.getOffnetworkContact(context);
                    if (result != null && result.contains("#")) {
                        setForloopfilter(result);
                    }
                    // Runs even when no stored reply contains '#', so the client list is still
                    // rebuilt after a failure. On the offline path it runs a second time after the
                    // rebuild above.
                    NGNContacts.ClientContactMgt();

                }

            }

            // Reached only after an exception.
            return null;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            try {
                Intent i = new Intent();
                i.setAction("com.bzzAPP.update_contacts");
                context.sendBroadcast(i);
            } catch (Exception e) {

            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            try {

                check = false;
                // Registers a ContactObserver on Contacts.CONTENT_URI, with descendants included,
                // only while isBroadcast is false. Setting it to true afterwards stops later runs
                // from adding more observers.
                if (!ContactPageFragment.isBroadcast) {
                    ContactObserver mobser = new ContactObserver(context);
                    context.getContentResolver().registerContentObserver(
                            ContactsContract.Contacts.CONTENT_URI, true,
                            mobser);
                }
                ContactPageFragment.isBroadcast = true;
                Intent i = new Intent();
                i.setAction("com.bzzAPP.update_contacts");
                context.sendBroadcast(i);

            } catch (Exception e) {
            }
        }
    }
}
