/*
 * Runs a live search over YourMusicFragment.displayedSongs. Each keystroke in the search box
 * reruns filterSongs, which refills the static filteredSongs list that the adapter wraps by
 * reference, so calling notifyDataSetChanged is enough to redraw. Tapping a result adds that song
 * to the wishlist, sends the list, and reloads the playlist and the current songs. clearResults
 * empties the results from outside. onPause hides the soft keyboard and uses searchBox, which is
 * only set in onCreateView.
 */
package com.welnebex;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends Fragment
{
  static ListView listView;

  private EditText searchBox;

  public static View rootView;


	static SimpleAdapter adapter;

	/**
	 * Shared by all instances and handed to the adapter as its backing list, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	static List<HashMap<String, String>> filteredSongs = new ArrayList<HashMap<String, String>>();

	/* Filter our current songs by the chars that were entered in text box */
	private void filterSongs(String s) {
		/* Clear any existing result */
		filteredSongs.clear();
		// Tells the list the old results are gone, even when the query is too short to search.
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		// Queries shorter than three characters leave the results empty. For example, "ab" gives
		// nothing, while "abb" matches a title "Abbey Road" once it is lowercased.
		if( s.length() >= 3 ) {
			/* If we have at least 3 characters, start searching for it */
			s = s.toLowerCase();	// search is case independent
			for (int a = 0; a < YourMusicFragment.displayedSongs.size(); a++) {
				// Both fields are lowercased for each song, so "ABB" and "abb" find the same rows.
				// Each displayed song needs "title" and "artist" entries for these lookups.
				String title = YourMusicFragment.displayedSongs.get(a).get("title").toLowerCase();
				String artist = YourMusicFragment.displayedSongs.get(a).get("artist").toLowerCase();
				if( title.contains(s) || artist.contains(s)) {
					filteredSongs.add(YourMusicFragment.displayedSongs.get(a));
					// Results keep the order of displayedSongs and are the same map objects, not
					// copies.
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		// The info line stays empty whenever there are results. Otherwise it says either that
		// nothing matched or that three characters are needed.
		String info = "";
		if (filteredSongs.isEmpty()) {
			if (s.length() >= 3) { info = getString(R.string.no_title_or_artist_found); }
			else { info = getString(R.string.enter_three_chars_minimum); }
		}
		TextView infoTextView = (TextView) getActivity().findViewById(R.id.textViewInfo);
		infoTextView.setText(info);
	}

	/* Add song to wishlist */
	private void addSongToWishlist(int position) {
		// Adds only while the wishlist is below PartyListActivity.listLimit and holds no equal
		// song. Each outcome shows exactly one toast.
		boolean exists = false;
		/* First check whether list limit exceeds */
		if (YourWishFragment.wishSongs.size() < PartyListActivity.listLimit) {
			/* Double check: Check if the entry exists already... */
			for (int a = 0; a < YourWishFragment.wishSongs.size(); a++) {
				// position comes from the clicked row, so it indexes filteredSongs. HashMap
				// equality compares entries, so a wish with the same keys and values counts as
				// already present.
				if ( filteredSongs.get(position).equals(YourWishFragment.wishSongs.get(a)) ) {
					exists = true;
					break;
				}
			}
			if (exists == false) {
				/* Add the selected item to the wishlist array */
				YourWishFragment.addWish(filteredSongs.get(position));
				YourWishFragment.sendWishList();
				// After sending, the playlist and the current songs are reloaded so those views
				// include the new wish.
				PlaylistFragment.reloadPlaylist();
				PartyActivity.loadCurrentSongs();
				ToastHelper.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.toast_layout), R.string.add_song_to_wishlist);
			}
			else ToastHelper.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.toast_layout), R.string.title_already_in_wishlist);
		}
		else ToastHelper.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.toast_layout), R.string.add_song_to_wishlist_full);
	}

	/**
	 * Empties the results in place so an attached adapter redraws with no rows.
	 */
	public static void clearResults() {
		filteredSongs.clear();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

  @Override
  public void onPause()
  {
    super.onPause();
    // Hides the keyboard opened for the search box when the fragment leaves the foreground.
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }


  @Override  
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {        
      rootView = inflater.inflate(R.layout.activity_search_fragment, container, false);

	    listView = (ListView) rootView.findViewById(R.id.listView);
	    listView.setSelector(R.drawable.listview_selector);

	    String[] from = new String[] { "title", "artist", "duration_display" };
	    int[] to = new int[] { R.id.title, R.id.artist, R.id.duration };

	    /* Create an adapter to hold the reference to the array */
	    adapter = new SimpleAdapter(getActivity(), filteredSongs, R.layout.listview_songlist, from, to);

	    listView.setAdapter(adapter);

	    /* list item is clicked, add the current item to the wishlist */
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    addSongToWishlist(position);
			  }
		  });

	    searchBox = (EditText) rootView.findViewById(R.id.editTextSuche);
	    searchBox.addTextChangedListener(new TextWatcher() {
			  @Override
			  public void afterTextChanged(Editable s) {
			  }
			  @Override
			  public void beforeTextChanged(CharSequence s, int start, int count,
					    int after) {
			  }
			  @Override
			  public void onTextChanged(CharSequence s, int start, int before,
					    int count) {
			    // Filtering runs on every text change, so deleting back below three characters
			    // clears the list.
			    filterSongs(s.toString());
			  }
		  });

      return rootView;
  }

}
