/*
 * Does nothing but call finish() right after the superclass onCreate, so it never shows a layout
 * of its own.
 */
package com.welnebex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the playback notification of MusicService. It finishes at once, so the party screen
 * running below it in the app's task shows again.
 */
public class DisplayNotification extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
