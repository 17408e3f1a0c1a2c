/*
 * Shows the party icons in a grid that PartyIconAdapter fills. One tap stores the tapped index in
 * PartyCreateActivity's static field and also returns the icon's name as the result, then closes
 * the screen.
 */
package com.welnebex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Grid of the party icons, started by PartyCreateActivity. A tap sets the icon of the party being
 * created and returns its name.
 */
public class ChooseIconActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_choose_icon );

		GridView gridView = (GridView) findViewById( R.id.gridViewIcons );
		gridView.setAdapter( new PartyIconAdapter( this ) );
		gridView.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id )
			{
				// Position N shows ic_partyicon_N. PartyCreateActivity sends this index when the
				// party is created.
				PartyCreateActivity.partyIconIndex = position;
				// The result carries the resource name under the "icon" extra, e.g.
				// ic_partyicon_12 for position 12. finish() then hands it to the caller that
				// started this screen for a result.
				Intent result = new Intent();
				result.putExtra( "icon", "ic_partyicon_" + position );
				setResult( RESULT_OK, result );
				finish();
			}
		} );
	}
}
