/*
 * Shows the party's song catalogue in a list fetched from the server, and lets a tap put a song on
 * the wish list. loadTitleList starts a background POST whose reply is parsed line by line into
 * song maps in titleSongs. On success those maps are copied into displayedSongs and artistSongs,
 * and a second background task sorts titleSongs by title and artistSongs by artist, then dismisses
 * the shared progress dialog. onCreateView fills displayedSongs from whichever sorted list matches
 * the selected action bar tab. The lists, adapter and views are static, so every method and task
 * works on the same shared state.
 */
package com.welnebex;

import android.content.Context;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class YourMusicFragment extends Fragment {
	
	static List<HashMap<String, String>> displayedSongs = new ArrayList<HashMap<String, String>>(); // Liste der gerade dargestellten Songs
	static List<HashMap<String, String>> titleSongs = new ArrayList<HashMap<String, String>>(); //	Liste aller Songs nach Titel sortiert
	static List<HashMap<String, String>> artistSongs = new ArrayList<HashMap<String, String>>(); //	Liste aller Songs nach Interpreten sortiert

	static ListView listView;
    /**
     * Null until the first onCreateView, which is why the static methods check it before
     * notifying.
     */
    static SimpleAdapter adapter;
    private static Context context;
    public static View rootView;

    /**
     * Compares titles ignoring case and puts empty titles after all others, while two empty titles
     * compare equal; for example "Zoo", "" and "abba" sort to "abba", "Zoo", "". A map without a
     * "title" key throws here.
     */
    public static Comparator<Map<String, String>> titleComparator = new Comparator<Map<String, String>>() {
    		@Override
    		public int compare(Map<String, String> map1, Map<String, String> map2) {
    			String title1 = map1.get("title").toLowerCase();
    			String title2 = map2.get("title").toLowerCase();
    			
    			if (!title1.isEmpty() && !title2.isEmpty())
    				return title1.compareTo(title2);
    			else if (!title1.isEmpty())
        			return -1;
    			else if (!title2.isEmpty())
        			return 1;
    			else
    				return 0;
    		}
	};
	
    public static Comparator<Map<String, String>> artistComparator = new Comparator<Map<String, String>>() {
    		@Override
    		public int compare(Map<String, String> map1, Map<String, String> map2) {
    			// Works like titleComparator on the "artist" key.
    			String artist1 = map1.get("artist").toLowerCase();
    			String artist2 = map2.get("artist").toLowerCase();
    			
    			// The literal "<unknown>" is removed after lowercasing, so an artist stored as
    			// "<unknown>" counts as empty and sorts to the end.
    			artist1 = artist1.replaceAll("<unknown>", "");
    			artist2 = artist2.replaceAll("<unknown>", "");
    			
    			if (!artist1.isEmpty() && !artist2.isEmpty())
    				return artist1.compareTo(artist2);
    			else if (!artist1.isEmpty())
        			return -1;
    			else if (!artist2.isEmpty())
        			return 1;
    			else
    				return 0;
    		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_your_music_fragment, container, false);
		// Kept statically so the tab titles below can be looked up through it.
		context = getActivity();
		
		// Initialize the listview
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setSelector(R.drawable.listview_selector);

        // Assign the adapter to the ListView, and display the listview
        String[] from = new String[] { "title", "artist", "duration_display" };
        int[] to = new int[] { R.id.title, R.id.artist, R.id.duration };
        // The adapter wraps the displayedSongs list object itself, so that list must be changed in
        // place and followed by notifyDataSetChanged, never replaced.
        adapter = new SimpleAdapter(getActivity(), displayedSongs, R.layout.listview_songlist, from, to);
        listView.setAdapter(adapter);
        
        // Listen for Click Events on the listview items
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	// The adapter wraps displayedSongs, so the position is an index into it.
                	addToWishlist(position);
                }
        });

        // Initialize lists
    	String tabTitle = "";
    	// With no selected tab, tabTitle stays empty, neither list is copied, and the list view
    	// stays empty.
    	androidx.appcompat.app.ActionBar.Tab tab = PartyActivity.actionBar.getSelectedTab();
        if (tab != null)
        	tabTitle = tab.getText().toString();
        
        // Refilled in place from the already sorted list that matches the tab.
        displayedSongs.clear();
        if (tabTitle.equals(context.getString(R.string.tabTitle)))
            displayedSongs.addAll(titleSongs);
        if (tabTitle.equals(context.getString(R.string.tabArtist)))
            displayedSongs.addAll(artistSongs);

        if (adapter != null)
            adapter.notifyDataSetChanged();

        return rootView;
	}
	
	
	// Liest die Songliste ein
    public static String readSongList(InputStream is) {
    	// Expects each field on its own line; a value is that line with its tags removed and
    	// trimmed. Values carry over between songs until overwritten, so a song missing a field
    	// takes the previous song's value. Each finished map is appended to titleSongs, which the
    	// caller clears beforehand. The returned text is the whole reply joined without line
    	// breaks.
    	StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		HashMap<String, String> map;
		
		String number = "";
		String idid = "";
		String file = "";
		String title = "";
		String artist = "";
		String album = "";
		String duration = "";

		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				if (line.contains("<number>"))
					number = line.replaceAll("<number>|</number>", "").trim();
				if (line.contains("<idid>"))
					idid = line.replaceAll("<idid>|</idid>", "").trim();
				if (line.contains("< file>"))
					file = line.replaceAll("< file>|< /file>", "").trim();
				if (line.contains("<title>"))
					title = line.replaceAll("<title>|</title>", "").trim();
				if (line.contains("<artist>"))
					artist = line.replaceAll("<artist>|</artist>", "").trim();
				if (line.contains("<album>"))
					album = line.replaceAll("<album>|</album>", "").trim();
				if (line.contains("<duration>"))
					duration = line.replaceAll("<duration>|</duration>", "").trim();
				
				// Der letzte Tag eines Songs ist <duration>, dann ist klar dass die restlichen Daten komplett sind
				if (line.contains("<duration>")) {
					map = new HashMap<String, String>();
					map.put("number", number);
					map.put("idid", idid);
					map.put("file", file);
					map.put("title", title);
					map.put("artist", artist);
					map.put("album", album);
					map.put("duration", duration);
					// For a duration of "215000" ms this gives 3 minutes and 215 − 180 = 35
					// seconds, shown as "3:35". A non-numeric duration throws
					// NumberFormatException, which the catch below turns into an error result.
					map.put("duration_display", String.format("%d:%02d"
							, TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration))
							,  TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration)) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)))
					) );
					titleSongs.add(map);
				}
			}
		} catch (Exception e) {
			// Parsing stops at the first exception and songs already added stay in titleSongs. The
			// "Error " prefix makes LoadSongListTask treat the result as a failure and strip the
			// first six characters, leaving "Stream Exception…".
			return "Error Stream Exception" + e;
		}

		return builder.toString();
    }

    
     
    // Fügt den antippten Songtitel auf die Wunschliste - Erleichterung das die Playlist neu geladen wird
    private void addToWishlist(final int listviewPosition) {
    	// The toast layout comes from this fragment's own rootView.
    	Integer msg;
    	final ViewGroup toastLayout = (ViewGroup) rootView.findViewById(R.id.toast_layout);
    	
    	// Nur Nachschauen ob in der Wunschliste noch Eintragsplätze frei sind!
    	if (YourWishFragment.wishSongs.size() < PartyListActivity.listLimit) {
    		// Prüfen, ob der Titel noch nicht auf der Wunschliste steht
    		boolean wishDoubleFlag = false;
    		for(int i=0; i < YourWishFragment.wishSongs.size(); i++) {
    			// HashMap.equals compares contents, so a song counts as already wished when every
    			// key and value match, not only when it is the same map object.
    			if (displayedSongs.get(listviewPosition).equals(YourWishFragment.wishSongs.get(i))) {
    				wishDoubleFlag = true;
    				break;
    			}
    		}
    	
    		// Nur wenn der Titel nicht auf der Wunschliste steht
    		if (!wishDoubleFlag) {
    			// Order matters: the song is added locally first so the send task, which copies
    			// wishSongs when created, includes it; the playlist and current songs are reloaded
    			// afterwards.
    			YourWishFragment.addWish(displayedSongs.get(listviewPosition));
    			YourWishFragment.sendWishList();
        		PlaylistFragment.reloadPlaylist();
    			PartyActivity.loadCurrentSongs();
    			msg = R.string.add_song_to_wishlist;
    		} else {
    			msg = R.string.title_already_in_wishlist;
    		}
    	} else {
    		msg = R.string.add_song_to_wishlist_full;
    	}
    	
		ToastHelper.showToast(getActivity(), toastLayout, msg);
    }

    
    /**
     * Empties all three lists and refreshes the adapter if a view has been created.
     */
    public static void clearLists() {
    	titleSongs.clear();
        artistSongs.clear();
        displayedSongs.clear();

    	if (adapter != null)
    		adapter.notifyDataSetChanged();
    }
    
    
    public static void loadTitleList() {
    	// An AsyncTask instance can run only once, so each call creates a new task.
    	LoadSongListTask loadSongListTask = new LoadSongListTask();
    	loadSongListTask.execute();
    }
    
	private static void sortSongs() {
		SortSongsTask sortSongsTask = new SortSongsTask();
		sortSongsTask.execute();
    }

	
	
	/* ***************************************************
	 * PRIVATE TASK,  um die Titelliste zu laden
	 * ***************************************************/
	private static class LoadSongListTask extends AsyncTask<String, Void, String> {

			@Override
			protected void onPreExecute() {
		
			}
		
			@Override
			protected String doInBackground(String... params) {
				List<BasicNameValuePair> postValues;
				// Starts as "10" so a failure before any reply is not mistaken for success.
				String status = "10"; // 10 ist ein nicht definierter Fehler
				HttpResponse httpResponse;
				String data;
				    		
				try {
					// Cleared on the background thread before the request so a reload replaces the
					// catalogue instead of appending to it.
					titleSongs.clear();
	    			@SuppressWarnings("deprecation")
					final HttpClient httpclient = new DefaultHttpClient();
					// Sends the party code, password and device id as a form-encoded POST.
					final HttpEntityEnclosingRequestBase httppost = new HttpPost(PartyListActivity.currentServer +"get_party_musiclist.pl");
					postValues = new ArrayList<BasicNameValuePair>(3);
					postValues.add(new BasicNameValuePair("partycode", PartyActivity.partyCode));
					postValues.add(new BasicNameValuePair("partypass", PartyActivity.partyPassword));
					postValues.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
					httppost.setEntity(new UrlEncodedFormEntity(postValues));
	    		    		
					httpResponse = httpclient.execute(httppost);
					
					if (httpResponse != null) {
						data = readSongList(httpResponse.getEntity().getContent());
						// Success is "0" unless the parser reported an error.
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
					// The current status is kept in front, so this result never equals "0" and
					// counts as a failure.
					status = status + "Caught Exception " + e3;
				}
	    		
				return status;
			}    	
			
			@Override
			protected void onProgressUpdate(Void... values) {
		
			}
		    	
			@Override
			protected void onPostExecute(String result) {
				// Until the sort finishes, displayedSongs shows server order; artistSongs gets the
				// same map objects, not copies. The sort task's completion dismisses the progress
				// dialog on this path.
				if (result.equals("0")) {
					// alles hat funktioniert, die Liste ist vollständig eingelesen
		    		displayedSongs.clear();
		            displayedSongs.addAll(titleSongs);
		            if (adapter != null)
		                adapter.notifyDataSetChanged();
		            artistSongs.clear();
		            artistSongs.addAll(titleSongs);
		            sortSongs();					
				} else {
					// A result containing "IOException" also gets a no-connection toast and note
					// before logging.
					if (result.contains("IOException")) {
		    			result = result + " (" + PartyActivity.appContext.getString(R.string.no_server_connection) + ")";
						ToastHelper.showToast(PartyActivity.appContext, null, R.string.no_server_connection);
					}
					Log.w("LoadTitlelist", result);
					// No sort task runs after a failure, so the dialog is dismissed here instead.
					PartyActivity.progressDialog.dismiss();
				}
			}    	
	}

	
	
	
	/* ***************************************************
	 * PRIVATE TASK,  um die Songs nach Titel und Interpret
	 * im Hintergrund zu sortieren.
	 * ***************************************************/
	private static class SortSongsTask extends AsyncTask<String, Void, String> {
	    		
		@Override
		protected String doInBackground(String... params) {
			
			// Titellisten-Sortierung durchführen
		    try {
		    	// Both sorts work on the shared lists on a background thread; each has its own try
		    	// so an exception in one, which is ignored, does not skip the other.
		    	Collections.sort(titleSongs, titleComparator);
			} catch (Exception e) {
			}
		    	
			// Interpreten-Sortierung durchführen
		    try {
		    	Collections.sort(artistSongs, artistComparator);
			} catch (Exception e) {
			}
			
		    return null;
		}
		    	

		@Override
		protected void onPostExecute(String result) {
			// Ends the successful load started by loadTitleList.
			PartyActivity.progressDialog.dismiss();
		}
	}

}
