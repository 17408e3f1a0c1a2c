/*
 * Runs one party screen. From the launching intent it takes a party code and password, asking for
 * the password in a dialog when needed, then fetches the party's name, owner flag and source from
 * the server. After that it builds the action-bar tabs and loads the current song list. Each
 * server call is an AsyncTask that posts the form fields partycode, partypass and whoami and reads
 * a reply with one tag per line. The results go into static fields that the fragments, the static
 * helpers and the tasks all share. For an owner ("1") a music service is bound, and pause and next
 * buttons appear once it connects; leaving goes through a dialog, and an owner can also ask the
 * server to delete the party.
 */
package com.welnebex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PartyActivity extends AppCompatActivity {
    /**
     * Set to this activity at the start of onCreate and replaced by the application context at its
     * end. dpToPixels, the tab listener and the tasks read resources and show toasts through it,
     * so they need onCreate to have run first.
     */
    static Context appContext;
    private AdView adView;
    /**
     * Created only in addPauseButton, after the music service connects, so it stays null for
     * guests and until the owner's service is bound.
     */
    static ImageButton pauseButton;
    static ImageButton nextButton;
    private Intent serviceIntent;
    public static ActionBar actionBar;
    static ListView songList;
    /**
     * The most recently created instance. The static tasks use it to find the toast layout and to
     * finish the screen.
     */
    private static Activity activity;
    static SimpleAdapter songAdapter;
    /**
     * Backing list of songAdapter, with one map per row keyed by title, artist and
     * duration_display. Its contents are replaced only on the UI thread, in
     * LoadCurrentTask.onPostExecute.
     */
    static List<HashMap<String, String>> currentSongs = new ArrayList<>();
    /**
     * Scratch list that readCurrentSongs fills on a background thread with entries taken from
     * YourMusicFragment.displayedSongs.
     */
    static List<HashMap<String, String>> filteredSongs = new ArrayList<>();
    /**
     * The last <number> value read by readCurrentSongs. A following <time> line uses it to pick
     * the matching song.
     */
    static String songNumber = "";
    public static ProgressDialog progressDialog;
    public static MusicService musicService;
    private boolean serviceBound;
    static AlertDialog leaveDialog;
    /**
     * Party state, all reset to "" by resetPartyState. The code compares partyOwner with "1" for
     * the owner and "0" for a guest, and partySource with "Local music" to enable the tabs and the
     * song lists.
     */
    static String partyCode = "";
    static String partyPassword = "";
    static String partyName = "";
    static String partyOwner = "";
    static String partySource = "";
    /**
     * On connect, keeps the service in musicService and resets its player, then adds the pause
     * button before the next button. The next button's click handler sets the pause button's icon,
     * so the pause button must already exist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.LocalBinder binder = (MusicService.LocalBinder) service;
            musicService = binder.getService();
            serviceBound = true;
            musicService.resetPlayer();
            addPauseButton();
            addNextButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Calls the action bar's non-public setHasEmbeddedTabs(false) by reflection so that the tabs
     * sit in their own row. Any failure, such as the method not existing, is swallowed and leaves
     * the default tab layout. It runs after the tabs are added and again on each configuration
     * change, so the setting is applied again after rotation.
     */
    public void disableEmbeddedTabs() {
        try {
            actionBar = getSupportActionBar();
            Method mSetHasEmbeddedTabsMethod = actionBar.getClass()
                    .getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
            mSetHasEmbeddedTabsMethod.setAccessible(true);
            mSetHasEmbeddedTabsMethod.invoke(actionBar, false);
        } catch (Exception e) {
            // we can ignore this exception
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        disableEmbeddedTabs();
    }

    @Override
    protected void onStop() {
        // A showing progress dialog is dismissed so it is not left attached to a stopped window.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume right after onCreate, partySource is still "" because PartyDataTask
        // has not finished, so nothing reloads here. The first load for a local-music party comes
        // from PartyDataTask.onPostExecute instead.
        if(partySource.equals("Local music")) {
            loadCurrentSongs();
            YourWishFragment.loadWishList();
            PlaylistFragment.reloadPlaylist();
        }
        // The ad paused in onPause resumes, and loadAds then requests a fresh ad.
        adView.resume();
        loadAds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Handle reload
        if(id == R.id.action_reload) {
            // Only local-music parties reload their lists, but the reload toast is shown for every
            // party.
            if(partySource.equals("Local music")) {
                PlaylistFragment.reloadPlaylist();
                YourWishFragment.loadWishList();
                loadCurrentSongs();
            }
            ToastHelper.showToast(
                    getApplicationContext(),
                    (ViewGroup) findViewById(R.id.toast_layout),
                    R.string.reload
            );

            return true;
        }

        // Handle party data
        if (id == R.id.action_partydata) {
            Intent i = new Intent();
            // The target activity is named by the app's package plus a simple class name, so it
            // must live directly in that package.
            i.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".ShowPartyDataActivity");
            startActivity(i);
            return true;
        }

        // Handle about
        if (id == R.id.action_about) {
            Intent i = new Intent();
            i.setClassName(getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".AboutActivity");
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter maps the keys title, artist and duration_display to the row views and keeps a
     * reference to currentSongs itself. For this reason the list is refilled in place and never
     * swapped for a new one.
     */
    private void setupSongList() {
        songList = findViewById(R.id.listCurrent);

        String[] from = {
                "title",
                "artist",
                "duration_display"
        };

        songAdapter = new SimpleAdapter(
                getApplicationContext(),
                currentSongs,
                R.layout.listview_songlist_current,
                from,
                new int[] {
                        R.id.title,
                        R.id.artist,
                        R.id.duration
                }
        );

        songList.setAdapter(songAdapter);

        // notify the list view of new songlist
        songList.deferNotifyDataSetChanged();
    }

    /**
     * Adds a 50 by 50 dp button to the bottom-right corner of partyLayout with no margins. A click
     * restarts playback through the service and shows the pause icon, since playback is running
     * after a restart.
     */
    private void addNextButton() {
        // Add next Button
        nextButton = new ImageButton(this);
        nextButton.setImageResource(R.mipmap.ic_next);
        nextButton.setBackgroundResource(R.drawable.button_background_current);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.partyLayout);
        // Define the LayoutParams
        final RelativeLayout.LayoutParams nextButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Set next Button parameters
        nextButtonParams.height = dpToPixels(50);
        nextButtonParams.width = dpToPixels(50);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Set align parent right
        // Set margins next Button
        nextButtonParams.setMargins(
                dpToPixels(0),
                dpToPixels(0),
                dpToPixels(0),
                dpToPixels(0)
        );
        mainLayout.addView(nextButton, nextButtonParams);

        // Listener for next Button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                musicService.restartPlayback();
                updatePauseIcon("pause");
            }
        });
    }

    /**
     * Same size and corner as the next button, but with a 50 dp right margin, which places it
     * directly left of the 50 dp next button.
     */
    private void addPauseButton() {
        // Add pause Button
        pauseButton = new ImageButton(this);
        pauseButton.setImageResource(R.mipmap.ic_pause);
        pauseButton.setBackgroundResource(R.drawable.button_background_current);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.partyLayout);
        // Define the LayoutParams
        final RelativeLayout.LayoutParams pauseButtonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Set pause Button parameters
        pauseButtonParams.height = dpToPixels(50);
        pauseButtonParams.width = dpToPixels(50);
        pauseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pauseButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // Set align parent right
        // Set margins pause Button
        pauseButtonParams.setMargins(
                dpToPixels(0),
                dpToPixels(0),
                dpToPixels(50),
                dpToPixels(0)
        );
        mainLayout.addView(pauseButton, pauseButtonParams);

        // Listener for pause Button
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Works as a toggle. If the service is paused it starts and the pause icon is
                // shown; if it is playing it pauses and the play icon is shown. If it is neither,
                // the click returns without touching the icon or the notification. The status
                // string names the icon to show and is also passed to showNotification.
                String status = "";
                if(musicService.isPaused()) {
                    musicService.start();
                    musicService.setPaused(false);
                    status = "pause";
                } else if(musicService.isPlaying()) {
                    musicService.pause();
                    musicService.setPaused(true);
                    status = "play";
                } else {
                    // Do nothing
                    return;
                }
                updatePauseIcon(status);
                musicService.showNotification(status);
            }
        });
    }

    /**
     * Used for the playlist tab: it hides the ad and shows the song list. The owner's buttons are
     * shown only if they already exist, because they are created only when the service connects.
     */
    private void showSongList() {
        adView.setVisibility(View.INVISIBLE);
        songList.setVisibility(View.VISIBLE);

        // pause button only for party owner visible if it exists
        if(partyOwner.equals("1")) {
            if(pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }

        // next button only for party owner visible if it exists
        if(partyOwner.equals("1")) {
            if(nextButton != null) {
                nextButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Called from onCreate and onResume. The view is paused with the screen and destroyed only in
     * onDestroy, so it can load again on resume.
     */
    private void loadAds() {
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");

        // The view is looked up again on each call, so adView is set from onCreate on and onPause
        // can use it.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * The null check on serviceIntent makes binding happen only once per activity instance.
     * Binding with BIND_AUTO_CREATE creates the service, and startService also starts it, so it
     * keeps running after an unbind until leaveParty calls stopService.
     */
    private void bindMusicService() {
        if(serviceIntent == null) {
            serviceIntent = new Intent(this, MusicService.class);
            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            startService(serviceIntent);
        }
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    private void destroyAds() {
        if(adView != null) {
            // destroy AdView
            adView.destroy();
            adView = null;
        }
    }

    /**
     * "pause" shows the pause icon, and any other value shows the play icon. The method is static
     * so it can be called without the activity, but it needs pauseButton to exist.
     */
    public static void updatePauseIcon(String status) {
        if(status.equals("pause")) {
            pauseButton.setImageResource(R.mipmap.ic_pause);
        } else {
            pauseButton.setImageResource(R.mipmap.ic_play);
        }
    }

    /**
     * Joins the reply's lines without separators and tracks the song number line by line. Each
     * <time> line adds the displayed song whose "number" equals the latest <number>. Example:
     * "<number>12</number>" followed by a <time> line sets songNumber to "12", and if
     * displayedSongs holds number "12" at index 3, that map is added to filteredSongs. A number
     * with no match is skipped, and a <time> line that appears before any <number> uses the
     * previous song's number.
     */
    public static String readCurrentSongs(InputStream in) {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
                if (line.contains("<number>")) {
                    // Both tags are removed and the indentation trimmed, so a value is read only
                    // when its tags sit on the same line.
                    songNumber = line.replaceAll(
                            "<number>|</number>",
                            ""
                    ).trim();
                }
                if(line.contains("<time>")) {
                    line.replaceAll(
                            "<time>|</time>",
                            ""
                    ).trim();
                    // Linear search in which the first song with a matching number wins.
                    int index = -1;
                    // get the index of the matching element by song number
                    for(int i=0; i < YourMusicFragment.displayedSongs.size(); i++) {
                        if(YourMusicFragment.displayedSongs.get(i).get("number").equals(songNumber)) {
                            index = i;
                            break;
                        }
                    }
                    // only if index was found
                    if(index >= 0) {
                        filteredSongs.add(YourMusicFragment.displayedSongs.get(index));
                    }
                }
            }
        } catch (Exception e) {
            // A read failure is returned as an error text, "Error Stream Exception...", rather
            // than thrown. Everything read before the failure is discarded.
            return "Error Stream Exception" + e;
        }

        return out.toString();
    }

    /**
     * Joins the lines without separators, so a reply of "0" followed by a newline comes back as
     * "0". A read failure returns "Stream Exception" plus the exception text instead of throwing.
     */
    public static String readStream(InputStream in) {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        } catch (Exception e) {
            return "Stream Exception" + e;
        }
        return out.toString();
    }

    /**
     * Multiplies by the screen density and adds 0.5 before the cast truncates, which rounds to the
     * nearest pixel. Example: 50 dp at a density of 2.625 gives 131.25, then 131.75, then 131. It
     * needs appContext to be set.
     */
    public static int dpToPixels(int dp) {
        float density = appContext.getResources().getDisplayMetrics().density;
        return (int)(dp * density + 0.5f);
    }

    /**
     * The task takes partyCode and partyPassword when it is constructed here, not when it runs.
     */
    private void runDeleteParty() {
        new DeletePartyTask().execute();
    }

    // Async task to delete party when party owner leaves the party
    private static class DeletePartyTask extends AsyncTask<String, Void, String> {
        // Taken when the task is made, before leaveParty clears them through resetPartyState.
        private final String code = partyCode;
        private final String password = partyPassword;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpResponse response;
            // "10" is kept only by the generic catch, whose result then starts with "10".
            String responseString = "10";
            try {
                // prepare request
                HttpClient httpClient = new DefaultHttpClient();
                // Posts to currentServer first. Only when that call returns a response is the same
                // form posted to serverBaseUrl. Only the first server's reply is returned; the
                // second reply is not read, and an exception from the second call replaces the
                // result through the catch blocks.
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(PartyListActivity.currentServer + "delete_party.pl");
                List nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("partycode", code));
                nameValuePairs.add(new BasicNameValuePair("partypass", password));
                nameValuePairs.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // make a request to current server
                response = httpClient.execute(httpPost);

                // process response
                if(response != null) {
                    responseString = readStream(response.getEntity().getContent());

                    // make a request to the second server as well
                    httpClient = new DefaultHttpClient();
                    httpPost = new HttpPost(PartyListActivity.serverBaseUrl + "delete_party.pl");
                    // The same list of form fields is wrapped in a new entity for the second
                    // request.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // make a request to the second server
                    httpClient.execute(httpPost);

                    return responseString;
                } else {
                    return "Unable to complete your request";
                }
            } catch (ClientProtocolException e) {
                return "Caught ClientProtocolException" + e;
            } catch (IOException e) {
                return "Caught IOException " + e;
            } catch (Exception e) {
                return responseString + "Caught Exception " + e.toString();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // response has not been sent successfully
            if(!result.equals("0")) {
                if(result.contains("IOException")) {
                    result += " (" + appContext.getString(R.string.no_server_connection) + ")";
                    ToastHelper.showToast(
                            appContext,
                            (ViewGroup) activity.findViewById(R.id.toast_layout),
                            R.string.no_server_connection
                    );
                }
                Log.w("DeleteParty", result);
            }
        }
    }

    /**
     * This is an inner, non-static class because it needs PartyActivity.this for the dialog, the
     * resources and finish().
     */
    private class PartyDataTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // show a spinner and information, that data is currently loaded
            progressDialog = new ProgressDialog(PartyActivity.this);
            // The spinner cannot be cancelled by the user. It is stored in the static
            // progressDialog so that onStop can dismiss it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.load_party_data));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            Resources res = getResources();
            progressDialog.setIndeterminateDrawable(res.getDrawable(R.drawable.progressbar_spinner));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpResponse response;
            String responseString = "10";
            try {
                // prepare request
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(PartyListActivity.currentServer + "get_party_data.pl");
                List nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("partycode", partyCode));
                nameValuePairs.add(new BasicNameValuePair("partypass", partyPassword));
                nameValuePairs.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // make a request to server
                response = httpClient.execute(httpPost);

                // process response
                if(response != null) {
                    // get response
                    InputStream in = response.getEntity().getContent();
                    // parse party result
                    String parseResult = parsePartyInfo(in);
                    // parsePartyInfo has already set partyName, partyOwner and partySource as a
                    // side effect, so "0" here means the reply was read completely.
                    responseString = "0";
                    // handle parse errors
                    if (parseResult.substring(0, 5).equals("Error")) {
                        // Drops the six-character "Error " prefix. For example, "Error Stream
                        // Exception java.io.IOException" becomes "Stream Exception
                        // java.io.IOException", which onPostExecute then handles as an
                        // IOException.
                        responseString = parseResult.substring(6);
                    }
                } else {
                    responseString = "Unable to complete your request";
                }
            } catch (ClientProtocolException e) {
                responseString = "Caught ClientProtocolException" + e;
            } catch (IOException e) {
                responseString = "Caught IOException " + e;
            } catch (Exception e) {
                // Prefixing the result with "10" keeps it from ever equalling "0".
                responseString = responseString + "Caught Exception " + e.toString();
            }

            return responseString;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Response has not been received successfully
            if(!result.equals("0")) {
                // An IOException shows the no-connection toast; any other failure is checked for
                // the password case.
                if(result.contains("IOException")) {
                    result += " (" + appContext.getString(R.string.no_server_connection) + ")";
                    ToastHelper.showToast(
                            appContext,
                            (ViewGroup) findViewById(R.id.toast_layout),
                            R.string.no_server_connection
                    );
                } else {
                    // negative response has been received
                    if(result.length() >= 5 && result.substring(result.length() - 5, result.length() - 4).equals("1")) {
                        // The condition above reads the single character five places from the end
                        // of the result. For "12345" that character is "1", so the password toast
                        // is shown.
                        ToastHelper.showToast(
                                getApplicationContext(),
                                (ViewGroup) findViewById(R.id.toast_layout),
                                R.string.password_incorrect
                        );
                    }
                }
                Log.w("GetPartyData", result);
                // Any result other than "0" closes the screen after logging it.
                finish();
            }
            else {
                // The order matters. The fragments reload first, then the tabs are built now that
                // partySource and partyName are known, then the current songs load. Only an owner
                // binds the music service, which later adds the playback buttons.
                reloadLocalMusic();
                setupActionBar();
                loadCurrentSongs();

                if(partyOwner.equals("1")) {
                    bindMusicService();
                }
            }
        }
    }

    /**
     * filteredSongs is cleared and refilled in the background and copied there, and that copy goes
     * into currentSongs on the UI thread only when the result is "0", so a failed load keeps the
     * previous list on screen and a later load cannot change what is being shown.
     */
    private static class LoadCurrentTask extends AsyncTask<String, Void, String> {
        // The songs this load found, copied on the background thread for onPostExecute.
        private List<HashMap<String, String>> loadedSongs;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... arg0) {
            HttpResponse response;
            // "10" is kept only by the generic catch, so a failure never produces "0".
            String responseString = "10";
            try {
                // The list is emptied before the request, so a failed request leaves it empty or
                // partly filled.
                filteredSongs.clear();

                // prepare request
                HttpClient httpClient = new DefaultHttpClient();
                HttpEntityEnclosingRequestBase httpPost = new HttpPost(PartyListActivity.currentServer + "get_current.pl");
                List nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("partycode", partyCode));
                nameValuePairs.add(new BasicNameValuePair("partypass", partyPassword));
                nameValuePairs.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // make a request to server
                response = httpClient.execute(httpPost);

                // process response
                if(response != null) {
                    // get response
                    InputStream in = response.getEntity().getContent();
                    // parse song list
                    String parseResult = readCurrentSongs(in);
                    responseString = "0";
                    // handle parse errors
                    if (parseResult.startsWith("Error")) {
                        // Drops the six-character "Error " prefix of a failed stream read.
                        responseString = parseResult.substring(6);
                    }
                } else {
                    responseString = "Unable to complete your request";
                }
            } catch (ClientProtocolException e) {
                responseString = "Caught ClientProtocolException" + e;
            } catch (IOException e) {
                responseString = "Caught IOException " + e;
            } catch (Exception e) {
                responseString = responseString + "Caught Exception " + e.toString();
            }
            // The copy is made in both the success and failure cases, but onPostExecute uses it
            // only for "0".
            loadedSongs = new ArrayList<>(filteredSongs);

            return responseString;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // The contents are replaced in place so that songAdapter, which holds this same list,
            // shows the new rows.
            if(result.equals("0")) {
                currentSongs.clear();
                currentSongs.addAll(loadedSongs);

                // check if songAdapter has been initialized correctly
                if(songAdapter != null) {
                    // synchronize the adapter with song list
                    songAdapter.notifyDataSetChanged();
                }
            }
            else {
                // An IOException shows the no-connection toast. A guest whose result is one to
                // nine digits and at least 1000 sees the party error toast, has the party state
                // reset and leaves the screen: "1000" leaves, while "999" is only logged. Nine
                // digits stay below the int limit, so Integer.valueOf cannot overflow. Owners
                // never leave through this branch.
                if(result.contains("IOException")) {
                    result += " (" + appContext.getString(R.string.no_server_connection) + ")";
                    ToastHelper.showToast(
                            appContext,
                            (ViewGroup) activity.findViewById(R.id.toast_layout),
                            R.string.no_server_connection
                    );
                } else if(partyOwner.equals("0") && result.matches("\\d{1,9}") && Integer.valueOf(result) >= 1000) {
                    // handle error
                    ToastHelper.showToast(
                            appContext,
                            (ViewGroup) activity.findViewById(R.id.toast_layout),
                            R.string.party_error
                    );
                    // The state is reset before finishing, so the static party fields are already
                    // cleared when the screen closes.
                    resetPartyState();
                    activity.finish();
                }
                // Every failure is logged, whichever branch ran.
                Log.w("LoadCurrent", result);
            }
        }
    }

    private void fetchPartyData() {
        // fetch current party data
        PartyDataTask partyDataTask = new PartyDataTask();
        partyDataTask.execute();
    }

    /**
     * The dialog cannot be cancelled and has only an OK button. The entered text, even if empty,
     * becomes partyPassword and the fetch starts; any result other than "0" then closes the
     * screen.
     */
    private void showPasswordDialog() {
        AlertDialog.Builder passwordAlert = new AlertDialog.Builder(this);

        // Set a Title for the Alert Dialog
        passwordAlert.setTitle(getString(R.string.Insert_password));

        // Set this dialog as not-Cancelable by clicking outside of it
        passwordAlert.setCancelable(false);

        // Set an Icon for the Alert Dialog
        passwordAlert.setIcon(R.mipmap.ic_password_needed);

        // Define an EditText for the password input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setBackgroundResource(R.drawable.edittext);
        input.setTextSize(24);
        input.setTextColor(getResources().getColor(R.color.ThemeBlack));
        input.setHint(R.string.only_letters);

        // Set layout to dialog
        passwordAlert.setView(input);

        // Define the positive/ok button for the Alert Dialog
        passwordAlert.setPositiveButton(
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        partyPassword = input.getText().toString();
                        fetchPartyData();
                    }
                }
        );

        // Create the password alert
        AlertDialog passwordDialog = passwordAlert.create();

        // Show the alert
        passwordDialog.show();

        // The button is looked up after show(), once the dialog's buttons exist.
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.ThemeColorLight));
    }

    private void leaveParty() {
        // An owner's service is stopped and unbound, and musicService is cleared. serviceIntent is
        // set only by bindMusicService.
        if(partyOwner.equals("1")) {
            // stop and unbind the service that plays the music
            stopService(serviceIntent);
            unbindService(serviceConnection);
            serviceBound = false;
            musicService = null;
        }

        // reset all party related class vars
        resetPartyState();

        // Calls the superclass directly, because this class's onBackPressed would open the leave
        // dialog again.
        super.onBackPressed();
    }

    /**
     * The dialog is shown first and its content is then replaced with a custom layout whose
     * buttons are found afterwards. Only "0" gets the guest layout; any other owner value,
     * including "" before the party data has loaded, gets the owner layout with its extra delete
     * button.
     */
    private void showLeaveDialog() {
        // Kept in a static field so the button listeners can dismiss it.
        leaveDialog = new AlertDialog.Builder(this).create();
        leaveDialog.show();
        if(partyOwner.equals("0")) {
            leaveDialog.setContentView(R.layout.leave_party_alert);
            Button leaveNo = leaveDialog.findViewById(R.id.buttonN);
            leaveNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveDialog.dismiss();
                }
            });
            Button leaveYes = leaveDialog.findViewById(R.id.buttonY);
            leaveYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveDialog.dismiss();
                    leaveParty();
                }
            });
        } else {
            leaveDialog.setContentView(R.layout.leave_party_alert_owner);
            Button leaveNo = leaveDialog.findViewById(R.id.buttonNOwner);
            leaveNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveDialog.dismiss();
                }
            });
            Button leaveYes = leaveDialog.findViewById(R.id.buttonYOwner);
            leaveYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveDialog.dismiss();
                    leaveParty();
                }
            });
            // Starts the delete request and then leaves the party after a delay.
            Button leaveYesAndDelete = leaveDialog.findViewById(R.id.buttonYaDOwner);
            leaveYesAndDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    leaveDialog.dismiss();
                    runDeleteParty();
                    // The delete task has taken partyCode and partyPassword already, so leaveParty
                    // may clear them through resetPartyState. The party is left 1000 ms later.
                    new Handler().postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    leaveParty();
                                }
                            },
                            1000
                    );
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The back button always asks first; only leaveParty actually goes back.
        showLeaveDialog();
    }

    /**
     * Static so that code outside this instance can trigger a refresh. It runs only for
     * local-music parties.
     */
    public static void loadCurrentSongs() {
        // load content for local music parties
        if(partySource.equals("Local music")) {
            LoadCurrentTask loadCurrentTask = new LoadCurrentTask();
            loadCurrentTask.execute();
        }
    }

    /**
     * Reloads the music fragments' lists for local-music parties.
     */
    private void reloadLocalMusic() {
        // load content for local music parties
        if(partySource.equals("Local music")) {
            YourMusicFragment.loadTitleList();
            PlaylistFragment.reloadPlaylist();
            YourWishFragment.loadWishList();
        }
    }

    /**
     * The lists are cleared only when partySource is "Local music". That check must come before
     * partySource is reset below, otherwise it would never match. onCreate calls this method first
     * so that no static state from an earlier party remains.
     */
    private static void resetPartyState() {
        // clear all tabs of local music parties
        if(partySource.equals("Local music")) {
            currentSongs.clear();
            YourMusicFragment.clearLists();
            PlaylistFragment.clearSongs();
            YourWishFragment.clearLists();
            SearchFragment.clearResults();
        }

        // reset all party related class vars
        partyCode = "";
        partyPassword = "";
        partyName = "";
        partyOwner = "";
        partySource = "";
    }

    /**
     * Uses tab navigation with a logo, and partyName replaces the app name as the title.
     */
    private void setupActionBar() {
        // Set up the action bar.
        actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        }

        // set logo
        actionBar.setLogo(R.mipmap.ic_actionbar_logo);

        // display app logo in the actionbar
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        // set app name in the actionbar
        actionBar.setTitle(R.string.app_name);

        // set party name as actionbar title
        actionBar.setTitle(partyName);

        // set actionbar background color
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.ThemeWhite)));

        // Add action bar tabs
        // add all tabs for local music parties
        if(partySource.equals("Local music")) {
            // tab playlist
            ActionBar.Tab playlist_tab = actionBar.newTab();
            playlist_tab.setText(getString(R.string.tabPlaylist));
            // Each tab gets its own TabListener and therefore its own fragment instance, so the
            // title and artist tabs hold separate YourMusicFragment objects. The first tab added
            // becomes the selected one, which calls onTabSelected and shows the song list for the
            // playlist.
            playlist_tab.setTabListener(new PartyActivity.TabListener<>(this, getString(R.string.tabPlaylist), PlaylistFragment.class));
            actionBar.addTab(playlist_tab);

            // tab wishlist
            ActionBar.Tab wishlist_tab = actionBar.newTab();
            wishlist_tab.setText(getString(R.string.tabWishList));
            wishlist_tab.setTabListener(new PartyActivity.TabListener<>(this, getString(R.string.tabWishList), YourWishFragment.class));
            actionBar.addTab(wishlist_tab);

            // add search tab
            ActionBar.Tab search_tab = actionBar.newTab();
            search_tab.setText(getString(R.string.tabSearch));
            search_tab.setTabListener(new PartyActivity.TabListener<>(this, getString(R.string.tabSearch), SearchFragment.class));
            actionBar.addTab(search_tab);

            // add title list tab
            ActionBar.Tab title_tab = actionBar.newTab();
            title_tab.setText(getString(R.string.tabTitle));
            title_tab.setTabListener(new PartyActivity.TabListener<>(this, getString(R.string.tabTitle), YourMusicFragment.class));
            actionBar.addTab(title_tab);

            // add artist list tab
            ActionBar.Tab artist_tab = actionBar.newTab();
            artist_tab.setText(getString(R.string.tabArtist));
            artist_tab.setTabListener(new PartyActivity.TabListener<>(this, getString(R.string.tabArtist), YourMusicFragment.class));
            actionBar.addTab(artist_tab);
        }

        // Runs after the tabs exist so that they are placed in their own row.
        disableEmbeddedTabs();
    }

    /**
     * Used for the tabs without a song list: it hides the list and shows the ad. The owner's
     * buttons are hidden only if they already exist.
     */
    private void showAdView() {
        songList.setVisibility(View.INVISIBLE);
        adView.setVisibility(View.VISIBLE);

        // pause button only for party owner visible if it exists
        if(partyOwner.equals("1")) {
            if(pauseButton != null) {
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }

        // next button only for party owner visible if it exists
        if(partyOwner.equals("1")) {
            if(nextButton != null) {
                nextButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Each tab keeps one fragment, created on first selection and reused afterwards. onTabSelected
     * switches between the song list and the ad by matching the tab text against the string
     * resources. A tab text that matches none of them leaves visibility unchanged.
     */
    public class TabListener<T extends Fragment> implements ActionBar.TabListener {
        /**
         * Null until the tab is first selected, then kept for reattaching.
         */
        private Fragment fragment;
        private Activity activity;
        /**
         * Used as the fragment's tag when it is added.
         */
        private String tabTag;
        private Class<T> fragmentClass;

        TabListener(Activity activity, String tabTag, Class<T> fragmentClass) {
            this.activity = activity;
            this.tabTag = tabTag;
            this.fragmentClass = fragmentClass;
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction trans) {
            // Detaching keeps the fragment instance so that the next selection can attach it again
            // instead of creating a new one.
            if (fragment != null) {
                // Detach of the fragment, because another one is being attached
                trans.detach(fragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction trans) {

        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction trans) {
            // Check if the fragment is already initialized
            String tabName = "";

            if (fragment == null) {
                // If not, instantiate and add it to the activity
                fragment = Fragment.instantiate(activity, fragmentClass.getName());
                trans.add(R.id.fragment, fragment, tabTag);
            } else {
                // If it exists, simply attach it in order to show it
                trans.attach(fragment);
            }

            // get the name of the currently selected action bar tab, if any
            if(tab != null) {
                // The tab text is compared with the resource strings read through appContext, so
                // appContext must be set.
                tabName = tab.getText().toString();
            }

            if(tabName.equals(appContext.getString(R.string.tabPlaylist))) {
                // we are in playlist tab, show songlist
                showSongList();
            } else if (tabName.equals(appContext.getString(R.string.tabWishList)) ||
                    tabName.equals(appContext.getString(R.string.tabTitle)) ||
                    tabName.equals(appContext.getString(R.string.tabArtist)) ||
                    tabName.equals(appContext.getString(R.string.tabSearch))) {
                // we are in one of the tabs in which we do not want any songlist
                showAdView();
            }
        }
    }

    /**
     * Reads the same one-tag-per-line format as readCurrentSongs. For example,
     * "<partyowner>1</partyowner>" sets partyOwner to "1". A tag that is missing from the reply
     * leaves the "" set by resetPartyState. It runs on PartyDataTask's background thread, and
     * onPostExecute reads the fields afterwards. It returns the joined text or "Error Stream
     * Exception" plus the exception.
     */
    public String parsePartyInfo(InputStream in) {
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                out.append(line);
                if (line.contains("<partyname>")) {
                    partyName = line.replaceAll(
                            "<partyname>|</partyname>",
                            ""
                    ).trim();
                }
                if (line.contains("<partyicon>")) {
                    line.replaceAll(
                            "<partyicon>|</partyicon>",
                            ""
                    ).trim();
                }
                if (line.contains("<partyowner>")) {
                    partyOwner = line.replaceAll(
                            "<partyowner>|</partyowner>",
                            ""
                    ).trim();
                }
                if (line.contains("<partysource>")) {
                    partySource = line.replaceAll(
                            "<partysource>|</partysource>",
                            ""
                    ).trim();
                }
            }
        } catch (Exception e) {
            return "Error Stream Exception" + e;
        }
        return out.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // appContext is set to the activity before the party state is reset and the tasks start,
        // and it is replaced by the application context only at the end.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party);

        // store global context
        appContext = this;
        // store global activity
        activity = this;

        // Set up the action bar.
        actionBar = getSupportActionBar();

        // Set app name in the actionbar
        if(actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }

        // reset all party related class vars
        resetPartyState();

        // get party data from intent
        Intent intent = getIntent();
        // A partypass of "yes" means a password is needed: an empty partypassword opens the
        // dialog, and any other value is used directly. Any other partypass value becomes the
        // password itself, so "no" gives partyPassword "no".
        partyCode = intent.getStringExtra("partycode");

        String partyPass = intent.getStringExtra("partypass");

        if(partyPass.equals("yes")) {
            String givenPassword = intent.getStringExtra("partypassword");
            if(givenPassword.equals("")) {
                showPasswordDialog();
            } else {
                partyPassword = givenPassword;
                fetchPartyData();
            }
        } else {
            partyPassword = partyPass;
            fetchPartyData();
        }

        // These run while the fetch is in flight. The task's onPostExecute runs on the UI thread
        // only after onCreate returns, so adView and songAdapter exist by then.
        loadAds();

        setupSongList();

        // store global application context
        appContext = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
         * Inflate the menu; this adds items to the action bar if it is present.
         */
        getMenuInflater().inflate(R.menu.menu_party, menu);
        // Returning true shows the inflated menu.
        return true;

    }

    @Override
    public void onDestroy() {
        // Destroys the ad view and clears the field.
        destroyAds();
        // An owner's screen that ends without leaveParty unbinds the music service here.
        if(serviceBound) {
            unbindService(serviceConnection);
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The ad pauses with the screen and loads again in onResume. destroyAds runs in onDestroy.
        adView.pause();

        super.onPause();
    }
}
