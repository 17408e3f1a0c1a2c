package com.welnebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

/**
 * Activity that shows the party code, the password and a QR code that others can scan to join
 */
public class ShowPartyDataActivity extends AppCompatActivity
{
	/**
	 * Same action bar setup as PartyCreateActivity.
	 */
	private void setupActionBar()
	{
		// Display the app logo in the top left corner
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled( true );
		actionBar.setTitle( R.string.app_name );
		actionBar.setLogo( R.mipmap.ic_actionbar_logo );
		actionBar.setDisplayShowHomeEnabled( true );
		actionBar.setDisplayUseLogoEnabled( true );
	}

	/**
	 * Display the party QR code, holding party code and password.
	 */
	private void showQrCode()
	{
		// Generate QR code
		ImageView imageViewQrCode = (ImageView) findViewById( R.id.imageViewQRCode );
		// Code and password are joined by "#", so a scanner can split them back apart. With no
		// password, nothing follows the "#".
		String qrCodeData = PartyActivity.partyCode + "#" + PartyActivity.partyPassword;
		@SuppressWarnings( "SpellCheckingInspection" )
		QrCodeGenerator qrCodeWriter = new QrCodeGenerator( qrCodeData, null,
				"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500 );

		// If encoding fails, the stack trace is printed and the image view keeps whatever it
		// showed before.
		try
		{
			imageViewQrCode.setImageBitmap( qrCodeWriter.generateBitmap() );
		}
		catch ( WriterException e )
		{
			e.printStackTrace();
		}
	}

	// **********************************************************************************************
	// Override methods

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_show_party_data );

		setupActionBar();

		((TextView) findViewById( R.id.textViewPartyDataPartyCode )).setText( PartyActivity.partyCode );
		TextView partyPass = (TextView) findViewById( R.id.textViewPartyDataPartyPass );
		// An empty password shows a grey placeholder instead of a blank field.
		if ( PartyActivity.partyPassword.equals( "" ) )
		{
			partyPass.setText( getString( R.string.password_not_set ) );
			partyPass.setTextColor( getResources().getColor( R.color.ThemeGrey ) );
		}
		else
			partyPass.setText( PartyActivity.partyPassword );

		showQrCode();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.menu_show_party_data, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		// Handle action bar item clicks here.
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
}
