/*
 * Shows and edits the user's wish list for the current party and keeps it in step with the server.
 * wishSongs is the list bound to the adapter; addWish appends to it, and a tap asks for
 * confirmation before removing an entry, with each change followed by sendWishList, which posts
 * the song numbers. loadWishList fetches the numbers stored on the server, resolves each against
 * YourMusicFragment.displayedSongs into serverWishes, and on success replaces wishSongs with them.
 * Because numbers are resolved against the displayed song list, only wishes for songs present
 * there are loaded.
 */
package com.welnebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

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

public class YourWishFragment extends Fragment {
	
	static List<HashMap<String, String>> wishSongs = new ArrayList<HashMap<String, String>>(); //	Liste aller Songs auf der Wunschliste
	/**
	 * Filled by readWishNumbers during a load; it holds the same map objects as displayedSongs.
	 */
	static List<HashMap<String, String>> serverWishes = new ArrayList<HashMap<String, String>>();
	
    static ListView listView;
    /**
     * Null until the first onCreateView, so callers check it before notifying.
     */
    static SimpleAdapter adapter;
    public static View rootView;

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_your_wish_fragment, container, false);
		
		// Initialize the listview
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setSelector(R.drawable.listview_selector);

        // Assign the adapter to the ListView, and display the listview
        String[] from = new String[] { "title", "artist", "duration_display" };
        int[] to = new int[] { R.id.title, R.id.artist, R.id.duration };
        // The adapter wraps the wishSongs list object, so positions are indices into wishSongs and
        // the list must be changed in place.
        adapter = new SimpleAdapter(getActivity(), wishSongs, R.layout.listview_songlist, from, to);
        listView.setAdapter(adapter);

        // Listen for Click Events on the listview items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	// The tapped position is captured now and used when the user confirms.
                	confirmRemoveWish(position);
                }
        });

        return rootView;
	}
	
	
	
    public static String readResponse(InputStream is) {
    	// Joins all reply lines without line breaks; SendWishListTask treats only an exact "0" as
    	// success. On a stream failure it returns text starting with "Stream Exception", which is
    	// never "0" and gets logged.
    	StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
		} catch (Exception e) {
			return "Stream Exception" + e;
		}

		return builder.toString();
   }


    // Fügt den Song auf die Wunschliste
    public static void addWish(HashMap<String, String> songMap) {
    	// Stores the map it is given, so the wish list and song list share entries.
    	wishSongs.add(songMap);
    	if (adapter != null)
        	adapter.notifyDataSetChanged();
    }

    
    public static String readWishNumbers(InputStream is) {
    	// For each number line, searches displayedSongs for the map whose "number" equals the
    	// value and adds the first match to serverWishes. Unmatched numbers are dropped and a
    	// number listed twice adds the same map twice; for example, replies for 17 and 42 with
    	// only 17 displayed add one entry.
    	StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				if (line.contains("<number>")) {
					String number = line.replaceAll("<number>|</number>", "").trim();
					int songId = -1;

					// Finde den Titel in der angezeigten Songliste
					for(int i=0; i < YourMusicFragment.displayedSongs.size(); i++) {
						if (YourMusicFragment.displayedSongs.get(i).get("number").equals(number)) {
							songId = i;
							break;
						}
					}
					
					// Title gefunden, also übertragen
					if (songId >= 0) {
						serverWishes.add(YourMusicFragment.displayedSongs.get(songId));
					}
				}
			}
		} catch (Exception e) {
			// The "Error " prefix lets GetWishListTask detect the failure and strip it.
			return "Error Stream Exception" + e;
		}
    	
    	return builder.toString();
    }
    
    
    // Fragt den Benutzer nach dem Löschen eines Wunsches
    private void confirmRemoveWish(final int listviewPosition) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    	builder.setTitle(getString(R.string.reallyDeleteSong));
    	builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			// Removes the entry at the position captured from the tap.
    			wishSongs.remove(listviewPosition);
    			if (adapter != null)
    				adapter.notifyDataSetChanged();
    			dialog.cancel();
    			// Like adding a wish, removal is followed by sending the list and reloading the
    			// playlist and current songs.
    			sendWishList();
        		PlaylistFragment.reloadPlaylist();
    			PartyActivity.loadCurrentSongs();
    		}
    	});
    	
    	builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
   				dialog.cancel();
   			}
    	});

     	// Create the AlertDialog
    	AlertDialog alert = builder.create();
    	alert.show();

        // Change the Button Color
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.ThemeColorLight));
		// getButton returns the buttons only after show(), so this colouring must stay after it.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.ThemeColorLight));
    }


    
    /**
     * Empties both lists and refreshes the adapter if a view exists.
     */
    public static void clearLists() {
    	serverWishes.clear();
    	wishSongs.clear();

    	if (adapter != null)
    		adapter.notifyDataSetChanged();
    }
    
    
    public static void loadWishList() {
    	// An AsyncTask runs only once, so each load creates a new task.
    	GetWishListTask getWishListTask = new GetWishListTask();
    	getWishListTask.execute();
    }


    public static void sendWishList() {
    	// Each send creates a new task, which copies wishSongs as it is at this call.
    	SendWishListTask sendWishListTask = new SendWishListTask();
    	sendWishListTask.execute();
    }


	
	/* ***************************************************
	 * PRIVATE TASK,  um die Wunschliste auf dem Server unter
	 * der Partynummer zu speichern.
	 * ***************************************************/
	private static class SendWishListTask extends AsyncTask<String, Void, String> {
		// Copied on the UI thread when the task is made, so later taps do not change what is sent.
		private final List<HashMap<String, String>> wishes = new ArrayList<HashMap<String, String>>(wishSongs);
	
		@Override
		protected void onPreExecute() {

    	}
	
    	@Override
    	protected String doInBackground(String... params) {
    		// Starts as "10" so an early failure is not taken for success.
    		String status = "10"; // 10 ist ein nicht definierter Fehler
    		
    		try {
            	@SuppressWarnings("deprecation")
				final HttpClient httpclient = new DefaultHttpClient();
        		final HttpEntityEnclosingRequestBase httppost = new HttpPost(PartyListActivity.currentServer+ "send_wish.pl");
        		
    	        // Three fixed fields plus one per wish.
    	        final List<BasicNameValuePair> postValues = new ArrayList<BasicNameValuePair>(3 + wishes.size());
    	        postValues.add(new BasicNameValuePair("partycode", PartyActivity.partyCode));
    	        postValues.add(new BasicNameValuePair("partypass", PartyActivity.partyPassword));
    	        postValues.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
    	        
    	        // Each wish's number is sent under its index as the field name: wishes numbered 17
    	        // and 42 give fields "0"=17 and "1"=42, and an empty list sends only the three
    	        // fixed fields.
    	        for(int i=0; i < wishes.size(); i++) {
	    	        String number = wishes.get(i).get("number");
					postValues.add(new BasicNameValuePair(String.valueOf(i), number));
	        	}        	

    	        httppost.setEntity(new UrlEncodedFormEntity(postValues));
    	        
    	        HttpResponse httpResponse = httpclient.execute(httppost);

    	        // The status is the server's raw reply, expected to be "0" on success.
    	        if (httpResponse != null)
    	        	status = readResponse(httpResponse.getEntity().getContent());
    	        else
    	        	status = "Unable to complete your request";
    	        
    	    } catch (ClientProtocolException e1) {
                status = "Caught ClientProtocolException" + e1;
    	    } catch (IOException e2) {
                status = "Caught IOException " + e2;
    	    } catch (Exception e3) {
    	    	// The "10" prefix keeps this result distinct from success.
    	    	status = "10" + "Caught Exception " + e3;
    	    }
    		
    		return status;
    	}
    	
    	@Override
    	protected void onProgressUpdate(Void... values) {

    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// Any reply other than "0" is only logged, and the local list stays as it is.
    		if (!result.equals("0")) {
    			// Irgendein Fehler ist aufgetreten
    			if (result.contains("IOException")) {
	    			result = result + " (" + PartyActivity.appContext.getString(R.string.no_server_connection) + ")";
    				ToastHelper.showToast(PartyActivity.appContext, null, R.string.no_server_connection);
    			}
    			Log.w("SendWishList", result);
    		}
    	}
    }
	
	
	
	
	/* ***************************************************
	 * PRIVATE TASK,  um die Wunschliste der Partynummer
	 * vom Server zu laden.
	 * ***************************************************/
	private static class GetWishListTask extends AsyncTask<String, Void, String> {
		// The wishes of this load, copied on the background thread for onPostExecute.
		private List<HashMap<String, String>> loadedWishes;

		@Override
		protected void onPreExecute() {

		}
		
		@Override
		protected String doInBackground(String... params) {
			List<BasicNameValuePair> postValues;
			String status = "10"; // 10 ist ein nicht definierter Fehler
			HttpResponse httpResponse;
			String data;

			try {
				// Cleared on the background thread before the request so each load starts fresh.
				serverWishes.clear();
    			@SuppressWarnings("deprecation")
				final HttpClient httpclient = new DefaultHttpClient();
				final HttpEntityEnclosingRequestBase httppost = new HttpPost(PartyListActivity.currentServer+ "get_wish.pl");
				postValues = new ArrayList<BasicNameValuePair>(3);
				postValues.add(new BasicNameValuePair("partycode", PartyActivity.partyCode));
				postValues.add(new BasicNameValuePair("partypass", PartyActivity.partyPassword));
				postValues.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
				
				httppost.setEntity(new UrlEncodedFormEntity(postValues));
    		    		
				httpResponse = httpclient.execute(httppost);

				if (httpResponse != null) {
					// readWishNumbers both parses the reply and fills serverWishes.
					data = readWishNumbers(httpResponse.getEntity().getContent());
					status = "0"; // 0 = alles OK, 1 = Fehler beim Server
					if (data.startsWith("Error"))
						status = data.substring(6); // Dann ist ein Fehler aufgetreten, der Servertext wird zurückgegeben
				} else {
					status = "Unable to complete your request";
				}
				
    		    		
			} catch (ClientProtocolException e1) {
				status = "Caught ClientProtocolException" + e1;
			} catch (IOException e2) {
				status = "Caught IOException " + e2;
			} catch (Exception e3) {
				status = status + "Caught Exception " + e3;
			}
			// Copied even after a failure, but onPostExecute uses it only on success.
			loadedWishes = new ArrayList<HashMap<String, String>>(serverWishes);
    		
			return status;
		}    	

		@Override
		protected void onProgressUpdate(Void... values) {
	
		}
	    	
		@Override
		protected void onPostExecute(String result) {
			if (!result.equals("0")) {
    			// Irgendein Fehler ist aufgetreten
    			if (result.contains("IOException")) {
	    			result = result + " (" + PartyActivity.appContext.getString(R.string.no_server_connection) + ")";
    				ToastHelper.showToast(PartyActivity.appContext, null, R.string.no_server_connection);
    			}
    			Log.w("LoadWishList", result);
    			// A failed load keeps the wish list as it is.
    			return;
			}
			
			// Wunschliste neu initialisieren
			wishSongs.clear();
            wishSongs.addAll(loadedWishes);
            if (adapter != null)
                adapter.notifyDataSetChanged();
		}
	}
		
}
