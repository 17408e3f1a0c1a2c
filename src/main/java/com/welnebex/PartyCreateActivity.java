package com.welnebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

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
import java.util.List;

/**
 * Screen where the user names a party, optionally sets a password and picks an audio source.
 * Creating the party registers it with the server and, for local music, uploads the device's music
 * list.
 */
public class PartyCreateActivity extends AppCompatActivity
{
	private String partyCode = "";  // Key of this party, returned by the server
	private String partySource = "";  // Audio source of the party
	private String partyName = "";  // Name
	private String partyPassword = "";  // Optional
	// Resource id of the checked source radio button
	int selectedSourceId;

	/**
	 * Static, so it outlives this activity instance. onDestroy resets it to 0, and loadPreferences
	 * restores it from the "Partyicon" preference.
	 */
	public static Integer partyIconIndex = 0;

	private ProgressDialog progressDialog;   // Blocking progressDialog object

	private void savePreference( String key, String value )
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( this ).edit();
		editor.putString( key, value );
		editor.apply();
	}

	private void setupActionBar()
	{
		ActionBar actionBar = getSupportActionBar();

		if ( actionBar != null )
		{
			actionBar.setDisplayShowTitleEnabled( true );
			actionBar.setTitle( R.string.app_name );
			actionBar.setLogo( R.mipmap.ic_actionbar_logo );
			actionBar.setDisplayShowHomeEnabled( true );
			actionBar.setDisplayUseLogoEnabled( true );
		}
	}

	private void startPartyActivity()
	{
		Intent intent = new Intent( getApplicationContext(), PartyActivity.class );
		String partyPass = ( (EditText) findViewById( R.id.editTextPassword ) ).getText().toString();
		intent.putExtra( "partypass", (partyPass.equals( "" )) ? "" : "yes" );
		intent.putExtra( "partycode", partyCode );
		intent.putExtra( "partypassword", partyPass );
		startActivity( intent );
		finish();
	}

	private void loadPreferences()
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
		( (EditText) findViewById( R.id.editTextPartyName ) ).setText( sharedPref.getString( "editTextPartyName", "" ) );
		( (EditText) findViewById( R.id.editTextPassword ) ).setText( sharedPref.getString( "editTextPassword", "" ) );

		// Load preferred icon
		ImageView imageView = (ImageView) findViewById( R.id.imageButtonPartyIcon );
		// Stored as ic_partyicon_N, the format saveSettings writes.
		String iconPrefString = sharedPref.getString( "Partyicon", "" );

		// With no saved icon, icon 0 is used. Otherwise the part after the second underscore is
		// the index, e.g. "ic_partyicon_7" splits into ic, partyicon, 7, giving 7.
		if ( iconPrefString.equals( "" ) )
		{
			iconPrefString = "ic_partyicon_0";
			partyIconIndex = 0;

		}
		else
			partyIconIndex = Integer.valueOf( iconPrefString.split( "_" )[ 2 ] );

		int id = getResources().getIdentifier( iconPrefString, "mipmap", getPackageName() );
		imageView.setImageResource( id );
	}

	/**
	 * Returns true only when the permission is already granted. Otherwise it starts the request
	 * and returns false, so the caller stops and the user must tap again after granting.
	 */
	private boolean checkStoragePermission()
	{
		// Ask for the permission if it has not been granted yet
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) !=
				PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 1 );
			return false;
		}

		return true;
	}

	private boolean checkLocationPermission()
	{
		// Ask for the permission if it has not been granted yet
		if ( ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
		{
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.ACCESS_COARSE_LOCATION }, 1 );
			return false;
		}

		return true;
	}

	/**
	 * Save current settings to a shared preference
	 */
	private void saveSettings()
	{
		String text = ( (EditText) findViewById( R.id.editTextPartyName ) ).getText().toString();
		savePreference( "editTextPartyName", text );
		text = ( (EditText) findViewById( R.id.editTextPassword ) ).getText().toString();
		savePreference( "editTextPassword", text );
		// Same ic_partyicon_N format that loadPreferences parses back into the index.
		String partyicon = "ic_partyicon_" + partyIconIndex.toString();
		savePreference( "Partyicon", partyicon );
	}

	/**
	 * Read HttpResponse InputStream
	 *
	 * @param in InputStream from HttpResponse
	 *
	 * @return String of HttpResponse
	 */
	public String readStream( InputStream in )
	{
		// Lines are joined without separators, so a multi-line body arrives as one string. On a
		// read error the exception text is returned instead of being thrown.
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader( new InputStreamReader( in ) );

		try
		{
			String line;
			while ( ( line = r.readLine() ) != null )
			{
				sb.append( line );
			}
		}
		catch ( Exception e )
		{
			return "Stream Exception" + e;
		}

		return sb.toString();
	}

	/**
	 * Called when user clicks "Start participating" button
	 */
	public void buttonStartOnClick( View v )
	{
		EditText editPartyName = (EditText) findViewById( R.id.editTextPartyName );
		EditText editPartyPass = (EditText) findViewById( R.id.editTextPassword );

		// The party name is the only required field and needs at least 5 characters

		if ( editPartyName.getText().toString().length() < 5 )
			ToastHelper.showToast( this, (ViewGroup) findViewById( R.id.toast_layout ), R.string.party_name_too_short );

		else
		{
			// We can't really do anything if we don't have permissions
			if ( !checkStoragePermission() || !checkLocationPermission() )
				return;

			// Reached only with both permissions. With storage missing, the location request is
			// not made at all, since || stops at the first false.
			partyName = editPartyName.getText().toString();     // Required
			partyPassword = editPartyPass.getText().toString(); // Optional
			int btnId = ( (RadioGroup) findViewById( R.id.radioGroup ) ).getCheckedRadioButtonId();
			RadioButton radioButton = (RadioButton) findViewById( btnId );
			// Compared in the task against R.id.radioButton to decide whether local music is the
			// source.
			selectedSourceId = radioButton.getId();

			// The task reads partyName, partyPassword and selectedSourceId, so they must be set
			// before this call.
			new CreatePartyTask().execute();
		}
	}

	/**
	 * Called when user clicks party icon
	 */
	public void imageButtonPartyIconOnClick( View v )
	{
		// Request code 1 is what onActivityResult matches to update the shown icon.
		Intent intent = new Intent();
		intent.setClassName( getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".ChooseIconActivity" );
		startActivityForResult( intent, 1 );
	}

	/**
	 * Receives data from Chose Icon Activity & set on start page
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		// Check which request we're responding to
		if ( requestCode == 1 )
		{
			// Make sure the request was successful
			if ( resultCode == RESULT_OK )
			{
				ImageView button = (ImageView) findViewById( R.id.imageButtonPartyIcon );
				String icon = data.getStringExtra( "icon" );
				int id = getResources().getIdentifier( icon, "mipmap", getPackageName() );
				button.setImageResource( id );
			}
		}
	}

	// *****************************************************************************************
	// Override methods

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_party_create );

		setupActionBar();
		getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

		loadPreferences();
		// Asked early so the permission is likely granted by the time the user taps start; the
		// result is ignored here.
		checkLocationPermission();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_party_create, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle item selection
		switch ( item.getItemId() )
		{
			case R.id.action_about:
				Intent intent = new Intent();
				intent.setClassName( getApplicationContext().getPackageName(), getApplicationContext().getPackageName() + ".AboutActivity" );
				startActivity( intent );
				return true;
			default:
				return super.onOptionsItemSelected( item );
		}
	}

	@Override
	protected void onDestroy()
	{
		// Reset only at destroy: a screen that stops and restarts keeps the icon it shows.
		// loadPreferences sets the index again from the saved preference on the next onCreate.
		partyIconIndex = 0;
		super.onDestroy();
	}

	// *****************************************************************************************
	// AsyncTask

	/**
	 * Creates a party on the server and uploads the local music list.
	 */
	private class CreatePartyTask extends AsyncTask<String, Integer, String>
	{
		/**
		 * Register the party with the server and return the result code.
		 */
		@Override
		protected String doInBackground( String... strings )
		{
			// Stays "999" unless the server answers. The generic catch appends to it, so an
			// unexpected failure reads "999Caught Exception ...".
			String returnCode = "999";
			// Without a last known location, both coordinates are sent as "0.0".
			double longitude = 0;
			double latitude = 0;

			try
			{
				HttpClient httpClient = new DefaultHttpClient();
				HttpEntityEnclosingRequestBase httpPost = new HttpPost( PartyListActivity.serverBaseUrl + "create_party.pl" );
				List<BasicNameValuePair> nameValuePairs = new ArrayList<>();

				// Get Users location
				LocationManager locationManager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
				Criteria criteria = new Criteria();
				// false includes disabled providers, so a provider can be returned whose last
				// known location is null.
				String provider = locationManager.getBestProvider( criteria, false );
				if ( provider != null )
				{
					if ( !provider.equals( "" ) )
					{
						@SuppressWarnings( "MissingPermission" ) Location location = locationManager.getLastKnownLocation( provider );
						if ( location != null )
						{
							longitude = location.getLongitude();
							latitude = location.getLatitude();
						}
					}
				}

				// Generate URL params
				nameValuePairs.add( new BasicNameValuePair( "partyname", partyName ) );
				nameValuePairs.add( new BasicNameValuePair( "partyicon", partyIconIndex.toString() ) );
				nameValuePairs.add( new BasicNameValuePair( "partypass", partyPassword ) );
				nameValuePairs.add( new BasicNameValuePair( "partyowner", PartyListActivity.deviceUuid ) );
				nameValuePairs.add( new BasicNameValuePair( "partylati", String.valueOf( latitude ) ) );
				nameValuePairs.add( new BasicNameValuePair( "partylongi", String.valueOf( longitude ) ) );

				//Get source
				if ( selectedSourceId == R.id.radioButton )
					partySource = "Local music";
				else
					partySource = "";
				// Empty unless the local music button was chosen, also on a retry. Only "Local
				// music" triggers the music list upload below.
				nameValuePairs.add( new BasicNameValuePair( "partysource", partySource ) );
				String partyPath = "path";
				nameValuePairs.add( new BasicNameValuePair( "partylocalepath", partyPath ) );

				httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
				HttpResponse httpResponse = httpClient.execute( httpPost );

				if ( httpResponse != null )
				{
					InputStream in = httpResponse.getEntity().getContent();
					String response = readStream( in );
					// Expected as code#partycode#server. A reply with fewer than three fields
					// throws and ends in the generic catch.
					String[] result = response.split( "#" );

					returnCode = result[ 0 ];
					partyCode = result[ 1 ];
					// Later requests in this task go to this server rather than serverBaseUrl.
					PartyListActivity.currentServer = result[ 2 ];

					// Update
					nameValuePairs.add( new BasicNameValuePair( "server", PartyListActivity.currentServer ) );
					// The same parameters plus server and party code are posted to the returned
					// server. Its reply is not read.
					nameValuePairs.add( new BasicNameValuePair( "partycode", partyCode ) );

					// Get http post instance and send our server this party
					HttpClient httpClient2 = new DefaultHttpClient();
					HttpEntityEnclosingRequestBase httpPost2 = new HttpPost( PartyListActivity.currentServer + "create_party.pl" );
					httpPost2.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
					httpClient2.execute( httpPost2 );

					// Send the local music list of this party to the server
					if ( partySource.equals( "Local music" ) )
					{
						// A fresh list, so the music upload carries only the party code, the owner
						// id and the tracks.
						nameValuePairs = new ArrayList<>();
						nameValuePairs.add( new BasicNameValuePair( "partycode", partyCode ) );
						nameValuePairs.add( new BasicNameValuePair( "whoami", PartyListActivity.deviceUuid ) );

						/*
						 * Get local music list from external storage. Get a Cursor object from android file system:
						 */
						Cursor musicCursor = getContentResolver().query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media.IS_MUSIC + "!= 0", null, null );

						if ( musicCursor != null )
						{
							// The progress bar counts the music files
							int totalCountMusic = musicCursor.getCount();
							// Progress counts tracks, so the dialog max equals the number of music
							// files. The success toast shows this number.
							progressDialog.setMax( totalCountMusic );

							if ( musicCursor.getCount() > 0 )
							{
								int count = 0;
								while ( musicCursor.moveToNext() )
								{
									// Each track adds NUMBER, IDID, DATA, ARTIST, TITLE, ALBUM and
									// DURATION in this order under repeated keys. Only their order
									// ties the values to one track. NUMBER starts at 1.
									count += 1;
									publishProgress( count );

									/*
									 * Store in array list
									 */
									nameValuePairs.add( new BasicNameValuePair( "NUMBER", String.valueOf( count ) ) );
									nameValuePairs.add( new BasicNameValuePair( "IDID", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media._ID ) ) ) );
									nameValuePairs.add( new BasicNameValuePair( "DATA", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.DISPLAY_NAME ) ) ) );
									// With an unknown artist the title may hold ARTIST - TITLE - TITLE...
									if ( musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.ARTIST ) ).equals( "<unknown>" ) )
									{
										String title = musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.TITLE ) );
										String[] splitTitle = title.split( " - " );

										// With at least two parts, assume the first one is the artist
										if ( splitTitle.length >= 2 )
										{
											String newTitle = "";

											// Rejoins every part after the first, e.g. "Band -
											// Song - Live" gives artist "Band" and title "Song -
											// Live".
											for ( int i = 1; i < splitTitle.length; i++ )
											{
												if ( i >= 2 )
													newTitle += " - ";

												newTitle += splitTitle[ i ];
											}

											nameValuePairs.add( new BasicNameValuePair( "ARTIST", splitTitle[ 0 ] ) );
											nameValuePairs.add( new BasicNameValuePair( "TITLE", newTitle ) );
										}
										else
										{
											nameValuePairs.add( new BasicNameValuePair( "ARTIST", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.ARTIST ) ) ) );
											nameValuePairs.add( new BasicNameValuePair( "TITLE", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.TITLE ) ) ) );
										}
									}
									else
									{
										nameValuePairs.add( new BasicNameValuePair( "ARTIST", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.ARTIST ) ) ) );
										nameValuePairs.add( new BasicNameValuePair( "TITLE", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.TITLE ) ) ) );
									}

									nameValuePairs.add( new BasicNameValuePair( "ALBUM", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.ALBUM ) ) ) );
									nameValuePairs.add( new BasicNameValuePair( "DURATION", musicCursor.getString( musicCursor.getColumnIndex( MediaStore.Audio.Media.DURATION ) ) ) );
								}
							}
						}
						if ( musicCursor != null )
						{
							// Close the cursor
							musicCursor.close();
						}

						// Send the request
						HttpClient httpClient3 = new DefaultHttpClient();
						HttpEntityEnclosingRequestBase httpPost3 = new HttpPost( PartyListActivity.currentServer + "create_party_musiclist.pl" );
						httpPost3.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
						HttpResponse httpResponse3 = httpClient3.execute( httpPost3 );
						// Wait for response
						if ( httpResponse3 != null )
						{
							in = httpResponse3.getEntity().getContent();
							String musicUuids = readStream( in );

							// With returnCode "0", the result becomes the music list reply alone.
							// Success then needs that reply to be exactly "0".
							if ( !returnCode.equals( "0" ) )    // Keep an earlier error code in front of the response
								returnCode += "/" + musicUuids;
							else
								returnCode = musicUuids;

						}
						else
						{
							returnCode = "Unable to complete your request";
						}
					}
				}
				else
				{
					returnCode = "Unable to complete your request";
				}

			}
			catch ( ClientProtocolException e )
			{
				returnCode = "Caught ClientProtocolException" + e;
			}
			catch ( IOException e )
			{
				returnCode = "Caught IOException " + e;
			}
			catch ( SecurityException e )
			{
				returnCode = "Caught SecurityException " + e;
			}
			catch ( Exception e )
			{
				returnCode += "Caught Exception " + e;
			}

			return returnCode;
		}

		/**
		 * Update the progress as local music is collected to the server
		 */
		@Override
		protected void onProgressUpdate( Integer... values )
		{
			progressDialog.setProgress( values[ 0 ] );
			// Once the last track is counted, the message switches to the upload step that
			// follows.
			if ( progressDialog.getProgress() == progressDialog.getMax() )
				progressDialog.setMessage( getString( R.string.load_music_list_to_server ) );
		}

		/**
		 * Show progress while the async task just before it starts to do work
		 */
		@Override
		protected void onPreExecute()
		{
			progressDialog = new ProgressDialog( PartyCreateActivity.this );
			progressDialog.setCancelable( false );
			progressDialog.setMessage( getString( R.string.collect_local_music_information ) );
			progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
			progressDialog.setProgress( 0 );
			// Max stays 1 until the track count is known. Without a music cursor it stays 1.
			progressDialog.setMax( 1 );
			Resources res = getResources();
			@SuppressLint( "UseCompatLoadingForDrawables" ) Drawable drawable = res.getDrawable( R.drawable.progressbar );
			progressDialog.setProgressDrawable( drawable );
			progressDialog.show();
		}

		@Override
		protected void onPostExecute( String result )
		{
			// Parse result
			switch ( result )
			{
				// Only an exact "0" counts as success. Any other text is shown and logged as the
				// error.
				case "0":
					saveSettings();
					// The number in parentheses is the dialog max, i.e. the track count.
					result = getString( R.string.party_started ) + " (" + progressDialog.getMax() + ")";
					startPartyActivity();
					break;
				default:
					// Create was not successful. Display the result
					if ( result.contains( "IOException" ) )
						result += " (" + getString( R.string.no_server_connection ) + ")";

					Log.w( "CreateParty", result );
					break;
			}

			ToastHelper.showToast( getApplicationContext(), (ViewGroup) findViewById( R.id.toast_layout ), result );
			// Dismissed in every case, after the toast.
			progressDialog.dismiss();
		}
	}
}
