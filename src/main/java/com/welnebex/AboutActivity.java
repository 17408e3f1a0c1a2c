/*
 * Shows the about screen: onCreate only sets up the superclass and then inflates the
 * activity_about layout.
 */
package com.welnebex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name and a line about it.
 */
public class AboutActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_about );
	}
}
