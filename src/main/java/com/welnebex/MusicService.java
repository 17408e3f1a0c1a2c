/*
 * Plays party music from the device's media store in a bound service, while a server picks each
 * song. fetchFirstPlaylist starts a background POST. readSongSelection parses the reply into
 * songQueue, a one-song list taken from YourMusicFragment.displayedSongs. playQueuedSong then
 * gives that song's content URI to the shared static MediaPlayer; if the queue does not hold
 * exactly one song, it picks a random displayed song and reports it to the server instead.
 * onPrepared starts playback and posts notification 1. Completion and errors both reset the player
 * and ask the server again, so songs follow one another while PartyActivity.musicService is set.
 */
package com.welnebex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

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
import java.util.Random;

public class MusicService extends Service 
	implements 	MediaPlayer.OnPreparedListener, 
				MediaPlayer.OnErrorListener, 
				MediaPlayer.OnCompletionListener {
    /**
     * Public and static, so code outside this class shares the one player; onUnbind releases it
     * and puts a new instance in its place.
     */
    public static MediaPlayer mediaPlayer;
	/**
	 * Holds zero or one song map: readSongSelection clears it or refills it with one displayed
	 * song, and playQueuedSong adds only when the size is not one, which starts at zero.
	 */
	private static  List<HashMap<String, String>> songQueue = new ArrayList<HashMap<String, String>>();
	/**
	 * Static, so setPaused writing through this still changes the one shared flag; pause sets it
	 * and restartPlayback clears it.
	 */
	public static boolean paused = false;	
	public static String currentTitle = "";
	public static String currentArtist = "";
	/**
	 * Last song number parsed from a server reply; it persists between replies, so a reply without
	 * a <number> line reuses the previous value.
	 */
	public static String currentNumber = "";

	/**
	 * Kept for the strings and toasts shown by FirstPlaylistTask.onPostExecute.
	 */
	private static Context appContext;
    private final IBinder binder = new LocalBinder();
    private Random random;
     
    String channelId;
	NotificationChannel notificationChannel;
		

    /**
     * Gives bound clients in the same process the service instance itself, so they call its
     * methods directly.
     */
    public class LocalBinder extends Binder {
    	MusicService getService() {        
            return MusicService.this;
        }
    }
       
    @Override
    public void onCreate() {
        super.onCreate();
		appContext = getApplicationContext();
        //random number generator
        random = new Random();
        
        //initialize
        mediaPlayer = new MediaPlayer();
        // Every new player needs these settings; onUnbind repeats this call after creating its
        // replacement.
        configurePlayer();
    }
	//mediaPlayer functions--------------------------------------------------
	public void configurePlayer() {
		// A partial wake lock keeps the CPU running during playback with the screen off; Android
		// requires the WAKE_LOCK permission for it.
		mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}
    @Override
    public void onCompletion (final MediaPlayer mediaPlayer) {
        // Reset returns the player to idle so it can take the next data source once the server
        // names a song.
        mediaPlayer.reset();
		restartPlayback(); 
    }
    @Override
    public void onDestroy() {
		NotificationManager notificationManager = 
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// Same id that showNotification posts under, so the playback notification goes away
			// with the service.
			notificationManager.cancel(1);
    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mediaPlayer.reset();
        // Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion,
        // which fetches the next song.
        return false;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
		//start playback
		mediaPlayer.start();
		// Playback has just started, so the notification offers a pause button.
		showNotification("pause");
    }
	public void start() {
		// Resumes without reposting the notification or changing paused.
		mediaPlayer.start();
	}
	public void showNotification(String state) {
		NotificationManager notificationManager = 
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {		//for Devices with Android 8.0 or higher
			channelId = "notification_kanal";		// The id of the channel. 
			CharSequence name = "notification_kanal";		// The user-visible name of the channel. 
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			/*	Notification channels exist on Android 8.0 or higher only */
			notificationChannel = new NotificationChannel(channelId, name, importance);
		
			notificationChannel.setDescription("WelneBex");	// The user-visible description of the channel. 
		
			//Configure the notification channel.
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
		
			notificationChannel.setShowBadge(false);	//no app icon badge for this channel
		
			// Creating a channel whose id already exists does not add a second one, so repeating
			// this on every notification is harmless.
			notificationManager.createNotificationChannel(notificationChannel);	 //Attempts to create this notification channel
		
		} 
 		androidx.core.app.NotificationCompat.Builder notificationBuilder = //channelId stays null on Android 7.x or lower
			new androidx.core.app.NotificationCompat.Builder(this, channelId);
		
		//for notification displaying	
		Intent contentintent = new Intent(this, DisplayNotification.class);
		contentintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
		// refreshes its contents.
		PendingIntent contentpendingintent = PendingIntent.getActivity(this, 0, contentintent,
                 PendingIntent.FLAG_UPDATE_CURRENT);
		
 	  //for notification next button
		Intent actionintent = new Intent(this, DisplayNotificationPauseNext.class);
		// The NEXT and PAUSE actions make the two broadcast intents differ, so their
		// PendingIntents stay separate although both use request code 0.
		actionintent.setAction("NEXT");						
		PendingIntent actionpendingintent = PendingIntent.getBroadcast(this, 0, actionintent, PendingIntent.FLAG_UPDATE_CURRENT);
	
 	  //for notification pause/play button
		Intent pauseintent = new Intent(this, DisplayNotificationPauseNext.class);
		pauseintent.setAction("PAUSE");		
		PendingIntent pausependingintent = PendingIntent.getBroadcast(this, 0, pauseintent, PendingIntent.FLAG_UPDATE_CURRENT);

		String pausetext = "";
		int pausesymbol = 0;
		// "pause" means audio is playing, so the button offers pause; any other value shows play.
		if (state.equals("pause")) {
			pausetext = getString(R.string.pause);
			pausesymbol = R.mipmap.ic_pause;
		} else {
			pausetext = getString(R.string.play);
			pausesymbol = R.mipmap.ic_play;
		}
		
		notificationBuilder
			.setContentIntent(contentpendingintent)
			.setColor(getResources().getColor(R.color.ThemeColorLight))
			.setSmallIcon(R.mipmap.ic_notification)
			.setContentTitle(currentTitle)
			.setTicker(currentTitle)
			.setContentText(currentArtist)
			.setAutoCancel(true)
		 .setPriority(Notification.PRIORITY_HIGH)
			.addAction(pausesymbol, pausetext, pausependingintent)
			.addAction(R.mipmap.ic_next, getString(R.string.next), actionpendingintent)
		;
		// Posting under the fixed id 1 replaces the previous notification instead of adding one
		// per song.
		notificationManager.notify(1, notificationBuilder.build());
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	
	public boolean isPaused() {
		return paused;
	}
	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
	public void pause() {
		mediaPlayer.pause();
		paused = true;
	}
    
    //binder
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
    
    //release the player when unbound
    @Override
    public boolean onUnbind(Intent intent){
        // A released player cannot be used again, so a new one takes its place for a client that
        // binds again while the service runs. Returning false means onRebind is not called. A
        // player reset while the next song is fetched is idle, where stop() would throw.
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        configurePlayer();
        return false;
    }
	

    //play a song
	//called AFTER fetchFirstPlaylist();
    private void playQueuedSong() {
		// Exactly one queued song is played; otherwise a random displayed song is queued and the
		// method calls itself once, now with size one.
		if (songQueue.size() == 1) {
			//play song
			mediaPlayer.reset();
		
			long currSong = Long.parseLong(songQueue.get(0).get("idid"));
			currentArtist = songQueue.get(0).get("artist");
			currentTitle = songQueue.get(0).get("title");
			
			Uri trackUri = ContentUris.withAppendedId(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				currSong);
			try{		
				// A failure here is swallowed and the player stays idle; prepareAsync below then
				// throws IllegalStateException, which leads to the toast and a new fetch.
				mediaPlayer.setDataSource(getApplicationContext(), trackUri);
			}
			catch(Exception e) {
			}
			try {
				// Returns at once; onPrepared starts playback when preparation completes.
				mediaPlayer.prepareAsync();
			} catch (Exception es) {
				String notfound = getString(R.string.title_not_found);
				Toast.makeText(getApplicationContext(), 
					currentArtist + " " + currentTitle + " " + notfound,
					Toast.LENGTH_LONG).show();
				// A missing file makes the service ask the server for another song rather than
				// stopping playback.
				restartPlayback(); 
			}
			//reload playlist
			PlaylistFragment.reloadPlaylist();
			//reload wishlist on YourWishFragment
			YourWishFragment.loadWishList();
			
			// This reload runs, like the playlist and wishlist reloads above, whether or not the
			// song could be prepared.
			PartyActivity.loadCurrentSongs();
		} else if (YourMusicFragment.displayedSongs.size() > 0) {
			//---------------------------------------------------
			//select a random song if none was requested
			//---------------------------------------------------
			
			int randIndex= random.nextInt(YourMusicFragment.displayedSongs.size()); //random song
			// nextInt(size) yields 0 to size-1, so with 5 displayed songs any index from 0 to 4
			// can be chosen.
			songQueue.add(YourMusicFragment.displayedSongs.get(randIndex));
			
			// The queue now holds exactly one song, so this call takes the play branch.
			playQueuedSong();
			
			// The server did not choose this song, so it is told which one plays; the task reads
			// songQueue.get(0) on its background thread.
			sendRandomCurrentSong();
		}
	}
	
	/**
	 * Returns before any song is chosen; the reply is handled in onPostExecute, which calls
	 * playQueuedSong.
	 */
	public void fetchFirstPlaylist() {
		FirstPlaylistTask fpl = new FirstPlaylistTask();
		fpl.execute();
	}

	// AsyncTask asks the server for the first song to play
	private class FirstPlaylistTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onProgressUpdate(Void... unused) {
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onPostExecute(String sResponse) {
			// "0" means the reply was read and songQueue may now hold the server's choice;
			// anything else is a message for the log. Once the owner has left the party
			// (PartyActivity.musicService is null), nothing more is played.
			if(sResponse.equals("0")) {
				if (PartyActivity.musicService != null)
					playQueuedSong();
			} else {
				// Connection failures also get a toast; every other failure is only logged.
				if (sResponse.contains("IOException")) {
					sResponse += " (" + appContext.getString(R.string.no_server_connection) + ")";
					Toast.makeText(appContext, 
						appContext.getString(R.string.no_server_connection), 
						Toast.LENGTH_SHORT).show();
				}
				Log.w("SendFirstTitle", sResponse);
			}

		}

		@Override
		protected String  doInBackground(String... params) {
			// Default result, overwritten on every path except the generic catch, which appends to
			// it.
			String sResponse = "10";
			
			try {
				HttpClient httpClient = new DefaultHttpClient();

				HttpEntityEnclosingRequestBase httppost = new HttpPost(PartyListActivity.currentServer + "first_playlist.pl");
				
				// Add your data  
				List<BasicNameValuePair> toServer = new ArrayList<BasicNameValuePair>();
	
				toServer.add(new BasicNameValuePair("partycode", PartyActivity.partyCode));
				toServer.add(new BasicNameValuePair("partypass", PartyActivity.partyPassword));
				// The server gets the party's code and password plus this device's id as
				// form-encoded fields.
				toServer.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
	
				httppost.setEntity(new UrlEncodedFormEntity(toServer));
				HttpResponse response = httpClient.execute(httppost);
				if (response == null) {
					sResponse = "Unable to complete your request";
				} else {
					// Parsing also updates songQueue and currentNumber as a side effect, before
					// onPostExecute runs playQueuedSong.
					String readResponse =
						readSongSelection(response.getEntity().getContent());
					sResponse = "0";

					if (readResponse.startsWith("Error")) {
						// substring(6) drops "Error" and the one character after it, so "Error
						// Stream Exception..." becomes "Stream Exception..." for the log.
						sResponse = readResponse.substring(6);
					}
				}
			} catch (ClientProtocolException e) {
				sResponse = "Caught ClientProtocolException" + e;
			}catch (IOException e) {
				sResponse = "Caught IOException " + e;
			}catch (Exception e) {
				sResponse += "Caught Exception " + e;
			}
			return sResponse;
		}
	}

	//AsyncTask sends the randomly chosen current song to the server
	private void sendRandomCurrentSong() {
		SendRandomCurrentSongTask srcs = new SendRandomCurrentSongTask();
		srcs.execute();
	}

	private class SendRandomCurrentSongTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPostExecute(String sResponse) {
			if(sResponse.equals("0")) {
				// On success the current-song display is reloaded so it shows the random pick.
				PartyActivity.loadCurrentSongs();
			} else {
				Log.w("SaveRandomCurrentSong", sResponse);
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
		}

		@Override
		protected String  doInBackground(String... params) {
			String sResponse = "10";
		
			try {
				HttpClient httpClient = new DefaultHttpClient();

				HttpEntityEnclosingRequestBase httppost = new HttpPost(PartyListActivity.currentServer + "send_random_current.pl");
				// Add your data  
				List<BasicNameValuePair> toServer = new ArrayList<BasicNameValuePair>();
	

				toServer.add(new BasicNameValuePair("partycode", PartyActivity.partyCode));
				toServer.add(new BasicNameValuePair("partypass", PartyActivity.partyPassword));
				toServer.add(new BasicNameValuePair("whoami", PartyListActivity.deviceUuid));
		
				// Sends the number of the song just queued by the random path in playQueuedSong.
				toServer.add(new BasicNameValuePair("number", songQueue.get(0).get("number")));
	
				httppost.setEntity(new UrlEncodedFormEntity(toServer));
				HttpResponse response = httpClient.execute(httppost);
				if (response == null) {
					sResponse = "Unable to complete your request";
				} else {
					String readResponse =
						readStreamText(response.getEntity().getContent());
					sResponse = "0";

					if (readResponse.startsWith("Error")) {
						sResponse = readResponse.substring(6);
					}
				}
			} catch (ClientProtocolException e) {
				sResponse = "Caught ClientProtocolException" + e;
			}catch (IOException e) {
				sResponse = "Caught IOException " + e;
			}catch (Exception e) {
				sResponse += "Caught Exception " + e;
			}
			return sResponse;
		}
	}

	//end AsyncTask


	public static String readSongSelection(InputStream in) {
		StringBuilder out = new StringBuilder();
		// Buffered Reader is recommended for efficiency  
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators; callers only check whether the joined text
				// starts with "Error".
				out.append(line);
				//check for <number>
				if (line.contains("<number>")) {
					//isolate info
					currentNumber = line.replaceAll("<number>|</number>", "").trim();
				}
				
				//check for <time>
				if (line.contains("<time>")) {
					//isolate info
					String currtime = line.replaceAll("<time>|</time>", "").trim();

					//find song by number
					
					int songIndex = -1;
					// A <time> line triggers the search using the number from an earlier line, so
					// <number> must come before <time>. With <number>42</number> followed by a
					// <time> line, the first displayed song whose number is "42" becomes the only
					// queued song. An empty number clears the queue instead, and playQueuedSong
					// then picks at random.
					if (!currentNumber.equals("")) {

						for (int i = 0; i < YourMusicFragment.displayedSongs.size(); i++) {
							// A displayed song without a number key makes equals throw here; the
							// catch below then returns an Error result.
							String songNumber = YourMusicFragment.displayedSongs.get(i).get("number");
							if (
								songNumber.
								equals(currentNumber)
							) {
								songIndex = i;
								break;
							}
							
						}
						// With no match the queue is left unchanged, so a song still queued from
						// before plays again.
						if (songIndex >= 0) {
							songQueue.clear();
							songQueue.add(
								YourMusicFragment.displayedSongs.get(songIndex));
						}
					} else {
						songQueue.clear();
					}
				}

			}
		}
		catch (Exception e) {
			// On a read failure this text is returned instead of the reply; it starts with "Error",
			// so the caller counts it as a failure.
			return "Error Stream Exception" + e;
		}
		return out.toString();
	}

	public static String readStreamText(InputStream in) {
		StringBuilder out = new StringBuilder();
		// Buffered Reader is recommended for efficiency  
		BufferedReader reader =
			new BufferedReader(new InputStreamReader(in));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				out.append(line);
			}
		}
		catch (Exception e) {
			// Uses the same Error prefix as readSongSelection, so SendRandomCurrentSongTask treats
			// a read failure as a failure.
			return "Error Stream Exception" + e;
		}
		return out.toString();
	}

	public void resetPlayer() {
		mediaPlayer.reset();
		// The reset comes first so the player is idle before playQueuedSong sets the next data
		// source.
		fetchFirstPlaylist();
	}
	public void restartPlayback() {
		// Cleared because the fetched song starts playing by itself once prepared.
		paused = false;
		resetPlayer();
	}

	//end mediaPlayer functions-----------------------------------------------------
}
