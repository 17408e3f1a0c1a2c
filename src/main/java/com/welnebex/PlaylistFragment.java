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
import java.util.HashMap;
import java.util.List;

public class PlaylistFragment extends Fragment {
	
	static ListView listView;
 	
	static SimpleAdapter adapter;
	
	static List<HashMap<String, String>> songs = new ArrayList<HashMap<String, String>>();
	static List<HashMap<String, String>> matches = new ArrayList<HashMap<String, String>>();
	
	public static View rootView;

	private static Context context;

	/**
	 * Joins the reply lines with no separator. For every line holding "<number>", it strips the
	 * tags and trims, so "  <number>12</number>" gives "12". That number is matched against
	 * "number" in the displayed songs, and the first hit goes into matches. Unknown numbers are
	 * skipped, and a repeated number is added again. A read failure returns an "Error Stream
	 * Exception" text instead of the reply.
	 */
	public static String readPlaylistStream(InputStream stream) {
		   BufferedReader reader;  
		   StringBuilder builder = new StringBuilder();  
		   reader = new BufferedReader(new InputStreamReader(stream));
	       String line;  
	       try {  
	           while ((line = reader.readLine()) != null) {  
	        	   builder.append(line);
	               if (line.contains("<number>")) {
	            	   String displaySongNumber = line.replaceAll("<number>|</number>", "").trim();
	            	   int position = -1;
	            	   for (int a = 0; a < YourMusicFragment.displayedSongs.size(); a++) {
	            		   if (YourMusicFragment.displayedSongs.get(a).get("number").equals(displaySongNumber)) {
	            			   position = a;
	            			   break;
	            		   }
	            	   }
	            	   if (position >= 0) matches.add(YourMusicFragment.displayedSongs.get(position));
	               }
	           }  
	       } catch (Exception e) {  
	           return "Error Stream Exception"+e;  
	       }  
	       return builder.toString();
	}

	/* Add song to wishlist */
	private void addSongToWishlist(int position) {
		// position indexes songs, the list the adapter shows. The limit is checked before the
		// duplicate scan, so a full list reports full even for a song already in it.
		boolean exists = false;
		/* First check whether list limit exceeds */ 
		if (YourWishFragment.wishSongs.size() < PartyListActivity.listLimit) {
			/* Double check: Check if the entry exists already... */ 
			for (int a = 0; a < YourWishFragment.wishSongs.size(); a++) {
				// HashMap equality compares every key and value, so only an identical song entry
				// counts as present.
				if ( songs.get(position).equals(YourWishFragment.wishSongs.get(a)) ) {
					exists = true;
					break;
				}
			}
			if (exists == false) {
				/* Add the selected item to the wishlist array */ 
				YourWishFragment.addWish(songs.get(position));
				YourWishFragment.sendWishList();
				
				// The playlist is reloaded only after the wish is sent, so the reload can see the
				// new wish.
				PlaylistFragment.reloadPlaylist();
				PartyActivity.loadCurrentSongs();
				ToastHelper.showToast(getActivity(), (ViewGroup) PlaylistFragment.rootView.findViewById(R.id.toast_layout), R.string.add_song_to_wishlist);
			}
			else ToastHelper.showToast(getActivity(), (ViewGroup) PlaylistFragment.rootView.findViewById(R.id.toast_layout), R.string.title_already_in_wishlist);
		}	
		else ToastHelper.showToast(getActivity(), (ViewGroup) PlaylistFragment.rootView.findViewById(R.id.toast_layout), R.string.add_song_to_wishlist_full);
	}

	/**
	 * Both lists are emptied, so a reload that finishes later starts from no matches.
	 */
	public static void clearSongs() {
		matches.clear();
		songs.clear();
   	   	if(adapter != null) adapter.notifyDataSetChanged();
	}
	
	public static void reloadPlaylist() {
	  	  new PlaylistLoadTask().execute();
	}
	
	private static class PlaylistLoadTask extends AsyncTask<String, Void, String> {
		   // The matches of this load, copied on the background thread for onPostExecute.
		   private List<HashMap<String, String>> loadedMatches;

		   @Override
		   protected String doInBackground(String... params) {
		      String result = "10";
		      try {
		    	  // Matches are rebuilt from scratch and copied on the background thread. songs is
		    	  // left alone until onPostExecute, so a failed load keeps the shown list.
		    	  matches.clear();
		    	  
		    	  HttpClient httpclient = new DefaultHttpClient();
		    	  HttpEntityEnclosingRequestBase httppost = new HttpPost(PartyListActivity.currentServer + "get_playlist.pl");
		    	  List nvps = new ArrayList();
		    	  nvps.add(new BasicNameValuePair("partycode", PartyActivity.partyCode));
		    	  nvps.add(new BasicNameValuePair("partypass", PartyActivity.partyPassword));
		    	  nvps.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));

		    	  httppost.setEntity(new UrlEncodedFormEntity(nvps));
		    	  HttpResponse response = httpclient.execute(httppost);
		    	
		    	  if (response != null) {
		    		  InputStream in = response.getEntity().getContent();
		    		  String feedback = readPlaylistStream(in);
		    		  result = "0"; // Success
		        	
		    		  /* An error message replaces the success code, without its "Error" prefix */
		    		  if (feedback.startsWith("Error")) result = feedback.substring(6);
		    	  } else result = "Unable to complete your request";
		      }
		      catch (ClientProtocolException e ) { result = "Caught ClientProtocolException" + e; }
		      catch (IOException e ) { result = "Caught IOException " + e; }
		      catch (Exception e ) { result += "Caught Exception " + e; }
		      loadedMatches = new ArrayList<HashMap<String, String>>(matches);
		      return result;
		  }

		   @Override
		   protected void onPreExecute() {
		   }

		   @Override
		   protected void onProgressUpdate(Void... values) {
		   }

		   @Override
		   protected void onPostExecute(String result) {
			   // songs is cleared and refilled rather than replaced, because the adapter holds
			   // this exact list object. This runs on the UI thread, where the adapter may be
			   // notified.
			   if (result.equals("0")) {
				   PlaylistFragment.songs.clear();
				   PlaylistFragment.songs.addAll(loadedMatches);
				   if (PlaylistFragment.adapter != null) PlaylistFragment.adapter.notifyDataSetChanged();
		      } else {
				  // Only connection failures get a toast. Every other failure is just logged.
				  if (result.contains("IOException")) {
					  result += " (" + context.getString(R.string.no_server_connection) + ")";
					  ToastHelper.showToast(PlaylistFragment.context, (ViewGroup) PlaylistFragment.rootView.findViewById(R.id.toast_layout), R.string.no_server_connection);
				  }
				  Log.w("LoadPlayList", result);
		      }
		   }
	}
	

	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
        // rootView and context are static so the static task and helpers can reach them. Each new
        // view overwrites them.
        rootView = inflater.inflate(R.layout.activity_playlist_fragment, container, false);
        context = getActivity();
        
		    listView = (ListView) rootView.findViewById(R.id.listView);
		    listView.setSelector(R.drawable.listview_selector);
		
		    String[] from = new String[] { "title", "artist", "duration_display" };
		    int[] to = new int[] { R.id.title, R.id.artist, R.id.duration };
		    
		    /* Create an adapter to hold the reference to the array */
		    adapter = new SimpleAdapter(getActivity(), songs, R.layout.listview_songlist, from, to);
		    
		    listView.setAdapter(adapter);
		    
		    /* list item is clicked, add the current item to the wishlist */
		    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				    @Override
				    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				    	
				      addSongToWishlist(position);
				    }
			  });
		    
        return rootView;
    }
}
