/*
 * Shows a list of parties near the device and opens a party when the user picks one, looks one up
 * by a typed code, or looks one up by a scanned QR code. onResume calls updateLocation, which
 * handles the location permission, reads the last known coordinates and calls loadPartyList.
 * PartyListLoadTask then posts the device UUID and coordinates, and parsePartyList turns the reply
 * into rows in loadedParties, which are copied into shownParties for the adapter. A later location
 * fix with other coordinates starts another load. Code lookups go through ServerLookupTask, which
 * stores the party's server in the static currentServer before starting PartyActivity.
 */
package com.welnebex;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Acts as its own LocationListener: updateLocation registers it, and both onPause and the first
 * fix in onLocationChanged unregister it.
 */
public class PartyListActivity extends AppCompatActivity implements LocationListener {
    public static int listLimit = 5;

    // Server of the party that was selected or looked up last
    public static String currentServer = "";
    // URL/cgi-bin/ of the server which sends the party list to app users
    public static String serverBaseUrl = "https://partylist.example/welnebex/listserver/public_html/cgi-bin/";

    /**
     * Binds shownParties to the list rows. It is created in setupPartyListView, and
     * PartyListLoadTask checks it for null before touching the shown rows.
     */
    private SimpleAdapter partyAdapter;

    /**
     * The rows the adapter reads. They are replaced only in PartyListLoadTask.onPostExecute on the
     * UI thread. The item click handler reads the keys "pass_exist", "code" and "server" from them
     * by position, so positions must match what the adapter shows.
     */
    private List<HashMap<String, String>> shownParties = new ArrayList<HashMap<String,String>>();
    /**
     * Working list shared by every load. doInBackground clears it, parsePartyList appends one map
     * per parsed record, and placeholder rows are added when nothing usable came back.
     */
    private List<HashMap<String, String>> loadedParties = new ArrayList<HashMap<String,String>>();

    /* Random UUID identifying this installation. It is saved within the preferences
       so that it stays the same for each installation. */
    public static String deviceUuid="";

    /**
     * Coordinates sent as "longi" and "lati". The value 0/0 is used when no location is known or
     * the permission was denied.
     */
    double longitude = 0;
    double latitude = 0;

    /**
     * Application context, set at the end of onCreate. Only ServerLookupTask.onPostExecute reads
     * it, and that can run only after a lookup started from the menu or a scan.
     */
    Context appContext;

    /**
     * Stays null until updateLocation gets past the permission check, which is why onPause tests
     * it before removing updates.
     */
    LocationManager locationManager;

    // Set once the location permission was asked for, so a denial is not asked again on resume.
    boolean locationPermissionAsked = false;

    /**
     * Accepts only results whose format is "QR_CODE" and whose content contains '#'. Content
     * without '#' is rejected with the qr_code_failed toast, even if it holds a bare party code.
     */
    private void handleScanResult(String theContent, String theFormat) {
        String thePartyCode;
        String thePartyPass;
        Context context;
        if (theFormat.equals("QR_CODE")) {
            // handle scan result
            /* The QR code holds the party code, optionally followed by '#' and the
               party password. */

            if (theContent.contains("#")) {
                // String.split drops trailing empty strings. "ABC#secret" gives two parts and a
                // lookup with "yes" and password "secret". "ABC#" gives one part, and "A#B#C"
                // gives three parts; both go to the else branch, which uses the first part as the
                // code, an empty password and an empty passRequired.
                String codePassInput[] = theContent.split("#");
                if (codePassInput.length == 2) {
                    thePartyCode = codePassInput[0];
                    thePartyPass = codePassInput[1];
                    lookupParty("yes", thePartyCode, thePartyPass);
                }
                else {
                    thePartyCode = codePassInput[0];
                    thePartyPass = "";
                    lookupParty("", thePartyCode, thePartyPass);
                }
            }
            else {
                context = getApplicationContext();
                ViewGroup toast_layout = (ViewGroup) findViewById(R.id.toast_layout);
                ToastHelper.showToast(context, toast_layout, R.string.qr_code_failed);
            }
        }
        else {
            context = getApplicationContext();
            ViewGroup toast_layout = (ViewGroup) findViewById(R.id.toast_layout);
            ToastHelper.showToast(context, toast_layout, R.string.not_a_qr_code);
        }
    }

    /**
     * An AsyncTask instance can be executed only once, so each lookup builds a new task.
     * passRequired is passed through unchanged as the "partypass" extra for PartyActivity.
     */
    private void lookupParty(String passRequired, String partyCode, String partyPass) {
        ServerLookupTask serverLookupTask = new ServerLookupTask();
        serverLookupTask.execute(passRequired, partyCode, partyPass);
    }

    /**
     * Asks the list server which server hosts a party code. The parameters are kept in fields
     * because onPostExecute needs them for the PartyActivity extras, and AsyncTask runs
     * onPostExecute after doInBackground has returned.
     */
    private class ServerLookupTask extends AsyncTask<String, Void, String> {
        String passRequired;
        String partyCode;
        String partyPass;

        // Run this code in background thread
        @Override
        protected String doInBackground(String... params) {

            passRequired = params[0];
            partyCode = params[1];
            partyPass = params[2];
            // onPostExecute treats any result other than exactly "0" as a failure, so this
            // starting value reports a failure when no reply is parsed.
            String result = "10";
            try {
                // Add your data
                HttpClient httpClient = new DefaultHttpClient();
                // Sends the single form field "partycode" as a URL-encoded POST body.
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(serverBaseUrl + "get_party_server.pl");
                List nameValuePairs = new ArrayList();
                nameValuePairs.add(new BasicNameValuePair("partycode", partyCode));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);
                if (response != null){
                    InputStream in = response.getEntity().getContent();
                    String serverAddressTemp = readStream(in);
                    // The reply is the status, then '#', then the server address. For "0#host",
                    // result is "0" and currentServer becomes "host". A reply "3" leaves
                    // currentServer unchanged and fails the lookup. A reply "0" without '#' makes
                    // index 1 throw, so the generic catch handles it and the result is no longer
                    // "0". A failed read yields the "Stream Exception" text, whose first part is
                    // not "0".
                    String[] serverAddressWithError = serverAddressTemp.split("#");
                    result = serverAddressWithError[0];
                    if (result.equals("0")){
                        // This static field is written here on the background thread and then read
                        // by the next screen that the UI thread starts.
                        currentServer = serverAddressWithError[1];
                    }
                }
                else {
                    result = "Unable to complete your request";
                }
            } catch (ClientProtocolException e){
                result = "Caught ClientProtocolException" + e;
            } catch (IOException e) {
                result = "Caught IOException " + e;
            } catch (Exception e) {
                // This appends to the starting value, so the result still differs from "0" and
                // counts as a failure.
                result += "Caught Exception " + e;
            }
            return result;
        }
        // End doInBackground

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread. Failures are told apart only by the substring "IOException",
            // which appears only in text from the IOException catch. Every other failure,
            // including a server status that is not "0", shows party_not_found.
            if (!result.equals("0")) {
                if (result.contains("IOException")) {
                    // The appended text goes only into the log line below; the toast shows the
                    // resource string itself.
                    result += " (" + appContext.getString(R.string.no_server_connection) + ")";
                    ToastHelper.showToast(appContext, (ViewGroup) findViewById(R.id.toast_layout), R.string.no_server_connection);
                }
                else {
                    ToastHelper.showToast(appContext, (ViewGroup) findViewById(R.id.toast_layout), R.string.party_not_found);
                }
                Log.w("GetServerAddressASA", result);
            }
            else{
                // The target is named by the package name plus ".PartyActivity" rather than by a
                // class literal. The extras carry the password flag, the code and the password,
                // which is empty for typed codes.
                Intent intent = new Intent();
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".PartyActivity");
                intent.putExtra("partypass", passRequired);
                intent.putExtra("partycode", partyCode);
                intent.putExtra("partypassword", partyPass);
                startActivity(intent);
            }
        }
        // End onPostExecute
    }


    /**
     * Parses the reply line by line, so each tag must sit on its own line. Values are remembered
     * across lines, and a <partypass> line closes a record, so that tag must come last in each
     * record. A record missing a tag reuses the value from the record before it. Returns the reply
     * joined without line breaks, or text starting with "Stream Exception" if reading fails;
     * PartyListLoadTask turns that text into an IOException.
     */
    private String parsePartyList(InputStream stream) {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        try {
            String currentPartyCode = "";
            String currentPartyName = "";
            String newLine = "";
            String currentPartyIcon = "";
            String currentPartyServer = "";
            while (((newLine = reader.readLine()) != null)) {
                builder.append(newLine);
                if (newLine.contains("<partycode>")) {
                    // Both tags are removed and then whitespace is trimmed, so "
                    // <partycode>AB12</partycode>" becomes "AB12". Text outside the tags on the
                    // same line is kept.
                    currentPartyCode = newLine.replaceAll("<partycode>|</partycode>", "").trim();
                }
                if (newLine.contains("<partyname>")) {
                    currentPartyName = newLine.replaceAll("<partyname>|</partyname>", "").trim();
                }
                if (newLine.contains("<partyicon>")) {
                    currentPartyIcon = newLine.replaceAll("<partyicon>|</partyicon>", "").trim();
                }
                if (newLine.contains("<partyserver>")) {
                    currentPartyServer = newLine.replaceAll("<partyserver>|</partyserver>", "").trim();
                }
                // This line completes a record, and the fields read so far are turned into one row
                // map.
                if (newLine.contains("<partypass>")) {
                    String currentPartyPassExist = newLine.replaceAll("<partypass>|</partypass>", "").trim();
                    HashMap<String, String> hm = new HashMap<String, String>();

                    int partyIcon;
                    // Only the exact strings "0" to "42" select an icon. Any other text, such as
                    // "", "07" or "43", falls to the default 0.
                    switch(currentPartyIcon) {
                        case "0":
                            partyIcon = 0;
                            break;
                        case "1":
                            partyIcon = 1;
                            break;
                        case "2":
                            partyIcon = 2;
                            break;
                        case "3":
                            partyIcon = 3;
                            break;
                        case "4":
                            partyIcon = 4;
                            break;
                        case "5":
                            partyIcon = 5;
                            break;
                        case "6":
                            partyIcon = 6;
                            break;
                        case "7":
                            partyIcon = 7;
                            break;
                        case "8":
                            partyIcon = 8;
                            break;
                        case "9":
                            partyIcon = 9;
                            break;
                        case "10":
                            partyIcon = 10;
                            break;
                        case "11":
                            partyIcon = 11;
                            break;
                        case "12":
                            partyIcon = 12;
                            break;
                        case "13":
                            partyIcon = 13;
                            break;
                        case "14":
                            partyIcon = 14;
                            break;
                        case "15":
                            partyIcon = 15;
                            break;
                        case "16":
                            partyIcon = 16;
                            break;
                        case "17":
                            partyIcon = 17;
                            break;
                        case "18":
                            partyIcon = 18;
                            break;
                        case "19":
                            partyIcon = 19;
                            break;
                        case "20":
                            partyIcon = 20;
                            break;
                        case "21":
                            partyIcon = 21;
                            break;
                        case "22":
                            partyIcon = 22;
                            break;
                        case "23":
                            partyIcon = 23;
                            break;
                        case "24":
                            partyIcon = 24;
                            break;
                        case "25":
                            partyIcon = 25;
                            break;
                        case "26":
                            partyIcon = 26;
                            break;
                        case "27":
                            partyIcon = 27;
                            break;
                        case "28":
                            partyIcon = 28;
                            break;
                        case "29":
                            partyIcon = 29;
                            break;
                        case "30":
                            partyIcon = 30;
                            break;
                        case "31":
                            partyIcon = 31;
                            break;
                        case "32":
                            partyIcon = 32;
                            break;
                        case "33":
                            partyIcon = 33;
                            break;
                        case "34":
                            partyIcon = 34;
                            break;
                        case "35":
                            partyIcon = 35;
                            break;
                        case "36":
                            partyIcon = 36;
                            break;
                        case "37":
                            partyIcon = 37;
                            break;
                        case "38":
                            partyIcon = 38;
                            break;
                        case "39":
                            partyIcon = 39;
                            break;
                        case "40":
                            partyIcon = 40;
                            break;
                        case "41":
                            partyIcon = 41;
                            break;
                        case "42":
                            partyIcon = 42;
                            break;
                        default:
                            partyIcon = 0;
                            break;
                    }

                    String partyIconDrawableDisplayed;
                    // The mipmap id is stored as a decimal string. For an ImageView, SimpleAdapter
                    // parses such a string as a resource id, and the row's icon view can only
                    // receive it that way.
                    switch(partyIcon) {
                        case 0:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_0);
                            break;
                        case 1:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_1);
                            break;
                        case 2:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_2);
                            break;
                        case 3:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_3);
                            break;
                        case 4:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_4);
                            break;
                        case 5:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_5);
                            break;
                        case 6:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_6);
                            break;
                        case 7:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_7);
                            break;
                        case 8:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_8);
                            break;
                        case 9:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_9);
                            break;
                        case 10:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_10);
                            break;
                        case 11:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_11);
                            break;
                        case 12:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_12);
                            break;
                        case 13:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_13);
                            break;
                        case 14:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_14);
                            break;
                        case 15:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_15);
                            break;
                        case 16:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_16);
                            break;
                        case 17:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_17);
                            break;
                        case 18:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_18);
                            break;
                        case 19:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_19);
                            break;
                        case 20:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_20);
                            break;
                        case 21:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_21);
                            break;
                        case 22:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_22);
                            break;
                        case 23:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_23);
                            break;
                        case 24:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_24);
                            break;
                        case 25:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_25);
                            break;
                        case 26:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_26);
                            break;
                        case 27:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_27);
                            break;
                        case 28:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_28);
                            break;
                        case 29:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_29);
                            break;
                        case 30:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_30);
                            break;
                        case 31:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_31);
                            break;
                        case 32:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_32);
                            break;
                        case 33:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_33);
                            break;
                        case 34:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_34);
                            break;
                        case 35:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_35);
                            break;
                        case 36:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_36);
                            break;
                        case 37:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_37);
                            break;
                        case 38:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_38);
                            break;
                        case 39:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_39);
                            break;
                        case 40:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_40);
                            break;
                        case 41:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_41);
                            break;
                        case 42:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_42);
                            break;
                        default:
                            partyIconDrawableDisplayed = Integer.toString(R.mipmap.ic_partyicon_0);
                            break;
                    }

                    hm.put("icon", partyIconDrawableDisplayed);
                    hm.put("name", currentPartyName);
                    // Only "1" shows the password icon. The raw flag is also kept under
                    // "pass_exist", because the click handler decides from that key.
                    if (currentPartyPassExist.equals("1")) {
                        hm.put("pass", Integer.toString(R.mipmap.ic_password_needed));
                    }
                    else {
                        hm.put("pass", Integer.toString(R.mipmap.ic_empty));
                    }
                    hm.put("code", currentPartyCode);
                    hm.put("pass_exist", currentPartyPassExist);
                    hm.put("server", currentPartyServer);
                    // This runs on the background thread and must not touch shownParties, which
                    // the adapter reads on the UI thread.
                    loadedParties.add(hm);
                }
            }
        } catch (Exception e) {
            // Records parsed before the failure stay in loadedParties; the IOException path in
            // PartyListLoadTask clears them.
            return "Stream Exception"+e;
        }

        return builder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_list);

        // Load the stored UUID or create and store a new one
        if (deviceUuid.equals("")) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String settingsUuid = settings.getString("UUID", "");
            if (settingsUuid.equals("")) {
                // No UUID stored yet, so create one.
                deviceUuid = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("UUID", deviceUuid);
                // apply writes to disk asynchronously. The value is already in deviceUuid, so the
                // first load does not wait for the write.
                editor.apply();
            } else {
                deviceUuid = settingsUuid;
            }
        }

        // The adapter must exist before onResume starts the first load, because PartyListLoadTask
        // drops its result when partyAdapter is null.
        setupActionBar();
        setupPartyListView();

        appContext = getApplicationContext();
    }

    /**
     * Typed codes always go to lookupParty with passRequired "yes" and an empty password. An empty
     * entry does nothing apart from closing the dialog.
     */
    private void showSearchDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.Insert_code));
        alert.setCancelable(true);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        input.setBackgroundResource(R.drawable.edittext);
        input.setTextSize(24);
        input.setTextColor(getResources().getColor(R.color.ThemeBlack));
        input.setHint(R.string.only_letters);

        alert.setView(input);
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String partyCodeInputValue = input.getText().toString();

                if (!partyCodeInputValue.equals("")) {
                    lookupParty("yes", partyCodeInputValue, "");
                }
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        // AlertDialog creates its buttons only when the dialog is shown, so this lookup has to
        // follow show().
        Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonOK.setTextColor(getResources().getColor(R.color.ThemeColorLight));
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null) {
            actionBar.setLogo(R.mipmap.ic_actionbar_logo);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    private void setupPartyListView() {
        ListView listView = (ListView) this.findViewById(R.id.listViewPartyList);
        //Color (Highlight) of the list items when they're tapped upon
        listView.setSelector(R.drawable.listview_selector);

        // Only the icon, name and password icon are bound to views. "code", "pass_exist" and
        // "server" ride along in the same maps for the click handler.
        String[] from = {"icon", "name", "pass"};
        int[] to = {R.id.item_icon, R.id.item_title, R.id.item_pass};

        partyAdapter = new SimpleAdapter(this, shownParties, R.layout.listview_partylist,
                from, to);

        listView.setAdapter(partyAdapter);
        // The list is still empty at this point; rows appear when the first PartyListLoadTask
        // finishes.
        partyAdapter.notifyDataSetChanged();

        //go to PartyActivity when user selects a list item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent();
                intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".PartyActivity");
                // Placeholder rows carry code "0" and pass_exist "0" but no "server" key. Clicking
                // one stores null in currentServer and opens PartyActivity with code "0".
                String partyPassNeeded = shownParties.get(position).get("pass_exist");

                // Converts the list's "1"/other flag into the "yes"/"" form that ServerLookupTask
                // also passes.
                if (partyPassNeeded.equals("1")) {
                    intent.putExtra("partypass", "yes");
                }
                else {
                    intent.putExtra("partypass", "");
                }
                intent.putExtra("partypassword", "");
                intent.putExtra("partycode", shownParties.get(position).get("code"));
                currentServer = shownParties.get(position).get("server");
                startActivity(intent);
            }
        });
    }

    /**
     * Asks for a missing permission once and returns without loading the list. Once asked, the
     * list loads, with 0/0 if the permission was denied. Coordinates are reset to 0 first, so the
     * list is requested with 0/0 whenever no last known location exists.
     */
    void updateLocation() {
        if (!locationPermissionAsked && !checkLocationPermission()) {
            locationPermissionAsked = true;
            return;
        }

        longitude = 0;
        latitude = 0;
        // Get the location manager
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // With empty criteria and enabledOnly false, any provider may be returned, including a
        // disabled one. The last known location may then be null, which leaves 0/0.
        String bestProvider = locationManager.getBestProvider(criteria, false);
        if (bestProvider != null && !bestProvider.equals("")) {
            // Checked again because, once locationPermissionAsked is true, a denied permission
            // still reaches this point; the location calls are then skipped and the list loads
            // with 0/0.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location location = locationManager.getLastKnownLocation(bestProvider);
                if (location != null) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                }
                // Fixes arrive at most every 2000 ms or 1 m of movement, but onLocationChanged
                // unregisters after the first one.
                locationManager.requestLocationUpdates(bestProvider, 2000, 1, this);
            }
        }
        // Loads at once with whatever coordinates are known now. A later fix with different
        // coordinates triggers a second load.
        loadPartyList();
    }

    /**
     * Returns false right after asking, so nothing loads on this pass. The list is loaded when
     * onResume calls updateLocation again after the permission dialog closes, whatever the answer.
     * The request code here is 1.
     */
    private boolean checkLocationPermission() {
        // Ask for the location permission if it isn't granted yet
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            return false;
        }
        return true;
    }

    /**
     * Each return to this screen re-reads the location and reloads the list; this also completes
     * the load skipped while the permission dialog was open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No fix may come while the screen is away; updateLocation asks again on resume.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Joins the lines without separators, so "0#\nhost" becomes "0#host". If reading fails it
     * returns text starting with "Stream Exception", which is never the status "0".
     */
    public String readStream(InputStream in) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        try {
            String nextpara = "";
            while (((nextpara = reader.readLine()) != null)) {
                sb.append(nextpara);
            }
        } catch (Exception e) {
            return "Stream Exception"+e;
        }
        return sb.toString();
    }

    // Called when the user click the button
    public void buttonOnClick(View view) {
        startActivity(new Intent(getApplicationContext(), PartyCreateActivity.class));
    }

    /**
     * A new task runs for each call. AsyncTask.execute uses one serial background thread, so loads
     * run one after another and do not clear or fill loadedParties at the same time.
     */
    public void loadPartyList() {
        PartyListLoadTask loadPartyListTask = new PartyListLoadTask();
        loadPartyListTask.execute();
    }

    /**
     * Fills and copies loadedParties on the background thread and puts that copy into shownParties
     * only in onPostExecute on the UI thread. This way the adapter's list is never changed off the
     * UI thread, and a later load never changes the list being copied.
     */
    private class PartyListLoadTask extends AsyncTask<String, Void, String> {
        // The parties of this load, copied on the background thread for onPostExecute.
        private List<HashMap<String, String>> parties;

        @Override
        protected void onPreExecute() {}

        // Run this code in background thread
        @Override
        protected String doInBackground(String... params) {

            // Any result other than "0" is logged in onPostExecute; the generic catch appends to
            // this value.
            String result="999";
            // Cleared first, because loadedParties still holds the previous load's rows.
            loadedParties.clear();

            try {
                // Add your data
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(serverBaseUrl + "get_party_list.pl");
                List nameValuePairs = new ArrayList();
                // The server receives the UUID and coordinates as text, for example "0.0" for both
                // coordinates when no location is known.
                nameValuePairs.add(new BasicNameValuePair("uuid", deviceUuid));
                nameValuePairs.add(new BasicNameValuePair("lati", String.valueOf(latitude)));
                nameValuePairs.add(new BasicNameValuePair("longi", String.valueOf(longitude)));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Execute HTTP Post Request
                HttpResponse response = httpClient.execute(httpPost);
                if (response != null) {
                    InputStream in = response.getEntity().getContent();
                    // A reply that breaks off counts as a lost connection.
                    String parseResult = parsePartyList(in);
                    if (parseResult.startsWith("Stream Exception")) {
                        throw new IOException(parseResult);
                    }
                    // Reaching this point means the whole reply was read; an empty loadedParties
                    // then means the server listed no parties.
                    result = "0";

                    // An empty result becomes one row showing no_parties_near_to_you, so the list
                    // is never blank after a successful read.
                    if (loadedParties.isEmpty()) {
                        HashMap<String, String> hm = new HashMap<String, String>();
                        hm.put("icon", Integer.toString(R.mipmap.ic_empty));
                        hm.put("name", getString(R.string.no_parties_near_to_you));
                        hm.put("pass", Integer.toString(R.mipmap.ic_empty));
                        hm.put("code", "0");
                        hm.put("pass_exist", "0");
                        loadedParties.add(hm);
                    }
                } else {
                    result = "Unable to complete your request";
                }
            } catch (ClientProtocolException e){
                result = "Caught ClientProtocolException" + e;
            } catch (IOException e) {
                // Drops any records parsed before the failure and shows a single
                // no_server_connection row instead.
                loadedParties.clear();
                HashMap<String, String> hm = new HashMap<String, String>();
                hm.put("icon", Integer.toString(R.mipmap.ic_empty));
                hm.put("name", getString(R.string.no_server_connection));
                hm.put("pass", Integer.toString(R.mipmap.ic_empty));
                hm.put("code", "0");
                hm.put("pass_exist", "0");
                loadedParties.add(hm);
                result = "Caught IOException " + e;
            } catch (Exception e) {
                result += "Caught Exception " + e;
            }
            parties = new ArrayList<HashMap<String, String>>(loadedParties);
            return result;
        }
        // End doInBackground

        @Override
        protected void onProgressUpdate(Void... values) {}

        @Override
        protected void onPostExecute(String result) {
            // Failures are only logged; the rows are shown in every case, so placeholder rows
            // carry the error to the user.
            if (!result.equals("0")) {
                Log.w("GetPartyList", result);
            }
            // A load can finish only after onCreate has built the adapter, because loads start in
            // onResume or later, but the rows are skipped if the adapter is missing.
            if (partyAdapter != null) {
                shownParties.clear();
                shownParties.addAll(parties);
                partyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_party_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Reloading goes through updateLocation rather than loadPartyList, so coordinates are
        // reset and read again, and the permission is asked for if it has not been yet.
        if (id == R.id.action_reload) {
            Context context = PartyListActivity.this;
            ViewGroup toast_layout = (ViewGroup) findViewById(R.id.toast_layout);
            ToastHelper.showToast(context, toast_layout, R.string.reload);
            updateLocation();

            return true;
        }

        if (id == R.id.action_search) {
            showSearchDialog();
            return true;
        }

        if (id == R.id.action_qrcode) {
            startQrScan();
            return true;
        }

        if (id == R.id.action_about) {
            Intent intent = new Intent();
            intent.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".AboutActivity");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 is the one startQrScan uses; other request codes are passed to super
        // only.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                // These extra keys are the ones the scanner app puts in its result Intent.
                String contents = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                // Handle successful scan
                handleScanResult(contents, format);
            } else if (resultCode == RESULT_CANCELED) {
                // Result codes other than OK and CANCELED are ignored silently.
                ToastHelper.showToast(getApplicationContext(), (ViewGroup) findViewById(R.id.toast_layout), R.string.cant_get_qr_code);
            }
        }
    }

    /**
     * setPackage limits the Intent to the scanner app. If that app is missing,
     * startActivityForResult throws ActivityNotFoundException and the catch opens its store
     * listing. The market: URI is tried first, and the https page is used when no app handles
     * market: links.
     */
    void startQrScan(){
        try {
            //start the scanning activity from the com.google.zxing.client.android.SCAN intent
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
            //request code
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            try {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.google.zxing.client.android"));
                startActivity(marketIntent);
            } catch (ActivityNotFoundException a) {
                //open the Play Store website if no market app is installed
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android"));
                startActivity(marketIntent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A configuration change, such as a rotation, builds this screen anew: only a real end
        // closes the app.
        if (!isChangingConfigurations()) {
            finish();
            // Ending the process also resets the static fields, so deviceUuid is read from
            // preferences again and currentServer is empty on the next launch.
            System.exit(0);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        double lo = location.getLongitude();
        double la = location.getLatitude();
        // Unregister, since we've received the location
        locationManager.removeUpdates(this);
        // Coordinates are compared exactly. For example, a last known 0/0 followed by a fix at
        // 52.5/13.4 reloads the list, while a fix equal to the last known location does not.
        if(lo!=longitude || la!=latitude) {
            longitude = lo;
            latitude = la;
            loadPartyList();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // not needed
    }

    @Override
    public void onProviderEnabled(String provider) {
        // not needed
    }

    /**
     * No action is taken, so a disabled provider leaves the last coordinates in place for later
     * loads.
     */
    @Override
    public void onProviderDisabled(String provider) {
        // not needed
    }
}
